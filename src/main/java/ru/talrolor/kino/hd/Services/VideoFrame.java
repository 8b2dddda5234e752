/*
 * Resolves a playable HLS stream for one title, whose id comes in the "kp" intent extra, and hands
 * it to VideoLauncher.Launch. Get fetches the page at URI with OkHttp, and Parse then dispatches
 * on STAGE: "PAGE" goes to PageParse, "M3U8" to M3U8 and "FILE" to FILE. For a serial, PageParse
 * first lists seasons, then the episodes of the chosen season, and an episode click fills the
 * stats URL template so GetM3U can fetch it. For a film, MovieParse posts a token, waits in
 * LoadVideo and fetches in LoadVideos. Each step sets URI and STAGE for the next response, and the
 * parsers read static fields that onCreate resets.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Keeps its navigation state in fields rather than the back stack, so the season list and episode
 * list share one ListView and back navigation rebuilds the season list from SEASONS_TITLE.
 */
public class VideoFrame extends AppCompatActivity {
    private boolean TYPE;
    /**
     * False while the season list is shown and true once a season is picked; the list click
     * handler and PageParse both branch on it.
     */
    private boolean SERIAL_TYPE;
    /**
     * Index-aligned with SEASONS_URL: row n of the season list shows SEASONS_TITLE[n] and opens
     * SEASONS_URL[n].
     */
    private ArrayList<String> SEASONS_TITLE;
    private ArrayList<String> SEASONS_URL;
    /**
     * Index-aligned with the episode rows and EP_TITLES; a clicked position picks the episode id
     * from here.
     */
    private ArrayList<String> EPISODE_IDS;
    private ListView lst;
    /**
     * Address of the next request made by Get or GetM3U; each stage overwrites it before starting
     * its request.
     */
    private String URI;
    /**
     * Directory part of the playlist URL, kept so FILE can turn the relative variant paths in the
     * master playlist into absolute ones.
     */
    private String HLS_PATH;
    private String POST_URI = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=sid&k=|k|&key=|key|";
    private String POST_URI_S = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=tv&k=|k|&key=|key|";
    /**
     * Serial stats URL template, filled by PageParse except for |id|, which each episode click
     * substitutes; it stays empty until a serial page is parsed.
     */
    private String POST_URI_ST = "";
    private OkHttpClient client = new OkHttpClient();

    /**
     * Episode ids are built as TV_ID + "_" + an entry of EPISODE_IDS.
     */
    private static String TV_ID;

    /**
     * Selects which parser Parse applies to the next response body: "PAGE", "M3U8" or "FILE".
     */
    private String STAGE = "PAGE";

    /**
     * Title passed to the player; it equals NAME for a film and gets a season, episode and title
     * suffix for an episode.
     */
    private String PLAYER_NAME = "";
    /**
     * Episode titles in list order, used to build PLAYER_NAME for a clicked row.
     */
    private static ArrayList<String> EP_TITLES;
    RelativeLayout ld;
    /**
     * Key passed to VideoLauncher.Launch and VideoLauncher.activityResult; it is "v_" + FID for a
     * film and gets an "s<season-1>e<index>" suffix for an episode.
     */
    private static String ID = "0";
    private static String NAME = "";
    private static String FID;

