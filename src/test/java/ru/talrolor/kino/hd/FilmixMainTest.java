package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.Account;
import com.pellato.filmix.Views.FilmixMain;
import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Views.Support;

import net.pellato.Views.new_favs;
import net.pellato.Views.new_settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.talrolor.kino.hd.Extensions.ContactUs;
import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.Donate;
import standin.Catalogue;
import standin.Filmix;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third UI's launcher: its lists from the stand-in site, and where its menus lead. */
@RunWith(RobolectricTestRunner.class)
public class FilmixMainTest {

    /** The title links a list or grid of FilmixMain or Searcher holds, in order. */
    static List<String> links(AbsListView list) {
        List<String> links = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            String block = (String) list.getAdapter().getItem(i);
            int at = block.indexOf("itemprop=\"url\" href=\"") + 21;
            links.add(block.substring(at, block.indexOf('"', at)));
        }
        return links;
    }

    static List<String> links(Site site, List<Catalogue.Film> films) {
        List<String> links = new ArrayList<>();
        for (Catalogue.Film f : films) links.add(Filmix.link(site, f));
        return links;
    }

    @Test
    public void launcherListsTheNewTitlesPageByPage() throws Exception {
        Activity main = Host.start("FilmixMain");
        Site site = Host.filmix();
        AbsListView list = main.findViewById(R.id.new_main_items_list);
        List<Catalogue.Film> newest = new ArrayList<>(site.catalogue.films);
        newest.sort(Comparator.comparing((Catalogue.Film f) -> f.date.substring(6) + f.date.substring(3, 5) + f.date.substring(0, 2)).reversed());
        Host.until(() -> links(list).size() == Filmix.PAGE);
        Host.until(() -> { // scrolled to the end, the list asks for the next page
            list.setSelection(list.getCount() - 1);
            return links(list).size() == newest.size();
        });
        assertEquals(links(site, newest), links(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(newest.get(0).title, ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("Год: " + newest.get(0).year, ((TextView) row.findViewById(R.id.item_year)).getText().toString());
    }

    /** Scrolls the list to its end until it shows exactly these titles, in this order, and no page is loading (as a user waits). */
    static void shows(Site site, AbsListView list, List<Catalogue.Film> films) throws Exception {
        try {
            Host.until(() -> {
                list.setSelection(list.getCount() - 1);
                return links(list).equals(links(site, films)) && list.getRootView().findViewById(R.id.new_items_loading).getVisibility() == View.GONE;
            });
        } catch (AssertionError e) {
            assertEquals(links(site, films), links(list));
        }
    }

    static List<Catalogue.Film> where(Site site, java.util.function.Predicate<Catalogue.Film> which, Comparator<Catalogue.Film> order) {
        List<Catalogue.Film> films = new ArrayList<>();
        for (Catalogue.Film f : site.catalogue.films) if (which.test(f)) films.add(f);
        films.sort(order);
        return films;
    }

    @Test
    public void categoriesSortsGenresAndGrid() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        Site site = Host.filmix();
        AbsListView list = main.findViewById(R.id.new_main_items_list);
        Comparator<Catalogue.Film> byDate = Comparator.comparing((Catalogue.Film f) -> f.date.substring(6) + f.date.substring(3, 5) + f.date.substring(0, 2)).reversed();
        Object[][] categories = {{R.id.nav_films, "films"}, {R.id.nav_serials, "serial"}, {R.id.nav_cartoon, "multfilmi"},
                {R.id.nav_anime, "anime"}, {R.id.nav_documentary, "dokumentalnyy"}};
        for (Object[] c : categories) {
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem((Integer) c[0]));
            shows(site, list, where(site, f -> f.section.equals(c[1]), byDate));
        }
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_uhd));
        shows(site, list, where(site, f -> f.section.equals("films") && f.quality.contains("4K"), byDate));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_films));
        shows(site, list, where(site, f -> f.section.equals("films"), byDate));
        Object[][] sorts = { // each order differs from the one before, so each waits for its own page
                {R.id.menu_sorting_year, Comparator.comparing((Catalogue.Film f) -> -f.year)},
                {R.id.menu_sorting_abc, Comparator.comparing((Catalogue.Film f) -> f.title)},
                {R.id.menu_sorting_rating, Comparator.comparing((Catalogue.Film f) -> -f.rating)},
                {R.id.menu_sorting_views, Comparator.comparing((Catalogue.Film f) -> -f.views)},
                {R.id.menu_sorting_date, byDate},
                {R.id.menu_sorting_comments, Comparator.comparing((Catalogue.Film f) -> -f.comments.size())}};
        for (Object[] sort : sorts) {
            shadowOf(main).clickMenuItem((Integer) sort[0]);
            @SuppressWarnings("unchecked") Comparator<Catalogue.Film> order = (Comparator<Catalogue.Film>) sort[1];
            shows(site, list, where(site, f -> f.section.equals("films"), order));
        }
        shadowOf(main).clickMenuItem(R.id.filmix_genres);
        Host.choose(2); // Драмы: /films/dramy
        shows(site, list, where(site, f -> f.section.equals("films") && f.genres.contains("dramy"), Comparator.comparing((Catalogue.Film f) -> -f.comments.size())));
        shadowOf(main).clickMenuItem(R.id.filmix_list_type); // the stored default "Таблица" is neither: this sets "Список"
        shadowOf(main).clickMenuItem(R.id.filmix_list_type);
        AbsListView grid = main.findViewById(R.id.grid_items_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(links(list), links(grid));
    }

    @Test
    public void logInStoresTheCookiesShowsTheNameAndOpensTheAccount() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        Catalogue.User user = Host.filmix().catalogue.users.get(0);
        // The form refuses a login of fewer than 3 characters and a password of fewer than 4, and says so.
        String[][] tries = {{"ab", user.password, "Логин: от 3 до 60 символов"}, {user.login, "abc", "Пароль: не менее 4 символов"}, {user.login, user.password, null}};
        for (String[] login : tries) {
            shadowOf(main).clickMenuItem(R.id.filmix_login);
            MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((EditText) form.getCustomView().findViewById(R.id.d_login)).setText(login[0]);
            ((EditText) form.getCustomView().findViewById(R.id.d_pass)).setText(login[1]);
            form.getActionButton(DialogAction.POSITIVE).performClick();
            Host.idle();
            if (login[2] != null) assertTrue(Host.screen(main).contains(login[2]));
        }
        Host.until(() -> Settings.HAS_USER.get(main));
        assertEquals("dle_user_id=" + user.id, Settings.USER_LOGIN.get(main));
        assertTrue(Settings.USER_HASH.get(main).startsWith("dle_hash="));
        assertEquals(user.login, ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filmix_login).getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.filmix_login);
        Account account = Robolectric.buildActivity(Account.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView name = account.findViewById(R.id.user_name);
        Host.until(() -> name.getText().length() > 0);
        assertEquals(user.name, name.getText().toString());
        assertEquals(user.login, ((TextView) account.findViewById(R.id.user_login)).getText().toString());
        assertEquals(user.registered, ((TextView) account.findViewById(R.id.user_reged)).getText().toString());
        assertEquals(user.location, ((TextView) account.findViewById(R.id.user_location)).getText().toString());
        assertEquals(user.sex, ((TextView) account.findViewById(R.id.user_sex)).getText().toString());
        assertEquals(user.birthday, ((TextView) account.findViewById(R.id.user_bday)).getText().toString());
        account.on_logout_click(null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(Settings.HAS_USER.get(main));
        assertTrue(account.isFinishing());
    }

    @Test
    public void registerOpensTheSitesRegisterPage() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Host.filmix().url() + "/register", tab.getDataString());
    }

    @Test
    public void titlesMenusAndDrawerOpenTheirScreens() throws Exception {
        FilmixMain main = (FilmixMain) Host.start("FilmixMain");
        ListView list = main.findViewById(R.id.new_main_items_list);
        Host.until(() -> links(list).size() > 0);
        list.performItemClick(null, 1, 1);
        Intent title = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileFilmix.class.getName(), title.getComponent().getClassName());
        assertEquals(links(list).get(1), title.getStringExtra("u"));
        Robolectric.buildActivity(ProfileFilmix.class, title).create(); // the title page keeps itself as the last one
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.last));
        assertEquals(links(list).get(1), shadowOf(main).getNextStartedActivity().getStringExtra("u"));

        // Search, random pick, FAQ and About: SearcherTest and FilmixScreensTest open them from here.
        Object[][] drawer = {{R.id.favs, new_favs.class, 0}, {R.id.next, new_favs.class, 1}, {R.id.history, new_favs.class, 2},
                {R.id.settings, new_settings.class, -1}, {R.id.plugins, Plugins.class, -1}, {R.id.donate, Donate.class, -1},
                {R.id.email_us, Support.class, -1}};
        for (Object[] item : drawer) {
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem((Integer) item[0]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            assertEquals(item[2], started.getIntExtra("i", -1));
            if (item[1] == Support.class) {
                Activity support = Robolectric.buildActivity(Support.class, started).setup().get();
                assertEquals(ContactUs.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
