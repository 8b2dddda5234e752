package ru.talrolor.kino.hd;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.pellato.Views.new_favs;
import net.pellato.Views.new_main;
import net.pellato.Views.new_profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talrolor.kino.hd.Helpers.Sql;
import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFavsTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    private static new_favs favs(new_main main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return Robolectric.buildActivity(new_favs.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void profileTogglesFillTheListsAndARowOpensItsProfile() throws Exception {
        Site site = Host.kinosha();
        Catalogue.Film film = site.catalogue.byId(101);
        new_main main = NewProfileTest.main();
        new_profile profile = NewProfileTest.profile(main, film);
        profile.on_fav(null);
        profile.on_eye(null);
        profile.on_check(null);
        for (int item : new int[]{R.id.favs, R.id.next, R.id.history}) {
            ListView list = favs(main, item).findViewById(R.id.new_favs_list);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(film.title, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_title)).getText().toString());
            list.performItemClick(list, 0, 0);
            Intent open = shadowOf((new_favs) list.getContext()).getNextStartedActivity();
            assertEquals(new_profile.class.getName(), open.getComponent().getClassName());
            assertEquals(site.url() + film.link(), open.getStringExtra("u"));
        }
        // A new profile of the title shows the three marks; tapping one again takes it off.
        new_profile again = NewProfileTest.profile(main, film);
        assertEquals(R.drawable.check_all, shadowOf(((android.widget.ImageView) again.findViewById(R.id.new_check_btn)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.a_heart, shadowOf(((android.widget.ImageView) again.findViewById(R.id.new_fav_button)).getDrawable()).getCreatedFromResId());
        again.on_fav(null);
        assertFalse(Sql.Profile.Favourites.exists(String.valueOf(film.id)));
        assertEquals(View.VISIBLE, favs(main, R.id.favs).findViewById(R.id.new_favs_missing_page).getVisibility());
    }
}
