/*
 * Finds a title on a video site, lists its seasons and episodes or its single film, and hands the
 * chosen stream URL to VideoLauncher. In search mode onCreate builds SEARCH_URL from the intent's
 * titles and year and calls Search, which accepts the first hit only if its year matches and then
 * appends the hit's id to MOVIE_URL and EPISODES_URL; with the "live" extra the id arrives in the
 * intent and the search is skipped. GetEpisodes decides between film and serial, ParseSerial fills
 * the season list, a season click calls GetPlaylist, and ParseEpisodes or ParseFilm pull stream
 * links out of the playlist text. Most state sits in static fields shared by these asynchronous
 * callbacks and the list click handler. Every site request is sent through a relay by rewriting
 * the site's URL prefix.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Expects intent extras, since onCreate reads getExtras() directly in both branches.
 */
public class Kinokiwi extends AppCompatActivity {

    /**
     * These URL fields are static and get an id appended at runtime, so onCreate reassigns them to
     * the same literals on each creation; otherwise ids from earlier launches would pile up at the
     * end.
     */
    private static String SEARCH_URL = "http://www.kinokiwi.com/services/films/search_slr.php?term=";
    private static String MOVIE_URL = "http://www.kinokiwi.com/movies/";
    private static String EPISODES_URL = "http://www.kinokiwi.com/services/get_episodes.php?movie_id=";
    /**
     * String.format pattern where the first %s takes the site id and the second the season, so id
     * 123 and season 2 yield movie_id=123 and group=2.
     */
    private static String PLAYLIST_URL = "http://www.kinokiwi.com/playlist.php?movie_id=%s&activeseria=0&group=%s&language=&start=null&disablesubs=0";
    /**
     * YEAR must equal the first search hit's year string exactly; KINOKIWI_ID feeds the playlist
     * URL and the watched-episode keys; PLAYER_NAME is the title shown by the player.
     */
    private static String RUS_TITLE, ENG_TITLE, YEAR, KINOKIWI_ID, PLAYER_NAME;
    /**
     * EPISODES_LIST holds display labels and EPISODES_URI_LIST holds a JSON quality map for the
     * same episode at the same index, so one list position selects both.
     */
    private static ArrayList<String> EPISODES_LIST;
    private static ArrayList<String> EPISODES_URI_LIST;
    /**
     * Season labels are kept so back navigation can restore the season list without another
     * request.
     */
    private static ArrayList<String> SEAESONS_LIST;
    /**
     * 1-based season number (list position plus one); it is sent as the playlist group and used in
     * watched-episode keys.
     */
    private static int SELECTED_SEASON;
    /**
     * isFilm picks ParseFilm over ParseEpisodes when a playlist arrives; SERIAL true means the
     * list shows seasons, so a click loads a playlist; hasEpisodes means the episode list is
     * showing, so back returns to seasons first.
     */
    private static boolean isFilm = false;
    private static boolean SERIAL = true;
    private static boolean hasEpisodes = false;
    /**
     * Filled by GetProxy from the proxy-list reply, next to the values it saves in Settings.
     */
    private static String PROXY_SERVER = "";
    private static Integer PROXY_PORT_2 = 0;
    ListView lst;

    /**
     * Shared non-cancelable progress dialog, shown in onCreate and again by GetPlaylist, dismissed
     * by ParseSerial and by the playlist callback.
     */
    MaterialDialog LOADING;

    /**
     * Id handed to VideoLauncher.activityResult: "kw_" plus the site id for a film, replaced by a
     * per-episode form once an episode is picked.
     */
    private String FILM_ID;

    /**
     * Counter that cycles 0, 1, 2 in onActivityResult while episodes are listed.
     */
    private int CACHE_ITEMS_COUNT = 0;

