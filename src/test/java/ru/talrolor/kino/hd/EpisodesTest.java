package ru.talrolor.kino.hd;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A serial's playlist on the first UI's stand-in: Episodes plays an episode (nothing in the app
 * starts it: it is started with the "uri" its code reads, the playlist that Profile also hands to
 * DownloadEpisodes), DownloadEpisodes downloads one, and both show the watched marks.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {

    private static ListView list(android.app.Activity screen) throws Exception {
        ListView list = screen.findViewById(R.id.episodes_list);
        Host.until(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void playsAnEpisodeOfASeasonDownloadsAnotherAndMarksTheWatchedOne() throws Exception {
        Site site = Host.site();
        Catalogue.Film serial = site.catalogue.byId(201);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Episodes.class).putExtra("uri", site.url() + serial.playlist);
        Episodes episodes = Robolectric.buildActivity(Episodes.class, intent).setup().get();
        ListView seasons = list(episodes);
        assertEquals(serial.seasons.size(), seasons.getAdapter().getCount());
        seasons.performItemClick(null, 1, 1);
        assertEquals(serial.seasons.get(1).size(), seasons.getAdapter().getCount());
        seasons.performItemClick(null, 0, 0);
        Intent video = shadowOf(episodes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(site.url() + serial.episodeFile(2, 1), video.getDataString());

        DownloadEpisodes downloads = Robolectric.buildActivity(DownloadEpisodes.class, intent.setClass(episodes, DownloadEpisodes.class)).setup().get();
        ListView rows = list(downloads);
        rows.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.episode_viewed).getVisibility());
        assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.episode_viewed).getVisibility());
        rows.performItemClick(null, 1, 1);
        ShadowDownloadManager manager = shadowOf((DownloadManager) downloads.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(site.url() + serial.episodeFile(2, 2), shadowOf(manager.getRequest(manager.getRequestCount() - 1)).getUri().toString());
    }
}
