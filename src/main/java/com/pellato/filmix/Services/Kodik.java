/*
 * Lets the user find and play a video for a title. It loads a player page, follows an embedded
 * frame if there is one, and pulls translations, seasons and episodes out of the HTML by plain
 * string searching. It then posts to a "/get-video" endpoint for the stream links and hands the
 * chosen link to VideoLauncher. Control runs from onCreate to DOWNLOAD_KODIK, then to GetIframe or
 * Parse, then through list taps or dialogs to GetFile and ProcessFile. KODIKS_URI and the STAGE_*
 * flags decide how each newly loaded page is read, so they are updated around every call that
 * loads the next page. Seasons and episodes are kept in static lists shared with the list click
 * handler, and SERIAL_LIST_TYPE and hasEpisodes record which of the two lists is showing.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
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
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Kodik extends AppCompatActivity {
    /**
     * One OkHttp client serves the page loads in DOWNLOAD_KODIK and the "/get-video" posts in
     * GetFile.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Built once in onCreate and reused for every loading step, with only its content text changed
     * between steps.
     */
    MaterialDialog LOADING;
    /**
     * Title text taken from the "t" extra; it becomes the action bar subtitle and the base of
     * FILM_NAME.
     */
    private static String QUERY;
    /**
     * URL of the page being loaded next. It is reassigned before each DOWNLOAD_KODIK call, and
     * Parse checks it for "/serial/" to choose between the series path and the single-video path.
     */
    private static String KODIKS_URI;
    /**
     * Name handed to the player. For an episode it is READONLY_FILM_NAME plus a "(season x
     * episode)" suffix.
     */
    private String FILM_NAME;
    private String READONLY_FILM_NAME;
    /**
     * Series id cut from the URL after "/serial/", or the id from a single-video page. It keys the
     * watched-episode records kept through Sql.Seasons.
     */
    private String FID;
    /**
     * Id handed to VideoLauncher, built as "k_" + FID, plus "s<season-1>e<episode>" for an
     * episode.
     */
    private String FILM_ID;
    private String KPID;
    private static String PROTOCOL = "https:";
    /**
     * True once GetIframe has followed an inner frame. The next loaded page then goes straight to
     * Parse without the serial-panel check.
     */
    private boolean STAGE_FRAME;
    /**
     * Episode titles and URLs of the open season, filled together in the click handler, so index i
     * in one list matches index i in the other.
     */
    private static ArrayList<String> EPISODE_TITLES = new ArrayList<>();
    private static ArrayList<String> EPISODE_IDS = new ArrayList<>();
    /**
     * Raw HTML block of each season's episode options, in the same order as SEASONS and
     * SEASON_IDS.
     */
    private static ArrayList<String> EPISODES = new ArrayList<>();
    private static ArrayList<String> SEASONS = new ArrayList<>();
    private static ArrayList<String> SEASON_IDS = new ArrayList<>();
    /**
     * 1-based number of the season last opened in the list.
     */
    private static int LAST_CHECKED_SEASON;
    private boolean hasEpisodes;
    /**
     * Series parsing goes through two stages. While STAGE_TRNS is true, a page is read for its
     * translation choices; once STAGE_SEASON is true, it is read for seasons. onCreate resets both
     * because, being static, they outlive the activity.
     */
    private static boolean STAGE_TRNS = true;
    private static boolean STAGE_SEASON = false;

    protected static String DOMAIN;
    static final String SEARCH_URI = "https://search-host.example/";
    /**
     * Also decides what a tap on a list row means in the click handler.
     */
    private static int SERIAL_LIST_TYPE = 0; //0-seasons, 1-episodes
    ListView lst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kodik);
        // These resets are needed because the static fields keep their values from any earlier
        // instance of this screen.
        STAGE_FRAME = false;
        CACHE_ITEMS_COUNT=0;
        DOMAIN = Settings.DEFAULT_KODIK_DOMAIN.get(this);
        // Lifts the StrictMode thread checks for the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        STAGE_TRNS = true;
        STAGE_SEASON = false;
        SERIAL_LIST_TYPE = 0;
        hasEpisodes = false;
        LOADING = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true).build();
        lst = (ListView) findViewById(R.id.kodik_list_view);
        // The same ListView shows either the seasons or the episodes of one season.
        // SERIAL_LIST_TYPE tells the handler which one was tapped.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (SERIAL_LIST_TYPE == 0) {
                    // The season's raw option HTML is consumed one "<option value=\"" at a time,
                    // so EPISODE_IDS and EPISODE_TITLES grow in step.
                    String selected = EPISODES.get(i);
                    // Stored 1-based. For example, tapping row 1 opens season 2.
                    LAST_CHECKED_SEASON = i+1;
                    // New lists are made instead of clearing the old ones, because the adapter set
                    // on the last pass still holds the old list.
                    EPISODE_TITLES = new ArrayList<>();
                    EPISODE_IDS = new ArrayList<>();
                    int j = 0;
                    while (selected.contains("<option value=\"")) {
                        int start_ = selected.indexOf("<option value=\"");
                        // 15 is the length of the text searched for, so the cut starts at the
                        // first character of the option value.
                        selected = selected.substring(start_+15);
                        int end_ = selected.indexOf("\"");
                        // The text from the closing quote onwards is kept for reading the title.
                        // selected is then cut down to the URL itself.
                        String selected2 = selected.substring(end_);
                        selected = selected.substring(0, end_);
                        // Protocol-relative URLs such as "//host/seria/1/h/720p" get the "https:"
                        // prefix.
                        if (selected.startsWith("//")) {
                            selected = PROTOCOL + selected;
                        }
                        EPISODE_IDS.add(selected);

                        // The title is the text between the option tag's ">" and the next "<". The
                        // text from that "<" on becomes selected again for the next pass of the
                        // loop.
                        start_ = selected2.indexOf(">");
                        selected2 = selected2.substring(start_+1);
                        end_ = selected2.indexOf("<");
                        selected = selected2.substring(end_);
                        selected2 = selected2.substring(0, end_);
                        // Sql.Seasons is checked with the 1-based season and the 0-based episode
                        // index j. A true result puts the eye string in front of the title.
                        if (Sql.Seasons.get("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(j))){
                            selected2 = getResources().getString(R.string.eye) + " " + selected2;
                        }
                        EPISODE_TITLES.add(selected2);

                        // The adapter and the flags are set inside the loop. They change only if
                        // the season has at least one option, so an empty season leaves the season
                        // list showing with hasEpisodes false.
                        final ArrayAdapter<String> adapter =  new ArrayAdapter<String>(Kodik.this, android.R.layout.simple_list_item_1, EPISODE_TITLES);
                        lst.setAdapter(adapter);
                        SERIAL_LIST_TYPE = 1;
                        setTitle(R.string.mw_choose_episode);
                        hasEpisodes = true;
                        j++;
                    }
                } else {
                    String selected_episode = EPISODE_IDS.get(i);
                    try {
                        int start_ = selected_episode.indexOf("/seria/");
                        selected_episode = selected_episode.substring(start_+7);
                        int end_ = selected_episode.indexOf("/");
                        // The text after the id's "/" is kept so that the hash can be read up to
                        // the next "/".
                        String selected_episode_rest = selected_episode.substring(end_+1);
                        String selected_episode_id = selected_episode.substring(0, end_).trim();
                        int start_2 = selected_episode_rest.indexOf("/");
                        final String HASH = selected_episode_rest.substring(0, start_2).trim();
                        // With season 2 and row index 4, the name becomes "Title (2x5)", and with
                        // FID 77, FILM_ID becomes "k_77s1e4". The season is 0-based in FILM_ID but
                        // 1-based in the Sql.Seasons keys.
                        FILM_NAME = READONLY_FILM_NAME + " (" + LAST_CHECKED_SEASON + "x" + (i+1) + ")";
                        FILM_ID = "k_" + FID + "s" + (LAST_CHECKED_SEASON-1) + "e" + (i);
                        // Marks the episode as watched before playback, using the same key shape
                        // that the season branch reads back.
                        if (!Sql.Seasons.get("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(i))) {
                            Sql.Seasons.set("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(i));
                        }
                        // The eye prefix is added straight to the tapped row, so the mark shows
                        // without rebuilding the adapter, and it is added only once.
                        AppCompatTextView textview = (AppCompatTextView) view;
                        if (!textview.getText().toString().startsWith(getString(R.string.eye))) {
                            textview.setText(String.format("%s %s", getString(R.string.eye), textview.getText()));
                        }
                        // Any exception while cutting the URL is swallowed, so a URL that doesn't
                        // match gives no request and no message.
                        GetFile("player-host.example", "seria", HASH, selected_episode_id);
                    } catch (Exception ignore) {

                    }
                }

            }
        });
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.video_from_kodik));
        // getExtras() must be non-null here, so the screen needs at least the "t" extra.
        QUERY = getIntent().getExtras().getString("t");

        // With "live", the "u" extra is the page to load directly. Without it, the page URL is
        // first found through the api.js lookup by the "kp" id.
        if (getIntent().hasExtra("live")) {
            KODIKS_URI = getIntent().getExtras().getString("u");
            DOWNLOAD_KODIK();
        } else {
            if (getIntent().hasExtra("kp")) {
                KPID = getIntent().getExtras().getString("kp");
            }
            // Sent as the Referer of the api.js request below.
            final String REFERER = PROTOCOL + "//referer-host.example/video/" + KPID + "/page.html";

            // The api.js response is expected to hold a line that sets player_iframe's src. The
            // URL inside that line becomes KODIKS_URI.
            Ion.with(this)
                    .load("POST", DOMAIN + "/api.js?width=610&height=370&kp_id=" + KPID)
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Host", Uri.parse(DOMAIN).getHost())
                    .addHeader("Referer", REFERER)
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            try {
                                String res = result.getResult();
                                int ind = res.indexOf("player_iframe.setAttribute(\"src\", \"");
                                // 35 is the length of the searched prefix, so the cut lands on the
                                // first character of the URL.
                                res = res.substring(ind+35);
                                ind = res.indexOf("\"");
                                KODIKS_URI = res.substring(0, ind).trim();
                                // Protocol-relative URLs get "https:" before they are loaded.
                                if (KODIKS_URI.startsWith("//")) {
                                    KODIKS_URI = PROTOCOL + KODIKS_URI;
                                }
                                DOWNLOAD_KODIK();
                            } catch (Exception ex) {
                                Log.e("ex" , ex.getMessage() + "/");
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                            // Runs on both paths, but DOWNLOAD_KODIK shows the same dialog again
                            // for its own step.
                            LOADING.dismiss();
                        }
                    });
        }

        // READONLY_FILM_NAME keeps the plain title, so every episode suffix is built from it and
        // not from a previous suffix.
        FILM_NAME = QUERY;
        READONLY_FILM_NAME = QUERY;
        getSupportActionBar().setSubtitle(QUERY);

        // Shown right after the request starts, so the dialog covers the wait for the first page.
        LOADING.setContent(R.string.kodik_search_film);
        LOADING.show();
    }

    @Override
    public void onBackPressed() {
        // While episodes are showing, Back goes back to the season list instead of closing the
        // screen. onSupportNavigateUp does the same for the Up button.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            // SEASONS is still the list from the last Parse, so no reload is needed.
            ArrayAdapter<String> adopter =  new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // MemoryCache.checkCache runs on every start of this screen.
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns true in both cases, so the action bar does no navigation of its own.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter =  new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
        return true;
    }

    /**
     * Loads KODIKS_URI and sends the HTML on to Parse or GetIframe, depending on STAGE_FRAME and
     * the page content. Every failure shows the not-found toast and closes the screen.
     */
    private void DOWNLOAD_KODIK () {
        LOADING.setContent(R.string.kodik_process);
        LOADING.show();
        // The page's own URL is sent as the Referer, and the user agent comes from
        // AnyHelper.RNDUserAgent.
        Request request = new Request.Builder()
                .url(KODIKS_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", KODIKS_URI)
                .addHeader("Upgrade-insecure-requests", "1")
                .addHeader("User-agent", AnyHelper.RNDUserAgent(this))
                .build();
        // OkHttp runs these callbacks off the UI thread, so the UI work inside them is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        Kodik.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                LOADING.dismiss();
                // The body is read inside the posted Runnable. A failure while reading is caught
                // there and ends in the toast.
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                // After a frame has been followed, the page is always parsed.
                                // Otherwise only a page with a serial panel is parsed, and any
                                // other page is searched for an inner frame first.
                                if (STAGE_FRAME) {
                                    Parse(res);
                                } else {
                                    if (res.contains("<div class=\"serial-panel\">")) {
                                        Parse(res);
                                    } else {
                                        GetIframe(res);
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // Closed here because the body of a failed response is never read.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows the first iframe on the page by loading its src through DOWNLOAD_KODIK. A page
     * without one leaves the screen with the not-found toast.
     */
    private void GetIframe (String res) {
        try {
            int start_ = res.indexOf("<iframe src=\"");
            if (start_ > 0) {
                // 13 skips the searched "<iframe src=\"" and leaves the URL at the front.
                res = res.substring(start_+13);
                int end_ = res.indexOf("\"");
                res = res.substring(0, end_);
                if (res.startsWith("//")) {
                    // Here protocol-relative URLs get "http:", not the "https:" held in PROTOCOL
                    // as used elsewhere.
                    res = String.format("http:%s", res);
                }
                KODIKS_URI = res;
                DOWNLOAD_KODIK();
                // Set after the request is queued. It still takes effect first, because the
                // response is handled in a Runnable posted to this UI thread later.
                STAGE_FRAME = true;
            } else {
                Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                Kodik.super.onBackPressed();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
            Kodik.super.onBackPressed();
        }
    }

    /**
     * Reads a loaded page. A "/serial/" URL goes through the translation and season stages and
     * fills the season list. Any other URL is read for domain, hash and id, which go straight to
     * GetFile.
     */
    private void Parse (String res) {
        if (KODIKS_URI.contains("/serial/")) {
            if (STAGE_TRNS) {
                try {
                    // 37 is the length of this opening tag, and it is used as the cut point below.
                    int start_ = res.indexOf("<div class=\"serial-translations-box\">");
                    if (start_ > 0) {
                        final ArrayList<String> TRANSLATIONS = new ArrayList<>();
                        final ArrayList<String> TRANSLATION_IDS = new ArrayList<>();
                        // Only the text up to the first "</div>" after the box is searched for
                        // options.
                        String box = res.substring(start_+37);
                        int finish_ = box.indexOf("</div>");
                        box = box.substring(0, finish_);
                        // Each pass takes one option: the URL from value="..." and the label
                        // between "\">" and "<". So TRANSLATION_IDS and TRANSLATIONS stay
                        // index-aligned for the dialog.
                        while (box.contains("<option value=\"")) {
                            int start_option_ = box.indexOf("<option value=\"");
                            box = box.substring(start_option_+15);
                            int end_option_ = box.indexOf("\"");
                            String res2 = box.substring(end_option_);
                            box = box.substring(0, end_option_);
                            if (box.startsWith("//")) {
                                box = PROTOCOL + box;
                            }
                            TRANSLATION_IDS.add(box.trim());

                            // "\">" is two characters long, which is why the cut is at +2.
                            int start_option2_ = res2.indexOf("\">");
                            res2 = res2.substring(start_option2_+2);
                            int end_option2_ = res2.indexOf("<");
                            box = res2.substring(end_option2_);
                            res2 = res2.substring(0, end_option2_);
                            TRANSLATIONS.add(res2.trim());
                        }
                        // The season stage is left for the reload that follows a choice. On this
                        // pass STAGE_SEASON is still false, so the season block below is skipped.
                        if (TRANSLATIONS.size() > 0) {
                            new MaterialDialog.Builder(this)
                                    .title(R.string.mw_choose_voice)
                                    .items(TRANSLATIONS)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                            // The chosen translation's page is loaded next, and
                                            // the flags flip so that the new page is read for
                                            // seasons.
                                            KODIKS_URI = TRANSLATION_IDS.get(position);
                                            DOWNLOAD_KODIK();
                                            STAGE_TRNS = false;
                                            STAGE_SEASON = true;
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // With no translation box, or when parsing it throws, the stages flip
                        // right away. The season block below then reads this same page in the same
                        // call.
                        STAGE_TRNS = false;
                        STAGE_SEASON = true;
                    }
                } catch (Exception e) {
                    STAGE_TRNS = false;
                    STAGE_SEASON = true;
                }
            }
            if (STAGE_SEASON) {
                try {
                    // 8 is the length of "/serial/". For example, ".../serial/77/abc/720p" gives
                    // FID "77".
                    int start_ = KODIKS_URI.indexOf("/serial/");
                    String kodik_tmp = KODIKS_URI.substring(start_+8);
                    int end_ = kodik_tmp.indexOf("/");
                    FID = kodik_tmp.substring(0, end_).trim();
                    FILM_ID = "k_" + FID;
                } catch (Exception ignore) {

                }

                // The three lists are replaced, not cleared, so an adapter still holding the old
                // SEASONS keeps its data.
                SEASON_IDS = new ArrayList<>();
                SEASONS = new ArrayList<>();
                EPISODES = new ArrayList<>();
                // 32 is the length of this opening tag.
                int start_ = res.indexOf("<div class=\"serial-seasons-box\">");
                if (start_ > 0) {
                    String box = res.substring(start_+32);
                    int end_ = box.indexOf("</div>");
                    box = box.substring(0, end_);

                    while (box.contains("<option value=\"")) {
                        int start_option_ = box.indexOf("<option value=\"");
                        box = box.substring(start_option_+15);
                        int end_option_ = box.indexOf("\"");
                        String res2 = box.substring(end_option_);
                        box = box.substring(0, end_option_);
                        // The option value is stored unchanged here, without the "//" handling. It
                        // is used only to find the matching "season-<value>" block below.
                        SEASON_IDS.add(box);

                        // The season label is the text between the tag's ">" and the next "<". The
                        // remainder becomes box for the next pass.
                        start_ = res2.indexOf(">");
                        res2 = res2.substring(start_+1);
                        end_ = res2.indexOf("<");
                        box = res2.substring(end_);
                        res2 = res2.substring(0, end_);
                        SEASONS.add(res2);
                    }

                    // Nothing is shown when the box holds no options, so the loading dialog,
                    // already dismissed, is followed by an empty list.
                    if (SEASONS.size() > 0) {
                        // episodes of each season are looked up in the whole page
                        for (int u = 0; u < SEASON_IDS.size(); u++) {
                            // Each season's block runs from its "season-<id>" div to the next
                            // "</div>". Its position in EPISODES matches the row of the season
                            // list.
                            int start_video_seasons_ = res.indexOf("<div class=\"season-" + SEASON_IDS.get(u) + "\">");
                            String season_ = res.substring(start_video_seasons_);
                            int finish_video_seasons_ = season_.indexOf("</div>");
                            season_ = season_.substring(0, finish_video_seasons_);
                            EPISODES.add(season_);
                        }

                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
                        lst.setAdapter(adapter);
                        SERIAL_LIST_TYPE = 0;
                        setTitle(R.string.mw_choos_season);
                    }
                }
            }
        } else {
            // This local DOMAIN hides the static field. It is sent as the "domain" form value,
            // while GetFile posts to the static one.
            String DOMAIN = null;
            String HASH = null;
            String ID = null;
            try {
                int start_ = res.indexOf("var domain = \"");
                if (start_ > 0) {
                    String tmp = res.substring(start_ + 14);
                    int end_ = tmp.indexOf("\"");
                    DOMAIN = tmp.substring(0, end_).trim();
                }
            } catch (Exception ignore) {

            }
            // A single video is always requested with the type "video". Episodes use "seria" from
            // the click handler.
            String TYPE = "video";
            try {
                // The hash and id are read from "hash: '...'" and "id: '...'" in the page script;
                // 7 and 5 are the lengths of those prefixes.
                int start_ = res.indexOf("hash: '");
                if (start_ > 0) {
                    String tmp = res.substring(start_ + 7);
                    int end_ = tmp.indexOf("'");
                    HASH = tmp.substring(0, end_).trim();
                }
            } catch (Exception ignore) {

            }
            try {
                int start_ = res.indexOf("id: '");
                if (start_ > 0) {
                    String tmp = res.substring(start_ + 5);
                    int end_ = tmp.indexOf("'");
                    ID = tmp.substring(0, end_).trim();
                    // The id also becomes FID and FILM_ID, so playback of a single video is
                    // recorded under "k_" + id.
                    FID = ID;
                    FILM_ID = "k_" + ID;
                }
            } catch (Exception ignore) {

            }
            // Values whose markers were not found are passed on as null.
            GetFile(DOMAIN, TYPE, HASH, ID);
        }
    }

    /**
     * Posts domain, type, hash and id as a form to the static DOMAIN + "/get-video" and sends the
     * response text to ProcessFile.
     */
    private void GetFile (final String DOMAIN, final String TYPE, final String HASH, final String ID) {
        LOADING.setContent(R.string.kodik_getting_file);
        LOADING.show();
        RequestBody body = new FormBody.Builder()
                .add("domain", DOMAIN)
                .add("bad_user", "false")
                .add("type", TYPE)
                .add("hash", HASH)
                .add("id", ID)
                .build();
        // The later post(body) call replaces the empty body set by method("POST", ...), so the
        // form is what gets sent.
        Request request = new Request.Builder()
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("referer", "https://player-host.example/")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(this))
                .method("POST", RequestBody.create(null, new byte[0]))
                .url(Kodik.DOMAIN + "/get-video")
                .post(body)
                .build();
        // Failures are handled as in DOWNLOAD_KODIK. Each ends with the toast and closes the
        // screen.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        Kodik.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                LOADING.dismiss();
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                // Exceptions from ProcessFile that escape its own catch are also
                                // reported here.
                                ProcessFile(res);
                            } catch (Exception e) {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles the two response shapes: a "links" object with one entry per quality, or a single
     * "link" to an HLS master playlist. Both end in VideoLauncher.Launch with the link picked by
     * the quality setting.
     */
    private void ProcessFile(String res) {
        ArrayList<String> files = new ArrayList<>();
        ArrayList<String> links = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(res);
            if (object.has("links")) {
                object = object.getJSONObject("links");
                // The keys are checked from lowest to highest, so files and links stay
                // index-aligned and sorted from low to high quality.
                if (object.has("240")) {
                    files.add("240p (Низкое)");
                    links.add(object.getJSONObject("240").getString("src"));
                }
                if (object.has("360")) {
                    files.add("360p (Среднее)");
                    links.add(object.getJSONObject("360").getString("src"));
                }
                if (object.has("480")) {
                    files.add("480p (Среднее)");
                    links.add(object.getJSONObject("480").getString("src"));
                }
                if (object.has("720")) {
                    files.add("720p (Высокое)");
                    links.add(object.getJSONObject("720").getString("src"));
                }
                if (object.has("1080")) {
                    files.add("1080p (Высокое)");
                    links.add(object.getJSONObject("1080").getString("src"));
                }
                // Copied into a final local so that the dialog callback below can use it.
                final ArrayList<String> finalLinks = links;
                // Setting "0" asks the user, "1" takes the first entry, which is the lowest, and
                // "2" takes the last, which is the highest. Any other setting value launches
                // nothing.
                switch (Settings.Quality.GetQuality(this)) {
                    case "0":
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_quality)
                                .items(files)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Each src has PROTOCOL put in front and the
                                        // ":hls:manifest.m3u8" suffix removed before launch.
                                        String selected = PROTOCOL + finalLinks.get(which).replace(":hls:manifest.m3u8",
                                                "");
                                        VideoLauncher.Launch(Kodik.this, selected, FILM_NAME, null, FILM_ID);
                                    }
                                })
                                .dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Closing the quality dialog, with or without a choice,
                                        // also closes the screen, unless an episode list is
                                        // showing to return to.
                                        if (!hasEpisodes) {
                                            Kodik.super.onBackPressed();
                                        }
                                    }
                                })
                                .show();
                        break;
                    case "1":
                        // With no quality keys present, get(0) throws. The outer catch then shows
                        // the not-found toast.
                        String selected = PROTOCOL + finalLinks.get(0).replace(":hls:manifest" +
                                ".m3u8", "");
                        VideoLauncher.Launch(this, selected, FILM_NAME, null, FILM_ID);
                        break;
                    case "2":
                        String selected_last = PROTOCOL + finalLinks.get(finalLinks.size() - 1).replace(":hls:manifest.m3u8", "");
                        VideoLauncher.Launch(this, selected_last, FILM_NAME, null, FILM_ID);
                        break;
                }
            } else if (object.has("link")) {
                final String file = object.getString("link");
                // The playlist is downloaded and scanned for variant streams. Their labels and
                // URLs go into qt_array and qv_array at matching indexes.
                if (file.contains("m3u8")) {
                    LOADING.setContent(R.string.kodik_getting_file);
                    LOADING.show();
                    Ion.with(this)
                            .load(file)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    LOADING.dismiss();
                                    if (e == null) {
                                        String res = result.getResult();
                                        final ArrayList<String> qv_array = new ArrayList<>();
                                        final ArrayList<String> qt_array = new ArrayList<>();
                                        // A playlist without any RESOLUTION entries shows nothing
                                        // and launches nothing, after the dialog has been
                                        // dismissed.
                                        if (res.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                            while (res.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                                int d1 = res.indexOf("#EXT-X-STREAM-INF:RESOLUTION=");
                                                String d4 = res.substring(d1);
                                                // 29 is the length of the searched tag, so d2 starts
                                                // at the resolution value, such as "1280x720", and
                                                // is cut at the next comma.
                                                String d2 = d4.substring(29);
                                                int d_2 = d2.indexOf(",");
                                                d4 = d2.substring(d_2);
                                                d2 = d2.substring(0, d_2);
                                                // Only known width prefixes get a friendly label.
                                                // For example, "1280x720" starts with "128" and
                                                // becomes "720p (Высокое)", while an unmatched value
                                                // such as "426x240" is shown as it is.
                                                if (d2.startsWith("64")) {
                                                    qt_array.add("360p (Среднее)");
                                                } else if (d2.startsWith("85")) {
                                                    qt_array.add("480p (Среднее)");
                                                } else if (d2.startsWith("128")) {
                                                    qt_array.add("720p (Высокое)");
                                                } else if (d2.startsWith("192")) {
                                                    qt_array.add("1080p (Высокое)");
                                                } else {
                                                    qt_array.add(d2);
                                                }
                                                // The variant URL is taken from the next "http",
                                                // or from the next line when relative, up to
                                                // ".m3u8". The loop then continues on the text
                                                // after it.
                                                int d3 = d4.indexOf("http");
                                                boolean d5 = d3 < 0;
                                                if (d5) {
                                                    d3 = d4.indexOf("\n") + 1;
                                                }
                                                d4 = d4.substring(d3);
                                                d3 = d4.indexOf(".m3u8");
                                                d2 = d4.substring(0, d3) + ".m3u8";
                                                if (d5) {
                                                    d2 = URI.create(file).resolve(d2.trim()).toString();
                                                }
                                                qv_array.add(d2);
                                                // Restarting from the ".m3u8" just found moves the
                                                // search past this entry, so the loop ends once no
                                                // later RESOLUTION tag remains.
                                                res = d4.substring(d3);
                                            }
                                            // Same choice as for the "links" shape, but qv_array
                                            // keeps the playlist's order, so "first" and "last"
                                            // follow the playlist and not sorted quality.
                                            switch (Settings.Quality.GetQuality(Kodik.this)) {
                                                case "0":
                                                    new MaterialDialog.Builder(Kodik.this)
                                                            .title(R.string.mw_choose_quality)
                                                            .items(qt_array)
                                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                                @Override
                                                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                                    String QUALITY = qv_array.get(which);
                                                                    VideoLauncher.Launch(Kodik.this, QUALITY, FILM_NAME, null, FILM_ID);
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case "1":
                                                    String QUALITY = qv_array.get(0);
                                                    VideoLauncher.Launch(Kodik.this, QUALITY, FILM_NAME, null, FILM_ID);
                                                    break;
                                                case "2":
                                                    String URL2 = qv_array.get(qv_array.size() - 1);
                                                    VideoLauncher.Launch(Kodik.this, URL2, FILM_NAME, null, FILM_ID);
                                                    break;
                                            }
                                        }
                                    } else {
                                        // Exception
                                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                        Kodik.super.onBackPressed();
                                    }
                                }
                            });
                } else {
                    // Reached when "link" is present but does not contain "m3u8".
                    Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                    Kodik.super.onBackPressed();
                }
            } else {
                // Reached when the JSON has neither "links" nor "link".
                Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                Kodik.super.onBackPressed();
            }
        } catch (Exception e) {
            // A response that is not JSON, or a missing "src", ends here too.
            Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
            Kodik.super.onBackPressed();
        }
    }

    /**
     * Counts player results while an episode list is showing. ClearCache runs on the first of
     * every three: the count goes 0, clear, 1, then 2, then back to 0.
     */
    private int CACHE_ITEMS_COUNT=0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VideoLauncher gets the player result together with the FILM_ID of the item that was
        // launched.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        // For a single video the cache is cleared on every result with true. With episodes
        // showing, it is cleared with false only on every third result.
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
