package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.talrolor.kino.hd.Helpers.Datas;
import ru.talrolor.kino.hd.Views.Offline_Favourites;
import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists kept on the device, opened from MainPage's drawer while no account is logged in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineListsTest {

    /** The screen that MainPage's drawer item starts, started with that intent. */
    static <T extends Activity> T open(MainPage main, int item, Class<T> screen) {
        main.onNavigationItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void offlineListsShowWhatProfileStoredInDatas() throws Exception {
        Site site = Host.site();
        MainPage main = (MainPage) Host.start("MainPage");
        assertTrue(Host.screen(open(main, R.id.next, Offline_Favourites.class)).contains("Список пуст"));
        Catalogue.Film fav = site.catalogue.byId(101), seen = site.catalogue.byId(201), later = site.catalogue.byId(301);
        // As Profile's buttons store them for a logged-out user.
        Datas.Favs.set("101", fav.title, site.url() + fav.link(), site.url() + fav.poster);
        Datas.History.set("201", seen.title, site.url() + seen.link(), site.url() + seen.poster);
        Datas.Orders.set("301", later.title, site.url() + later.link(), site.url() + later.poster);
        int[] items = {R.id.favs, R.id.history, R.id.next};
        Catalogue.Film[] films = {fav, seen, later};
        for (int i = 0; i < 3; i++) {
            Offline_Favourites list = open(main, items[i], Offline_Favourites.class);
            String screen = Host.screen(list);
            assertTrue(screen, screen.contains(films[i].title) && !screen.contains("Список пуст"));
            ((ListView) list.findViewById(R.id.off_favourites_list_view)).performItemClick(null, 0, 0);
            assertEquals(site.url() + films[i].link(), shadowOf(list).getNextStartedActivity().getStringExtra("uri"));
        }
    }

    @Test
    public void historyShowsThePlaysProfileWrote() throws Exception {
        Site site = Host.site();
        MainPage main = (MainPage) Host.start("MainPage");
        History empty = open(main, R.id.play_history, History.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.history_empty).getVisibility());
        Host.until(() -> main.findViewById(R.id.n_1).getTag() != null);
        main.on_item_click(main.findViewById(R.id.n_1));
        Intent page = shadowOf(main).getNextStartedActivity();
        Catalogue.Film film = null;
        for (Catalogue.Film f : site.catalogue.films) if ((site.url() + f.link()).equals(page.getStringExtra("uri"))) film = f;
        Profile profile = Robolectric.buildActivity(Profile.class, page).setup().get();
        Host.until(() -> profile.FILM_ID != null);
        profile.Play();

        History history = open(main, R.id.play_history, History.class);
        assertEquals(View.GONE, history.findViewById(R.id.history_empty).getVisibility());
        ListView list = history.findViewById(R.id.history_list);
        assertEquals(1, list.getAdapter().getCount());
        Host.idle();
        assertTrue(Host.screen(history).contains(film.title));
        history.on_history_click(list.getChildAt(0));
        assertEquals(page.getStringExtra("uri"), shadowOf(history).getNextStartedActivity().getStringExtra("uri"));
    }
}
