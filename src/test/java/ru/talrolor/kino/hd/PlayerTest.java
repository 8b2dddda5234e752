package ru.talrolor.kino.hd;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pellato.filmix.Helpers.Downloaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VideoLauncher with the player, cast app and downloader the settings choose, and the intents of Launchers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String URL = "http://127.0.0.1:1/video/201/s1e2.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /** Installs the app of that package, as a user does. */
    static void install(String app) {
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private Intent launch(String name, String id) {
        VideoLauncher.Launch(screen, URL, name, null, id);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void playsInTheChosenPlayerFromTheSavedPosition() {
        install("org.videolan.vlc");
        ArrayList<String> players = PlayerHelper.GetPlayers(app);
        Settings.Player.Set(app, "VLC Player");
        assertEquals(players.indexOf("VLC Player"), (int) PlayerHelper.GetSelectedItem(players, app));
        // The player reports where it stopped; the next start of the same episode resumes there.
        VideoLauncher.activityResult(0, Activity.RESULT_OK, new Intent().putExtra("extra_position", 95000L), "h_7s0e1");
        Intent played = launch("Город дождей (1x2)", "h_7s0e1");
        assertEquals(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"), played.getComponent());
        assertEquals(URL, played.getDataString());
        assertEquals(95000, played.getIntExtra("position", 0));
        assertEquals("Город дождей (1x2)", played.getStringExtra("title"));
    }

    @Test
    public void castsToTheChosenCastApp() {
        install("com.bubblesoft.android.bubbleupnp");
        assertEquals(Collections.singletonList("BubbleUPnP"), Cast.Get(app));
        Settings.DEFAULT_CAST_PLAYER.set(app, "BubbleUPnP");
        assertTrue(Cast.Has(app));
        Settings.DEFAULT_PLAY_ACTION.set(app, 1);
        Intent cast = launch("City of Rain", "0");
        assertEquals("com.bubblesoft.android.bubbleupnp", cast.getPackage());
        assertEquals(URL, cast.getDataString());
        assertEquals("City of Rain", cast.getStringExtra("title"));
    }

    @Test
    public void downloadsWithTheChosenDownloader() {
        install("com.dv.get");
        assertTrue(Downloaders.Services(app).contains("DVGet"));
        Settings.DOWNLOADER_SERVICE.set(app, "DVGet");
        Settings.DEFAULT_PLAY_ACTION.set(app, 2);
        Intent download = launch("City of Rain", "0");
        assertEquals(new ComponentName("com.dv.get", "com.dv.get.AEditor"), download.getComponent());
        assertEquals(URL, download.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("City of Rain.mp4", download.getStringExtra("filename"));
    }

    @Test
    public void moonwalkEntriesOpenTheMoonwalkPlugin() {
        Launchers.Moonwalk(screen, "http://127.0.0.1:1/serial/2001t1/iframe", "Город дождей");
        Intent plugin = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName("ru.veldetra.lib.mw", "ru.veldetra.lib.mw.gui.Moonwalk"), plugin.getComponent());
        assertEquals("http://127.0.0.1:1/serial/2001t1/iframe", plugin.getStringExtra("u"));
        assertEquals("Город дождей", plugin.getStringExtra("n"));
        assertTrue(plugin.getBooleanExtra("t", false));
    }
}
