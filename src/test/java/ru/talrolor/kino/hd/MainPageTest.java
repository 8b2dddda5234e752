package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import ru.talrolor.kino.hd.Views.Registration;
import standin.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    static List<Catalogue.Film> films(Predicate<Catalogue.Film> which) throws Exception {
        List<Catalogue.Film> films = new ArrayList<>();
        for (Catalogue.Film film : Host.site().catalogue.films) if (which.test(film)) films.add(film);
        return films;
    }

    static TreeSet<String> titles(List<Catalogue.Film> films) {
        TreeSet<String> titles = new TreeSet<>();
        for (Catalogue.Film film : films) titles.add(film.title);
        return titles;
    }

    /** The ten newest films that pass, by date: a home row's cards. */
    static List<Catalogue.Film> newest(Predicate<Catalogue.Film> which) throws Exception {
        List<Catalogue.Film> films = films(which);
        films.sort(java.util.Comparator.comparing((Catalogue.Film f) -> f.date.substring(6) + f.date.substring(3, 5) + f.date.substring(0, 2)).reversed());
        return films.subList(0, Math.min(10, films.size()));
    }

    /** The site's novelties: the ten newest films. */
    static List<Catalogue.Film> novelties() throws Exception {
        return newest(f -> true);
    }

    /** The titles of a home row's filled cards; the row's title views are prefix_1..prefix_10. */
    static TreeSet<String> row(Activity main, String prefix) {
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 1; i <= 10; i++) {
            CharSequence title = ((TextView) main.findViewById(main.getResources().getIdentifier(prefix + "_" + i, "id", main.getPackageName()))).getText();
            if (title.length() > 0) titles.add(title.toString());
        }
        return titles;
    }

    static Activity home() throws Exception {
        Activity main = Host.start("MainPage");
        Host.until(() -> !row(main, "dt").isEmpty());
        return main;
    }

    static Intent drawer(Activity main, int item) {
        ((MainPage) main).onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launcherShowsToolbarDrawerAndFiveRows() throws Exception {
        Activity main = home();
        assertNotNull(((AppCompatActivity) main).getSupportActionBar());
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_films));
        String[][] rows = {{"n", "t", null}, {"f", "ft", "films"}, {"s", "st", "serial"}, {"c", "ct", "multfilmi"}, {"d", "dt", "dokumentalnyy"}};
        for (String[] row : rows) {
            assertEquals(titles(newest(f -> row[2] == null || f.section.equals(row[2]))), row(main, row[1]));
            assertEquals(10, row(main, row[1]).size()); // every card filled: a tap on the last one opens its film
            main.findViewById(main.getResources().getIdentifier(row[0] + "_10", "id", main.getPackageName())).performClick();
            assertEquals(Profile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cardOpensProfileAndNewsCounterShows() throws Exception {
        Activity main = home();
        TextView news = main.findViewById(R.id.news_count_view);
        Host.until(() -> news.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(novelties().size()), news.getText().toString());
        main.findViewById(R.id.f_1).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        Catalogue.Film film = films(f -> f.title.equals(((TextView) main.findViewById(R.id.ft_1)).getText().toString())).get(0);
        assertEquals(Host.site().url() + film.link(), profile.getStringExtra("uri"));
    }

    @Test
    public void drawerItemsAndRowHeadersOpenTheirCategories() throws Exception {
        Activity main = home();
        int[] items = {R.id.nav_new_items, R.id.nav_films, R.id.nav_serials, R.id.nav_cartoon, R.id.nav_documentary, R.id.nav_anime, R.id.nav_tags};
        String[] sections = {null, "films", "serial", "multfilmi", "dokumentalnyy", "anime", null};
        List<Catalogue.Film> vampires = films(f -> f.tags.contains("pro_vampirov"));
        for (int i = 0; i < items.length; i++) {
            Intent intent = drawer(main, items[i]);
            if (i < 5) { // the row headers, tags "0".."4", open the same categories
                main.findViewById(R.id.main_page_ids).findViewWithTag(String.valueOf(i)).performClick();
                Intent header = shadowOf(main).getNextStartedActivity();
                assertEquals(intent.getStringExtra("uri"), header.getStringExtra("uri"));
                assertEquals(intent.getIntExtra("c", -1), header.getIntExtra("c", -2));
            }
            String section = sections[i];
            List<Catalogue.Film> expected = i == 0 ? novelties() : i == 6 ? vampires : films(f -> f.section.equals(section));
            ItemsList list = Robolectric.buildActivity(ItemsList.class, intent).setup().get();
            assertEquals(titles(expected), new TreeSet<>(ItemsListTest.shown(list, expected.size())));
        }
    }

    @Test
    public void topListsOpenTopActivityWhoseRowsOpenProfile() throws Exception {
        Activity main = home();
        String[] modes = {"rating", "views", "comments"};
        for (int i = 0; i < modes.length; i++) {
            drawer(main, R.id.nav_top);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, i, 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(modes[i], intent.getStringExtra("mode"));
            TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
            ListView list = top.findViewById(R.id.top_items_listview);
            Host.until(() -> list.getAdapter() != null);
            Map<String, String> values = new HashMap<>();
            for (Catalogue.Film film : Host.site().catalogue.films)
                values.put(film.title, i == 0 ? String.valueOf(film.rating) : String.valueOf(i == 1 ? film.views : film.comments.size()));
            List<String> shown = Host.rows(list, R.id.top_item_title), counts = Host.rows(list, R.id.top_items_count);
            assertEquals(values.keySet(), new TreeSet<>(shown));
            for (int row = 0; row < shown.size(); row++) {
                assertEquals(values.get(shown.get(row)), counts.get(row));
                if (row > 0) assertTrue(Double.parseDouble(counts.get(row - 1)) >= Double.parseDouble(counts.get(row)));
            }
            top.on_top_item_click(list.getAdapter().getView(0, null, list).findViewById(R.id.top_item_url));
            Catalogue.Film first = films(f -> f.title.equals(shown.get(0))).get(0);
            assertEquals(Host.site().url() + first.link(), shadowOf(top).getNextStartedActivity().getStringExtra("uri"));
        }
    }

    @Test
    public void lastOpenedFilmOpensProfile() throws Exception {
        String link = Host.site().url() + Host.site().catalogue.films.get(0).link();
        ru.talrolor.kino.hd.Helpers.Settings.Last.Set(org.robolectric.RuntimeEnvironment.getApplication(), link);
        Activity main = Host.start("MainPage");
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.last).isEnabled());
        Intent profile = drawer(main, R.id.last);
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(link, profile.getStringExtra("uri"));
    }

    static MaterialDialog login(Activity main, String login, String pass) {
        shadowOf(main).clickMenuItem(R.id.action_login);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.d_login)).setText(login);
        ((EditText) dialog.getCustomView().findViewById(R.id.d_pass)).setText(pass);
        return dialog;
    }

    @Test
    public void aLoginTheHostDoesNotAnswerKeepsTheMainPage() throws Exception {
        Host.noOutside();
        try {
            Activity main = Host.start("MainPage");
            login(main, "viewer", "secret1").getActionButton(DialogAction.POSITIVE).performClick();
            Host.until(() -> main.getString(R.string.mw_file_is_not_found).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertFalse(main.isFinishing());
        } finally {
            Host.offline();
        }
    }

    /** The login form's host is hard-coded: the test checks where it posts, and lets no request leave the machine. */
    @Test
    public void loginDialogChecksFieldsAndOtherScreensOpen() throws Exception {
        Host.noOutside();
        try {
            Activity main = Host.start("MainPage");
            login(main, "ab", "secret1").getActionButton(DialogAction.POSITIVE).performClick();
            Host.idle();
            assertTrue(Host.screen(main).contains(main.getString(R.string.r_login_error_1)));
            login(main, "viewer", "12345").getActionButton(DialogAction.POSITIVE).performClick();
            Host.idle();
            assertTrue(Host.screen(main).contains(main.getString(R.string.r_pass_error_1)));
            Host.outside.clear();
            login(main, "viewer", "secret1").getActionButton(DialogAction.POSITIVE).performClick();
            Host.until(() -> Host.outside.contains("CONNECT kinokong.cc:443 HTTP/1.1"));

            main = Host.start("MainPage");
            login(main, "", "").getActionButton(DialogAction.NEGATIVE).performClick();
            assertEquals(Registration.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            shadowOf(main).clickMenuItem(R.id.action_toset);
            assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(Settings.class.getName(), drawer(main, R.id.settings).getComponent().getClassName());
            while (shadowOf(main).getNextStartedActivity() != null) ;
            assertEquals(null, drawer(main, R.id.about_app));
            assertEquals(main.getString(R.string.about), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        } finally {
            Host.offline();
        }
    }
}