    /**
     * OkHttp client used by GetProxy and SearchThroughRelay; the other requests go through Ion.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so it applies to the inflated
        // layout; a theme value with neither "White" nor "Dark" keeps the manifest theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinokiwi);

        SEARCH_URL = "http://www.kinokiwi.com/services/films/search_slr.php?term=";
        MOVIE_URL = "http://www.kinokiwi.com/movies/";
        EPISODES_URL = "http://www.kinokiwi.com/services/get_episodes.php?movie_id=";
        PLAYLIST_URL = "http://www.kinokiwi.com/playlist.php?movie_id=%s&activeseria=0&group=%s&language=&start=null&disablesubs=0";

        // Direct mode: the site id comes from "u" and the title from "t". ENG_TITLE, YEAR and
        // PLAYER_NAME are not set here, so as static fields they keep values from any earlier
        // launch.
        if (getIntent().hasExtra("live")) {
            String id = getIntent().getExtras().getString("u");
            RUS_TITLE = getIntent().getExtras().getString("t");
            KINOKIWI_ID = id;
            FILM_ID = "kw_" + id;
            MOVIE_URL = MOVIE_URL + id;
            EPISODES_URL = EPISODES_URL + id;
            // The episodes callback uses LOADING and lst, which are created further down; this
            // works because the request completes asynchronously, after onCreate has finished.
            GetEpisodes();
        } else {
            RUS_TITLE = getIntent().getExtras().getString("ru");
            ENG_TITLE = getIntent().getExtras().getString("en");
            YEAR = getIntent().getExtras().getString("y");

            PLAYER_NAME = RUS_TITLE;

            // The English title is preferred when it is non-empty, and the year is always added;
            // for example "Heat" and "1995" become "Heat%201995" after Uri.encode.
            if (ENG_TITLE != null && ENG_TITLE.length() > 0) {
                SEARCH_URL = SEARCH_URL + Uri.encode(String.format("%s %s", ENG_TITLE, YEAR));
            } else {
                SEARCH_URL = SEARCH_URL + Uri.encode(String.format("%s %s", RUS_TITLE, YEAR));
            }

            Search();
        }

        LOADING = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
        LOADING.setContent(R.string.kodik_search_film);
        LOADING.show();

        lst = (ListView) findViewById(R.id.kinokiwi_list_view);

        // One handler serves both list modes, switched by SERIAL: in season mode a click loads
        // that season's playlist, and in episode mode it offers the episode's qualities.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                if (Kinokiwi.SERIAL) {
                    // Position 0 is season 1, so the playlist group and the history keys are
                    // 1-based.
                    SELECTED_SEASON = i + 1;
                    GetPlaylist();
                } else {
                    // The JSON string built by ParseEpisodes for this row, holding up to three
                    // keys: medium, high and hd.
                    String e = EPISODES_URI_LIST.get(i);

                    // The episode number is shown 1-based, e.g. season 2 at position 4 gives
                    // "Title (2x5)".
                    PLAYER_NAME = String.format("%s (%dx%d)", RUS_TITLE, SELECTED_SEASON, i + 1);

                    // Unlike the label, the episode index here is 0-based: season 2, position 4
                    // and id 123 give "kw_2x4_123".
                    final String KWID = String.format("kw_%dx%d_%s", SELECTED_SEASON, i, KINOKIWI_ID);

                    try {
                        final ArrayList<String> files = new ArrayList<>();
                        final ArrayList<String> uris = new ArrayList<>();

                        JSONObject jo1 = new JSONObject(e);

                        // Qualities are added in a fixed order, medium then high then hd, into two
                        // parallel lists, so the dialog position picks the matching URI.
                        if (jo1.has("medium")) {
                            files.add("Средний");
                            uris.add(jo1.getString("medium"));
                        }
                        if (jo1.has("high")) {
                            files.add("Высокий");
                            uris.add(jo1.getString("high"));
                        }
                        if (jo1.has("hd")) {
                            files.add("Высокий (HD)");
                            uris.add(jo1.getString("hd"));
                        }

                        new MaterialDialog.Builder(Kinokiwi.this)
                                .title(R.string.mw_choose_quality)
                                .items(files)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                                        VideoLauncher.Launch(Kinokiwi.this, uris.get(position), PLAYER_NAME, null, KWID);

                                        // Both the season and the episode are 0-based here: season
                                        // 2, position 4 and id 123 give "kw_123s1e4", which
                                        // onActivityResult passes on.
                                        FILM_ID = String.format("kw_%ss%de%d", KINOKIWI_ID, SELECTED_SEASON - 1, i);

                                        // Records the episode as watched under a 1-based season
                                        // and a 0-based episode, the same key shape ParseEpisodes
                                        // checks; it writes only when no record exists yet.
                                        if (!Sql.Seasons.get("kw_" + KINOKIWI_ID, Integer.toString(SELECTED_SEASON), Integer.toString(i))) {
                                            Sql.Seasons.set("kw_" + KINOKIWI_ID, Integer.toString(SELECTED_SEASON), Integer.toString(i));
                                        }

                                        // The clicked row's text is prefixed with the eye marker
                                        // so the list updates without rebuilding; the startsWith
                                        // check stops a second marker on repeat plays.
                                        AppCompatTextView tv = ((AppCompatTextView) view);
                                        if (!tv.getText().toString().startsWith(getString(R.string.eye))) {
                                            tv.setText(String.format("%s %s", getString(R.string.eye), tv.getText()));
                                        }
                                    }
                                })
                                .cancelable(true)
                                .show();
                    } catch (Exception err) {
                    }
                }
            }
        });

        getSupportActionBar().setSubtitle(RUS_TITLE);
        setTitle(R.string.video_from_kinokiwi);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows a blocking progress dialog, asks a proxy-list service for one HTTP proxy matching
     * country exclusions and capability filters, saves its host and port to Settings with proxy
     * state on, and then runs Search whatever the outcome.
     */
    private void GetProxy() {
        final MaterialDialog md = new MaterialDialog.Builder(Kinokiwi.this)
                .content(R.string.getting_proxy)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        String url = "https://api.getproxylist.com/proxy?protocol[]=http&lastTested=600&allowsRefererHeader=1&allowsUserAgentHeader=1&allowsCustomHeaders=1&allowsCookies=1&allowsPost=1&allowsHttps=1&notCountry[]=RU&&notCountry[]=KZ&minDownloadSpeed=500";

        Request request = new Request.Builder()
                .url(url)
                .build();

        // OkHttp runs these callbacks off the main thread, which is why the successful branch
        // parses and touches the UI inside runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                md.dismiss();
                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                Search();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                md.dismiss();
                if (response.isSuccessful()) {
                    Kinokiwi.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();

                                JSONObject jo = new JSONObject(res);

                                // The reply must hold a string "ip" and an integer "port"; a
                                // missing key throws into the catch, which shows a toast and still
                                // runs Search.
                                String ip = jo.getString("ip");
                                int port = jo.getInt("port");

                                Settings.PROXY_HOST.set(Kinokiwi.this, ip);
                                Settings.PROXY_PORT.set(Kinokiwi.this, port);
                                Settings.PROXY_STATE.set(Kinokiwi.this, true);

                                PROXY_SERVER = ip;
                                PROXY_PORT_2 = port;

                                Search();
                            } catch (Exception err) {
                                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                                Search();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                    Search();
                }
            }
        });
    }

    /**
     * Sends the relay search through OkHttp and only logs the response and its body; a non-success
     * status falls back to Search.
     */
    private void SearchThroughRelay() {
        Request request = new Request.Builder()
                .url(Kinokiwi.SEARCH_URL.replace("http://www.kinokiwi.com/", "http://relay.example/proxy.php?http://www.kinokiwi.com/"))
                .addHeader("Accept-Encoding", "identity")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ioe", e.getMessage() + "/");
                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                Log.e("response", response.toString());
                if (response.isSuccessful()) {
                    Kinokiwi.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("res", response.body().string());
                            } catch (Exception err) {
                                Log.e("ex", err.getMessage() + "/");
                                Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(Kinokiwi.this, R.string.proxy_error_toast, Toast.LENGTH_SHORT).show();
                    Search();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        MemoryCache.checkCache(this);
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // While episodes are listed, back rebuilds the season list from SEAESONS_LIST and resets
        // the flags so the next click loads a playlist again; otherwise the default back behaviour
        // applies.
        if (hasEpisodes) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1, SEAESONS_LIST);
            lst.setAdapter(adapter);
            SERIAL = true;
            hasEpisodes = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow gets the same season-list handling as the back key.
        if (hasEpisodes) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1, SEAESONS_LIST);
            lst.setAdapter(adapter);
            SERIAL = true;
            hasEpisodes = false;
        } else {
            super.onBackPressed();
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Ion GET of the search URL through the relay; noCache makes each search go to the network.
     */
    private void Search() {
        Ion.with(Kinokiwi.this).load(Kinokiwi.SEARCH_URL.replace("http://www.kinokiwi.com/", "http://relay.example/proxy.php?http://www.kinokiwi.com/"))
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null) {
                            try {
                                String res = result.getResult();

                                // The reply may have text before the JSON array, so it is cut at
                                // the first "["; with no "[" indexOf returns -1, substring throws,
                                // and the catch ends the activity with the not-found toast.
                                if (!res.startsWith("[")) {
                                    res = res.substring(res.indexOf("["));
                                }

                                JSONArray ja = new JSONArray(res);
                                // Only the first hit is considered, and its "year" must equal YEAR
                                // as a string; an empty array or a mismatch ends the activity.
                                if (ja.length() > 0){
                                    JSONObject jo = ja.getJSONObject(0);
                                    String id = jo.getString("id");
                                    String year = jo.getString("year");
                                    if (year.equals(YEAR)){
                                        KINOKIWI_ID = id;

                                        FILM_ID = "kw_" + id;
                                        // The id is appended to bases that onCreate reset, giving
                                        // e.g. EPISODES_URL ending in movie_id=123.
                                        MOVIE_URL = MOVIE_URL + id;
                                        EPISODES_URL = EPISODES_URL + id;

                                        GetEpisodes();
                                    } else {
                                        Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                        Kinokiwi.this.finish();
                                    }
                                } else {
                                    Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                    Kinokiwi.this.finish();
                                }

                            } catch (Exception err) {
                                Log.e("kinokiwi_search", "err_while_parse_json: " + err.getMessage());
                                Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Kinokiwi.this.finish();
                            }
                        } else {
                            Log.e("kinokiwi_search", "err_while_download_json: " + e.getMessage());
                            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Kinokiwi.this.finish();
                        }
                    }
                });
    }

    /**
     * Fetches the episode data for the found id and sets isFilm before any playlist is requested.
     */
    private void GetEpisodes() {
        Ion.with(Kinokiwi.this)
                .load(Kinokiwi.EPISODES_URL.replace("http://www.kinokiwi.com/", "http://relay.example/proxy.php?http://www.kinokiwi.com/"))
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null) {

                            String res = result.getResult().trim();

                            // A reply without "{" is treated as a film. GetPlaylist then sends
                            // whatever SELECTED_SEASON holds (0 in a fresh process) as the group.
                            if (!res.contains("{")) {
                                Kinokiwi.isFilm = true;
                                Kinokiwi.this.GetPlaylist();
                            } else {
                                Kinokiwi.isFilm = false;
                                Kinokiwi.this.ParseSerial(res);
                            }

                        } else {
                            Log.e("kinokiwi_episodes", "err_while_download_json: " + e.getMessage());
                            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Kinokiwi.this.finish();
                        }
                    }
                });
    }

    /**
     * Only the number of keys in the "episodes" object is used: three keys give labels numbered 1,
     * 2 and 3 through kinokiwi_season_title, no matter what the keys are named.
     */
    private void ParseSerial(String res) {
        EPISODES_LIST = new ArrayList<>();
        SEAESONS_LIST = new ArrayList<>();

        try {
            JSONObject jo = new JSONObject(res);
            JSONObject seasons_episodes = jo.getJSONObject("episodes");

            if (seasons_episodes == null) {
                Toast.makeText(Kinokiwi.this, R.string.serial_deleted, Toast.LENGTH_SHORT).show();
                Kinokiwi.this.finish();
            } else {

                for (int s = 0, season_len = seasons_episodes.length(); s < season_len; s++) {
                    SEAESONS_LIST.add(String.format(getString(R.string.kinokiwi_season_title), s + 1));
                }
                // The loading dialog is dismissed only once the season list is ready to show.
                LOADING.dismiss();
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, android.R.id.text1, SEAESONS_LIST);

                lst.setAdapter(adapter);
                SERIAL = true;
            }
        } catch (Exception err) {
            Log.e("kinokiwi_seria_episodes", "err_while_parse_json: " + err.getMessage());
            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            Kinokiwi.this.finish();
        }
    }

    private void GetPlaylist() {
        LOADING.setContent(R.string.downloading_playlist);
        LOADING.show();
        // The prefix is rewritten before formatting, so the relay URL keeps both %s slots; id 123
        // and season 2 fill movie_id=123 and group=2.
        Ion.with(Kinokiwi.this).load(String.format(PLAYLIST_URL.replace("http://www.kinokiwi.com/", "http://relay.example/proxy.php?http://www.kinokiwi.com/"), KINOKIWI_ID, SELECTED_SEASON))
                .addHeader("Accept-Encoding", "identity")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null) {
                            String res = result.getResult();

                            LOADING.dismiss();
                            // The isFilm value set by GetEpisodes decides which parser reads the
                            // playlist.
                            if (isFilm) {
                                Kinokiwi.this.ParseFilm(res);
                            } else {
                                Kinokiwi.this.ParseEpisodes(res);
                            }

                        } else {
                            Log.e("kinokiwi_playlist", "err_while_download_json: " + e.getMessage());
                            Toast.makeText(Kinokiwi.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Kinokiwi.this.finish();
                        }
                    }
                });
    }

    /**
     * Scans the playlist as plain text, not as parsed XML: each item block becomes one episode in
     * document order, and its sources are sorted into a quality map by markers in their URLs.
     */
    private void ParseEpisodes(String res) {
        EPISODES_URI_LIST = new ArrayList<>();
        EPISODES_LIST = new ArrayList<>();

        Integer episodes_count = 0;

        while (res.contains("<item>")) {
            JSONObject jo = new JSONObject();

            try {
                int q = res.indexOf("<item>");
                String a = res.substring(q);
                int q1 = a.indexOf("</item>");

                // continue after the closing tag of the current item
                res = a.substring(q1 + "</item>".length());
                // If an item has no closing tag, q1 is -1, so res has still moved six characters
                // past "<item>" before this substring throws; the catch skips the item and the
                // outer loop still makes progress.
                a = a.substring(0, q1);

                // For each source tag, the URL is the text after "RUS|" up to the next "|" that
                // follows lang=", e.g. lang="x|RUS|path/a_hd_1.mp4|y" gives "path/a_hd_1.mp4".
                while (a.contains("<jwplayer:source file=\"")) {
                    try {
                        int i = a.indexOf("<jwplayer:source file=\"");
                        String d = a.substring(i);

                        int i1 = d.indexOf("lang=\"");
                        String d1 = d.substring(i1 + 6);
                        int i2 = d1.indexOf("RUS|");
                        String d2 = d1.substring(i2 + 4);
                        int i3 = d2.indexOf("|");
                        String d3 = d2.substring(i3);

                        // d3 starts at the "|" that closes this URL, so the next search begins
                        // after it; "&amp;" is decoded back to "&".
                        d2 = d2.substring(0, i3).replace("&amp;", "&");

                        // The quality is chosen from a marker in the URL; a later source with the
                        // same marker overwrites an earlier one, and a URL with no marker is
                        // dropped.
                        if (d2.contains("_hd_")) {
                            jo.put("hd", d2);
                        } else if (d2.contains("_high_")) {
                            jo.put("high", d2);
                        } else if (d2.contains("_medium_")) {
                            jo.put("medium", d2);
                        }

                        a = d3;
                    } catch (Exception err) {
                        // On a malformed source, the text is cut one character past the start of
                        // the tag, so that tag can't match again and the loop keeps moving.
                        a = a.substring(a.indexOf("<jwplayer:source file=\"") + 1);
                    }
                }

                // One entry is added per item even when no source matched, which keeps indexes
                // aligned with EPISODES_LIST.
                EPISODES_URI_LIST.add(jo.toString());

                String left_icon;

                // Checks the watched key with a 1-based season and a 0-based episode, e.g. season
                // 2's first item checks ("kw_123", "2", "0"), which matches what the click handler
                // writes.
                if (Sql.Seasons.get("kw_" + KINOKIWI_ID, Integer.toString(SELECTED_SEASON), Integer.toString(episodes_count)))
                    left_icon = getResources().getString(R.string.eye);
                else
                    left_icon = "";

                // The counter grows after the lookup, so the label shows 1 for the first item
                // while the key used 0.
                episodes_count++;

                EPISODES_LIST.add(String.format(getString(R.string.kinokiwi_episode_title), left_icon, episodes_count));

            } catch (Exception err) {
            }
        }

        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, EPISODES_LIST);

        lst.setAdapter(adapter);
        // The list now shows episodes, so a click opens the quality dialog and back returns to
        // seasons.
        SERIAL = false;
        hasEpisodes = true;
    }

    /**
     * Uses the same source scan as ParseEpisodes over the whole playlist, but appends each
     * recognised source to parallel label and URL lists, so the dialog follows playlist order and
     * may show repeats.
     */
    private void ParseFilm(String res) {
        final ArrayList<String> files = new ArrayList<>();
        final ArrayList<String> uris = new ArrayList<>();

        while (res.contains("<jwplayer:source file=\"")) {
            try {
                int i = res.indexOf("<jwplayer:source file=\"");
                String d = res.substring(i);

                int i1 = d.indexOf("lang=\"");
                String d1 = d.substring(i1 + 6);
                int i2 = d1.indexOf("RUS|");
                String d2 = d1.substring(i2 + 4);
                int i3 = d2.indexOf("|");
                String d3 = d2.substring(i3);

                d2 = d2.substring(0, i3).replace("&amp;", "&");

                if (d2.contains("_hd_")) {
                    uris.add(d2);
                    files.add("Высокий (HD)");
                } else if (d2.contains("_high_")) {
                    uris.add(d2);
                    files.add("Высокий");
                } else if (d2.contains("_medium_")) {
                    uris.add(d2);
                    files.add("Средний");
                }

                res = d3;
            } catch (Exception err) {
                res = res.substring(res.indexOf("<jwplayer:source file=\"") + 1);
            }
        }

        new MaterialDialog.Builder(this)
                .title(R.string.mw_choose_quality)
                .items(files)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The id "kw_" plus the site id matches the FILM_ID that Search set for
                        // this film.
                        VideoLauncher.Launch(Kinokiwi.this, uris.get(position), RUS_TITLE, null, String.format("kw_%s", KINOKIWI_ID));
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A film has no list behind the dialog, so cancelling it closes the
                        // activity.
                        Kinokiwi.this.finish();
                    }
                })
                .cancelable(true)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FILM_ID is in its per-episode form if an episode was launched, otherwise "kw_" plus the
        // site id.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);

        // In episode mode the cache is cleared with false on the first return and then on every
        // third: the counter goes from 0 (clear) to 1, then 2, then back to 0. For a film it is
        // cleared with true on each return.
        if (hasEpisodes) {
            if (CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(this, false);
                CACHE_ITEMS_COUNT++;
            } else if (CACHE_ITEMS_COUNT == 2) {
                CACHE_ITEMS_COUNT = 0;
            } else {
                CACHE_ITEMS_COUNT++;
            }
        } else {
            MemoryCache.ClearCache(this, true);
        }
    }
}
