package ru.talrolor.kino.hd;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import net.pellato.Services.Kinosha;
import net.pellato.Views.new_profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talrolor.kino.hd.Helpers.Settings;
import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KinoshaTest {

    @After
    public void offline() throws InterruptedException {
        Host.offline();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        return rows;
    }

    @Test
    public void serialSeasonsAndEpisodesPlayWithTheRestAsPlaylistAndGetWatchedMarks() throws Exception {
        Site site = Host.kinosha();
        Catalogue.Film serial = site.catalogue.byId(201);
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        Settings.Player.Set(RuntimeEnvironment.getApplication(), "MX Player");
        // new_profile hands a serial to Kinosha once the player API at the host the code names answers.
        new_profile profile = NewProfileTest.profile(NewProfileTest.main(), serial);
        Settings.VIDEO_SOURCES_DEFAULT.set(profile, "Kinosha (рекомендуем)");
        profile.on_play_click(null);
        Intent started = ProfileFilmixTest.started(profile);
        assertEquals("Kinosha{id=" + serial.id + ", title=" + serial.title + "}", ProfileFilmixTest.describe(started));
        Kinosha kinosha = Robolectric.buildActivity(Kinosha.class, started).setup().get();
        ListView list = kinosha.findViewById(R.id.ksh_list_view);
        Host.until(() -> rows(list).size() == serial.seasons.size());
        assertEquals(Arrays.asList("Сезон 1", "Сезон 2"), rows(list));
        list.performItemClick(list, 0, 0);
        assertEquals(Arrays.asList("1 серия", "2 серия", "3 серия"), rows(list));

        list.performItemClick(list, 1, 1);
        Intent player = NewProfileTest.viewed(kinosha);
        assertEquals(site.url() + serial.episodeFile(1, 2), player.getDataString());
        Parcelable[] rest = player.getParcelableArrayExtra("video_list");
        assertEquals(Arrays.asList(Uri.parse(site.url() + serial.episodeFile(1, 2)), Uri.parse(site.url() + serial.episodeFile(1, 3))), Arrays.asList(rest));

        kinosha.onBackPressed();
        list.performItemClick(list, 0, 0);
        assertEquals(Arrays.asList("1 серия", kinosha.getString(R.string.eye) + " 2 серия", "3 серия"), rows(list));

        // With the download action, an episode goes to the chosen downloader under the serial's title.
        PackageInfo dvget = new PackageInfo();
        dvget.packageName = "com.dv.get";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(dvget);
        Settings.DOWNLOADER_SERVICE.set(kinosha, "DVGet");
        Settings.DEFAULT_PLAY_ACTION.set(kinosha, 2);
        list.performItemClick(list, 2, 2);
        Intent download = NewProfileTest.viewed(kinosha);
        assertEquals(site.url() + serial.episodeFile(1, 3), download.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(com.pellato.filmix.Helpers.Text.cyrilicToLatin(serial.title) + ".mp4", download.getStringExtra("filename"));
    }
}
