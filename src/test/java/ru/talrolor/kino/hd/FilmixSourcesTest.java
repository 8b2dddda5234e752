package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.pellato.filmix.Views.ProfileFilmix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import standin.Catalogue;
import standin.KodikSite;
import standin.OnlainfilmSite;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.kino.hd.ProfileFilmixTest.describe;
import static ru.talrolor.kino.hd.ProfileFilmixTest.dialog;
import static ru.talrolor.kino.hd.ProfileFilmixTest.started;

/** The third UI's video sources, each started by the title page as it starts them, up to the player they open. */
@RunWith(RobolectricTestRunner.class)
public class FilmixSourcesTest {

    @After
    public void online() throws Exception {
        Host.offline();
    }

    /** The source screen the title page opens for the given default source. */
    static Intent source(int title, String source) throws Exception {
        Settings.VIDEO_SOURCES_DEFAULT.set(RuntimeEnvironment.getApplication(), source);
        ProfileFilmix p = ProfileFilmixTest.open(Host.filmix().catalogue.byId(title));
        p.on_play_clicked(null);
        return shadowOf(p).getNextStartedActivity();
    }

    /** The source screen that the chooser's row of that source opens, once the title page's lookup has listed it. */
    static Intent row(int title, String source) throws Exception {
        ProfileFilmix p = ProfileFilmixTest.open(Host.filmix().catalogue.byId(title));
        java.util.List<CharSequence> rows = ProfileFilmixTest.chooser(p);
        p.on_play_clicked(null);
        Host.choose(rows.indexOf(source));
        return shadowOf(p).getNextStartedActivity();
    }

    static void click(Activity a, int listId, int row) throws Exception {
        ListView list = a.findViewById(listId);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Host.idle();
    }

    @Test
    public void filmixPlaysAFilmInTheChosenQuality() throws Exception {
        Site site = Host.filmix();
        Activity s = Robolectric.buildActivity(Filmix.class, source(101, "Filmix (рекомендуем)")).setup().get();
        Host.until(() -> dialog() != null && dialog().getItems() != null);
        assertEquals(Arrays.asList("360p (Средний)", "480p (Средний)", "720p (Высокий)"), dialog().getItems());
        Host.choose(2);
        assertEquals(site.url() + site.catalogue.byId(101).file.replace(".mp4", "_720.mp4"), started(s).getDataString());
    }

    @Test
    public void filmixPlaysASerialsEpisodeAndMarksItWatched() throws Exception {
        Site site = Host.filmix();
        Settings.Quality.SetQuality(RuntimeEnvironment.getApplication(), "1");
        Activity s = Robolectric.buildActivity(Filmix.class, source(201, "Filmix (рекомендуем)")).setup().get();
        click(s, R.id.filmix_list_view, 1);
        click(s, R.id.filmix_list_view, 0);
        assertEquals(site.url() + site.catalogue.byId(201).episodeFile(2, 1).replace(".mp4", "_360.mp4"), started(s).getDataString());
        assertTrue(Sql.Seasons.get("f_201", "1", "0"));
    }

