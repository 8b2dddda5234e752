/*
 * Resolves one title into a playable video address and hands it to VideoLauncher, on one of two
 * paths. With an "hdgo" page address, the first answer is a wrapper page whose iframe address
 * becomes the base, and later HTML answers are read for season and episode select lists or for a
 * "media: [" list of files. With only a kpid, a JSON service answers seasons, episodes and files
 * in turn. Each step sets HDGO_URI and calls Get, which queues the request and routes the body to
 * the parser that fits it, while list taps build the next request from HDGO_ROOT. All flow state
 * sits in static fields shared by every instance, so onCreate resets most of them.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Back and Up both return from the episode list to the season list without a request, and close
 * the screen everywhere else.
 */
public class HDGO extends AppCompatActivity
{
    /**
     * Last path segment of the page address given in the intent. With the "h_" prefix it keys the
     * Sql.Seasons marks and the playback ID.
     */
    private static String FID;
    /**
     * Zero-based index of the tapped season as a string, used only as the season key in
     * Sql.Seasons.
     */
    private static String CHECKED_SEASON;
    /**
     * Key handed to VideoLauncher on launch and again in onActivityResult.
     */
    private static String ID = "0";

    private OkHttpClient client = new OkHttpClient();
    ListView listView;

    /**
     * True while episodes are listed. Back then shows seasons again, and launching a file then
     * leaves the screen open so another episode can be picked.
     */
    private static boolean hasEpisodes = false;
    /**
     * Set when an episode is tapped on the page path, so that Parse treats the next media answer
     * as the video list even if it also has a season select.
     */
    private static boolean EF = false;
    /**
     * Instance field, true until the first page answer has gone through Reverse.
     */
    private boolean first;
    /**
     * Season labels in list order, kept so that Back can rebuild the season list without a new
     * request.
     */
    private static ArrayList<String> S_U = new ArrayList<>();
    /**
     * "s" while seasons are listed and "e" while episodes are. The kpid path sets it to "" while
     * it waits, so taps match no case and do nothing.
     */
    private static String ITEMS_TYPE = "s";
    /**
     * Episode values in list order. Each one goes into the request query for the tapped row.
     */
    private static ArrayList<String> E_U = new ArrayList<>();
    /**
     * One-based season number on the page path, or the season value from JSON on the kpid path.
     */
    private static String LAST_SEASON;
    /**
     * Address fetched by the next Get call.
     */
    private static String HDGO_URI;
    private static String KPID;
    private static String TITLE;
    /**
     * Base address that each season or episode query is appended to. The page path replaces it
     * with the iframe address in Reverse.
     */
    private static String HDGO_ROOT;
    // Used only for a title looked up by kpid: the season values to request (S_U keeps their
    // titles) and the file URLs of the last "file" answer.
    private static ArrayList<String> SEASONS;
    private static ArrayList<String> URIS;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView, or the views are built
        // with the default theme.
        if (Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdgo2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The static fields outlive earlier instances of this screen, so flow flags and the season
        // list start over here.
        first = true;
        EF = false;
        S_U = new ArrayList<>();
        ITEMS_TYPE = "s";
        hasEpisodes = false;
        loadingView = (RelativeLayout) findViewById(R.id.hdgo_loading);
        loadingView.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.hdgo_2_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                switch (ITEMS_TYPE)
                {
                    case "s": //seasons
                        if (KPID != null) //kino-api: a season is requested by its value
                        {
                            String s_selected = SEASONS.get(position);
                            LAST_SEASON = s_selected;
                            // HDGO_ROOT keeps the bare kpid query, so each step adds its own parameters to
                            // it rather than to the previous step's URI. For example, kpid 7 and season
                            // "2" give "...?kpid=7&type=e&season=2".
                            HDGO_URI = HDGO_ROOT + "&type=e&season=" + s_selected;
                            Get();
                            // Clearing the flag after Get() is fine because Get() only queues the request.
                            // ParseJson sets the flags (ITEMS_TYPE, hasEpisodes) again once the response arrives.
                            ITEMS_TYPE = "";
                        }
                        else
                        {
                            // The tapped row maps to season position + 1. Tapping the third row
                            // (position 2) requests "?season=3", sets LAST_SEASON to "3" and
                            // CHECKED_SEASON to "2".
                            CHECKED_SEASON = Integer.toString(position);
                            HDGO_URI = HDGO_ROOT + "?season=" + (position + 1);
                            Get();
                            // These flags are set as soon as the request is queued. When the
                            // answer arrives, ITEMS_TYPE "e" makes Parse call ParseEpisode.
                            LAST_SEASON = "" + (position + 1);
                            ITEMS_TYPE = "e";
                            hasEpisodes = true;
                        }
                        break;
                    case "e": //episodes
                        if (KPID != null) //kino-api: the answer is the file list of the episode
                        {
                            // E_U holds the "episode" values from the last JSON episodes answer,
                            // in the same order as the shown titles.
                            String e_selected = E_U.get(position);
                            HDGO_URI = HDGO_ROOT + "&type=f&season=" + LAST_SEASON + "&episodes=" + e_selected;
                            Get();
                            // Season "2" and the first row give "TITLE (2x1)". hasEpisodes stays
                            // true on this path, so the screen stays open after the file is
                            // launched.
                            PLAYER_NAME = TITLE + " (" + LAST_SEASON + "x" + (position + 1) + ")";
                        }
                        else
                        {
                            // E_U here holds the option values read by ParseEpisode, so the tapped
                            // row's value is sent as "e".
                            HDGO_URI = HDGO_ROOT + "?season=" + LAST_SEASON + "&e=" + E_U.get(position);
                            Get();
                            EF = true;
                            PLAYER_NAME = TITLE + " (" + LAST_SEASON + "x" + (position + 1) + ")";
                            // The season part is zero-based again, matching CHECKED_SEASON. FID
                            // "abc", LAST_SEASON "3" and row 4 give "h_abcs2e4".
                            ID = "h_" + FID + "s" + (Integer.parseInt(LAST_SEASON) - 1) + "e" + position;
                            // Marks this episode under the title and season key. ParseEpisode
                            // reads the same key to prefix the eye label when the list is shown
                            // again.
                            Sql.Seasons.set("h_" + FID, CHECKED_SEASON, Integer.toString(position));
                        }
                        break;
                }
            }
        });
        // The intent must carry extras, because getExtras() is dereferenced without a null check
        // here and below.
        HDGO_URI = getIntent().getExtras().getString("hdgo");
        // Without a player page ("hdgo") the title is looked up by its kpid ("k") on the kino-api,
        // which answers in JSON. KPID stays null otherwise; Get and the click handler check it.
        KPID = null;
        if (HDGO_URI == null)
        {
            KPID = getIntent().getExtras().getString("k");
        }
        if (KPID != null)
        {
            HDGO_URI = "http://kino-api.example/api/khd/hdgo.php?kpid=" + KPID;
            HDGO_ROOT = HDGO_URI;
            // There is no hdgo id to key playback positions by, so the shared "0" is used.
            ID = "0";
        }
        else
        {
            // The intent address is the wrapper page. Reverse swaps the base for the iframe
            // address after the first answer.
            HDGO_ROOT = HDGO_URI;
            try
            {
                // A trailing slash is dropped before the last segment is taken, so ".../abc/" and
                // ".../abc" both give FID "abc".
                if (HDGO_URI.endsWith("/"))
                {
                    String t = HDGO_URI.substring(0, HDGO_URI.length() - 1);
                    FID = t.substring(t.lastIndexOf("/") + 1);
                    ID = "h_" + FID;
                }
                else
                {
                    FID = HDGO_URI.substring(HDGO_URI.lastIndexOf("/") + 1);
                    ID = "h_" + FID;
                }
            }
            catch (Exception ignored){}
        }

        TITLE = getIntent().getExtras().getString("t");
        PLAYER_NAME = TITLE;
        setTitle(TITLE);
        // Starts the chain. On the page path this first answer goes to Reverse, and on the kpid
        // path it goes to ParseJson.
        Get();
    }

    /**
     * Same logic as onBackPressed, for the action bar's Up arrow.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        if (!hasEpisodes)
        {
            super.onBackPressed();
        }
        else
        {
            setTitle(getString(R.string.mw_choos_season));
            // S_U still holds the season labels. On the kpid path, SEASONS keeps the matching
            // values in the same order, so taps resolve again.
            ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, S_U);
            listView.setAdapter(adopter);
            // Restoring "s" makes the next tap request that season's episodes again.
            ITEMS_TYPE = "s";
            EF = false;
            hasEpisodes = false;
        }
        return true;
    }

    RelativeLayout loadingView;

    @Override
    public void onBackPressed()
    {
        // Outside the episode list this is the normal back, which closes the screen.
        if (!hasEpisodes)
        {
            super.onBackPressed();
        }
        else
        {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, S_U);
            listView.setAdapter(adopter);
            ITEMS_TYPE = "s";
            EF = false;
            hasEpisodes = false;
        }
    }

    /**
     * Shows the loading view, fetches HDGO_URI off the main thread and hands the body to a parser on the
     * UI thread. A network failure or a non-2xx status shows a toast and closes the screen.
     */
    public void Get()
    {
        loadingView.setVisibility(View.VISIBLE);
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

        MemoryCache.checkCache(this);
        // OkHttp runs the callback on a background thread, so every UI change below is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Calling the superclass's back skips this class's override, so the screen
                        // closes even while episodes are listed.
                        HDGO.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                if (response.isSuccessful())
                {
                    // The body is read on the background thread, before the UI work is posted.
                    // string() consumes it.
                    final String res = response.body().string();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Log.e("result", res);
                                // A kpid lookup is answered by the kino-api itself in JSON, with no
                                // wrapper page to reverse.
                                if (KPID != null)
                                {
                                    ParseJson(res);
                                }
                                else
                                {
                                    // On the page path, only the very first answer is the wrapper
                                    // page.
                                    if (first) //reverse redirect
                                    {
                                        first = false;
                                        Reverse(res);
                                    }
                                    else
                                    {
                                        // Answers are told apart by markers. A "media: [" list is
                                        // the current format, and a bare file:" entry is the older
                                        // one.
                                        if (res.contains("media: ["))
                                        {
                                            Parse(res);
                                        }
                                        else
                                        {
                                            if (res.contains("file:\""))
                                            {
                                                ParseOld(res);
                                            }
                                            else
                                            {
                                                Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                                HDGO.super.onBackPressed();
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception from the parsers called above ends here, including
                                // index errors from markers that are missing.
                                Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                HDGO.super.onBackPressed();
                                Log.e("err", String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
                else
                {
                    response.close();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            HDGO.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    private void ParseOld(String res) //older page format with a direct file link
    {
        try
        {
            int index = res.indexOf("file:\"");
            String url = res.substring(index + 6);
            int end = url.indexOf(".mp4");
            url = url.substring(0, end) + ".mp4";

            VideoLauncher.Launch(this, url, PLAYER_NAME, null, ID);
            // A single file needs no further choice, so the screen closes once the player is
            // started.
            super.onBackPressed();
        }
        catch (Exception e)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    private void Reverse(String string)
    {
        try
        {
            // The offset 19 is the length of the marker, so url starts right after its opening
            // quote and runs to the next quote.
            int index = string.indexOf("<body><iframe src=\"");
            String url = string.substring(index + 19);
            int end = url.indexOf("\"");
            url = url.substring(0, end);
            if (url.startsWith("//"))
            {
                url = "https:" + url;
            }
            HDGO_URI = url.trim();
            // Later season and episode queries are added to the iframe address, not to the
            // intent's address.
            HDGO_ROOT = HDGO_URI;
            // first is already false, so this answer goes to Parse or ParseOld.
            Get();
            Log.e("uri", HDGO_ROOT);
        }
        catch (Exception e)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
            Log.e("catch", String.valueOf(e.getMessage()));
        }
    }

    private void Parse(String string)
    {
        // EF resets here, so only the one answer right after an episode tap is forced to the video
        // list.
        if (EF)
        {
            ShowVideo(string);
            EF = false;
        }
        else
        {
            // A page without a season select is a single film, and its file list is read directly.
            if (string.contains("id=\"season\""))
            {
                if (ITEMS_TYPE.equals("s"))
                {
                    ParseSeasons(string);
                }
                else
                {
                    ParseEpisode(string);
                }
            }
            else
            {
                ShowVideo(string);
            }
        }
    }

    /**
     * Drives one title through up to three server steps: a season list, an episode list, then the file
     * list. The "type" field of each response picks the step. State is kept in static fields, so every
     * instance of this screen shares it.
     *
     * The loading view is hidden first, whatever the outcome. A "result" of "error" closes the
     * screen. A missing "result" key does not stop parsing. A body that is not JSON, or a step that
     * cannot be read, lands in the second catch, which shows a toast and closes the screen.
     */
    private void ParseJson(String res)
    {
        // Cleared only when the service reports "error", which skips the step handling below.
        boolean FOUND = true;
        loadingView.setVisibility(View.GONE);

        JSONObject json = null;
        try
        {
            json = new JSONObject(res);
            String result = json.getString("result");
            if (result.equals("error"))
            {
                FOUND = false;
                Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                HDGO.super.onBackPressed();
            }
        }
        catch (Exception e)
        {

        }

        try
        {
            if (FOUND)
            {
                String TYPE = json.getString("type");
                switch (TYPE)
                {
                    case "file":
                        // URIS is replaced on each file answer. The dialog callback indexes it, so
                        // its order must match TITLES.
                        URIS = new ArrayList<>();
                        ArrayList<String> TITLES = new ArrayList<>();
                        JSONArray array = json.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++)
                        {
                            JSONObject file = array.getJSONObject(i);
                            String uri = file.getString("uri");
                            String quality = file.getString("quality");
                            URIS.add(uri);
                            TITLES.add(quality);
                        }
                        // "0" asks the user, "1" takes the first entry and "2" the last. Any other
                        // value launches nothing. An empty response list makes get() throw, and
                        // the catch below turns that into a toast and close.
                        switch (Settings.Quality.GetQuality(this))
                        {
                            case "0":
                                new MaterialDialog.Builder(this)
                                        .items(TITLES)
                                        .title(R.string.mw_choose_quality)
                                        .cancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                // Cancelling closes the screen only outside the
                                                // episode list. In the kpid flow the user stays on
                                                // the episodes.
                                                if (!hasEpisodes)
                                                {
                                                    HDGO.super.onBackPressed();
                                                }
                                            }
                                        })
                                        .itemsCallback(new MaterialDialog.ListCallback()
                                        {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                            {
                                                String selected = URIS.get(which);
                                                VideoLauncher.Launch(HDGO.this, selected, PLAYER_NAME, null, ID);
                                                // After a launch from the episode list the screen
                                                // stays open, so another episode can be chosen.
                                                if (!hasEpisodes)
                                                {
                                                    HDGO.super.onBackPressed();
                                                }
                                            }
                                        })
                                        .show();
                                break;
                            case "1":
                                String selected = URIS.get(0);
                                VideoLauncher.Launch(this, selected, PLAYER_NAME, null, ID);
                                if (!hasEpisodes)
                                {
                                    super.onBackPressed();
                                }
                                break;
                            case "2":
                                String selected1 = URIS.get(URIS.size() - 1);
                                VideoLauncher.Launch(this, selected1, PLAYER_NAME, null, ID);
                                if (!hasEpisodes)
                                {
                                    super.onBackPressed();
                                }
                                break;
                        }
                        break;
                    case "seasons":
                        ITEMS_TYPE = "s";
                        hasEpisodes = false;
                        // SEASONS and S_U are filled in parallel. A tap sends
                        // SEASONS.get(position), while the list shows the S_U titles.
                        SEASONS = new ArrayList<>();
                        S_U = new ArrayList<>();

                        JSONArray array1 = json.getJSONArray("response");
                        for (int i = 0; i < array1.length(); i++)
                        {
                            JSONObject file = array1.getJSONObject(i);
                            String season = file.getString("season");
                            String title = file.getString("title");
                            SEASONS.add(season);
                            S_U.add(title);
                        }
                        setTitle(getString(R.string.mw_choos_season));
                        ArrayAdapter<String> adopter1 = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, S_U);
                        listView.setAdapter(adopter1);
                        break;
                    case "episodes":
                        ITEMS_TYPE = "e";
                        hasEpisodes = true;
                        E_U = new ArrayList<>();
                        // TITLES is the local declared in the "file" case. Java switch cases share
                        // one scope, so it is assigned again here.
                        TITLES = new ArrayList<>();
                        JSONArray array2 = json.getJSONArray("response");
                        for (int i = 0; i < array2.length(); i++)
                        {
                            JSONObject file = array2.getJSONObject(i);
                            String episode = file.getString("episode");
                            String title = file.getString("title");
                            E_U.add(episode);
                            TITLES.add(title);
                        }
                        setTitle(getString(R.string.mw_choose_episode));
                        ArrayAdapter<String> adopter2 = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, TITLES);
                        listView.setAdapter(adopter2);
                        break;
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    /**
     * Reads each option of the `<select id="episode">` block. An answer with no such block makes
     * substring throw, and the catch in Get handles it.
     */
    private void ParseEpisode(String string)
    {
        E_U = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int start = string.indexOf("id=\"episode\"");
        String section = string.substring(start);
        int end = section.indexOf("</select>");
        section = section.substring(0, end);
        // Counts options in list order, so it matches the tapped row used as the Sql.Seasons key
        // when the episode is opened.
        int position = 0;

        while (section.contains("value=\""))
        {
            // For `value="5">Episode 5</option>`, the offset 7 skips `value="`, value becomes "5",
            // quote + 2 skips `">`, and the label is the text up to "<" ("Episode 5").
            int index = section.indexOf("value=\"");
            String value = section.substring(index + 7);
            int quote = value.indexOf("\"");
            String label = value.substring(quote + 2);
            value = value.substring(0, quote);
            E_U.add(value);
            int lt = label.indexOf("<");
            // The rest of the block, from the next "<", is kept so the loop moves past this
            // option.
            section = label.substring(lt);
            label = label.substring(0, lt);
            // CHECKED_SEASON comes from the season tap that led here, so marks are looked up per
            // season and row.
            if (Sql.Seasons.get("h_" + FID, CHECKED_SEASON, Integer.toString(position)))
            {
                label = getResources().getString(R.string.eye) + " " + label;
            }
            labels.add(label);
            position++;
        }

        loadingView.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adopter);
    }

    /**
     * Reads the `<select id="season">` options the same way ParseEpisode does, but keeps only the
     * labels. The click handler requests list position n as season n + 1.
     */
    private void ParseSeasons(String string)
    {
        S_U = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int start = string.indexOf("id=\"season\"");
        String section = string.substring(start);
        int end = section.indexOf("</select>");
        section = section.substring(0, end);
        while (section.contains("value=\""))
        {
            int index = section.indexOf("value=\"");
            String value = section.substring(index + 7);
            int quote = value.indexOf("\"");
            String label = value.substring(quote + 2);
            value = value.substring(0, quote);
            int lt = label.indexOf("<");
            section = label.substring(lt);
            label = label.substring(0, lt);

            labels.add(label);
            // labels and S_U get the same entries. S_U is kept for rebuilding the list on Back.
            S_U.add(label);
        }

        loadingView.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choos_season));
        ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adopter);
    }

    private void ShowVideo(String string)
    {
        loadingView.setVisibility(View.GONE);
        try
        {
            // The file list is the text from "media: [" up to the first "]".
            int start = string.indexOf("media: [");
            String section = string.substring(start);
            int end = section.indexOf("]");
            section = section.substring(0, end);
            final ArrayList<String> titles = new ArrayList<>();
            final ArrayList<String> urls = new ArrayList<>();

            // Each address starts at "http" and ends at the next single quote, and section then
            // restarts at that quote.
            while (section.contains("http"))
            {
                int index = section.indexOf("http");
                String url = section.substring(index);
                int quote = url.indexOf("'");
                section = url.substring(quote);
                url = url.substring(0, quote);
                urls.add(url);
                int videoIndex = url.indexOf("/video/");
                String afterVideo = url.substring(videoIndex + 7);
                int slash = afterVideo.indexOf("/");
                String afterSlash = afterVideo.substring(slash + 1);
                int nextSlash = afterSlash.indexOf("/");
                afterSlash = afterSlash.substring(0, nextSlash);
                String quality = "";
                switch (afterSlash)
                {
                    case "1":
                        quality = getString(R.string._360p);
                        break;
                    case "2":
                        quality = getString(R.string._480p);
                        break;
                    case "3":
                        quality = getString(R.string._720p);
                        break;
                    case "4":
                        quality = getString(R.string._1080p);
                        break;
                }
                titles.add(quality);
            }

            // The same quality setting as in ParseJson applies: "0" asks, "1" takes the first
            // entry and "2" the last. The chosen address goes through Get302 before launch.
            switch (Settings.Quality.GetQuality(this))
            {
                case "0":
                    new MaterialDialog.Builder(this)
                            .items(titles)
                            .title(R.string.mw_choose_quality)
                            .cancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // Cancelling closes the screen only when no episode list is
                                    // showing.
                                    if (!hasEpisodes)
                                        HDGO.super.onBackPressed();
                                }
                            })
                            .itemsCallback(new MaterialDialog.ListCallback()
                            {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    String selected;
                                    selected = urls.get(which);
                                    Get302(selected);
                                }
                            })
                            .show();
                    break;
                case "1":
                    String selected = urls.get(0);
                    Get302(selected);
                    break;
                case "2":
                    String selected1 = urls.get(urls.size() - 1);
                    Get302(selected1);
                    break;
            }
        }
        catch (Exception e)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    private void Get302(final String selected)
    {
        // The progress dialog stays up until the address is launched or the lookup fails.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content(R.string.getting_links)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        // The request blocks, so it runs off the main thread and the result is handed back to it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection con = null;
                try
                {
                    con = (HttpURLConnection) new URL(selected).openConnection();
                    // Redirects are not followed, so a 302 answer's Location can be passed to the
                    // player instead of the address that was asked for.
                    con.setInstanceFollowRedirects(false);
                    con.setRequestProperty("Accept", "*/*");
                    con.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
                    con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
                    con.setRequestProperty("Connection", "keep-alive");
                    con.setRequestProperty("Host", Uri.parse(selected).getHost());
                    con.setRequestProperty("Range", "bytes=0-");
                    con.setRequestProperty("Referer", Uri.parse(selected).getScheme() + "://" + Uri.parse(selected).getHost());
                    con.connect();

                    final String target;
                    // Only a 302 is treated as a redirect. Any other status, including other
                    // redirect codes, launches the original address.
                    if (con.getResponseCode() == 302)
                    {
                        target = con.getHeaderField("Location");
                    }
                    else
                    {
                        target = selected;
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VideoLauncher.Launch(HDGO.this, target, PLAYER_NAME, null, ID);
                            dialog.dismiss();
                        }
                    });
                }
                catch (Exception ex)
                {
                    Log.e("ex", String.valueOf(ex.getMessage()));
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                            // A failed lookup closes the screen through the superclass's back, as
                            // the other error paths do.
                            HDGO.super.onBackPressed();
                            dialog.dismiss();
                        }
                    });
                }
                finally
                {
                    // The connection is released whether the lookup worked or not.
                    if (con != null)
                    {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Name shown by the player. It is the title, with "(SxE)" added once an episode is chosen.
     */
    private static String PLAYER_NAME;

    /**
     * Called on return from the player. The result goes to VideoLauncher under ID, and the screen
     * then closes unless episodes are listed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (!hasEpisodes)
        {
            finish();
        }
    }
}
