package ru.talrolor.kino.hd;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import net.pellato.Views.new_main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMainTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    /** The titles a list or grid of net.pellato's adapters shows. */
    static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        boolean grid = list.getId() == R.id.grid_items_view || list.getId() == R.id.grid_search_view;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            titles.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(grid ? R.id.grid_items_title : R.id.item_title)).getText()));
        return titles;
    }

    /** Scrolls the list to its end, as a user does; the number of rows it then has. */
    static int scrolled(AbsListView list) {
        if (list.getAdapter() != null) list.setSelection(list.getAdapter().getCount() - 1);
        Host.idle();
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The catalogue's titles that pass, in the given order. */
    static List<String> titles(Site site, Predicate<Catalogue.Film> which, Comparator<Catalogue.Film> order) {
        List<String> titles = new ArrayList<>();
        site.catalogue.films.stream().filter(which).sorted(order).forEach(film -> titles.add(film.title));
        return titles;
    }

    static final Comparator<Catalogue.Film> NEWEST = Comparator.comparing(f -> -Integer.parseInt(f.date.substring(6) + f.date.substring(3, 5) + f.date.substring(0, 2)));

    /**
     * A new new_main as the launcher starts it again, once the open one is closed and its fetches
     * ran out (the screen keeps its lists in static fields, which the open one would still fill).
     */
    static new_main reopen(new_main open) throws Exception {
        settle();
        open.getWindowManager().removeViewImmediate(open.getWindow().getDecorView());
        return Robolectric.buildActivity(new_main.class, open.getIntent()).setup().get();
    }

    /** Waits until the screens' fetches ran out, as a user waits for the list before choosing. */
    static void settle() throws Exception {
        Host.offline();
        Host.kinosha();
    }

    /** Started as the host starts it, new_main lists the best titles, page by page as it scrolls. */
    @Test
    public void launcherListsTheBestTitlesPageByPage() throws Exception {
        Site site = Host.kinosha();
        AbsListView list = Host.start("new_main").findViewById(R.id.new_main_items_list);
        List<String> best = titles(site, f -> true, Comparator.comparing(f -> -f.rating));
        Host.until(() -> scrolled(list) == best.size());
        assertEquals(best, titles(list));
    }

    @Test
    public void categoriesGenresSortingAndYearReachTheSite() throws Exception {
        Site site = Host.kinosha();
        new_main main = (new_main) Host.start("new_main");
        AbsListView list = main.findViewById(R.id.new_main_items_list);
        Host.until(() -> scrolled(list) == site.catalogue.films.size());
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_serials));
        List<String> serials = titles(site, Catalogue.Film::isSerial, NEWEST);
        Host.until(() -> scrolled(list) == serials.size() && titles(list).equals(serials));

        shadowOf(main).clickMenuItem(R.id.menu_new_genres);
        Host.choose(Arrays.asList(main.getResources().getStringArray(R.array.new_film_genres)).indexOf("Детективы"));
        List<String> detectiveSerials = titles(site, f -> f.isSerial() && f.genres.contains("detektivy"), NEWEST);
        Host.until(() -> titles(list).equals(detectiveSerials));

        shadowOf(main).clickMenuItem(R.id.menu_sorting_title);
        List<String> detectives = titles(site, f -> f.genres.contains("detektivy"), Comparator.comparing(f -> f.title));
        Host.until(() -> scrolled(list) == detectives.size() && titles(list).equals(detectives));

        shadowOf(main).clickMenuItem(R.id.menu_sorting_with_years_2014);
        List<String> detectives2014 = titles(site, f -> f.genres.contains("detektivy") && f.year == 2014, Comparator.comparing(f -> f.title));
        Host.until(() -> titles(list).equals(detectives2014));
    }

    @Test
    public void gridViewAndTitlesOpenTheProfile() throws Exception {
        Site site = Host.kinosha();
        new_main main = (new_main) Host.start("new_main");
        shadowOf(main).clickMenuItem(R.id.menu_new_items_list_type);
        Host.choose(1);
        // The stored list type is read back by the next new_main.
        new_main again = reopen(main);
        AbsListView grid = again.findViewById(R.id.grid_items_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.new_main_items_list).getVisibility());
        List<String> best = titles(site, f -> true, Comparator.comparing(f -> -f.rating));
        Host.until(() -> titles(grid).size() > 1);
        assertEquals(best.subList(0, 2), titles(grid).subList(0, 2));

        grid.performItemClick(grid, 1, 1);
        Intent profile = shadowOf(again).getNextStartedActivity();
        Catalogue.Film second = site.catalogue.films.stream().filter(f -> f.title.equals(best.get(1))).findFirst().get();
        assertEquals(net.pellato.Views.new_profile.class.getName(), profile.getComponent().getClassName());
        assertEquals(site.url() + second.link(), profile.getStringExtra("u"));
        Robolectric.buildActivity(net.pellato.Views.new_profile.class, profile).setup();
        again.onStart();
        NavigationView nav = again.findViewById(R.id.nav_view);
        again.onNavigationItemSelected(nav.getMenu().findItem(R.id.last));
        assertEquals(site.url() + second.link(), shadowOf(again).getNextStartedActivity().getStringExtra("u"));
    }

    @Test
    public void aRowTappedWhileANewSortingLoadsOpensNothing() throws Exception {
        Site site = Host.kinosha();
        new_main main = (new_main) Host.start("new_main");
        AbsListView list = main.findViewById(R.id.new_main_items_list);
        Host.until(() -> titles(list).size() > 0);
        shadowOf(main).clearNextStartedActivities();
        Object shown = list.getAdapter();
        shadowOf(main).clickMenuItem(R.id.menu_sorting_title);
        list.performItemClick(list, 0, 0); // a row of the list shown before
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        Host.until(() -> list.getAdapter() != shown);
        list.performItemClick(list, 0, 0);
        Catalogue.Film film = site.catalogue.films.stream().filter(f -> f.title.equals(titles(list).get(0))).findFirst().get();
        assertEquals(site.url() + film.link(), shadowOf(main).getNextStartedActivity().getStringExtra("u"));
    }

    @Test
    public void drawerAndSearchMenuOpenTheirScreens() throws Exception {
        Host.kinosha();
        new_main main = (new_main) Host.start("new_main");
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.favs, R.id.next, R.id.history, R.id.settings, R.id.email_us, R.id.donate, R.id.plugins};
        String[] screens = {"new_favs", "new_favs", "new_favs", "new_settings", "ContactUs", "Donate", "Plugins"};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            if (i < 3) assertEquals(i, started.getIntExtra("i", -1));
        }
        shadowOf(main).clickMenuItem(R.id.menu_new_search);
        assertEquals(net.pellato.Views.new_search.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
