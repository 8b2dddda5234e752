/*
 * Turns a title into a playable video link by scraping a provider's player pages, then hands that
 * link to VideoLauncher. The start comes from the intent: either a page address in the "live"
 * extra, or a JSON lookup by the "kpid" extra that yields the iframe address and provider id. Get
 * fetches HDGO_URI with OkHttp. The first response goes to Reverse, which pulls out a nested
 * iframe address and fetches again; later responses go to Parse or ParseOld. For series, Parse
 * fills the shared ListView with seasons or episodes, steered by the static ITEMS_TYPE,
 * hasEpisodes and EF flags that the click listener sets; otherwise ShowVideo picks a quality and
 * Get302 resolves any redirect before launching.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class HDGO extends AppCompatActivity {

    /**
     * Overlay shown while a request is running; Get shows it, and ParseEpisode, ParseSeasons and
     * ShowVideo hide it.
     */
    RelativeLayout loading;
    /**
     * One client is reused for every Get call.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Address the next Get will fetch; it is rewritten before each call.
     */
    private static String HDGO_URI;
    /**
     * Base player address that season and episode query parameters are appended to; Reverse
     * replaces it with the inner iframe address.
     */
    private static String HDGO_ROOT;
    private static String PLAYER_NAME;
    private static String FID;
    private static String KPID;
    private static String TITLE;
    /**
     * "s" means the list shows seasons and "e" means episodes; it decides what a click does and
     * which list Parse builds.
     */
    private static String ITEMS_TYPE = "s";
    private static String LAST_SEASON;
    /**
     * Key passed to VideoLauncher: "h_"+FID for a film, plus zero-based season and episode for an
     * episode, e.g. FID 42, season 1, episode 4 gives "h_42s0e3".
     */
    private static String ID = "0";
    /**
     * Zero-based position of the chosen season as text, used as the season key for watched marks
     * in Sql.Seasons.
     */
    private static String CHECKED_SEASON;
    /**
     * True once a season has been opened; back and up then return to the season list instead of
     * closing.
     */
    private static boolean hasEpisodes = false;
    /**
     * Set after an episode click so Parse sends the next page to ShowVideo even though that page
     * still has season markup.
     */
    private static boolean EF = false;
    /**
     * Season labels kept so back navigation can rebuild the season list without a request.
     */
    private static ArrayList<String> S_U = new ArrayList<>();
    /**
     * Episode value attributes in list order, looked up by click position to build the "&e="
     * parameter.
     */
    private static ArrayList<String> E_U = new ArrayList<>();
    ListView list;
    /**
     * True until the first successful response, which goes to Reverse instead of the parsers.
     */
    private boolean first;
    private int CACHE_ITEMS_COUNT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the inflated views pick it up.
        if (Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdgo2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The static fields outlive this activity instance, so the list state and flags are reset
        // here before any request starts.
        CACHE_ITEMS_COUNT = 0;
        first = true;
        S_U = new ArrayList<>();
        ITEMS_TYPE = "s";
        hasEpisodes = false;
        EF = false;
        loading = (RelativeLayout) findViewById(R.id.hdgo_loading);
        loading.setVisibility(View.VISIBLE);
        list = (ListView) findViewById(R.id.hdgo_2_list_view);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (ITEMS_TYPE) {
                    case "s":
                        // Positions are zero-based but the query is one-based: the third row gives
                        // CHECKED_SEASON "2" and "&season=3".
                        CHECKED_SEASON = Integer.toString(position);
                        HDGO_URI = HDGO_ROOT + "&season=" + (position + 1);
                        // Get only enqueues the request and posts its result to the UI thread, so
                        // LAST_SEASON, ITEMS_TYPE and hasEpisodes, set just after, are in place
                        // before Parse runs.
                        Get();
                        LAST_SEASON = (position + 1) + "";
                        ITEMS_TYPE = "e";
                        hasEpisodes = true;
                        break;
                    case "e":
                        try {
                            // The episode parameter comes from the page's value attribute stored
                            // in E_U, not from the row position.
                            HDGO_URI = HDGO_ROOT + "&season=" + LAST_SEASON + "&e=" + E_U.get(position);
                            Get();
                            EF = true;
                            PLAYER_NAME = TITLE + " (" + LAST_SEASON + "x" + (position + 1) + ")";
                            // With LAST_SEASON "2" and the fifth row, this gives "h_<FID>s1e4",
                            // using the same zero-based indexes as the watched marks.
                            ID = "h_"+FID+"s"+(Integer.parseInt(LAST_SEASON) - 1)+"e"+position;
                            // Stores the mark that ParseEpisode reads back, under the same season
                            // index and row position.
                            Sql.Seasons.set("h_"+FID, CHECKED_SEASON, Integer.toString(position));
                            // mark the episode as watched
                            AppCompatTextView textview = (AppCompatTextView) view;
                            // The check keeps the marker from being added twice when the same row
                            // is clicked again.
                            if (!textview.getText().toString().startsWith(getString(R.string.eye))) {
                                textview.setText(String.format("%s %s", getString(R.string.eye), textview.getText()));
                            }
                        } catch (NumberFormatException E) {
                            E.printStackTrace();
                        }
                        break;
                }
            }

        });
        // The provider id is the last path segment of the given address, e.g. ".../abc/" and
        // ".../abc" both give FID "abc".
        if (getIntent().hasExtra("live")) {
            HDGO_URI = getIntent().getExtras().getString("u");
            HDGO_ROOT = HDGO_URI;
            try {
                if (HDGO_URI.endsWith("/")) {
                    String t_ = HDGO_URI.substring(0, HDGO_URI.length() - 1);
                    FID = t_.substring(t_.lastIndexOf("/") + 1);
                    ID = "h_" + FID;
                    Get();
                } else {
                    String t_ = HDGO_URI.substring(HDGO_URI.lastIndexOf("/") + 1);
                    FID = t_;
                    ID = "h_" + FID;
                    Get();
                }


            } catch (Exception EX) {
            }
        } else {
            // Otherwise the title is looked up by its kpid; only the first array element is used,
            // its iframe_url becoming the root and id_hdgo the FID.
            KPID = getIntent().getExtras().getString("kpid");
            Ion.with(this).load("http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id=" + KPID).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    // A network error, or a body that is not a non-empty array with those keys,
                    // shows a toast and closes the activity.
                    if (e == null) {
                        String res = result.getResult();
                        try {
                            final JSONArray array = new JSONArray(res);
                            JSONObject obj = array.getJSONObject(0);
                            HDGO_ROOT = obj.getString("iframe_url");
                            HDGO_URI = HDGO_ROOT;
                            FID = obj.getString("id_hdgo");
                            ID = "h_"+FID;
                            Get();

                        } catch (Exception EX) {
                            Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            // Calling the superclass directly skips this class's override, which
                            // in episode view would only return to the season list.
                            HDGO.super.onBackPressed();
                        }

                    } else {
                        Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        HDGO.super.onBackPressed();
                    }
                }
            });
        }

        // The title is set after the requests start, but their results are handled on the UI
        // thread only after onCreate returns, so PLAYER_NAME is ready when a video launches.
        TITLE = getIntent().getExtras().getString("t");
        PLAYER_NAME = TITLE;
        setTitle(getString(R.string.video_from_hdgo));
        getSupportActionBar().setSubtitle(TITLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same as onBackPressed: in episode view it rebuilds the season list from S_U and resets
        // the flags, otherwise it closes.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, S_U);
            list.setAdapter(adopter);
            ITEMS_TYPE = "s";
            EF = false;
            hasEpisodes = false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, S_U);
            list.setAdapter(adopter);
            ITEMS_TYPE = "s";
            EF = false;
            hasEpisodes = false;
        }
    }

    /**
     * Sends browser-like headers with a fixed Referer and a Host taken from the address; OkHttp
     * calls back on a background thread, so all UI work is posted with runOnUiThread.
     */
    public void Get() {
        loading.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(HDGO_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("Host", Uri.parse(HDGO_URI).getHost())
                .addHeader("Referer", "https://hdgo.cx/")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Compress", "null")
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                HDGO.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        HDGO.super.onBackPressed();

                    }
                });

            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                // A non-2xx response has its body closed and ends the activity; a successful body
                // is read once here, off the UI thread.
                if (response.isSuccessful()) {
                    final String res;
                    try {
                        // Reading the body fails on an I/O error, which is routed to onFailure so
                        // it is handled like a network failure.
                        res = response.body().string();
                    } catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The first page only wraps the real player in an iframe. Later
                                // pages are told apart by markers: "media: [" goes to Parse, a
                                // quoted file: field to ParseOld, anything else is an error.
                                if (first) {
                                    first = false;
                                    Reverse(res);
                                } else {
                                    if (res.contains("media: [")) {
                                        Parse(res);
                                    } else if (res.contains("file:\"")) {
                                        ParseOld(res);
                                    } else {
                                        Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                        HDGO.super.onBackPressed();
                                    }
                                }

                            } catch (Exception ex) {
                                Log.e("err", ex.getMessage() + "..");
                                Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                HDGO.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            HDGO.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    private void ParseOld(String res) {
        try {
            int strt = res.indexOf("file:\"");
            String tmp = res.substring(strt + "file:\"".length());
            int strt1 = tmp.indexOf(".mp4");
            String firmeName = tmp.substring(0, strt1) + ".mp4";
            VideoLauncher.Launch(this, firmeName, PLAYER_NAME, null, ID);
            super.onBackPressed();
        } catch (Exception EX) {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    private void Reverse(String html) {
        try {
            int str = html.indexOf("<body><iframe src=\"");
            String uri = html.substring(str + 19);
            int end = uri.indexOf("\"");
            uri = uri.substring(0, end);
            if (uri.startsWith("//")) {
                uri = "https:" + uri;
            }
            HDGO_URI = uri.trim();
            HDGO_ROOT = HDGO_URI;
            Get();
            Log.e("uri", HDGO_ROOT);
        } catch (Exception ex) {
            Log.e("catch", ex.getMessage() + "//");
        }
    }

    /**
     * EF is checked first because an episode's video page still contains the season select. It is
     * cleared afterwards so the next list page parses normally. Without season markup the page is
     * a single film.
     */
    private void Parse(String html) {
        if (EF) {
            ShowVideo(html);
            EF = false;
        } else if (html.contains("id=\"season\"")) {
            if (ITEMS_TYPE.equals("s")) {
                ParseSeasons(html);
            } else {
                ParseEpisode(html);
            }
        } else {
            ShowVideo(html);
        }

    }

    /**
     * Cuts the text from id="episode" to the next </select>, then reads each option: the quoted
     * value goes to E_U, and the label runs from two characters after the closing quote up to the
     * next "<". For example value="7">Episode 7< gives "7" and "Episode 7". The text then restarts
     * at that "<", so the loop advances. w matches the row position used when marks are stored.
     */
    private void ParseEpisode(String html) {
        E_U = new ArrayList<>();
        ArrayList<String> arr = new ArrayList<>();
        int str = html.indexOf("id=\"episode\"");
        String episode = html.substring(str);
        int end = episode.indexOf("</select>");
        episode = episode.substring(0, end);
        int w = 0;
        while (episode.contains("value=\"")) {
            int s = episode.indexOf("value=\"");
            String episode_2 = episode.substring(s + "value=\"".length());
            int e_1 = episode_2.indexOf("\"");
            String Name = episode_2.substring(e_1 + 2);
            String n2 = episode_2.substring(0, e_1);
            E_U.add(n2);
            int e_2 = Name.indexOf("<");
            episode = Name.substring(e_2);
            Name = Name.substring(0, e_2);
            if (Sql.Seasons.get("h_"+FID, CHECKED_SEASON, Integer.toString(w))) {
                Name = getResources().getString(R.string.eye) + " " + Name;
            }
            arr.add(Name);
            w++;
        }
        loading.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
        list.setAdapter(adopter);

    }

    /**
     * Uses the same option scan as ParseEpisode but keeps only the labels; list order matters
     * because the click handler turns row position p into season p+1.
     */
    private void ParseSeasons(String html) {
        S_U = new ArrayList<>();
        ArrayList<String> arr = new ArrayList<>();
        int str = html.indexOf("id=\"season\"");
        String season = html.substring(str);
        int end = season.indexOf("</select>");
        season = season.substring(0, end);
        while (season.contains("value=\"")) {
            int s = season.indexOf("value=\"");
            String season_2 = season.substring(s + "value=\"".length());
            int e_1 = season_2.indexOf("\"");
            String Name = season_2.substring(e_1 + 2);
            String n2 = season_2.substring(0, e_1);
            int e_2 = Name.indexOf("<");
            season = Name.substring(e_2);
            Name = Name.substring(0, e_2);
            arr.add(Name);
            S_U.add(Name);
        }
        loading.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choos_season));
        ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
        list.setAdapter(adopter);
    }

    /**
     * Takes the text from "media: [" to the first "]" and pulls each quoted address from "http" up
     * to the next single quote. The label comes from the path segment after the one following
     * "/video/", e.g. ".../video/abc/3/f.mp4" gives "3", shown as 720p. Unknown codes give an
     * empty label but keep their address, so labels and urls stay aligned.
     */
    private void ShowVideo(String html) {
        loading.setVisibility(View.GONE);
        try {
            int start = html.indexOf("media: [");
            String links = html.substring(start);
            int _e = links.indexOf("]");
            links = links.substring(0, _e);
            final ArrayList<String> arr = new ArrayList<>();
            final ArrayList<String> urls = new ArrayList<>();
            String names;
            String url;
            while (links.contains("http")) {
                int www = links.indexOf("http");
                url = links.substring(www);
                int eee = url.indexOf("'");
                String sea = url.substring(eee);
                url = url.substring(0, eee);
                // Continuing from the closing quote makes the next "http" search start after the
                // address just taken.
                links = sea;
                /*
                 * 1 - 360
                 * 2 - 480
                 * 3 - 720
                 * 4 - 1080
                 */
                urls.add(url);
                int v = url.indexOf("/video/");
                String q = url.substring(v + "/video/".length());
                int q_e = q.indexOf("/");
                String k = q.substring(q_e + 1);
                int ww = k.indexOf("/");
                String qq = k.substring(0, ww);
                switch (qq) {
                    case "1":
                        names = getString(R.string._360p);
                        break;
                    case "2":
                        names = getString(R.string._480p);
                        break;
                    case "3":
                        names = getString(R.string._720p);
                        break;
                    case "4":
                        names = getString(R.string._1080p);
                        break;
                    default:
                        names = "";
                        break;
                }
                arr.add(names);
            }
            // The quality setting "0" asks the user, "1" takes the first address and "2" the last,
            // in page order.
            switch (Settings.Quality.GetQuality(this)) {
                case "0":
                    new MaterialDialog.Builder(HDGO.this)
                            .items(arr)
                            .title(R.string.mw_choose_quality)
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling closes a film, but for a series it leaves the
                                    // episode list open.
                                    if (!hasEpisodes) {
                                        HDGO.super.onBackPressed();
                                    }

                                }
                            })
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    String uu = urls.get(which);
                                    Get302(uu);
                                }
                            })
                            .show();
                    break;
                case "1":
                    String uu = urls.get(0);
                    Get302(uu);
                    break;
                case "2":
                    String uu1 = urls.get(urls.size() - 1);
                    Get302(uu1);
                    break;
            }
        } catch (Exception ex) {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * Runs on its own thread because HttpURLConnection blocks. Redirects are turned off so the
     * Location header can be read: exactly 302 launches the redirect target, and any other code
     * launches the original address. The progress dialog is dismissed on the UI thread in every
     * case.
     */
    private void Get302(final String selected) {
        final MaterialDialog dialog = new MaterialDialog.Builder(HDGO.this)
                .content(R.string.getting_links)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(selected).openConnection();
                    con.setInstanceFollowRedirects(false);
                    con.setRequestProperty("Accept", "*/*");
                    con.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
                    con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
                    con.setRequestProperty("Connection", "keep-alive");
                    con.setRequestProperty("Host", Uri.parse(selected).getHost());
                    con.setRequestProperty("Range", "bytes=0-");
                    con.setRequestProperty("Referer", Uri.parse(selected).getScheme() + "://" + Uri.parse(selected).getHost());

                    con.connect();
                    final int responseCode = con.getResponseCode();
                    final String redirectUrl = con.getHeaderField("Location");
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (responseCode == 302) {
                                VideoLauncher.Launch(HDGO.this, redirectUrl, PLAYER_NAME, null, ID);
                            } else {
                                VideoLauncher.Launch(HDGO.this, selected, PLAYER_NAME, null, ID);
                            }
                            dialog.dismiss();
                        }
                    });
                } catch (final Exception ex) {
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                            HDGO.super.onBackPressed();
                            Log.e("ex", ex.getMessage() + "//");
                            dialog.dismiss();
                        }
                    });
                } finally {
                    // The connection is released whether resolving succeeded or threw.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded under the current ID, so an episode click must have set ID
        // before the player returns.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (hasEpisodes) {
            // In a series the counter goes 0, 1, 2 and back to 0, so MemoryCache.ClearCache(…,
            // false) runs on the 1st, 4th, 7th return and so on; for a film it is cleared with
            // true on every return.
            if (CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(HDGO.this, false);
                CACHE_ITEMS_COUNT = CACHE_ITEMS_COUNT + 1;
            } else if (CACHE_ITEMS_COUNT == 2) {
                CACHE_ITEMS_COUNT = 0;
            } else {
                CACHE_ITEMS_COUNT = CACHE_ITEMS_COUNT + 1;
            }
        } else {
            MemoryCache.ClearCache(HDGO.this, true);
        }
    }
}
