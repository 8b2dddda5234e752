package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import net.pellato.Helpers.DateTime;
import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.new_main;
import net.pellato.Views.new_profile;
import net.pellato.Views.new_settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.talrolor.kino.hd.Helpers.Settings;
import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewProfileTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    /** new_main started as a launcher, its storage permission given, its best list loaded. */
    static new_main main() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new_main main = (new_main) Host.start("new_main");
        AbsListView list = main.findViewById(R.id.new_main_items_list);
        Host.until(() -> NewMainTest.titles(list).size() > 3);
        return main;
    }

    /** The film's profile, opened from new_main's list as a tap opens it, its page loaded. */
    static new_profile profile(new_main main, Catalogue.Film film) throws Exception {
        AbsListView list = main.findViewById(R.id.new_main_items_list);
        Host.until(() -> NewMainTest.scrolled(list) > 0 && NewMainTest.titles(list).contains(film.title));
        list.performItemClick(list, NewMainTest.titles(list).indexOf(film.title), 0);
        new_profile profile = Robolectric.buildActivity(new_profile.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.until(() -> text(profile, R.id.new_Actors).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return profile;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next ACTION_VIEW intent the screen starts (a player, a site), once it does. */
    static Intent viewed(Activity screen) throws InterruptedException {
        Intent[] view = {null};
        Host.until(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null;
        });
        return view[0];
    }

    /** The spinner's row with this text chosen, as a user picks it. */
    static void pick(Activity screen, int spinner, String row) {
        Spinner view = screen.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++)
            if (String.valueOf(view.getItemAtPosition(i)).equals(row)) view.setSelection(i);
        Host.idle();
    }

    @Test
    public void pageFieldsPosterAndScreensShowTheTitle() throws Exception {
        Site site = Host.kinosha();
        Catalogue.Film film = site.catalogue.byId(103);
        new_profile profile = profile(main(), film);
        String[] date = film.date.split("\\.");
        String[] time = film.duration.split(":");
        assertEquals(film.title, text(profile, R.id.new_Title));
        assertEquals(DateTime.ISO8601(date[2] + "-" + date[1] + "-" + date[0]), text(profile, R.id.new_Date));
        assertEquals(Arrays.asList(film.quality, film.sound, String.valueOf(film.year), film.country, String.valueOf(film.kpRating), String.valueOf(film.imdbRating), film.description),
                Arrays.asList(text(profile, R.id.new_Quality), text(profile, R.id.new_Sound), text(profile, R.id.new_Year), text(profile, R.id.new_Country),
                        text(profile, R.id.new_kp_rating), text(profile, R.id.new_imdb_rating), text(profile, R.id.new_Description)));
        assertEquals(site.catalogue.genreNames.get(film.genres.get(0)) + ", " + site.catalogue.genreNames.get(film.genres.get(1)), text(profile, R.id.new_Genres));
        assertEquals(DateTime.Seconds(String.valueOf(Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60)), text(profile, R.id.new_Duration));
        assertEquals(String.join(", ", film.directors), text(profile, R.id.new_Director));
        assertEquals(String.join(", ", film.actors), text(profile, R.id.new_Actors));
        assertEquals(film.rating, ((RatingBar) profile.findViewById(R.id.new_ratingBar)).getRating(), 0.1);

        profile.on_image_click(profile.findViewById(R.id.new_screen2));
        ViewPager viewer = (ViewPager) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1 + film.screens.size(), viewer.getAdapter().getCount());
        assertEquals(2, viewer.getCurrentItem());
    }

    @Test
    public void trailerAndTorrentSearchOpenTheirScreens() throws Exception {
        Site site = Host.kinosha();
        Catalogue.Film film = site.catalogue.byId(103);
        new_profile profile = profile(main(), film);
        profile.on_trailer_click(null);
        assertEquals("vnd.youtube:" + film.trailer, viewed(profile).getDataString());
        profile.torrent_finder(null);
        Intent torrents = shadowOf(profile).getNextStartedActivity();
        assertEquals(ru.veldetra.lib.torrents.gui.Search.class.getName(), torrents.getComponent().getClassName());
        assertEquals(Arrays.asList(film.title, "M"), Arrays.asList(torrents.getStringExtra("q"), torrents.getStringExtra("type")));
    }

    @Test
    public void playDownloadAndCastUseTheSourceThatSettings3Saved() throws Exception {
        Site site = Host.kinosha();
        Catalogue.Film film = site.catalogue.byId(103);
        PackageInfo allCast = new PackageInfo();
        allCast.packageName = "com.koushikdutta.cast";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(allCast);
        new_main main = main();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.settings));
        new_settings settings = Robolectric.buildActivity(new_settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AbsListView items = settings.findViewById(R.id.new_settings_list);
        items.performItemClick(items, 2, 2);
        settings_3 sources = Robolectric.buildActivity(settings_3.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        pick(sources, R.id.new_s_sources, "Filmix (рекомендуем)");
        pick(sources, R.id.new_cast_player, "AllCast");

        new_profile profile = profile(main, film);
        profile.on_play_click(null);
        profile.ShowDownload(null);
        shadowOf(profile).clickMenuItem(R.id.menu_cast_to_tv);
        for (int action : new int[]{0, 2, 1}) {
            Intent filmix = shadowOf(profile).getNextStartedActivity();
            assertEquals(ru.talrolor.kino.hd.Services.Filmix.class.getName(), filmix.getComponent().getClassName());
            assertEquals(film.title, filmix.getStringExtra("t"));
            assertEquals(String.valueOf(film.year), filmix.getStringExtra("y"));
        }
        assertEquals(1, (int) Settings.DEFAULT_PLAY_ACTION.get(profile));

        // Asked each time, Kinosha plays the film through its player API at the host the code names.
        Settings.VIDEO_SOURCES_DEFAULT.set(profile, "Всегда спрашивать");
        Settings.Quality.SetQuality(profile, "2");
        profile.on_play_click(null);
        Host.choose(((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().indexOf("Kinosha"));
        assertEquals(site.url() + film.file.replace(".mp4", "_hd.mp4"), viewed(profile).getDataString());
    }

    @Test
    public void theLookupsSourcesOpenTheirScreensAndAFilmWithoutAnHdgoLinkGetsTheToast() throws Exception {
        Site site = Host.kinosha();
        PlayerTest.install("ru.veldetra.lib.mw");
        new_main main = main();
        for (int id : new int[]{201, 103}) {
            new_profile profile = profile(main, site.catalogue.byId(id));
            profile.on_play_click(null);
            assertEquals(Arrays.asList("Filmix", "HDGO", "Kinosha", "Moonwalk", "VideoFrame", "Yadoma", "Zona"), ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems());
            // The same screens as Profile's rows, which ProfileTest follows to the player; new_profile
            // knows a title for a serial once Kinosha has played it (ParsePlay), not before.
            ProfileTest.lookupRows(profile, () -> profile.on_play_click(null), site.catalogue.byId(id), false);
        }
        Settings.VIDEO_SOURCES_DEFAULT.set(main, "HDGo");
        new_profile film = profile(main, site.catalogue.byId(104));
        film.on_play_click(null);
        assertEquals(null, shadowOf(film).getNextStartedActivity());
        assertEquals(film.getString(R.string.mw_profile_not_found), ShadowToast.getTextOfLatestToast());
    }
}
