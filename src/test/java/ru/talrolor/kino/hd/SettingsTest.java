package ru.talrolor.kino.hd;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ru.talrolor.kino.hd.Services.VideoFrame;
import standin.Catalogue;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changesShowInTheScreensThatReadThem() throws Exception {
        Site site = Host.site();
        MainPage main = (MainPage) Host.start("MainPage");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ((Spinner) settings.findViewById(R.id.settings_search_type)).setSelection(0);
        ((SwitchCompat) settings.findViewById(R.id.settings_news_count)).setChecked(false);
        ((SwitchCompat) settings.findViewById(R.id.settings_camrip)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.settings_quality)).setSelection(2);
        String[] sources = settings.getResources().getStringArray(R.array.settings_video_sources);
        ((Spinner) settings.findViewById(R.id.settings_video_source)).setSelection(Arrays.asList(sources).indexOf("VideoFrame"));
        ((Spinner) settings.findViewById(R.id.settings_theme)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.settings_downloader)).setSelection(1);
        Host.idle();
        assertEquals("2", ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(settings));

        // The home page, opened anew: dark theme, the search field in the action bar, no news counter.
        MainPage home = (MainPage) Host.start("MainPage");
        assertEquals(R.style.AppDarkTheme_NoActionBar, (int) ReflectionHelpers.callInstanceMethod(home, "getThemeResId"));
        assertNotNull(shadowOf(home).getOptionsMenu().findItem(R.id.action_search));
        Host.until(() -> home.findViewById(R.id.n_1).getTag() != null);
        assertEquals("", ((TextView) home.findViewById(R.id.news_count_view)).getText().toString());

        // Films without their CAMRip copy.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_films));
        ItemsList films = Robolectric.buildActivity(ItemsList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = films.findViewById(R.id.items_list_view);
        Host.until(() -> { // scrolled to the end, page by page
            if (rows.getAdapter() != null) rows.setSelection(rows.getAdapter().getCount() - 1);
            return Host.screen(films).contains(films.getString(R.string.end_of_list));
        });
        java.util.List<String> shown = Host.rows(rows, R.id.item_title);
        for (Catalogue.Film film : site.catalogue.section("films"))
            assertEquals(shown.toString(), !film.quality.equals("CAMRip"), shown.contains(film.title));

        // Play on a film page goes straight to the chosen source.
        home.on_item_click(home.findViewById(R.id.n_1));
        Profile profile = Robolectric.buildActivity(Profile.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Host.until(() -> profile.FILM_ID != null);
        profile.on_play_click(null);
        assertEquals(VideoFrame.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // Download hands the film's file to the chosen downloader app (DVGet).
        shadowOf(profile.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.dv.get", "com.dv.get.Main"));
        shadowOf(profile.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.dv.get", "com.dv.get.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        profile.DownloadFilm();
        Intent download = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.dv.get.AEditor", download.getComponent().getClassName());
        assertEquals(site.url() + site.catalogue.byId(Integer.parseInt(profile.FILM_ID)).file, download.getStringExtra(Intent.EXTRA_TEXT));
    }
}
