package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Services.HDGO;
import ru.talrolor.kino.hd.Services.KinoKong;
import ru.talrolor.kino.hd.Services.Moonwalk;
import ru.talrolor.kino.hd.Services.MoonwalkService.Search;
import ru.talrolor.kino.hd.Services.MoonwalkService.Worker;
import ru.talrolor.kino.hd.Services.Zona;
import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video-source screens (Services), each started with the intent its caller builds, down to the intent that plays. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
    }

    private static <A extends Activity> A open(Class<A> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a row of the list, as a finger does. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Host.idle();
    }

    private static String row(ListView list, int position, String key) {
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
    }

    @Test
    public void zonaFindsTheSerialProfileNamesAndPlaysTheChosenEpisode() throws Exception {
        Site zona = Site.start(standin.Zona::register);
        prefs().putString("default_zona_domain", zona.url()).commit();
        Catalogue.Film film = zona.catalogue.byId(201);
        // As Profile and new_profile build it.
        Intent intent = new Intent(app, Zona.class).putExtra("u", film.title).putExtra("y", "" + film.year).putExtra("k", film.kp).putExtra("s", true);
        Zona screen = open(Zona.class, intent);
        ListView list = screen.findViewById(R.id.zona_list_view);
        Host.until(() -> list.getAdapter() != null);
        assertEquals(film.seasons.size(), list.getAdapter().getCount());
        tap(list, 1);
        Host.until(() -> list.getAdapter() instanceof SimpleAdapter);
        assertEquals(film.seasons.get(1).get(0), row(list, 0, "title"));
        tap(list, 0);
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        Host.choose(1); // HQ
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(zona.url() + film.episodeFile(2, 1), played.getDataString());
        assertEquals(film.slug + ".HQ.mp4", played.getStringExtra("title"));
        assertTrue(Sql.Seasons.get("z_" + film.kp, "1", "0"));
    }

    @Test
    public void zonaPlaysAFilmByTheIdItIsGivenInTheSavedQuality() throws Exception {
        Site zona = Site.start(standin.Zona::register);
        prefs().putString("default_zona_domain", zona.url()).putString("Quality", "1").commit();
        Catalogue.Film film = zona.catalogue.byId(102);
        // As the third UI's source list builds it: the title's name_id and its kind.
        Intent intent = new Intent(app, Zona.class).putExtra("live", true).putExtra("u", film.slug).putExtra("type", false).putExtra("t", film.title);
        Zona screen = open(Zona.class, intent);
        Host.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(zona.url() + film.file.replace(".mp4", ".lq.mp4"), played.getDataString());
        assertEquals(film.slug + ".LQ.mp4", played.getStringExtra("title"));
    }

    @Test
    public void hdgoListsSeasonsAndEpisodesWithWatchedMarksAndPlaysTheRedirectedFile() throws Exception {
        Site hdgo = Site.start(standin.Hdgo::register);
        Catalogue.Film film = hdgo.catalogue.byId(201);
        // As Profile and new_profile build it, with the iframe link the title's sources named.
        Intent intent = new Intent(app, HDGO.class).putExtra("t", film.title).putExtra("hdgo", hdgo.url() + "/hdgo/" + film.kp + "/");
        HDGO screen = open(HDGO.class, intent);
        ListView list = screen.findViewById(R.id.hdgo_2_list_view);
        Host.until(() -> list.getAdapter() != null);
        assertEquals("Сезон 2", list.getAdapter().getItem(1));
        ListAdapter seasons = list.getAdapter();
        tap(list, 1);
        Host.until(() -> list.getAdapter() != seasons);
        assertEquals(film.seasons.get(1).size(), list.getAdapter().getCount());
        tap(list, 1);
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        Host.choose(2); // 720p
        Host.until(() -> shadowOf(screen).peekNextStartedActivity() != null); // the redirect is asked off the main thread
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(hdgo.url() + film.episodeFile(2, 2).replace(".mp4", ".720.mp4"), played.getDataString());
        assertEquals(film.title + " (2x2)", played.getStringExtra("title"));
        screen.onBackPressed(); // back to a new season list
        ListAdapter again = list.getAdapter();
        tap(list, 1);
        Host.until(() -> list.getAdapter() != again);
        assertEquals(screen.getString(R.string.eye) + " 2 серия", list.getAdapter().getItem(1));
    }

    @Test
    public void kinoKongPlaysTheChosenEpisodeWithTheRestAsPlaylist() throws Exception {
        Site site = Host.site();
        Catalogue.Film film = site.catalogue.byId(201);
        // As Profile builds it for a serial: the page's playlist link, the title and the page id.
        Intent intent = new Intent(app, KinoKong.class).putExtra("uri", site.url() + film.playlist).putExtra("title", film.title).putExtra("id", "" + film.id);
        KinoKong screen = open(KinoKong.class, intent);
        ListView list = screen.findViewById(R.id.kk_list_view);
        Host.until(() -> list.getAdapter() != null);
        assertEquals("Сезон 2", list.getAdapter().getItem(1));
        tap(list, 1);
        assertEquals(film.seasons.get(1).get(0), row(list, 0, "title"));
        tap(list, 0);
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(site.url() + film.episodeFile(2, 1), played.getDataString());
        assertArrayEquals(new Uri[]{Uri.parse(site.url() + film.episodeFile(2, 1)), Uri.parse(site.url() + film.episodeFile(2, 2))},
                played.getParcelableArrayExtra("video_list"));
        // With the download action, the episode goes to the chosen downloader under the serial's title.
        android.content.pm.PackageInfo dvget = new android.content.pm.PackageInfo();
        dvget.packageName = "com.dv.get";
        shadowOf(app.getPackageManager()).installPackage(dvget);
        ru.talrolor.kino.hd.Helpers.Settings.DOWNLOADER_SERVICE.set(app, "DVGet");
        ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_PLAY_ACTION.set(app, 2);
        tap(list, 1);
        assertEquals(com.pellato.filmix.Helpers.Text.cyrilicToLatin(film.title) + ".mp4", shadowOf(screen).getNextStartedActivity().getStringExtra("filename"));
    }

    @Test
    public void moonwalkPlaysEachEpisodeChosenAfterVoiceAndSeason() throws Exception {
        Site mw = Site.start(standin.Moonwalk::register);
        Catalogue.Film film = mw.catalogue.byId(201);
        // Nothing in the app starts this screen (its callers open the MW plugin): the iframe link and the title.
        Moonwalk screen = open(Moonwalk.class, new Intent(app, Moonwalk.class).putExtra("u", mw.url() + "/serial/" + film.kp + "t1/iframe").putExtra("t", film.title));
        ListView list = screen.findViewById(R.id.moonwalk_list_view);
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        Host.choose(1); // the second voice-over
        Host.until(() -> list.getAdapter() != null);
        assertEquals("Сезон 2", list.getAdapter().getItem(1));
        ListAdapter seasons = list.getAdapter();
        tap(list, 1);
        Host.until(() -> list.getAdapter() != seasons);
        for (int episode = 2; episode >= 1; episode--) { // a second pick plays its own episode
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            tap(list, episode - 1);
            Host.until(() -> ShadowDialog.getLatestDialog() != before);
            Host.choose(2); // 720p
            Intent played = shadowOf(screen).getNextStartedActivity();
            assertEquals(mw.url() + "/hls/" + film.kp + "t2s2e" + episode + "/720.m3u8", played.getDataString());
            assertEquals("video/*", played.getType());
        }
    }

    @Test
    public void moonwalkSearchAnswersEachTitleWithItsOwnLookup() throws Exception {
        Host.noOutside(); // the lookup host goes to its stand-in
        java.util.concurrent.ExecutorService caller = java.util.concurrent.Executors.newSingleThreadExecutor(); // off the main thread
        Arrays.MoonwalkSearch.Founded found = caller.submit(() -> Search.GetMoonwalk("Северный ветер")).get();
        assertTrue(found.founded);
        assertEquals(standin.Lookups.moonwalk.url() + "/video/1001t1/iframe", found.result.iframe_url);
        assertFalse(caller.submit(() -> Search.GetMoonwalk("Лис и заяц")).get().founded); // not the last title's answer
        caller.shutdown();
    }

    @Test
    public void moonwalkWorkerAsksEachStepOnScreenAndPostsTheLastPagesTokens() throws Exception {
        Site mw = Site.start(standin.Moonwalk::register);
        Host.noOutside(); // the manifest request's host is hard-coded: recorded, unanswered
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing in the app creates a Worker: a serial with one voice-over, its season and episode.
        Catalogue.Film serial = mw.catalogue.byId(202);
        new Worker().Start(mw.url() + "/serial/" + serial.kp + "t1/iframe", screen, null);
        for (String step : new String[]{"Сезон", "Эпизод"}) {
            Host.until(() -> ShadowDialog.getLatestDialog() != null && step.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
            Host.choose(step.equals("Сезон") ? 0 : 2);
        }
        Host.until(() -> !Host.outside.isEmpty());
        assertEquals("POST http://moonwalk.cc/manifests/video/" + serial.kp + "t1s1e3/all HTTP/1.1", String.join("\n", Host.outside));
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // the season is asked once

        // A film with a second voice-over: nothing is posted until the voice is chosen.
        Catalogue.Film film = mw.catalogue.byId(501);
        film.translations.add("Оригинал");
        Worker worker = new Worker();
        worker.Start(mw.url() + "/video/" + film.kp + "t1/iframe", screen, null);
        Host.until(() -> "Озвучка".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        Host.pass(500);
        assertEquals(1, Host.outside.size());

        // A stream of a height without a label of its own keeps its place in the quality list.
        worker.Files("#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=426x240,BANDWIDTH=1\nhttp://hls/240.m3u8\n#EXT-X-STREAM-INF:RESOLUTION=640x360,BANDWIDTH=2\nhttp://hls/360.m3u8\n");
        assertEquals(java.util.Arrays.asList("426x240", "360p"), ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems());
        Host.choose(1);
        assertEquals("http://hls/360.m3u8", org.robolectric.shadows.ShadowLog.getLogsForTag("FILE").get(0).msg);
    }
}
