package ru.talrolor.kino.hd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.ProfileFilmix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import standin.Catalogue;
import standin.Filmix;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third UI's title page (ProfileFilmix) on the stand-in site, and where its buttons and menu lead. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFilmixTest {

    @After
    public void online() throws Exception {
        Host.offline();
    }

    /** Opens a title as FilmixMain, Searcher and the related titles do: its link in the extra "u". */
    static ProfileFilmix open(Catalogue.Film f) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), ProfileFilmix.class).putExtra("u", Filmix.link(Host.filmix(), f)));
    }

    static ProfileFilmix open(Intent intent) throws Exception {
        Host.noOutside();
        ProfileFilmix p = Robolectric.buildActivity(ProfileFilmix.class, intent).setup().get();
        Host.until(() -> ((TextView) p.findViewById(R.id.filmix_title)).getText().length() > 0);
        return p;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent started(Activity a) throws Exception {
        Host.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void linkThroughTheViewFilterShowsTheTitlePage() throws Exception {
        Site site = Host.filmix();
        Catalogue.Film f = site.catalogue.byId(201);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://filmix.example" + Filmix.TITLES + "201-" + f.slug + ".html"));
        assertEquals(ProfileFilmix.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ProfileFilmix p = open(view.setData(Uri.parse(Filmix.link(site, f))));
        assertEquals(Arrays.asList(f.title, f.original, "" + f.kpRating, "" + f.imdbRating, "" + f.likes, "" + f.dislikes, f.country, "" + f.year,
                        f.directors.get(0), String.join(", ", f.actors), f.genres.stream().map(site.catalogue.genreNames::get).collect(Collectors.joining(", ")), f.sound, f.duration, f.description, f.date, "В ЭФИРЕ"),
                Arrays.asList(text(p, R.id.filmix_title), text(p, R.id.filmix_subtitle), text(p, R.id.filmix_kp), text(p, R.id.filmix_imdb),
                        text(p, R.id.filmix_prositive), text(p, R.id.filmix_negative), text(p, R.id.filmix_country), text(p, R.id.filmix_year),
                        text(p, R.id.filmix_directors), text(p, R.id.filmix_actors), text(p, R.id.filmix_genres), text(p, R.id.filmix_translate),
                        text(p, R.id.filmix_duration), text(p, R.id.filmix_description), text(p, R.id.filmix_added), text(p, R.id.filmix_serials_status)));
        assertEquals(Filmix.link(site, f), Sql.Profile.LastItem.get());
        // A frame opens the viewer on that frame, after the poster.
        p.findViewById(R.id.filmix_screen_2).performClick();
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1 + f.screens.size(), pager.getAdapter().getCount());
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The started screen's class and its extras, e.g. Kodik{kp=1001, t=Title}. */
    static String describe(Intent i) {
        Map<String, Object> extras = new java.util.TreeMap<>();
        for (String key : i.getExtras().keySet()) extras.put(key, i.getExtras().get(key));
        return i.getComponent().getClassName().replaceAll(".*\\.", "") + extras;
    }

    @Test
    public void personsOpenTheirCardAndTheirTitles() throws Exception {
        Site site = Host.filmix();
        Catalogue.Film f = site.catalogue.byId(101);
        ProfileFilmix p = open(f);
        p.on_person_click(null);
        assertEquals(f.actors, dialog().getItems());
        Host.choose(1);
        Host.until(() -> dialog().getCustomView() != null);
        assertEquals(f.actors.get(1), ((TextView) dialog().getCustomView().findViewById(R.id.person_name)).getText().toString());
        dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
        java.util.List<Catalogue.Film> theirs = site.catalogue.films.stream().filter(o -> o.actors.contains(f.actors.get(1))).collect(Collectors.toList());
        assertEquals(theirs.stream().map(o -> o.title).collect(Collectors.toList()), dialog().getItems());
        Host.choose(1);
        assertEquals(Filmix.link(site, theirs.get(1)), shadowOf(p).getNextStartedActivity().getStringExtra("u"));
    }

    @Test
    public void votesShowTheSitesNewCounts() throws Exception {
        Catalogue.Film f = Host.filmix().catalogue.byId(101);
        ProfileFilmix p = open(f);
        p.on_filmix_rating_up(null);
        Host.until(() -> text(p, R.id.filmix_prositive).equals("" + (f.likes + 1)));
        p.on_filmix_rating_down(null);
        Host.until(() -> text(p, R.id.filmix_negative).equals("" + (f.dislikes + 1)));
        assertEquals((100 - 100 * f.likes / (f.likes + f.dislikes + 1)) + "%", text(p, R.id.filmix_negative_percentage));
    }

    @Test
    public void episodeInfoListsTheNewestSeason() throws Exception {
        Catalogue.Film f = Host.filmix().catalogue.byId(201);
        open(f).on_episodes_info_click(null);
        Host.until(() -> dialog().getTitleView().getText().toString().equals(f.seasons.size() + " сезон"));
        assertTrue(dialog().getContentView().getText().toString().startsWith("1 серия\n" + f.seasons.get(f.seasons.size() - 1).get(0)));
    }

    @Test
    public void listButtonsToggleTheTitleInTheDatabase() throws Exception {
        ProfileFilmix p = open(Host.filmix().catalogue.byId(102));
        for (boolean stored : new boolean[]{true, false}) {
            p.on_heart_clicked(null);
            p.on_eye_clicked(null);
            p.on_check_clicked(null);
            assertEquals(Arrays.asList(stored, stored, stored), Arrays.asList(Sql.Profile.Favourites.exists("f_102"),
                    Sql.Profile.NextList.exists("f_102"), Sql.Profile.History.exists("f_102")));
        }
    }

    @Test
    public void trailerAndShortcutOpenWithTheTitlesLinks() throws Exception {
        Site site = Host.filmix();
        Catalogue.Film f = site.catalogue.byId(101);
        ProfileFilmix p = open(f);
        p.on_trailer_click(null);
        Intent trailer = started(p);
        assertEquals(site.url() + "/video/101/trailer-" + f.trailer + "_720.mp4", trailer.getDataString());
        assertEquals(f.title + " - трейлер", trailer.getStringExtra("title"));
        shadowOf(p).clickMenuItem(R.id.menu_create_shortcut);
        ShortcutManager shortcuts = p.getSystemService(ShortcutManager.class);
        Host.until(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("idf_101 " + f.title + " " + Filmix.link(site, f), shortcuts.getPinnedShortcuts().get(0).getId() + " "
                + shortcuts.getPinnedShortcuts().get(0).getShortLabel() + " " + shortcuts.getPinnedShortcuts().get(0).getIntent().getStringExtra("u"));
    }

    /** The chooser's rows, once the title page's source lookup has answered (it lists none before); the chooser stays the default source. */
    static java.util.List<CharSequence> chooser(ProfileFilmix p) throws InterruptedException {
        Settings.VIDEO_SOURCES_DEFAULT.set(p, "Всегда спрашивать");
        Host.until(() -> {
            p.on_play_clicked(null);
            return !dialog().getItems().isEmpty();
        });
        return dialog().getItems();
    }

    @Test
    public void playDownloadAndCastOpenTheDefaultSource() throws Exception {
        Site site = Host.filmix();
        Catalogue.Film f = site.catalogue.byId(101);
        ProfileFilmix p = open(f);
        chooser(p);
        // Filmix, Kinokiwi and Onlainfilm: FilmixSourcesTest starts each of them so.
        Map<String, String> sources = new LinkedHashMap<>();
        sources.put("Zona", "Zona{s=false, u=" + f.title + ", y=" + f.year + "}");
        sources.put("HDGo", "HDGO{kpid=" + f.kp + ", t=" + f.title + "}");
        sources.put("Kodik", "Kodik{kp=" + f.kp + ", t=" + f.title + "}");
        sources.put("VideoFrame", "VideoFrame{kp=" + f.kp + ", t=" + f.title + "}");
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Settings.VIDEO_SOURCES_DEFAULT.set(p, source.getKey());
            p.on_play_clicked(null);
            assertEquals(source.getValue(), describe(shadowOf(p).getNextStartedActivity()));
        }
        p.on_download_clicked(null);
        assertEquals(2, Settings.DEFAULT_PLAY_ACTION.get(p));
        assertEquals(sources.get("VideoFrame"), describe(shadowOf(p).getNextStartedActivity()));
        PackageInfo cast = new PackageInfo();
        cast.packageName = "tv.airwire";
        shadowOf(p.getPackageManager()).installPackage(cast);
        shadowOf(p).clickMenuItem(R.id.filmix_menu_cast_to_tv);
        Host.choose(0);
        assertEquals(Arrays.asList(1, "AirWire"), Arrays.asList(Settings.DEFAULT_PLAY_ACTION.get(p), Settings.DEFAULT_CAST_PLAYER.get(p)));
        assertEquals(sources.get("VideoFrame"), describe(shadowOf(p).getNextStartedActivity()));
    }

    @Test
    public void moonwalkAsTheDefaultSaysNotFoundForATitleItLacks() throws Exception {
        ProfileFilmix p = open(Host.filmix().catalogue.byId(104));
        chooser(p); // the lookup answered: the title is not Moonwalk's
        Settings.VIDEO_SOURCES_DEFAULT.set(p, "Moonwalk");
        p.on_play_clicked(null);
        assertEquals(p.getString(R.string.mw_profile_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooserRowsOpenTheirOwnSource() throws Exception {
        Site site = Host.filmix();
        PlayerTest.install("ru.veldetra.lib.mw");
        Catalogue.Film f = site.catalogue.byId(101);
        ProfileFilmix p = open(f);
        // The lookup gives the title's Kinopoisk id (HDGo, Kodik) and Moonwalk link.
        java.util.List<CharSequence> rows = chooser(p);
        assertEquals(Arrays.asList("Filmix", "HDGo", "Kinokiwi", "Kodik", "Moonwalk", "Onlainfilm", "Zona"), rows);
        java.util.List<String> opened = new java.util.ArrayList<>();
        for (int row = 0; row < rows.size(); row++) {
            p.on_play_clicked(null);
            Host.choose(row);
            opened.add(describe(shadowOf(p).getNextStartedActivity()));
        }
        assertEquals(Arrays.asList("Filmix{t=" + f.title + ", u=" + Filmix.link(site, f) + "}", "HDGO{kpid=" + f.kp + ", t=" + f.title + "}",
                "Kinokiwi{en=" + f.original + ", ru=" + f.title + ", y=" + f.year + "}", "Kodik{kp=" + f.kp + ", t=" + f.title + "}",
                "Moonwalk{n=" + f.title + ", t=true, u=" + standin.Lookups.moonwalk.url() + "/video/" + f.kp + "t1/iframe}",
                "Onlainfilm{ru=" + f.title + "}", "Zona{s=false, u=" + f.title + ", y=" + f.year + "}"), opened);
    }

    @Test
    public void notificationToggleStoresTheNewestEpisodeWithinTheLimit() throws Exception {
        Settings.NOTIFICATIONS_STATE.set(RuntimeEnvironment.getApplication(), true);
        Catalogue.Film f = Host.filmix().catalogue.byId(201);
        ProfileFilmix p = open(f);
        Host.until(() -> {
            shadowOf(p).clickMenuItem(R.id.filmix_menu_notification);
            return Sql.Notification.Serials.exists("201");
        });
        assertTrue(Sql.Notification.Serials.json()[0].contains("\"season\":\"" + f.seasons.size() + "\",\"episode\":\"" + f.seasons.get(f.seasons.size() - 1).size() + "\""));
        assertEquals(1, Settings.NOTIFICATIONS_COUNT.get(p));
        shadowOf(p).clickMenuItem(R.id.filmix_menu_notification);
        assertFalse(Sql.Notification.Serials.exists("201"));
        assertEquals(0, Settings.NOTIFICATIONS_COUNT.get(p));
    }
}
