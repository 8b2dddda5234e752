package ru.talrolor.kino.hd;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import standin.Catalogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemsListTest {

    /** ItemsList as a drawer item of MainPage starts it. */
    static ItemsList fromDrawer(int item) throws Exception {
        MainPage main = (MainPage) Host.start("MainPage");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return Robolectric.buildActivity(ItemsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The titles the list shows once it holds `count` rows. */
    static List<String> shown(ItemsList screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.items_list_view);
        Host.scroll(list, count);
        return Host.rows(list, R.id.item_title);
    }

    static List<String> titles(Predicate<Catalogue.Film> which) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Catalogue.Film film : Host.site().catalogue.films) if (which.test(film)) titles.add(film.title);
        return titles;
    }

    static void assertSame(List<String> expected, List<String> shown) {
        assertEquals(new TreeSet<>(expected), new TreeSet<>(shown));
        assertEquals(expected.size(), shown.size());
    }

    @Test
    public void browsesCategoryPageByPageAndOpensFilm() throws Exception {
        ItemsList screen = fromDrawer(R.id.nav_films);
        List<String> films = titles(f -> f.section.equals("films"));
        List<String> shown = shown(screen, films.size());
        assertSame(films, shown);
        ListView list = screen.findViewById(R.id.items_list_view);
        list.performItemClick(null, films.size() - 1, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        for (Catalogue.Film film : Host.site().catalogue.films)
            if (film.title.equals(shown.get(films.size() - 1)))
                assertEquals(Host.site().url() + film.link(), profile.getStringExtra("uri"));
    }

    @Test
    public void spinnerSwitchesCategory() throws Exception {
        ItemsList screen = fromDrawer(R.id.nav_films);
        shown(screen, titles(f -> f.section.equals("films")).size());
        screen.getSupportActionBar().setSelectedNavigationItem(2);
        List<String> serials = titles(f -> f.section.equals("serial"));
        ListView list = screen.findViewById(R.id.items_list_view);
        Host.until(() -> { // as many serials as films: wait for the serials themselves
            if (list.getAdapter() != null) list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter() != null && new TreeSet<>(Host.rows(list, R.id.item_title)).equals(new TreeSet<>(serials));
        });
        assertSame(serials, Host.rows(list, R.id.item_title));
    }

    @Test
    public void picksGenreAndTag() throws Exception {
        ItemsList screen = fromDrawer(R.id.nav_films);
        shown(screen, titles(f -> f.section.equals("films")).size());
        shadowOf(screen).clickMenuItem(R.id.action_genres);
        Host.choose(2); // Драмы: /films/dramy/
        List<String> dramas = titles(f -> f.section.equals("films") && f.genres.contains("dramy"));
        assertSame(dramas, shown(screen, dramas.size()));

        screen = fromDrawer(R.id.nav_tags);
        List<String> vampires = titles(f -> f.tags.contains("pro_vampirov"));
        assertSame(vampires, shown(screen, vampires.size()));
        shadowOf(screen).clickMenuItem(R.id.action_tags);
        Host.choose(2); // Про космос: /tags/pro_kosmos/
        List<String> space = titles(f -> f.tags.contains("pro_kosmos"));
        assertSame(space, shown(screen, space.size()));
        assertEquals("Про космос", screen.getTitle().toString());
    }

    @Test
    public void sortsByTitleAndKeepsTheChoice() throws Exception {
        ItemsList screen = fromDrawer(R.id.nav_films);
        List<String> films = titles(f -> f.section.equals("films"));
        shown(screen, films.size());
        shadowOf(screen).clickMenuItem(R.id.action_sorting);
        Host.choose(4); // По названию
        assertEquals("title", ru.talrolor.kino.hd.Helpers.Settings.Sorting.Get(screen).get(0));
        films.sort(null);
        ListView list = screen.findViewById(R.id.items_list_view);
        Host.until(() -> {
            if (list.getAdapter() == null) return false;
            list.setSelection(list.getAdapter().getCount() - 1);
            return Host.rows(list, R.id.item_title).equals(films);
        });
    }

    /** Genres has no caller in the app: it is started as the manifest allows, with its "type". */
    @Test
    public void genresOfSectionOpenItemsList() throws Exception {
        Host.site();
        Genres genres = Robolectric.buildActivity(Genres.class, new Intent().putExtra("type", "films")).setup().get();
        ListView list = genres.findViewById(R.id.genres_list_view);
        Host.until(() -> list.getAdapter() != null);
        List<String> expected = new ArrayList<>();
        for (String genre : Host.site().catalogue.genreNames.keySet())
            if (!titles(f -> f.section.equals("films") && f.genres.contains(genre)).isEmpty())
                expected.add(Host.site().catalogue.genreNames.get(genre));
        assertEquals(expected, Host.rows(list, R.id.genres_caption));
        int dramy = expected.indexOf(Host.site().catalogue.genreNames.get("dramy"));
        genres.on_genres_item_click(list.getAdapter().getView(dramy, null, list).findViewById(R.id.genres_uri));
        ItemsList screen = Robolectric.buildActivity(ItemsList.class, shadowOf(genres).getNextStartedActivity()).setup().get();
        List<String> dramas = titles(f -> f.section.equals("films") && f.genres.contains("dramy"));
        assertSame(dramas, shown(screen, dramas.size()));
    }
}
