package ru.talrolor.kino.hd;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A serial's playlist on the first UI's stand-in: Episodes plays an episode (nothing in the app
 * starts it: it is started with the "uri" its code reads, the playlist that Profile hands to
 * DownloadEpisodes).
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {

    @Test
    public void playsAnEpisodeOfASeason() throws Exception {
        Site site = Host.site();
        Catalogue.Film serial = site.catalogue.byId(201);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Episodes.class).putExtra("uri", site.url() + serial.playlist);
        Episodes episodes = Robolectric.buildActivity(Episodes.class, intent).setup().get();
        ListView seasons = episodes.findViewById(R.id.episodes_list);
        Host.until(() -> seasons.getAdapter() != null);
        assertEquals(serial.seasons.size(), seasons.getAdapter().getCount());
        seasons.performItemClick(null, 1, 1);
        assertEquals(serial.seasons.get(1).size(), seasons.getAdapter().getCount());
        seasons.performItemClick(null, 0, 0);
        Intent video = shadowOf(episodes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(site.url() + serial.episodeFile(2, 1), video.getDataString());
    }
}
