package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.MaterialSearch;
import standin.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The search screen MainPage opens in the mode Settings.DEFAULT_SEARCH_TYPE picks (0: inline field, 1: button). */
    static Activity open(int type, String query) throws Exception {
        Settings.DEFAULT_SEARCH_TYPE.set(RuntimeEnvironment.getApplication(), type);
        Activity main = Host.start("MainPage");
        if (type == 0)
            ((SearchView) MenuItemCompat.getActionView(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search))).setQuery(query, true);
        else
            shadowOf(main).clickMenuItem(R.id.action_search_second);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity((type == 0 ? Search.class : MaterialSearch.class).asSubclass(Activity.class), intent).setup().get();
    }

    /** The titles of the films whose title, original title or description holds the query. */
    static List<String> found(String query, boolean camrip) throws Exception {
        List<String> titles = new java.util.ArrayList<>();
        for (Catalogue.Film film : Host.site().catalogue.films)
            if ((film.title + film.original + film.description).toLowerCase().contains(query) && !(camrip && film.quality.equals("CAMRip")))
                titles.add(film.title);
        return titles;
    }

    static List<String> shown(ListView list, int count) throws Exception {
        Host.scroll(list, count);
        return Host.rows(list, R.id.search_title);
    }

    static void assertOpens(Activity screen, ListView list, String title) throws Exception {
        list.performItemClick(null, Host.rows(list, R.id.search_title).indexOf(title), 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        for (Catalogue.Film film : Host.site().catalogue.films)
            if (film.title.equals(title)) assertEquals(Host.site().url() + film.link(), profile.getStringExtra("uri"));
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void searchesPageByPageAndOpensResult() throws Exception {
        Activity screen = open(0, "оро");
        ListView list = screen.findViewById(R.id.search_list_view);
        List<String> expected = found("оро", false);
        List<String> shown = shown(list, expected.size());
        assertEquals(new java.util.TreeSet<>(expected), new java.util.TreeSet<>(shown));
        assertOpens(screen, list, shown.get(shown.size() - 1));
    }

    @Test
    public void newQueryAfterPagingHonoursCamripAndRefusesShortOne() throws Exception {
        Activity screen = open(0, "оро");
        ListView list = screen.findViewById(R.id.search_list_view);
        shown(list, found("оро", false).size());
        Settings.CAMRIP_SETTINGS.set(screen, true);
        SearchView field = (SearchView) MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.action_search));
        field.setQuery("оро", true); // searched anew, with the CAMRip filter on
        List<String> shown = shown(list, found("оро", true).size());
        assertEquals(new java.util.TreeSet<>(found("оро", true)), new java.util.TreeSet<>(shown));
        assertOpens(screen, list, shown.get(shown.size() - 1));
        field.setQuery("ab", true);
        assertEquals(screen.getString(R.string.minimun_query_error), ShadowToast.getTextOfLatestToast());
    }

    /** Both search screens: a query after a one-page one ("маяк": 2 rows) gets its own next pages ("янтар": 4); nothing found leaves no rows. */
    @Test
    public void nextQueryPagesOnAndNothingFoundShowsNoRows() throws Exception {
        for (int type = 0; type < 2; type++) {
            Activity screen = open(type, "маяк");
            SearchView field = type == 0 ? (SearchView) MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.action_search))
                    : screen.findViewById(R.id.material_search_view);
            if (type == 1) field.setQuery("маяк", true);
            ListView list = screen.findViewById(type == 0 ? R.id.search_list_view : R.id.search_results_list_view);
            shown(list, found("маяк", false).size());
            field.setQuery("янтар", true);
            assertEquals(new java.util.TreeSet<>(found("янтар", false)), new java.util.TreeSet<>(shown(list, found("янтар", false).size())));
            field.setQuery("нет такого", true);
            View none = screen.findViewById(type == 0 ? R.id.search_not_found_block : R.id.search_results_not_found_material);
            Host.until(() -> none.getVisibility() == View.VISIBLE);
            assertEquals(null, list.getAdapter());
        }
    }

    @Test
    public void materialSearchSearchesWithItsField() throws Exception {
        Activity screen = open(1, null);
        Settings.CAMRIP_SETTINGS.set(screen, true);
        SearchView field = screen.findViewById(R.id.material_search_view);
        field.setQuery("ab", true);
        assertEquals(screen.getString(R.string.minimun_query_error), ShadowToast.getTextOfLatestToast());
        field.setQuery("оро", true);
        ListView list = screen.findViewById(R.id.search_results_list_view);
        List<String> shown = shown(list, found("оро", true).size());
        assertEquals(new java.util.TreeSet<>(found("оро", true)), new java.util.TreeSet<>(shown));
        assertOpens(screen, list, shown.get(shown.size() - 1));
    }
}