    /**
     * Non-cancelable indeterminate progress dialog shared by the episode click, GetM3U and the Get
     * callback, which each check isShowing before showing or dismissing it.
     */
    MaterialDialog md;
    /**
     * One-based season number as text, set when a season row is clicked and used in PLAYER_NAME,
     * ID and the Sql.Seasons watched marks.
     */
    private static String CHECKED_SEASON;
    /**
     * True while the episode list is shown; back and up then return to the seasons instead of
     * closing, and the quality dialog's dismiss does not finish the activity.
     */
    private boolean hasEpisodes = false;
    /**
     * Counter that cycles 0, 1, 2 in onActivityResult while episodes are shown, so the cache is
     * cleared once every three returns.
     */
    private int CACHE_ITEMS_COUNT = 0;
    /**
     * Sets the theme, resets all per-title state, wires the list clicks and starts loading the
     * title page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView for the inflated
        // layout to use it.
        if (Settings.Theme.GetTheme(VideoFrame.this).contains("White"))
        {
            setTheme(R.style.AppTheme);
        }
        else if(Settings.Theme.GetTheme(VideoFrame.this).contains("Dark"))
        {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_frame);
        // Static fields outlive the activity instance, so every value the parsers depend on is
        // reassigned here instead of relying on field initialisers.
        CACHE_ITEMS_COUNT = 0;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        POST_URI_ST = "";
        setTitle(getString(R.string.video_from_iframe));
        ld = (RelativeLayout)findViewById(R.id.vf_loading);
        md = new MaterialDialog.Builder(VideoFrame.this).content(R.string.gettings_link).progress(true, 0).progressIndeterminateStyle(true).cancelable(false).build();
        // The extras bundle must carry "t" (title) and "kp" (id); getExtras returns null when none
        // were passed, which would throw here.
        NAME = getIntent().getExtras().getString("t");
        PLAYER_NAME = NAME;
        getSupportActionBar().setSubtitle(NAME);
        POST_URI = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=sid&k=|k|&key=|key|";
        POST_URI_S = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=tv&k=|k|&key=|key|";
        hasEpisodes = false;
        STAGE = "PAGE";
        String KPID = getIntent().getExtras().getString("kp");
        FID = KPID;
        ID = "v_" + FID;
        // For a "kp" value of 123 the first page requested is the host's /kp/123/ path.
        URI = "https://videoframe.online/kp/" + KPID + "/";
        TYPE = false;
        SERIAL_TYPE = false;
        SEASONS_TITLE = new ArrayList<String>();
        SEASONS_URL = new ArrayList<String>();
        EPISODE_IDS = new ArrayList<String>();
        lst = (ListView) findViewById(R.id.vf_list_view);
        // One listener serves both lists; SERIAL_TYPE tells whether the clicked row is a season or
        // an episode.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                // Season click: position 0 becomes season "1", the season page URL replaces URI,
                // and Get reloads it with SERIAL_TYPE now true so PageParse builds the episode
                // list.
                if(!SERIAL_TYPE) {
                    CHECKED_SEASON = Integer.toString(position + 1);
                    SERIAL_TYPE = true;
                    URI = "https://videoframe.online" + SEASONS_URL.get(position);
                    hasEpisodes = true;
                    STAGE = "PAGE";
                    Get(true);
                }
                else{
                    // For NAME "Show", season "2" and position 2 this gives "Show (2x3). "
                    // followed by the episode title.
                    PLAYER_NAME = NAME + " (" + CHECKED_SEASON + "x" + Integer.toString(position + 1) + ")" + ". " + EP_TITLES.get(position);
                    String episodeId = TV_ID + "_" + EPISODE_IDS.get(position);
                    // Only |id| is still a placeholder in POST_URI_ST at this point; PageParse has
                    // already filled the others from the serial page.
                    URI = POST_URI_ST.replace("|id|", episodeId);
                    md.show();
                    // The watched mark is stored with the zero-based position, matching the ei
                    // index that PageParse uses when it reads the marks back.
                    Sql.Seasons.set("v_" + FID, CHECKED_SEASON, Integer.toString(position));
                    // GetM3U only starts an asynchronous request, so STAGE set on the next line is
                    // normally already in place when the response reaches Parse.
                    GetM3U();
                    STAGE = "M3U8";
                    // For FID 123, CHECKED_SEASON "2" and position 2 this gives "v_123s1e2": the
                    // season becomes zero-based while the episode index already is.
                    ID = "v_" + FID + "s" + (Integer.parseInt(CHECKED_SEASON) - 1) + "e" + position;
                }
            }
            });
        // First load: STAGE is "PAGE" and SERIAL_TYPE false, so the response goes through
        // PageParse's season or film branch.
        Get(true);
    }
    /**
     * The action bar up button behaves exactly like back: it leaves when no episode list is shown,
     * otherwise it restores the season list.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        if(!hasEpisodes) {
            super.onBackPressed();
        }
        else{
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(VideoFrame.this, android.R.layout.simple_list_item_1, SEASONS_TITLE);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            STAGE = "PAGE";
            SERIAL_TYPE = false;
        }
        return true;
    }
    /**
     * Restores the season list from the already parsed SEASONS_TITLE without a new request;
     * SEASONS_URL stays valid because it was filled alongside it.
     */
    @Override
    public void onBackPressed()
    {
        if(!hasEpisodes) {
            super.onBackPressed();
        }
        else{
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(VideoFrame.this, android.R.layout.simple_list_item_1, SEASONS_TITLE);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            STAGE = "PAGE";
            SERIAL_TYPE = false;
        }
    }
    /**
     * Fetches URI asynchronously; OkHttp calls back on a worker thread, so every view and dialog
     * change is posted with runOnUiThread.
     */
    public void Get(boolean showLoader) {
        if(showLoader){ld.setVisibility(View.VISIBLE);}
        MemoryCache.checkCache(VideoFrame.this);
        // The Referer is built from FID, so FID must be set before the first call.
        Request request = new Request.Builder()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Referer", String.format("http://media-portal.example/video/%s/page.html", FID))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(VideoFrame.this))
                .url(URI)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Calls the superclass back handling directly, closing the activity even
                        // when the episode list is shown.
                        VideoFrame.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if(response.isSuccessful()) {
                    String body = null;
                    try {
                        // If reading the body fails, body stays null; Parse then throws on it and
                        // the catch below shows the error toast.
                        body = response.body().string();
                    } catch (IOException ioe) {
                    }
                    // Copied into a final local so the Runnable can capture it.
                    final String res = body;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Parse runs on the UI thread because it changes the list, title
                                // and loader views.
                                Parse(res);
                                if(md.isShowing()) {
                                    md.dismiss();
                                }
                            } catch (Exception exc) {
                                // Any parser exception lands here: the loader and dialog are
                                // hidden and an error toast is shown, but the activity stays open.
                                ld.setVisibility(View.GONE);
                                if(md.isShowing()) {
                                    md.dismiss();
                                }
                                Toast.makeText(VideoFrame.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else{
                    // Unsuccessful responses are closed explicitly because their body is never
                    // read.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            VideoFrame.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
    /**
     * Hides the loader first, so it is cleared for every stage; a STAGE value matching none of the
     * branches leaves the body unused.
     */
    private void Parse(String res) {
        ld.setVisibility(View.GONE);
        if(STAGE.equals("PAGE")) {
            // Only a body that equals this text exactly counts as not found; anything else is
            // parsed as a page.
            if (res.equals("Sorry, not found")) {
                Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            } else {
                PageParse(res);
            }
        }
        else if(STAGE.equals("M3U8")){
            M3U8(res);
        }
        else if(STAGE.equals("FILE")){
            FILE(res); }
    }
    /**
     * Builds the quality list from the HLS master playlist text and then launches, or offers, one
     * variant according to the quality setting; any exception ends the method without launching.
     */
    private void FILE(String res) {
        int qualityMode = 0;
        final ArrayList<String> Q_T = new ArrayList<String>();
        final ArrayList<String> Q_U = new ArrayList<String>();
        try
        {
            // Collect the quality labels and variant playlist URLs from the HLS master playlist
            while(res.contains("RESOLUTION="))
            {
                // 11 is the length of "RESOLUTION=", so res now starts at the resolution value.
                int i = res.indexOf("RESOLUTION=");
                res = res.substring(i + 11);
                // Everything from the resolution value up to "./" is taken as the quality text, so
                // RESOLUTION must be followed directly by the relative variant path for the label
                // to be clean.
                i = res.indexOf("./");
                String url = res.substring(i);
                String qualityString = res.substring(0, i).trim();
                // Keeps the height: "1280x720" becomes "720"; heights outside the switch keep
                // their raw text as the label.
                qualityString = qualityString.substring(qualityString.indexOf("x") + 1);
                switch (qualityString)
                {
                    case "240":
                        qualityString = "240p (Низкое)";
                        break;
                    case "360":
                        qualityString = "360p (Низкое)";
                        break;
                    case "480":
                        qualityString = "480p (Среднее)";
                        break;
                    case "720":
                        qualityString = "720p (Высокое)";
                        break;
                    case "1080":
                        qualityString = "1080p (Высокое)";
                        break;
                }
                Q_T.add(qualityString);
                // res is advanced to the ".m3u8" of this variant so the next loop pass searches
                // only the remaining text.
                i = url.indexOf(".m3u8");
                res = url.substring(i);
                url = url.substring(0, i) + ".m3u8";
                // Drops the leading "./" and prefixes HLS_PATH: a path "./720.m3u8" with HLS_PATH
                // "<dir>/" becomes "<dir>/720.m3u8".
                Q_U.add((HLS_PATH + url.substring(2)).replace(":hls:manifest.m3u8", ""));
            }
            // Setting "0" asks the user, "1" takes the first listed variant and "2" the last; any
            // other value maps to -1, which matches no case and launches nothing.
            switch (Settings.Quality.GetQuality(VideoFrame.this))
            {
                case "0":
                    qualityMode = 0;
                    break;
                case "1":
                    qualityMode = 1;
                    break;
                case "2":
                    qualityMode = 2;
                    break;
                default:
                    qualityMode = -1;
                    break;
            }

            switch (qualityMode)
            {
                case 0:
                    // The dialog lists labels from Q_T, and a picked index i launches the URL at
                    // the same index in Q_U.
                    new MaterialDialog.Builder(VideoFrame.this)
                            .items(Q_T)
                            .title(R.string.mw_choose_quality)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                    VideoLauncher.Launch(VideoFrame.this, Q_U.get(i), PLAYER_NAME, null, ID);
                                }
                            }).dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // For a film, dismissing the dialog closes the activity; while
                            // episodes are shown it stays so another episode can be picked.
                            if(!hasEpisodes){finish();}
                        }
                    }).show();
                    break;
                case 1:
                    // Q_U.get(0) throws when the playlist had no RESOLUTION entries, which the
                    // outer catch absorbs.
                    VideoLauncher.Launch(VideoFrame.this, Q_U.get(0), PLAYER_NAME, null, ID);
                    break;
                case 2:
                    // Picks the variant that appears last in the playlist.
                    VideoLauncher.Launch(VideoFrame.this, Q_U.get(Q_U.size() - 1), PLAYER_NAME, null, ID);
                    break;
            }
        }
        catch (Exception exc)
        {

        }
    }

    /**
     * Classifies the page as serial or film by the seasons block, and for serials also fills
     * POST_URI_ST from data attributes on the same page.
     */
    private void PageParse(String page) {
        Log.e("Res", page);
        // Pages without the seasons block are treated as films and go to MovieParse.
        if(page.contains("<div class='seasons'>")){
            Log.e("serial", "true");
            // With SERIAL_TYPE false this is the title page, parsed into seasons; with it true it
            // is a season page, parsed into episodes.
            if(!SERIAL_TYPE) {
                // Parsing is limited to the text between the seasons block start and its first
                // closing div tag.
                int i = page.indexOf("<div class='seasons'>");
                String vl = page.substring(i);
                i = vl.indexOf("</div>");
                vl = vl.substring(0, i);
                SEASONS_URL = new ArrayList<String>();
                SEASONS_TITLE = new ArrayList<String>();
                // Each pass consumes one link: it reads the URL up to the closing quote and the
                // text up to the next tag, then restarts from that tag.
                while (vl.contains("href='")) {
                    i = vl.indexOf("href='");
                    String url = vl.substring(i + 6);
                    i = url.indexOf("'");
                    // The +2 skips the closing quote and the following character, so the title
                    // starts right after the opening tag ends.
                    String title = url.substring(i + 2);
                    url = url.substring(0, i);
                    SEASONS_URL.add(url);
                    // The first four characters of the link are dropped and TV_ID is the text up
                    // to the next slash; each season link overwrites it, so the value from the
                    // last link remains.
                    String tvId = url.substring(4);
                    int slashIdx = tvId.indexOf("/");
                    TV_ID = tvId.substring(0, slashIdx);
                    i = title.indexOf("<");
                    vl = title.substring(i);
                    title = title.substring(0, i);
                    SEASONS_TITLE.add(title);
                }
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adopter = new ArrayAdapter<String>(VideoFrame.this, android.R.layout.simple_list_item_1, SEASONS_TITLE);
                lst.setAdapter(adopter);
            }
            else{
                // Episode rows are read from the items block up to the first script tag; each pass
                // reads data-id, then data-num, then title, slicing vl forward past each one.
                EP_TITLES = new ArrayList<>();
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                EPISODE_IDS = new ArrayList<String>();
                int i = 0;
                // If the items block or the script tag is missing, indexOf returns -1 and
                // substring throws, which the caller in Get turns into an error toast.
                i = page.indexOf("<div class='items'>");
                String vl =  page.substring(i);
                i = vl.indexOf("<script>");
                vl = vl.substring(0, i);
                int ei = 0;
                while(vl.contains("data-id='")) {
                    Map<String, String> datum = new HashMap<String, String>(2);
                    i = vl.indexOf("data-id='");
                    String id = vl.substring(i + 9);
                    i = id.indexOf("'");
                    vl = id.substring(i);
                    id = id.substring(0, i);
                    EPISODE_IDS.add(id);
                    i = vl.indexOf("data-num='");
                    vl = vl.substring(i + 10);
                    i = vl.indexOf("'");
                    String title = vl.substring(0, i);
                    vl = vl.substring(i);
                    // ei counts rows from zero, the same index the click handler stores, so
                    // previously watched episodes get the eye prefix.
                    if(Sql.Seasons.get("v_" + FID, CHECKED_SEASON, Integer.toString(ei)))
                    {
                        title = getResources().getString(R.string.eye) + " " + title;
                    }
                    datum.put("episode", title + " - серия");
                    // For a tag with data-id '77', data-num '3' and title 'Pilot' this produces id
                    // "77", a first line of "3" plus the fixed suffix, and subtitle "Pilot".
                    i = vl.indexOf("title='");
                    vl = vl.substring(i + 7);
                    i = vl.indexOf("'>");
                    String episode = vl.substring(0, i);
                    vl = vl.substring(i);
                    datum.put("title", episode);
                    data.add(datum);
                    EP_TITLES.add(episode);
                    ei++;
                }
                setTitle(R.string.mw_choose_episode);
                SimpleAdapter adapter = new SimpleAdapter(VideoFrame.this, data, android.R.layout.simple_list_item_2, new String[]{"episode", "title"}, new int[]{android.R.id.text1, android.R.id.text2});
                lst.setAdapter(adapter);
            }
            // The template is rebuilt on every serial page, so values from an earlier season never
            // leak into the next one.
            POST_URI_ST = "https://videoframe.online/stats.php?y=|y|&id=|id|&t=|t|&c=|c|&type=tv&k=|k|&key=|key|";
            // Each attribute is extracted in its own try block, so an exception in one leaves that
            // placeholder unfilled while the others still run.
            try {
                int i = page.indexOf("data-cost='");
                String cost = page.substring(i + 11);
                i = cost.indexOf("'");
                cost = cost.substring(0, i);
                POST_URI_ST = POST_URI_ST.replace("|c|", cost);
            }
            catch (Exception excP)
            {

            }

            try {
                int i = page.indexOf("data-translate='");
                String translate = page.substring(i + 16);
                i = translate.indexOf("'");
                translate = translate.substring(0, i);
                POST_URI_ST = POST_URI_ST.replace("|t|", translate);
            }
            catch (Exception excP)
            {

            }

            try {
                int i = page.indexOf("data-st='");
                String st = page.substring(i + 9);
                i = st.indexOf("'");
                st = st.substring(0, i);
                POST_URI_ST = POST_URI_ST.replace("|k|", st);
            }
            catch (Exception excP)
            {

            }

            try {
                int i = page.indexOf("data-valid='");
                String valid = page.substring(i + 12);
                i = valid.indexOf("'");
                valid = valid.substring(0, i);
                POST_URI_ST = POST_URI_ST.replace("|key|", valid);
            }
            catch (Exception excP)
            {

            }

            // 10 is the length of the videoId marker, and the value runs to the next double quote.
            try {
                int i = page.indexOf("{videoId:\"");
                String id = page.substring(i + 10);
                i = id.indexOf("\"");
                id = id.substring(0, i);
                POST_URI_ST = POST_URI_ST.replace("|y|", id);
            }
            catch (Exception excP)
            {

            }

        }
        else
        {
            MovieParse(page);
        }

    }
    /**
     * Reads data-token and the data-type that follows it, posts both to the loadvideo endpoint
     * with Ion and passes the "validate" value from the JSON reply to LoadVideo.
     */
    private void MovieParse(String page) {
        try {
            // 12 is the length of the data-token marker; the search for data-type starts after the
            // token, so data-type must follow it in the page.
            int i = page.indexOf("data-token='");
            String vl_temp = page.substring(i + 12);
            i = vl_temp.indexOf("'");
            String token = vl_temp.substring(0, i);
            vl_temp = vl_temp.substring(i);
            i = vl_temp.indexOf("data-type='");
            String type = vl_temp.substring(i + 11);
            i = type.indexOf("'");
            type = type.substring(0, i);
            Ion.with(this).load("http://videoframe.online/loadvideo").noCache().addHeader("Accept", "*/*").addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2").addHeader("Content-Type", "application/x-www-form-urlencoded").addHeader("Origin", "http://videoframe.online").addHeader("Referer", "http://videoframe.online/").addHeader("User-Agent", "Android 6.0 / Chrome (Linux)").addHeader("X-REF", "media-portal.example").setBodyParameter("token", token).setBodyParameter("type", type).asString().withResponse().setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                @Override
                public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                    try {
                        String res = result.getResult();
                        JSONObject jsonObject = new JSONObject(res);
                        // The reply must contain show, then youtube, then validate; a missing
                        // level throws and leads to the toast below.
                        String uu = jsonObject.getJSONObject("show").getJSONObject("youtube").getString("validate");
                        LoadVideo(uu);
                    } catch (Exception exc) {
                        Toast.makeText(VideoFrame.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                        VideoFrame.super.onBackPressed();
                    }
                }
            });
        }
        catch (Exception excp)
        {
            Toast.makeText(VideoFrame.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    private void Fetch(String page) {
        try {
            int i = page.indexOf("data-cost='");
            String cost = page.substring(i + 11);
            i = cost.indexOf("'");
            cost = cost.substring(0, i);
            POST_URI = POST_URI.replace("|c|", cost);
        }
        catch (Exception excP)
        {

        }

        try {
            int i = page.indexOf("data-translate='");
            String translate = page.substring(i + 16);
            i = translate.indexOf("'");
            translate = translate.substring(0, i);
            POST_URI = POST_URI.replace("|t|", translate);
        }
        catch (Exception excP)
        {

        }

        try {
            int i = page.indexOf("data-st='");
            String st = page.substring(i + 9);
            i = st.indexOf("'");
            st = st.substring(0, i);
            POST_URI = POST_URI.replace("|k|", st);
        }
        catch (Exception excP)
        {

        }

        try {
            int i = page.indexOf("data-sid='");
            String sid = page.substring(i + 10);
            i = sid.indexOf("'");
            sid = sid.substring(0, i);
            POST_URI = POST_URI.replace("|id|", sid);
        }
        catch (Exception excP)
        {

        }

        try {
            int i = page.indexOf("data-valid='");
            String valid = page.substring(i + 12);
            i = valid.indexOf("'");
            valid = valid.substring(0, i);
            POST_URI = POST_URI.replace("|key|", valid);
        }
        catch (Exception excP)
        {

        }

        try {
            int i = page.indexOf("{videoId:\"");
            String id = page.substring(i + 10);
            i = id.indexOf("\"");
            id = id.substring(0, i);
            POST_URI = POST_URI.replace("|y|", id);
        }
        catch (Exception excP)
        {

        }
        URI = POST_URI;
        GetM3U();
        STAGE = "M3U8";
    }

    /**
     * Fetches URI with Ion and passes the body to Parse with whatever STAGE is current, so callers
     * must set STAGE before the reply is handled.
     */
    private void GetM3U()
    {
        // Shown only if not already visible, since the episode click shows the same dialog before
        // calling here.
        if(!md.isShowing()){md.show();}
        Ion.with(VideoFrame.this).load(URI).asString().withResponse().setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                // The dialog is dismissed before parsing, so a following stage's GetM3U call shows
                // it again.
                if(md.isShowing()){md.dismiss();}
                if(e == null) {
                    String res = result.getResult();
                    // Reached only when Ion reports no exception; a failure closes the activity
                    // with finish instead of returning to the seasons.
                    Parse(res);
                }
                else{
                    Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    VideoFrame.this.finish();
                }
            }
        });
    }

    /**
     * Posts an empty video_token form to POST_URI and hands a successful body to M3U8.
     */
    public void PostIt() {
        RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video_token", "")
                .build();

        // post(formBody) replaces the empty body and method set just before, so the multipart form
        // is what gets sent.
        Request request = new Request.Builder()
                .url(POST_URI)
                .addHeader("Accept", "*/*")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        VideoFrame.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if(response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String res = response.body().string();
                                M3U8(res);
                            } catch (Exception exc) {
                            }
                        }
                    });
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            VideoFrame.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
    /**
     * Expects a JSON object whose "url" is the master playlist, remembers its directory and
     * fetches it with STAGE "FILE" so FILE parses the reply.
     */
    private void M3U8(String res) {
        try
        {
            JSONObject m3uJS = new JSONObject(res);
            String file = m3uJS.getString("url");
            // Keeps the text up to and including the last slash: a url ending in "/a/b/index.m3u8"
            // yields a path ending in "/a/b/".
            HLS_PATH = file.substring(0, file.lastIndexOf("/") + 1);
            URI = file;
            // STAGE must change before GetM3U so the playlist text is not parsed as JSON again.
            STAGE = "FILE";
            GetM3U();
        }
        catch (Exception exc)
        {
            Toast.makeText(VideoFrame.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
        }
    }
    private void Get302(String selected) {
        final MaterialDialog md = new MaterialDialog.Builder(VideoFrame.this)
                .content(R.string.getting_links)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        try
        {
            HttpURLConnection con = (HttpURLConnection) (new URL(selected)).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
            con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
            con.setRequestProperty("Connection", "keep-alive");
            con.setRequestProperty("Host", Uri.parse(selected).getHost());
            con.setRequestProperty("Range", "bytes=0-");
            con.setRequestProperty("Referer", Uri.parse(selected).getScheme() + Uri.parse(selected).getHost());
            con.connect();
            if(con.getResponseCode() == 302)
            {
                String location = con.getHeaderField("Location");
                VideoLauncher.Launch(VideoFrame.this, location, PLAYER_NAME, null, ID);
            }
            else{
                VideoLauncher.Launch(VideoFrame.this, selected, PLAYER_NAME, null, ID);
            }
            md.dismiss();
            con.disconnect();
        }
        catch (Exception exc)
        {
            Toast.makeText(VideoFrame.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
            md.dismiss();
        }
    }

    /**
     * Shows a determinate 15-step progress dialog for 15 seconds and only then requests the video
     * data with the token.
     */
    public void LoadVideo(String token){
        final MaterialDialog mds = new MaterialDialog.Builder(VideoFrame.this).cancelable(false).content(R.string.loading_data).progress(false, 15, false).show();

        new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Elapsed whole seconds: with 12000 ms left the bar shows 3 of 15.
                int per = 15 - (int)(millisUntilFinished / 1000);
                mds.setProgress(per);
            }

            public void onFinish() {
                if(mds.isShowing()){mds.dismiss();}
                // Runs once the countdown ends; the dialog is closed first because LoadVideos
                // opens its own.
                LoadVideos(token);
            }
        }.start();
    }

    /**
     * Requests the loadvideo endpoint with the token in the X-CSRF-TOKEN header and passes the
     * JSON reply to M3U8, which continues with the playlist stage.
     */
    public void LoadVideos(final String token) {
        final MaterialDialog mdl = new MaterialDialog.Builder(VideoFrame.this)
                .content(R.string.parsing_data)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        // The builder sets no method or body, so OkHttp sends a GET.
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Origin", "http://videoframe.online")
                .addHeader("Referer", "http://videoframe.online/")
                .addHeader("User-Agent", "Android 6.0 / Chrome (Linux)")
                .addHeader("X-REF", "media-portal.example")
                .addHeader("X-CSRF-TOKEN", token)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .url("http://videoframe.online/loadvideo")
                .build();

        // OkHttp runs both callbacks on a worker thread, so the toast and the M3U8 call are posted
        // to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mdl.isShowing()) {
                            mdl.dismiss();
                        }
                        Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        VideoFrame.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if(mdl.isShowing()) {
                    mdl.dismiss();
                }
                if(response.isSuccessful()) {
                    String body = null;
                    try {
                        body = response.body().string();
                    } catch (IOException ioe) {
                    }
                    final String res = body;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // M3U8 catches its own exceptions and shows a toast, so a
                                // malformed reply ends there instead of in this catch.
                                M3U8(res);
                            } catch (Exception exc) {
                                Log.e("asc", exc.getMessage() + "/");
                            }
                        }
                    });
                }
                else{
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFrame.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            VideoFrame.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs when the launched player returns: it forwards the result with the current ID and clears
     * the memory cache.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses the ID set by the last episode click or by onCreate for a film, so it must not be
        // changed between launching and returning.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        // While episodes are shown the counter goes 0 (clear), 1, 2, then back to 0, so only every
        // third return clears the cache.
        if(hasEpisodes) {
            if (CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(VideoFrame.this, false);
                CACHE_ITEMS_COUNT++;
            } else if (CACHE_ITEMS_COUNT == 2) {
                CACHE_ITEMS_COUNT = 0;
            } else {
                CACHE_ITEMS_COUNT++;
            }
        } else
        {
            // For a film the cache is cleared with the true flag on every return.
            MemoryCache.ClearCache(VideoFrame.this, true);
        }
    }
}
