package ru.talrolor.kino.hd;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talrolor.kino.hd.Helpers.Datas;
import ru.talrolor.kino.hd.Services.HDGO;
import ru.talrolor.kino.hd.Services.Zona;
import ru.talrolor.kino.hd.Views.Offline_Favourites;
import standin.Catalogue;
import standin.KinokongAccount;
import standin.Lookups;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The film page (Profile) on the first UI's stand-in site, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Site site;

    @Before
    public void setUp() throws Exception {
        site = Host.site();
        Host.noOutside();
    }

    @After
    public void tearDown() throws Exception {
        Host.offline();
    }

    /** Profile as the lists start it ("uri": the film page's absolute link), once its page is parsed. */
    private Profile open(int id) throws Exception {
        Profile profile = Robolectric.buildActivity(Profile.class, new Intent(RuntimeEnvironment.getApplication(), Profile.class)
                .putExtra("uri", site.url() + site.catalogue.byId(id).link())).setup().get();
        Host.until(() -> profile.FILM_ID != null && !profile.SERVICES.isEmpty());
        return profile;
    }

    private static String text(Profile profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private Intent next(Profile profile, Class<?> screen) {
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Picks a row of the (support) list dialog shown last. */
    private static void pick(int row) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        Host.idle();
    }

    private static String downloaded() {
        org.robolectric.shadows.ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        return shadowOf(manager.getRequest(manager.getRequestCount() - 1)).getUri().toString();
    }

    @Test
    public void showsTheFilmsFields() throws Exception {
        Catalogue.Film film = site.catalogue.byId(101);
        Profile profile = open(101);
        List<String> genres = new ArrayList<>();
        for (String slug : film.genres) genres.add(site.catalogue.genreNames.get(slug));
        assertEquals(Arrays.asList(film.title, film.quality, film.country, film.duration, "" + film.year, film.sound, String.join(", ", genres),
                String.join(", ", film.actors), String.join(", ", film.directors), "18 Декабря 2026", film.description, "" + film.likes, "" + film.dislikes),
                Arrays.asList(text(profile, R.id.Title), text(profile, R.id.Quality), text(profile, R.id.Country), text(profile, R.id.Duration),
                        text(profile, R.id.Year), text(profile, R.id.Sound), text(profile, R.id.Genres), text(profile, R.id.Actors),
                        text(profile, R.id.Director), text(profile, R.id.Date), text(profile, R.id.Description),
                        text(profile, R.id.rating_up), text(profile, R.id.rating_down)));
        Host.until(() -> !profile.prog.isShowing());
        assertEquals(site.url() + film.link(), ru.talrolor.kino.hd.Helpers.Settings.Last.Get(profile));
    }

    @Test
    public void aPageTheSiteHasNotShowsTheErrorPanel() throws Exception {
        Profile profile = Robolectric.buildActivity(Profile.class, new Intent(RuntimeEnvironment.getApplication(), Profile.class)
                .putExtra("uri", site.url() + "/films/999-net-takogo.html")).setup().get();
        Host.until(() -> profile.findViewById(R.id.profile_error).getVisibility() == View.VISIBLE && !profile.prog.isShowing());
    }

    @Test
    public void posterAndScreenshotsOpenInTheImageViewer() throws Exception {
        Catalogue.Film film = site.catalogue.byId(101);
        Profile profile = open(101);
        List<String> images = new ArrayList<>(Arrays.asList(site.url() + film.poster));
        for (String screen : film.screens) images.add(site.url() + screen);
        assertEquals(images, profile.ALL_SCREENS);
        profile.findViewById(R.id.screen2).performClick();
        ViewPager pager = (ViewPager) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(images.size(), pager.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullImageShowsTheFullSizeImageOfAThumbnail() throws Exception {
        String screen = site.catalogue.byId(101).screens.get(0);
        String thumb = screen.substring(0, screen.lastIndexOf('/') + 1) + "thumbs/" + screen.substring(screen.lastIndexOf('/') + 1);
        FUllImage full = Robolectric.buildActivity(FUllImage.class, new Intent(RuntimeEnvironment.getApplication(), FUllImage.class)
                .putExtra("uri", site.url() + thumb)).setup().get();
        ImageView image = full.findViewById(R.id.imageView);
        Host.until(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(0xff000000 | screen.hashCode() & 0xffffff, bitmap.getPixel(0, 0));
    }

    @Test
    public void likeAndDislikeShowTheSitesCounts() throws Exception {
        Catalogue.Film film = site.catalogue.byId(101);
        Profile profile = open(101);
        profile.findViewById(R.id.rating_up).performClick();
        Host.until(() -> text(profile, R.id.rating_up).equals("" + (film.likes + 1)));
        profile.findViewById(R.id.rating_down).performClick();
        Host.until(() -> text(profile, R.id.rating_down).equals("" + (film.dislikes + 1)));
    }

    @Test
    public void loggedOutListsAreTheLocalFilesOfflineFavouritesReads() throws Exception {
        Profile profile = open(102);
        for (int button : new int[]{R.id.fav_button, R.id.eye_btn, R.id.check_btn}) profile.findViewById(button).performClick();
        assertTrue(Datas.Favs.check("102") && Datas.Orders.check("102") && Datas.History.check("102"));
        Offline_Favourites favourites = Robolectric.buildActivity(Offline_Favourites.class,
                new Intent(profile, Offline_Favourites.class).putExtra("t", "f")).setup().get();
        ((ListView) favourites.findViewById(R.id.off_favourites_list_view)).performItemClick(null, 0, 0);
        assertEquals(site.url() + site.catalogue.byId(102).link(), shadowOf(favourites).getNextStartedActivity().getStringExtra("uri"));
    }

    @Test
    public void loggedInListsAreTheUsersListsOnTheSite() throws Exception {
        KinokongAccount.User user = Host.login();
        Profile profile = open(103);
        for (int button : new int[]{R.id.fav_button, R.id.eye_btn, R.id.check_btn}) profile.findViewById(button).performClick();
        Host.until(() -> !profile.FavType && !profile.EyeType && !profile.CheckType);
        for (String list : new String[]{"favorites", "bookmark", "viewed"}) assertTrue(list, user.list(list).contains(103));
    }

    @Test
    public void actorsAndDirectorsOpenTheirFilmsInItemsList() throws Exception {
        Catalogue.Film film = site.catalogue.byId(101);
        Profile profile = open(101);
        profile.findViewById(R.id.actors_panel).performClick();
        Host.choose(1);
        Intent actor = next(profile, ItemsList.class);
        assertEquals(site.url() + "/index.php?do=actors&actor=" + URLEncoder.encode(film.actors.get(1), "windows-1251"), actor.getStringExtra("uri"));
        assertEquals(6, actor.getIntExtra("c", 0));
        assertEquals(film.actors.get(1), actor.getStringExtra("a"));
        List<String> withActor = ItemsListTest.titles(f -> f.actors.contains(film.actors.get(1)));
        ItemsListTest.assertSame(withActor, ItemsListTest.shown(Robolectric.buildActivity(ItemsList.class, actor).setup().get(), withActor.size()));
        profile.findViewById(R.id.director_panel).performClick();
        Host.choose(0);
        Intent director = next(profile, ItemsList.class);
        assertEquals(site.url() + "/index.php?do=directors&director=" + URLEncoder.encode(film.directors.get(0), "windows-1251"), director.getStringExtra("uri"));
        assertEquals(8, director.getIntExtra("c", 0));
    }

    @Test
    public void commentsOpenComments() throws Exception {
        Profile profile = open(101);
        profile.on_comment_button_click(null);
        assertEquals(site.url() + site.catalogue.byId(101).link(), next(profile, Comments.class).getStringExtra("uri"));
    }

    @Test
    public void trailerOpensTheYouTubeVideo() throws Exception {
        Profile profile = open(101);
        profile.findViewById(R.id.play_trailer_button).performClick();
        assertEquals("vnd.youtube:" + site.catalogue.byId(101).trailer, shadowOf(profile).getNextStartedActivity().getDataString());
    }

    @Test
    public void playAsksOrOpensTheDefaultSource() throws Exception {
        Catalogue.Film film = site.catalogue.byId(101);
        Profile profile = open(101);
        ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_PLAY_ACTION.set(profile, 2); // as the second UI's download leaves it: play must still play
        profile.on_play_click(null);
        Host.choose(2); // KinoKong
        Intent video = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(site.url() + film.file, video.getDataString());
        // The default source: the choice list's labels and the settings screens' labels open the same screen.
        for (String label : new String[]{"HDGO", "HDGo", "Filmix", "Filmix (рекомендуем)", "KinoKong", "Kinokong (рекомендуем)"}) {
            ru.talrolor.kino.hd.Helpers.Settings.VIDEO_SOURCES_DEFAULT.set(profile, label);
            profile.on_play_click(null);
            Intent started = shadowOf(profile).getNextStartedActivity();
            assertEquals(label, label.startsWith("Kino") ? site.url() + film.file : label.startsWith("HD") ? "ru.talrolor.kino.hd.Services.HDGO" : "ru.talrolor.kino.hd.Services.Filmix",
                    label.startsWith("Kino") ? started.getDataString() : started.getComponent().getClassName());
        }
        Profile serial = open(201);
        serial.on_play_click(null);
        Intent episodes = next(serial, ru.talrolor.kino.hd.Services.KinoKong.class);
        assertEquals(Arrays.asList(site.url() + "/playlist/201.json", "Город дождей", "201"),
                Arrays.asList(episodes.getStringExtra("uri"), episodes.getStringExtra("title"), episodes.getStringExtra("id")));
    }

    /**
     * The screens that the chooser rows of the sources the lookup gives (HDGO, Moonwalk, VideoFrame,
     * Zona) open, as both film pages (Profile, new_profile) build them for the title, which Zona
     * takes for a serial or not.
     */
    static List<Intent> lookupRows(Activity page, Runnable play, Catalogue.Film film, boolean serial) {
        List<CharSequence> rows = ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems();
        List<Intent> intents = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        for (String source : new String[]{"HDGO", "Moonwalk", "VideoFrame", "Zona"}) {
            play.run();
            Host.choose(rows.indexOf(source));
            intents.add(shadowOf(page).getNextStartedActivity());
            opened.add(ProfileFilmixTest.describe(intents.get(intents.size() - 1)));
        }
        // ServicesTest plays a serial's episode from intents so built (HDGO, Zona, the Moonwalk link).
        assertEquals(Arrays.asList("HDGO{hdgo=" + Lookups.hdgo.url() + "/hdgo/" + film.kp + "/, t=" + film.title + "}",
                "Moonwalk{n=" + film.title + ", t=true, u=" + Lookups.moonwalk.url() + (film.isSerial() ? "/serial/" : "/video/") + film.kp + "t1/iframe}",
                "VideoFrame{kp=" + film.kp + ", t=" + film.title + "}", "Zona{k=" + film.kp + ", s=" + serial + ", u=" + film.title + ", y=" + film.year + "}"), opened);
        return intents;
    }

    @Test
    public void theLookupsSourcesReachTheirPlayersAndAFilmWithoutAnHdgoLinkGetsTheToast() throws Exception {
        PlayerTest.install("ru.veldetra.lib.mw"); // the MW plugin, which the Moonwalk rows open
        Site zona = Host.site("default_zona_domain", standin.Zona::register);
        ru.talrolor.kino.hd.Helpers.Settings.Quality.SetQuality(RuntimeEnvironment.getApplication(), "2");
        for (int id : new int[]{201, 101}) {
            Catalogue.Film film = site.catalogue.byId(id);
            Profile profile = open(id);
            profile.on_play_click(null);
            assertEquals(Arrays.asList("Filmix", "HDGO", "KinoKong", "Moonwalk", "VideoFrame", "Yadoma", "Zona"), ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems());
            List<Intent> opened = lookupRows(profile, () -> profile.on_play_click(null), film, film.isSerial());
            if (film.isSerial()) continue;
            HDGO hdgo = Robolectric.buildActivity(HDGO.class, opened.get(0)).setup().get();
            assertEquals(Lookups.hdgo.url() + film.file.replace(".mp4", ".1080.mp4"), ProfileFilmixTest.started(hdgo).getDataString());
            Zona player = Robolectric.buildActivity(Zona.class, opened.get(3)).setup().get();
            assertEquals(zona.url() + film.file, ProfileFilmixTest.started(player).getDataString());
        }
        // The last title's HDGO link stays with it: a film the lookup gives none gets the toast.
        ru.talrolor.kino.hd.Helpers.Settings.VIDEO_SOURCES_DEFAULT.set(RuntimeEnvironment.getApplication(), "HDGo");
        Profile film = open(104);
        film.on_play_click(null);
        assertEquals(null, shadowOf(film).getNextStartedActivity());
        assertEquals(film.getString(R.string.mw_profile_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadTakesTheFilmFileOrTheSerialsEpisodes() throws Exception {
        Profile profile = open(101);
        profile.ShowDownload(null);
        pick(0);
        assertEquals(site.url() + site.catalogue.byId(101).file, downloaded());
        // Episode 2 of another serial, played (Episodes keeps the watched marks by the file's name).
        Episodes played = Robolectric.buildActivity(Episodes.class, new Intent().putExtra("uri", site.url() + site.catalogue.byId(201).playlist)).setup().get();
        ListView seasons = played.findViewById(R.id.episodes_list);
        Host.until(() -> seasons.getAdapter() != null);
        seasons.performItemClick(null, 0, 0);
        seasons.performItemClick(null, 1, 1);
        Profile serial = open(202);
        serial.ShowDownload(null);
        DownloadEpisodes episodes = Robolectric.buildActivity(DownloadEpisodes.class, next(serial, DownloadEpisodes.class)).setup().get();
        ListView list = episodes.findViewById(R.id.episodes_list);
        Host.until(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.episode_viewed).getVisibility());
        list.performItemClick(null, 1, 1);
        assertEquals(site.url() + site.catalogue.byId(202).episodeFile(1, 2), downloaded());
    }

    @Test
    public void downloadEpisodesReportsAnEmptyPlaylist() throws Exception {
        site.on("/playlist/0.json", request -> request.json(""));
        DownloadEpisodes episodes = Robolectric.buildActivity(DownloadEpisodes.class, new Intent(RuntimeEnvironment.getApplication(), DownloadEpisodes.class)
                .putExtra("uri", site.url() + "/playlist/0.json")).setup().get();
        Host.until(() -> episodes.getString(R.string.download_error_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ((ListView) episodes.findViewById(R.id.episodes_list)).getAdapter());
    }

    @Test
    public void torrentsOpenTorrentWhichDownloadsTheSitesTorrentFile() throws Exception {
        Catalogue.Torrent first = site.catalogue.byId(101).torrents.get(0);
        Profile profile = open(101);
        profile.ShowDownload(null);
        pick(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Torrent torrent = Robolectric.buildActivity(Torrent.class, next(profile, Torrent.class)).setup().get();
        ListView list = torrent.findViewById(R.id.torrents_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.name + "\n" + first.size, ((TextView) row.findViewById(R.id.torrents_caption)).getText() + "\n" + ((TextView) row.findViewById(R.id.torrents_size)).getText());
        row.performClick();
        assertEquals(site.url() + "/engine/download.php?id=" + first.id, downloaded());
    }

    @Test
    public void torrentSearchOpensTheTorrentsSearch() throws Exception {
        Profile profile = open(101);
        profile.torrent_finder(null);
        Intent search = next(profile, ru.veldetra.lib.torrents.gui.Search.class);
        assertEquals(Arrays.asList("Северный ветер", "M"), Arrays.asList(search.getStringExtra("q"), search.getStringExtra("type")));
    }
}