    @Test
    public void filmixLeavesATitleWhosePageIsGone() throws Exception {
        Site site = Host.filmix();
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), Filmix.class).putExtra("t", "Снятый фильм")
                .putExtra("u", site.url() + standin.Filmix.TITLES + "999-snyatyy-film.html"); // the site's page has no player key
        Activity s = Robolectric.buildActivity(Filmix.class, gone).setup().get();
        Host.until(s::isFinishing);
    }

    @Test
    public void kodikPlaysTheLowestQualityOfAFilm() throws Exception {
        Site kodik = Host.site("default_kodik_domain", KodikSite::register);
        Settings.Quality.SetQuality(RuntimeEnvironment.getApplication(), "1");
        Activity s = Robolectric.buildActivity(Kodik.class, row(101, "Kodik")).setup().get();
        assertEquals("https:" + kodik.url().substring(5) + "/files/101/240.mp4", started(s).getDataString());
    }

    @Test
    public void kodikPlaysASerialsEpisodeInTheChosenVoiceAndMarksItWatched() throws Exception {
        Site kodik = Host.site("default_kodik_domain", KodikSite::register);
        Settings.Quality.SetQuality(RuntimeEnvironment.getApplication(), "2");
        Activity s = Robolectric.buildActivity(Kodik.class, row(201, "Kodik")).setup().get();
        Host.until(() -> Arrays.asList(kodik.catalogue.byId(201).sound).equals(dialog().getItems())); // the voices
        Host.choose(0);
        click(s, R.id.kodik_list_view, 1);
        click(s, R.id.kodik_list_view, 1);
        assertEquals("https:" + kodik.url().substring(5) + "/files/201202/720.mp4", started(s).getDataString());
        assertTrue(Sql.Seasons.get("k_201", "2", "1"));
    }

    @Test
    public void hdgoAndKinokiwiAskTheirHardCodedHosts() throws Exception {
        Catalogue.Film f = Host.filmix().catalogue.byId(102);
        Intent hdgo = row(102, "HDGo"); // with the Kinopoisk id the title page's lookup gives
        String original = f.original;
        f.original = ""; // a title with no original name: Kinokiwi searches its Russian one
        Intent kinokiwi;
        try {
            kinokiwi = source(102, "Kinokiwi");
        } finally {
            f.original = original;
        }
        Host.ionOutside();
        Activity h = Robolectric.buildActivity(HDGO.class, hdgo).setup().get(), k = Robolectric.buildActivity(Kinokiwi.class, kinokiwi).setup().get();
        Host.until(() -> Host.outside.toString().contains("hdgo.cc") && Host.outside.toString().contains("relay.example"));
        assertTrue(Host.outside.toString(), Host.outside.containsAll(Arrays.asList("GET http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id=" + f.kp + " HTTP/1.1",
                "GET http://relay.example/proxy.php?http://www.kinokiwi.com/services/films/search_slr.php?term=" + Uri.encode(f.title + " " + f.year) + " HTTP/1.1")));
        h.finish(); // left, the screens drop their requests' late failures (Ion's time-out) instead of showing them in a later test
        k.finish();
    }

    @Test
    public void onlainfilmFindsAFilmByNameAndPlaysTheChosenFile() throws Exception {
        Site site = Host.site("default_onlainfilm_domain", OnlainfilmSite::register);
        Activity s = Robolectric.buildActivity(Onlainfilm.class, source(101, "Onlainfilm")).setup().get();
        Host.until(() -> dialog() != null && dialog().getItems() != null);
        assertEquals(Arrays.asList("360p (Низкое)", "480p (Среднее)", "720р (Высокое)"), dialog().getItems());
        Host.choose(0);
        assertEquals(site.url() + "/files/101/" + site.catalogue.byId(101).slug + "_360p.mp4", started(s).getDataString());
    }

    @Test
    public void onlainfilmPlaysASerialsEpisodeAndMarksItWatched() throws Exception {
        Site site = Host.site("default_onlainfilm_domain", OnlainfilmSite::register);
        Settings.Quality.SetQuality(RuntimeEnvironment.getApplication(), "2");
        Activity s = Robolectric.buildActivity(Onlainfilm.class, source(201, "Onlainfilm")).setup().get();
        click(s, R.id.onlainfilm_list_view, 0);
        click(s, R.id.onlainfilm_list_view, 2);
        assertEquals(site.url() + "/files/201/" + site.catalogue.byId(201).slug + "-s1e3_720p.mp4", started(s).getDataString());
        assertTrue(Sql.Seasons.get("of_201", "0", "2"));
    }

    @Test
    public void betaSearchListsTheSourcesFoundAndEachRowOpensItsOwn() throws Exception {
        Site site = Host.filmix();
        Site onlainfilm = Host.site("default_onlainfilm_domain", OnlainfilmSite::register);
        Host.site("default_zona_domain", standin.Zona::register);
        Settings.BETA_SEARCH.set(RuntimeEnvironment.getApplication(), true);
        Settings.Quality.SetQuality(RuntimeEnvironment.getApplication(), "2");
        Catalogue.Film f = site.catalogue.byId(101);
        ProfileFilmix p = ProfileFilmixTest.open(f);
        p.on_play_clicked(null);
        ListView rows = dialog().getCustomView().findViewById(R.id.video_sources_list);
        String[] extras = {"t=" + f.title + ", u=" + standin.Filmix.link(site, f), "ru=" + f.title + ", u=" + OnlainfilmSite.path(f), "t=" + f.title + ", type=false, u=" + f.slug};
        Host.until(() -> rows.getAdapter().getCount() == extras.length);
        for (int row = 0; row < extras.length; row++) {
            TextView service = rows.getAdapter().getView(row, null, rows).findViewById(R.id.video_source_source);
            rows.performItemClick(null, row, row);
            Intent opened = shadowOf(p).getNextStartedActivity();
            assertEquals(service.getText() + "{live=true, " + extras[row] + "}", describe(opened));
            if (row == 1) {
                Activity s = Robolectric.buildActivity(Onlainfilm.class, opened).setup().get();
                assertEquals(onlainfilm.url() + "/files/101/" + f.slug + "_720p.mp4", started(s).getDataString());
            }
        }
    }
}
