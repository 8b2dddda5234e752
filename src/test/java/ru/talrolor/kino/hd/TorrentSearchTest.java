package ru.talrolor.kino.hd;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.veldetra.lib.torrents.gui.Search;
import ru.veldetra.lib.torrents.gui.Settings;
import standin.Catalogue;
import standin.Rutor;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Torrent search (ru.veldetra.lib.torrents) on the RUTOR stand-in, opened as Profile opens it, and its row limit. */
@RunWith(RobolectricTestRunner.class)
public class TorrentSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Site rutor;
    private Catalogue.Film film;

    @Before
    public void setUp() throws Exception {
        rutor = Site.start(Rutor::register);
        app.getSharedPreferences("Global", Context.MODE_PRIVATE).edit().putString("rutor_domain", rutor.url()).commit();
        film = rutor.catalogue.byId(101);
        // After RUTOR the search goes on to a hard-coded https host: its request ends at a closed local port.
        try (ServerSocket closed = new ServerSocket(0)) {
            Ion.getDefault(app).configure().proxySecure("127.0.0.1", closed.getLocalPort());
        }
    }

    @After
    public void tearDown() {
        Ion.getDefault(app).configure().disableSecureProxy();
        rutor.stop();
    }

    /** The search screen as Profile starts it (Launchers.Torrent), once its rows are in. */
    private Search search(int rows) throws Exception {
        Search screen = open();
        ListView list = screen.findViewById(R.id.torrents_list);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return screen;
    }

    private Search open() {
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        Launchers.Torrent(profile, film.title, "M");
        return Robolectric.buildActivity(Search.class, shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    private static Intent choose(Search screen, int which) {
        ServicesTest.tap(screen.findViewById(R.id.torrents_list), 0);
        Host.choose(which);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsTheTitlesTorrentsAndOpensOrDownloadsTheChosenOne() throws Exception {
        Search screen = search(film.torrents.size());
        ListView list = screen.findViewById(R.id.torrents_list);
        for (int i = 0; i < film.torrents.size(); i++) {
            String row = list.getAdapter().getItem(i).toString();
            assertTrue(row, row.contains("\"title\":\"" + film.torrents.get(i).name + "\"") && row.contains("\"size\":\"" + film.torrents.get(i).size + "\"")
                    && row.contains("\"seeds\":\"" + film.torrents.get(i).seeds + "\""));
        }
        Catalogue.Torrent torrent = film.torrents.get(0);
        assertEquals(Rutor.magnet(torrent), choose(screen, 2).getDataString());
        assertEquals(rutor.url() + "/download/" + torrent.id, choose(screen, 0).getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 1);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(rutor.url() + "/download/" + torrent.id, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void aRutorRowWithoutAMagnetStillEndsTheSearch() throws Exception {
        rutor.on("/search/", request -> request.html("<table><tr class=\"gai\"><td><a class=\"downgif\" href=\"/download/1\"><img alt=\"D\" /></a>"
                + "<a href=\"/torrent/1\">" + film.title + "</a></td></tr></table>"));
        open();
        Host.until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLimitSetInSettingsCapsTheRowsOfTheNextSearch() throws Exception {
        Search screen = search(film.torrents.size());
        shadowOf(screen).clickMenuItem(R.id.go_to_settings);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        SeekBar bar = settings.findViewById(R.id.torrents_count_selector);
        bar.setProgress(1);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        search(1);
    }
}
