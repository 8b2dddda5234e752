/*
 * Activity that turns a title's page link into playable video files. onCreate takes a numeric post
 * id from the page URL in the intent. GetKey fetches that page and cuts a key out of its script
 * text, and GetPlaylist posts the id to the player_data endpoint. onPlaylistLoaded decodes each
 * translation's URL and either hands it to FileChooser for a single film or to GetSerial for a
 * series, whose decoded JSON ProcessSerial shows as a season or episode list in the one ListView.
 * The flags isSeason, isEpisode, hasSeasons and hasEpisodes record which list is showing, and both
 * the item clicks and back navigation read them.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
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
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Uppod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Filmix extends AppCompatActivity {
    /**
     * One client is shared by the page, player_data and series playlist requests.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Gson json = new Gson();
    private String SEARCH_WORD;
    private String TITLE;
    private String YEAR;
    /**
     * Post id of the current title, set in GetPlaylist; it keys the saved translation settings and
     * the watched marks kept by Sql.Seasons.
     */
    private String FilmID;

    /**
     * A_TITLE and A_URL are filled in parallel in onPlaylistLoaded, so index n of one always pairs
     * with index n of the other.
     */
    private ArrayList<String> A_TITLE;
    private ArrayList<String> A_URL;
    /**
     * Quality labels and their file URIs, built in ascending resolution order by FileChooser, so
     * index 0 is the lowest quality and the last index the highest.
     */
    private ArrayList<String> A_FILE_TITLE;
    private ArrayList<String> A_FILE_URI;

    /**
     * Parsed series playlist; when seasons exist each top-level entry holds its own nested
     * playlist of episodes.
     */
    Arrays.RootObject playlist;

    private ListView lst;
    private ArrayList<String> A_SEASON_TITLE;
    private ArrayList<String> A_EPISODE_TITLE;
    private ArrayList<String> A_EPISODE_URI;

    /**
     * hasEpisodes means a series list has been shown, hasSeasons means the playlist is nested by
     * season, and isSeason / isEpisode say whether the list currently on screen holds seasons or
     * episodes.
     */
    private boolean hasEpisodes = false;
    private boolean hasSeasons = false;
    private boolean isSeason = false;
    private boolean isEpisode = false;
    private boolean isSerial = false;
    private boolean hasSavedTranslations = false;
    private boolean firsSearch = false;

    /**
     * Identifier handed to VideoLauncher: "f_" plus the post id for a film, or with season and
     * episode positions added for an episode; being static it outlives this instance, so onCreate
     * clears it.
     */
    private static String ID;
    /**
     * Position of the season last opened, kept as a string because it is joined into ID and the
     * watched-mark keys.
     */
    private static String CHECKED_SEASON;
    RelativeLayout loading;
    private Integer SelectedVoice;
    /**
     * Counts returns from the player while browsing a series, so that onActivityResult clears the
     * cache only on some of them.
     */
    private int CACHE_ITEMS_COUNT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, otherwise the
        // inflated views would not pick it up.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmix);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Static fields keep values from an earlier instance of this activity, so they are reset
        // here before any request can use them.
        ID = "";
        CHECKED_SEASON = "";
        CACHE_ITEMS_COUNT = 0;

        loading = (RelativeLayout) findViewById(R.id.filmix_loading);
        lst = (ListView) findViewById(R.id.filmix_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // In season mode a tap builds the episode list of the chosen season; an episode
                // already recorded by Sql.Seasons for this post, season and index gets the eye
                // marker in front of its title.
                if (isSeason) {
                    CHECKED_SEASON = Integer.toString(position);
                    A_EPISODE_TITLE = new ArrayList<>();
                    A_EPISODE_URI = new ArrayList<>();
                    for (int i = 0; i < playlist.playlist.get(position).playlist.size(); i++) {
                        String title = playlist.playlist.get(position).playlist.get(i).comment;
                        if (Sql.Seasons.get("f_" + FilmID, CHECKED_SEASON, Integer.toString(i))) {
                            title = getResources().getString(R.string.eye) + " " + title;
                        }
                        A_EPISODE_TITLE.add(title);
                        A_EPISODE_URI.add(playlist.playlist.get(position).playlist.get(i).file);
                    }
                    // The flag changes move the list into episode mode, so the next tap on a row
                    // is handled by the episode branch below.
                    isSeason = false;
                    hasEpisodes = true;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Filmix.this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
                    lst.setAdapter(adapter);
                    isEpisode = true;

                    setTitle(R.string.mw_choose_episode);
                } else if (isEpisode) {
                    // In episode mode a tap opens the quality choice for that episode. ID becomes,
                    // for example, "f_123s0e4" for post 123, season position 0 and episode
                    // position 4, and the same season and episode are stored as watched.
                    FileChooser(A_EPISODE_URI.get(position));
                    hasEpisodes = true;
                    ID = "f_" + FilmID + "s" + CHECKED_SEASON + "e" + Integer.toString(position);

                    Sql.Seasons.set("f_" + FilmID, CHECKED_SEASON, Integer.toString(position));

                    // The row text is updated in place so the eye marker shows without rebuilding
                    // the adapter; the startsWith check keeps a second tap from adding the marker
                    // twice.
                    AppCompatTextView textview = (AppCompatTextView) view;
                    if (!textview.getText().toString().startsWith(getString(R.string.eye))) {
                        textview.setText(String.format("%s %s", getString(R.string.eye), textview.getText()));
                    }
                }
            }
        });

        // The extras "t" (title shown as subtitle) and "u" (page URL) are read outside the try, so
        // a missing extras bundle is not caught here.
        TITLE = getIntent().getExtras().getString("t");
        setTitle(getString(R.string.video_from_filmix));
        getSupportActionBar().setSubtitle(TITLE);
        String uri = getIntent().getExtras().getString("u");

        // The post id is the text between the last '/' and the next '-', so a URL ending in
        // "/123-some-name.html" yields "123"; with no '-' the substring throws and the activity
        // closes with an error toast.
        try {
            int i = uri.lastIndexOf("/");
            String d = uri.substring(i + 1);
            int i1 = d.indexOf("-");
            GetKey(uri, d.substring(0, i1).trim());
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_data_decrypt, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forgets the remembered translation for this post and rebuilds the menu, which hides this
        // item again through onPrepareOptionsMenu.
        if (item.getItemId() == R.id.action_filmix_default_translations) {
            hasSavedTranslations = false;
            Settings.hasFilmixVoices.Set(this, false, FilmID);
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is the reset-translation entry; it is visible only while a remembered translation
        // was used for this post.
        if (hasSavedTranslations) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity except when an episode list was opened from a season list, in
        // which case the season list is rebuilt and the flags are put back to season mode.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeasons) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same rules as onBackPressed, applied to the action bar's up arrow; returning true marks
        // the event as handled.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeasons) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
            hasSeasons = true;
        } else {
            super.onBackPressed();
        }
        return true;
    }

    /**
     * Searches page HTML for the first `id="movie-` marker: the text up to the next quote is the
     * post id, and the value of the first href after it is the page link, e.g. `id="movie-42" ...
     * href="X"` gives id "42" and link "X"; both then go to GetKey.
     */
    public void FindIt(String res) {
        try {
            if (!res.contains("id=\"movie-")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Filmix.super.onBackPressed();
                    }
                });
            } else {
                // The offsets 10 and 6 are the lengths of `id="movie-` and `href="`, so each
                // substring starts right after its marker.
                int i = res.indexOf("id=\"movie-");
                String d = res.substring(i + 10);
                int i1 = d.indexOf("\"");
                String d1 = d.substring(i1);

                d = d.substring(0, i1);
                int i2 = d1.indexOf("href=\"");
                String d2 = d1.substring(i2 + 6);
                int i3 = d2.indexOf("\"");
                d2 = d2.substring(0, i3);

                GetKey(d2, d);
            }
        } catch (Exception ex) {
            // Parse errors here are only logged; the screen is left as it was.
            Log.e("ex", ex.getMessage()+"/");
        }
    }

    /**
     * Loads the title page with the stored auth cookies; every failure path shows a toast and
     * leaves the activity.
     */
    public void GetKey(String Link, final String id) {
        Request request = new Request.Builder()
                .url(Link)
                .addHeader("Cookie", Auth.GetCookies(this))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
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

                        // The key is the second quoted item after `meta_key = ['`: 13 skips that
                        // marker, 4 skips `', '`, and the key runs up to the next quote, so
                        // `meta_key = ['a', 'b']` gives "b". A missing marker makes substring
                        // throw and lands in the catch.
                        int i = res.indexOf("meta_key = ['");
                        String d = res.substring(i + 0).substring(13);

                        int i1 = d.indexOf("', '");
                        String d1 = d.substring(i1 + 0).substring(4);

                        int i2 = d1.indexOf("'");
                        final String d2 = d1.substring(0, i2);

                        // The values of every response header are joined with no separator and
                        // later sent in the Cookie header of the player_data request.
                        Headers deader = response.headers();
                        String cookie = "";
                        for (int q = 0; q < deader.size(); q++) cookie += deader.value(q);

                        GetPlaylist(id, d2, cookie, Link);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Filmix.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Filmix.super.onBackPressed();
                            }
                        });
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

    /**
     * Sets FilmID and the film form of ID before posting, so the later settings lookups and
     * launches use this post id.
     */
    public void GetPlaylist(final String PostID, String KEY, String Cookie, String Referer) {
        FilmID = PostID;
        ID = "f_" + FilmID;
        RequestBody requestBody = new FormBody.Builder()
                .add("post_id", PostID)
                .add("showfull", "true")
                .build();

        // The request copies the headers of an in-page XHR, and its Origin uses the same
        // configured domain as the endpoint URL.
        Request request = new Request.Builder()
                .url(Domain.Get(this) + "/api/movies/player_data")
                .addHeader("Referer", Referer)
                .addHeader("Cookie", Cookie + "; " + Auth.GetCookies(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("Accept", "application/json, text/javascript, *; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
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
                    // The body is read and handled inside the UI-thread runnable because
                    // onPlaylistLoaded shows dialogs and toasts; any error there closes the
                    // activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                onPlaylistLoaded(res);
                            } catch (Exception ex) {
                                Log.e("filmix_Err", ex.getMessage() + " /");
                                Toast.makeText(Filmix.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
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

        });

    }

    /**
     * Reads message.translations from the JSON reply. A "pl" value of "no" marks a single film and
     * any other value a series, which decides whether a chosen URL goes to FileChooser or
     * GetSerial.
     */
    public void onPlaylistLoaded(String res) {
        A_URL = new ArrayList<>();
        A_TITLE = new ArrayList<>();

        try {
            JSONObject object = new JSONObject(res).getJSONObject("message").getJSONObject("translations");
            if (object.getString("pl").equals("no")) {
                isSerial = false;
            } else {
                isSerial = true;
            }

            // "flash" maps each translation name to an encoded URL. Entries that Uppod.Decode
            // returns as null are skipped together with their name, which keeps A_TITLE and A_URL
            // aligned.
            object = object.getJSONObject("flash");
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = object.getString(key);
                value = Uppod.Decode(value);
                if (value != null) {
                    A_URL.add(value);
                    A_TITLE.add(key);
                    Log.e(key, value);
                }
            }

            // A remembered translation is stored as an index into this response's key order; an
            // index beyond the list throws and ends in the error toast below.
            if (Settings.hasFilmixVoices.Get(this, FilmID)) {
                hasSavedTranslations = true;
                invalidateOptionsMenu();
                String URL = A_URL.get(Settings.FilmixChoosedVoice.Get(this, FilmID));
                if (isSerial) {
                    GetSerial(URL);
                } else {
                    FileChooser(URL);
                }
            } else {
                hasSavedTranslations = false;
                // With more than one translation the user picks one from a dialog, and only the
                // series dialog offers the checkbox that stores the choice for this post.
                if (A_TITLE.size() > 1) {
                    if (isSerial) {
                        new MaterialDialog.Builder(Filmix.this)
                                .title(R.string.mw_choose_voice)
                                .negativeText(R.string.mw_cancel)
                                .items(A_TITLE)
                                .checkBoxPromptRes(R.string.filmix_rememb_choosed, false, null)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        SelectedVoice = which;
                                        // The index is saved only when the checkbox is ticked; the
                                        // selection is used either way.
                                        if (dialog.isPromptCheckBoxChecked()) {
                                            Settings.FilmixChoosedVoice.Set(Filmix.this, SelectedVoice, FilmID);
                                        }
                                        String URL = A_URL.get(which);
                                        GetSerial(URL);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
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
                        new MaterialDialog.Builder(Filmix.this)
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
                                    public void onCancel(DialogInterface dialog) {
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
                    // With exactly one translation it is used directly; with none, get(0) throws
                    // and the catch shows the playlist error.
                    String URL = A_URL.get(0);
                    if (isSerial) {
                        GetSerial(URL);
                    } else {
                        FileChooser(URL);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("err", ex.getMessage() + "/");
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The URL ends in a bracketed list of resolutions, and one file URI is built per listed value
     * by putting it in place of the brackets. For example "…/a_[480,720].mp4" gives the labels
     * 480p and 720p with the URIs "…/a_480.mp4" and "…/a_720.mp4".
     */
    public void FileChooser(String URL) {
        try {
            A_FILE_TITLE = new ArrayList<>();
            A_FILE_URI = new ArrayList<>();

            // Without a '[' lastIndexOf returns -1 and substring throws, which reaches the catch
            // and closes the activity.
            String ROOT_URI = URL.substring(0, URL.lastIndexOf("["));
            int i = URL.lastIndexOf("[");
            String d = URL.substring(i);
            int i1 = d.indexOf("]");
            d = d.substring(0, i1);



            // The checks run from low to high resolution, so the lists come out sorted ascending
            // whatever order the bracket lists them in.
            if (d.contains("360")) {
                A_FILE_TITLE.add("360p (Средний)");
                A_FILE_URI.add(ROOT_URI + "360.mp4");
            }
            if (d.contains("480")) {
                A_FILE_TITLE.add("480p (Средний)");
                A_FILE_URI.add(ROOT_URI + "480.mp4");
            }
            if (d.contains("720")) {
                A_FILE_TITLE.add("720p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "720.mp4");
            }
            if (d.contains("1080")) {
                A_FILE_TITLE.add("1080p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "1080.mp4");
            }
            if (d.contains("1440")) {
                A_FILE_TITLE.add("1440p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "1440.mp4");
            }
            if (d.contains("2160")) {
                A_FILE_TITLE.add("2160p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "2160.mp4");
            }
            // Quality setting "0" asks the user, "1" plays the lowest available file and "2" the
            // highest; any other value launches nothing.
            switch (Settings.Quality.GetQuality(this)) {
                case ("0"):
                    new MaterialDialog.Builder(Filmix.this)
                            .title(R.string.mw_choose_quality)
                            .negativeText(R.string.mw_cancel)
                            .items(A_FILE_TITLE)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    String URL = A_FILE_URI.get(which);
                                    // The file name passed to the player is the text after the
                                    // last '/', such as "a_720.mp4".
                                    String FilmName = URL.substring(URL.lastIndexOf("/")).substring(1);
                                    VideoLauncher.Launch(Filmix.this, URL, FilmName, null, ID);
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling while browsing a series keeps the episode list on
                                    // screen; for a film there is nothing else to show, so the
                                    // activity closes.
                                    if (!Filmix.this.hasEpisodes) {
                                        Filmix.super.onBackPressed();
                                    }
                                }
                            })
                            .cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (!Filmix.this.hasEpisodes) {
                                        Filmix.super.onBackPressed();
                                    }
                                }
                            })
                            .cancelable(false)
                            .show();
                    break;
                case ("1"):
                    // An empty file list makes get(0) or get(size - 1) throw, which the catch
                    // turns into an error toast and finish.
                    String URL1 = A_FILE_URI.get(0);
                    String FilmName = URL1.substring(URL1.lastIndexOf("/")).substring(1);
                    VideoLauncher.Launch(Filmix.this, URL1, FilmName, null, ID);
                    break;
                case ("2"):
                    String URL2 = A_FILE_URI.get(A_FILE_URI.size() - 1);
                    String FilmName2 = URL2.substring(URL2.lastIndexOf("/")).substring(1);
                    VideoLauncher.Launch(Filmix.this, URL2, FilmName2, null, ID);
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.playlist_Error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void GetSerial(String URL) {
        // A decoded translation URL that is not an http(s) address cannot be requested, so the
        // activity closes with the playlist error.
        if (!URL.startsWith("http")){
            Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The "/up5/" path segment is rewritten to "/up/" before the series playlist is fetched.
        Request request = new Request.Builder()
                .url(URL.replace("/up5/", "/up/"))
                .addHeader("Cookie", Auth.GetCookies(this))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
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
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                // The response body is passed through Uppod.Decode, and
                                // ProcessSerial parses the result as JSON on the UI thread.
                                ProcessSerial(Uppod.Decode(res));
                            } catch (Exception e) {
                                Toast.makeText(Filmix.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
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

        });
    }

    /**
     * Shows the series playlist. hasEpisodes is set first, so back navigation treats the activity
     * as being in series browsing from this point on.
     */
    public void ProcessSerial(String res) {
        loading.setVisibility(View.GONE);

        A_SEASON_TITLE = new ArrayList<>();
        playlist = json.fromJson(res, Arrays.RootObject.class);
        hasEpisodes = true;
        try {
            // Reading the first episode of the first entry tells the two layouts apart: if it
            // exists the playlist is nested by season, otherwise (a null or empty inner list, or
            // an empty playlist) the top level is read as a flat list of episodes.
            String comment = playlist.playlist.get(0).playlist.get(0).comment;
            setTitle(R.string.mw_choos_season);
            isSeason = true;
            hasSeasons = true;
        } catch (Exception e) {
            setTitle(R.string.mw_choose_episode);
            isEpisode = true;
            isSeason = false;
            hasSeasons = false;
        }

        // For a flat list the top-level entries are the episodes themselves, and the episode
        // branch of the click handler plays them.
        if (isEpisode) {
            A_EPISODE_TITLE = new ArrayList<>();
            A_EPISODE_URI = new ArrayList<>();
            for (int i = 0; i < playlist.playlist.size(); i++) {
                A_EPISODE_TITLE.add(playlist.playlist.get(i).comment);
                A_EPISODE_URI.add(playlist.playlist.get(i).file);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_EPISODE_TITLE);
            lst.setAdapter(adapter);
        }

        // For a nested playlist only the season titles are listed; the episode list is built when
        // a season is tapped.
        if (isSeason) {
            for (int i = 0; i < playlist.playlist.size(); i++) {
                A_SEASON_TITLE.add(playlist.playlist.get(i).comment);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, A_SEASON_TITLE);
            lst.setAdapter(adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The player result is handed on with the current ID, which tells VideoLauncher which film
        // or episode just played.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (hasEpisodes) {
            // While browsing a series the cache is cleared only when the counter is 0, and the
            // counter then goes 1, 2, back to 0, so it is cleared on the first, fourth, seventh
            // return and so on; a film clears it on every return.
            if (CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(this,false);
                CACHE_ITEMS_COUNT++;
            } else if (CACHE_ITEMS_COUNT == 2) {
                CACHE_ITEMS_COUNT = 0;
            } else {
                CACHE_ITEMS_COUNT++;
            }
        } else {
            MemoryCache.ClearCache(this,true);
        }
    }
}
