/*
 * Searches a remote site for a title plus year, follows the first hit to its page, reads a key and
 * cookies there, posts for player data, and then lets the user pick a translation and either a
 * quality (film) or a season and episode (series) before passing a stream URL to VideoLauncher.
 * The steps chain through OkHttp async callbacks: PostIt, FindIt, GetKey, GetPlaylist,
 * onPlaylistLoaded, then FileChooser or GetSerial and ProcessSerial. The flags isSeason,
 * isEpisode, hasSeasons and hasEpisodes record what the single ListView is showing, and they steer
 * item clicks and back navigation. Each failure path shows a not-found toast and closes the screen
 * through the superclass back action.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Extensions.FilmixDecoder;
import ru.talrolor.kino.hd.Extensions.Unicode;
import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Filmix extends AppCompatActivity {

    /**
     * One client is reused by every request in the chain, so all calls share its connection pool
     * and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    private ListView lst;
    /**
     * A_URL and A_TITLE are parallel lists filled by onPlaylistLoaded: A_TITLE.get(i) names the
     * translation whose decoded URL is A_URL.get(i), and a remembered voice index points into
     * both.
     */
    private ArrayList<String> A_URL;
    private ArrayList<String> A_TITLE;
    /**
     * Kept after ProcessSerial so that back navigation can show the season list again without
     * another request.
     */
    private ArrayList<String> A_SEASON_TITLE;
    private ArrayList<String> A_EPISODE_TITLE;
    /**
     * A_EPISODE_TITLE and A_EPISODE_URI are parallel, so a tapped list position is also the index
     * of its stream URL.
     */
    private ArrayList<String> A_EPISODE_URI;
    /**
     * A_FILE_URI and A_FILE_TITLE are rebuilt on each FileChooser call and stay index-aligned with
     * the quality dialog items.
     */
    private ArrayList<String> A_FILE_URI;
    private ArrayList<String> A_FILE_TITLE;
    private Gson json = new Gson();
    /**
     * hasEpisodes is true while a series list is on screen. It makes back and dialog cancel keep
     * the user in the list instead of closing the activity.
     */
    private boolean hasEpisodes = false;
    private boolean hasSeasons = false;
    private boolean isSeason = false;
    private boolean isEpisode = false;
    private boolean isSerial = false;
    private boolean hasSavedTranslations = false;
    private boolean firsSearch = false;
    /**
     * FilmID is assigned in GetPlaylist and keys the remembered translation settings and the
     * watched-episode records.
     */
    private String FilmID, SEARCH_WORD, YEAR, TITLE;
    private Integer SelectedVoice;
    RelativeLayout loading;
    /**
     * Parsed series playlist from ProcessSerial. The season click handler indexes into it by list
     * position.
     */
    Arrays.RootObject playlist;
    /**
     * Progress key handed to VideoLauncher: "f_<film>" for a film, or the per-episode form for a
     * series. It is static, so all instances share it, which is why onCreate clears it.
     */
    private static String ID;
    /**
     * Selected season position as text. It stays "" for a series without seasons, so episode 2 of
     * film 123 gives the key "f_123se2".
     */
    private static String CHECKED_SEASON;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme is applied before super.onCreate so that the layout is inflated with it. If
        // the stored value contains neither "White" nor "Dark", the manifest theme stays in
        // effect.
        if (Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmix);
        // Shows the up arrow, which onSupportNavigateUp handles with the same rules as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Resets the static keys so that values left by an earlier instance of this screen do not
        // reach the new one.
        ID = "";
        CHECKED_SEASON = "";
        loading = (RelativeLayout)findViewById(R.id.filmix_loading);
        lst = (ListView) findViewById(R.id.filmix_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // In season mode a tap builds the episode list for that season from the nested
                // playlist and prefixes episodes already recorded as watched.
                if (isSeason){
                    CHECKED_SEASON = Integer.toString(position);
                    A_EPISODE_TITLE = new ArrayList<>();
                    A_EPISODE_URI = new ArrayList<>();
                    for (int i = 0; i < playlist.playlist.get(position).playlist.size(); i++) {
                        String title = playlist.playlist.get(position).playlist.get(i).comment;
                        // mark episodes that were already watched
                        if (Sql.Seasons.get("f_" + FilmID, CHECKED_SEASON, Integer.toString(i)))
                            title = getResources().getString(R.string.eye) + " " + title;
                        A_EPISODE_TITLE.add(title);
                        A_EPISODE_URI.add(playlist.playlist.get(position).playlist.get(i).file);
                    }
                    // Switching to episode mode here, with hasEpisodes set, makes a later back
                    // press return to the season list because hasSeasons is already true.
                    isSeason = false;
                    hasEpisodes = true;
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Filmix.this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
                    lst.setAdapter(adapter);
                    isEpisode = true;
                    setTitle(R.string.mw_choose_episode);
                } else if (isEpisode){
                    // A quality dialog cancelled from here leaves the user on the episode list,
                    // because hasEpisodes is true.
                    // The progress key for one episode has the form "f_<film>s<season>e<episode>".
                    // For example, film 123, season 0, episode 4 gives "f_123s0e4".
                    ID = "f_" + FilmID + "s" + CHECKED_SEASON + "e" + position;
                    // ID must be set before FileChooser, because the launch reads ID to store
                    // playback progress for this episode.
                    FileChooser(A_EPISODE_URI.get(position));
                    hasEpisodes = true;
                    // The episode is recorded as watched as soon as it is tapped, so reopening the
                    // season shows it with the eye prefix.
                    Sql.Seasons.set("f_" + FilmID, CHECKED_SEASON, Integer.toString(position));
                }
            }
        });
        // The launching Intent must carry the strings under keys "t" and "y". For example, "Alpha"
        // and "1999" produce the search text "Alpha 1999".
        TITLE = getIntent().getExtras().getString("t");
        YEAR = getIntent().getExtras().getString("y");
        SEARCH_WORD = TITLE + " " + YEAR;
        setTitle(TITLE);
        // Starts the async search chain. The list stays empty until a series playlist is
        // processed.
        PostIt();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clears the remembered translation for this film. onPlaylistLoaded checks this flag
        // before the stored index, so the next load asks again.
        if (id == R.id.action_filmix_default_translations) {
            hasSavedTranslations = false;
            Settings.hasFilmixVoices.Set(this, false, FilmID);
            // Re-runs onPrepareOptionsMenu, which now hides the reset item because
            // hasSavedTranslations is false.
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu item 0 of the inflated menu is the reset action, and it is shown only while a
        // remembered translation is in use.
        if (hasSavedTranslations)
            menu.getItem(0).setVisible(true);
        else menu.getItem(0).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Outside an episode list, back closes the activity. From episodes inside seasons it
        // returns to the season list. A flat episode list closes the activity.
        if (!hasEpisodes)
            super.onBackPressed();
        else if (hasSeasons){
            setTitle(getString(R.string.mw_choos_season));
            final ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adopter);
            // Restores season mode so that the next tap rebuilds an episode list instead of
            // opening a file.
            this.isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Mirrors onBackPressed for the toolbar up arrow and returns true to mark the event as
        // handled.
        if (!hasEpisodes)
            super.onBackPressed();
        else if (hasSeasons){
            setTitle(getString(R.string.mw_choos_season));
            final ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adopter);
            this.isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else super.onBackPressed();
        return true;
    }

    public void PostIt(){
        MemoryCache.checkCache(Filmix.this);
        // The search text is appended to the path as is, and the first movie entry of the returned
        // page is used.
        final Request request = new Request.Builder()
                .url("http://m.filmix.cc/search/" + SEARCH_WORD)
                .addHeader("Host", "m.filmix.cc")
                .build();
        // All callbacks run on an OkHttp worker thread, so UI work is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Calls the superclass back directly, bypassing this class's override, so
                        // the activity closes whatever the list flags say.
                        Filmix.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()){
                    final String body;
                    try {
                        // The body is read on the worker thread, and string() also closes it. Only
                        // the parsing moves to the UI thread.
                        body = response.body().string();
                    } catch (Exception e) {
                        notFound();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // FindIt catches its own errors and calls notFound, so this catch
                                // only guards anything that escapes it.
                                FindIt(body);
                            } catch (Exception e) {}
                        }
                    });
                } else {
                    // A non-success response is closed explicitly, because its body is never read.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    public void FindIt(String res) {
        try {
            // A page without the movie id marker is treated as having no search results.
            if (!res.contains("id=\"movie-")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            } else {
                // first search result: id="movie-<id>" followed by href="<link>"
                int start = res.indexOf("id=\"movie-");
                // Skipping 10 characters drops the marker id="movie- itself. For a page with
                // id="movie-4521" the film id becomes "4521", and Link is the text between the
                // next href=" and its closing quote.
                res = res.substring(start + 10);
                int end = res.indexOf("\"");
                String result = res.substring(end);
                // This local FilmID shadows the field. The field is only set once GetPlaylist
                // runs.
                String FilmID = res.substring(0, end);
                start = result.indexOf("href=\"");
                // Skipping 6 characters drops href=" so that the link starts at its first
                // character.
                result = result.substring(start + 6);
                end = result.indexOf("\"");
                String Link = result.substring(0, end);
                GetKey(Link, FilmID);
            }
        } catch (Exception ex){
            // String.valueOf logs a null exception message as text before falling back to the
            // not-found exit.
            Log.e("ex", String.valueOf(ex.getMessage()));
            notFound();
        }
    }

    /**
     * Loads the film page found by the search to read the key and the session cookies that the
     * player data request needs.
     */
    public void GetKey(String Link, final String id){
        final Request request = new Request.Builder()
                .url(Link)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    try {
                        String res = response.body().string();

                        // second value of the page's meta_key array
                        int start = res.indexOf("meta_key = ['");
                        String result = res.substring(start);
                        result = result.substring(13);
                        int end = result.indexOf("', '");
                        result = result.substring(end);
                        result = result.substring(4);
                        end = result.indexOf("'");
                        String FilmixKEY = result.substring(0, end);
                        Headers rheaders = response.headers();
                        String COOKIE = "";
                        // This joins the name=value part of every Set-Cookie header, separated by
                        // "; ", into one string that is sent back as the Cookie header.
                        for (int i = 0; i < rheaders.size(); i++) {
                            if (!rheaders.name(i).equalsIgnoreCase("Set-Cookie")) continue;
                            // Only the part before the first ";" is kept. For example, headers
                            // a=1; path=/ and b=2 give the Cookie value "a=1; b=2".
                            String c = rheaders.value(i).split(";", 2)[0];
                            COOKIE = COOKIE.isEmpty() ? c : COOKIE + "; " + c;
                        }

                        // This runs on the OkHttp callback thread, and GetPlaylist only sets
                        // fields and enqueues the next request.
                        GetPlaylist(id,
                                FilmixKEY,
                                COOKIE,
                                Link);
                    } catch (Exception e) {
                        notFound();
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }

            }
        });
    }

    public void GetPlaylist(String PostID, String KEY, String Cookie, String Referer){
        // From here on the film-level key is in place, so film 123 plays with ID "f_123" unless an
        // episode tap replaces it.
        FilmID = PostID;
        ID = "f_" + FilmID;
        RequestBody requestBody = new FormBody.Builder()
                .add("post_id", PostID)
                .add("showfull", "true")
                .build();
        final Request request = new Request.Builder()
                .url("http://m.filmix.cc/api/movies/player_data")
                .addHeader("Referer", Referer)
                .addHeader("Cookie", Cookie)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Host", "m.filmix.cc")
                .addHeader("Origin", "https://m.filmix.cc")
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("X-Compress", "null")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (Exception e) {
                        notFound();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Parsing runs on the UI thread because it may show dialogs or
                                // start playback. Any exception, such as a missing JSON field,
                                // ends in notFound.
                                onPlaylistLoaded(body);
                            } catch (Exception e) {
                                notFound();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    public void onPlaylistLoaded(String res){
        A_URL = new ArrayList<>();
        A_TITLE = new ArrayList<>();
        // Player data without the "html5":{ object is treated as not found.
        if (res.contains("\"html5\":{")){
            // Gson is used only for the translations.pl flag. The value "no" means a single film,
            // and anything else means a series whose translation URLs lead to a playlist.
            Arrays.Filmix.FilmixPages.FilmixPlayers FilmixPlayers = json.fromJson(res, Arrays.Filmix.FilmixPages.FilmixPlayers.class);
            if (!FilmixPlayers.message.translations.pl.equals("no"))
                isSerial = true;
            else isSerial = false;
            // The object is parsed by hand. Skipping 10 characters also drops the first key's
            // opening quote, the text is cut at the first "}", and a trailing "," is appended. So
            // {"A":"x","B":"y"} becomes A":"x","B":"y"," and the loop yields titles A, B with
            // values x, y. This assumes no spaces between tokens and no "}" inside a value.
            int start = res.indexOf("\"html5\":{");
            String result = res.substring(start);
            result = result.substring(10);
            int end = result.indexOf("}");
            result = result.substring(0, end) + ",\"";
            // each entry is "translation":"encoded url"
            while (result.contains(",\"")) {
                // Each pass takes the key up to its closing quote, skips the 3 characters ":" to
                // reach the value, and after the value skips "," to reach the next key. The final
                // skip leaves an empty string and ends the loop.
                int first = result.indexOf("\"");
                String sub = result.substring(first);
                sub = sub.substring(3);
                String TITLE = Unicode.toUTF(result.substring(0, first));
                A_TITLE.add(TITLE);
                int sec = sub.indexOf("\"");
                result = sub.substring(sec);
                result = result.substring(3);
                sub = sub.substring(0, sec);
                sub = FilmixDecoder.HTML5(sub);
                A_URL.add(sub);
            }
            // With a remembered translation the stored index is used directly, with no dialog, and
            // the reset menu item is made visible.
            if (Settings.hasFilmixVoices.Get(this, FilmID)){
                hasSavedTranslations = true;
                invalidateOptionsMenu();
                String URL = A_URL.get(Settings.FilmixChoosedVoice.Get(this, FilmID));
                if (isSerial)
                    GetSerial(URL);
                else FileChooser(URL);
            } else {
                hasSavedTranslations = false;
                // The dialog appears only when there are two or more translations. With exactly
                // one, the code below uses it directly.
                if (A_TITLE.size() > 1) {
                    if (isSerial){
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_voice)
                                .negativeText(R.string.mw_cancel)
                                .items(A_TITLE)
                                .checkBoxPromptRes(R.string.filmix_rememb_choosed, false, null)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        SelectedVoice = which;
                                        if (dialog.isPromptCheckBoxChecked())
                                            Settings.FilmixChoosedVoice.Set(Filmix.this, SelectedVoice, FilmID);
                                        String URL = A_URL.get(which);
                                        GetSerial(URL);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    } else {
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_voice)
                                .negativeText(R.string.mw_cancel)
                                .items(A_TITLE)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        String URL = A_URL.get(which);
                                        FileChooser(URL);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Filmix.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .show();

                    }
                } else {
                    // With a single translation the flow goes straight to the playlist or the
                    // quality step without asking.
                    String URL = A_URL.get(0);
                    if (isSerial)
                        GetSerial(URL);
                    else FileChooser(URL);
                }
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    Filmix.super.onBackPressed();
                }
            });
        }
    }

    /**
     * The URL ends in a bracketed quality list, and ROOT_URI is everything before the last "[".
     * For example, base/film_[360,720] gives the options 360p and 720p with the URIs
     * base/film_360.mp4 and base/film_720.mp4.
     */
    public void FileChooser(String URL){
        A_FILE_TITLE = new ArrayList<>();
        A_FILE_URI = new ArrayList<>();
        String ROOT_URI = URL.substring(0, URL.lastIndexOf("["));
        String FilmName = "";
        // the last [...] block lists the available qualities
        URL = URL.substring(URL.lastIndexOf("["));
        URL = URL.substring(0, URL.indexOf("]"));
        // Checks run in ascending resolution, so index 0 is the lowest quality found and the last
        // index is the highest, which cases "1" and "2" rely on.
        if (URL.contains("360")){
            A_FILE_TITLE.add("360p (Средний)");
            A_FILE_URI.add(ROOT_URI + "360.mp4");
        }
        if (URL.contains("480")){
            A_FILE_TITLE.add("480p (Средний)");
            A_FILE_URI.add(ROOT_URI + "480.mp4");
        }
        if (URL.contains("720")){
            A_FILE_TITLE.add("720p (Высокий)");
            A_FILE_URI.add(ROOT_URI + "720.mp4");
        }
        if (URL.contains("1080")){
            A_FILE_TITLE.add("1080p (Высокий)");
            A_FILE_URI.add(ROOT_URI + "1080.mp4");
        }
        if (URL.contains("1440")){
            A_FILE_TITLE.add("1440p (Высокий)");
            A_FILE_URI.add(ROOT_URI + "1440.mp4");
        }
        if (URL.contains("2160")){
            A_FILE_TITLE.add("2160p (Высокий)");
            A_FILE_URI.add(ROOT_URI + "2160.mp4");
        }
        // The quality setting "0" asks the user, "1" plays the lowest quality and "2" plays the
        // highest. Any other value launches nothing.
        switch (Settings.Quality.GetQuality(this)){
            case "0":
                new MaterialDialog.Builder(this)
                        .title(R.string.mw_choose_quality)
                        .negativeText(R.string.mw_cancel)
                        .items(A_FILE_TITLE)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                String url = A_FILE_URI.get(which);
                                // The file name is the text after the last "/", so
                                // base/film_720.mp4 gives "film_720.mp4".
                                String FilmName = url.substring(url.lastIndexOf("/"));
                                FilmName = FilmName.substring(1);
                                VideoLauncher.Launch(Filmix.this, url, FilmName, null, ID);
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // While an episode list is shown, cancelling keeps the user there
                                // to pick another episode. For a film it closes the activity.
                                if (!hasEpisodes)
                                    Filmix.super.onBackPressed();
                            }
                        })
                        .cancelable(false)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (!hasEpisodes)
                                    Filmix.super.onBackPressed();
                            }
                        })
                        .cancelable(false)
                        .show();
                break;
            case "1":
                // Case "1" uses the first entry, the lowest quality that was found.
                String url = A_FILE_URI.get(0);
                FilmName = url.substring(url.lastIndexOf("/"));
                FilmName = FilmName.substring(1);
                VideoLauncher.Launch(this, url, FilmName, null, ID);
                break;
            case "2":
                // Case "2" uses the last entry, the highest quality that was found.
                url = A_FILE_URI.get(A_FILE_URI.size() - 1);
                FilmName = url.substring(url.lastIndexOf("/"));
                FilmName = FilmName.substring(1);
                VideoLauncher.Launch(this, url, FilmName, null, ID);
                break;
        }

    }

    /**
     * Fetches the chosen translation's playlist. Its body is passed through FilmixDecoder.HTML5
     * before it is parsed as JSON.
     */
    public void GetSerial(String URL){
        final Request request = new Request.Builder()
                .url(URL)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (Exception e) {
                        notFound();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The decoded body must parse as Arrays.RootObject. Otherwise the
                                // exception leads to notFound.
                                ProcessSerial(FilmixDecoder.HTML5(body));
                            } catch (Exception e) {
                                notFound();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Filmix.super.onBackPressed();
                        }
                    });
                }

            }
        });
    }

    public void ProcessSerial(String res){
        // The loading overlay is hidden only on this series path. The film path leaves the screen
        // to the player instead.
        loading.setVisibility(View.GONE);
        A_SEASON_TITLE = new ArrayList<>();
        playlist = json.fromJson(res, Arrays.RootObject.class);
        // Setting hasEpisodes makes back and quality-dialog cancel keep the user in the list from
        // now on.
        hasEpisodes = true;
        // nested playlists mean seasons; otherwise the list holds episodes directly
        try {
            // This is a probe: if the first entry has a nested playlist whose first item can be
            // read, the list holds seasons. Any exception means a flat episode list.
            String s = playlist.playlist.get(0).playlist.get(0).comment;
            setTitle(R.string.mw_choos_season);
            this.isSeason = true;
            hasSeasons = true;
        } catch (Exception e){
            setTitle(R.string.mw_choose_episode);
            isEpisode = true;
            isSeason = false;
            hasSeasons = false;
        }
        if (isEpisode) {
            A_EPISODE_TITLE = new ArrayList<>();
            A_EPISODE_URI = new ArrayList<>();
            // In a flat list each top-level entry is an episode, its position becomes the episode
            // index, and CHECKED_SEASON stays "".
            for (int i = 0; i < playlist.playlist.size(); i++) {
                A_EPISODE_TITLE.add(playlist.playlist.get(i).comment);
                A_EPISODE_URI.add(playlist.playlist.get(i).file);
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Filmix.this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
            lst.setAdapter(adapter);
        }
        if (isSeason) {
            // In season mode only the titles are listed. Episodes are built when a season is
            // tapped.
            for (int i = 0; i < playlist.playlist.size(); i++) {
                A_SEASON_TITLE.add(playlist.playlist.get(i).comment);
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Filmix.this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
        }
    }

    /**
     * Posts to the UI thread so that it can be called from OkHttp worker threads as well as from
     * UI code. It then closes the screen through the superclass back action.
     */
    private void notFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Filmix.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the player result together with the current progress key. A film screen
        // finishes once the player returns, while a series screen stays on its list.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (!hasEpisodes)
            finish();
    }

}
