/*
 * Searches a video site for the title in the "q" extra and follows its pages until a stream URL
 * can be handed to VideoLauncher. Get fetches URI with OkHttp and posts the body to Parse on the
 * UI thread. Parse reads the instance flags to decide what the body is, then sets URI and the next
 * flags and calls Get again. A film page yields an f4m manifest whose entries become quality
 * choices. A series page yields a JSON season playlist for the list, and list clicks and back
 * navigation move between seasons, episodes and the manifest step, with names, URIs and season
 * data kept in static fields.
 */
package ru.talrolor.kino.hd.Services;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Walks one title through several requests: the search page, then the title page, then either a
 * film's f4m manifest or a season playlist in JSON, then an episode's manifest. Each response is
 * routed by flags checked in a fixed order inside Parse.
 */
public class MyHit extends AppCompatActivity {
    /**
     * One client serves every request of this screen; Get enqueues calls on it, so responses
     * arrive on OkHttp background threads.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Target of the next Get call; onCreate replaces this initial value with a search URL built
     * from the encoded query before the first request, and Parse and the episode click overwrite
     * it for each later step.
     */
    private static String URI = "https://my-hit.org/search/?q=Интерны";
    /**
     * Title handed to the player; for an episode it becomes the original title plus a
     * season-by-episode suffix.
     */
    private static String VIDEO_FILE_NAME;
    /**
     * Untouched query, kept so every episode title is built from it rather than from an earlier
     * suffixed title.
     */
    private static String O_VIDEO_FILE_NAME;
    /**
     * Manifest URL with "manifest.f4m" removed, e.g. a/b/manifest.f4m gives a/b/; the relative
     * chunklist paths read from the manifest are appended to it.
     */
    private static String CHUNK_URI;
    private ListView lst;
    /**
     * These flags belong to this instance; onCreate also resets all of them before the first
     * request.
     */
    private boolean isSearch = true;
    private boolean isPage = false;
    private boolean isSerial = false;
    private boolean isFilm = false;
    private boolean isFile = false;
    private boolean hasEpisodes = false;
    private boolean isSeason = false;
    private boolean isEpisode = false;
    /**
     * Season objects from the playlist JSON; a season click reads its "playlist" array by list
     * position, so its order must match SEASONS.
     */
    private static JSONArray SEASONS_ARRAY;
    /**
     * Season titles shown in the list; back navigation reuses this list without a new request.
     */
    private static ArrayList<String> SEASONS = new ArrayList<String>();
    private static ArrayList<String> EPISODES = new ArrayList<String>();
    /**
     * Parallel to EPISODES: index i holds the manifest URL of the episode shown in row i.
     */
    private static ArrayList<String> EPISODES_FILES = new ArrayList<String>();
    /**
     * One-based season number, used only in the episode title suffix.
     */
    private static int SELECTED_SEASON;
    /**
     * Progress dialog shown while an episode manifest is fetched; it stays null until the first
     * episode click.
     */
    MaterialDialog FILE_LOADING_PRG;
    /**
     * Loading overlay, hidden once a season list or quality entries have been built.
     */
    RelativeLayout ld;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that it applies to
        // this screen's views.
        if (Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_hit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView mAdView = (AdView) findViewById(R.id.myhit_ads);
        MobileAds.initialize(getApplicationContext(),
                "ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ld = (RelativeLayout) findViewById(R.id.myhit_loading);
        isSearch = true;
        isPage = false;
        isEpisode = false;
        isSeason = false;
        isFile = false;
        isFilm = false;
        isSerial = false;
        hasEpisodes = false;
        // Precondition: the launching intent carries extras with a "q" string.
        VIDEO_FILE_NAME = getIntent().getExtras().getString("q");
        getSupportActionBar().setTitle(VIDEO_FILE_NAME);
        O_VIDEO_FILE_NAME = VIDEO_FILE_NAME;
        // The query is percent-encoded so that spaces and non-ASCII letters survive in the URL.
        URI = "https://my-hit.org/search/?q="+Uri.encode(VIDEO_FILE_NAME);
        // The first request goes out before lst is set, but its response is posted to the UI
        // thread, so it is handled only after onCreate has finished.
        Get();
        lst = (ListView) findViewById(R.id.myhit_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click is read by the current step: a season row builds its episode list
                // locally from SEASONS_ARRAY, and an episode row starts a manifest request.
                if (isSeason) {
                    try {
                        // Position is zero-based, so the first row becomes season 1.
                        SELECTED_SEASON = position+1;
                        JSONObject obj;
                        JSONArray array = SEASONS_ARRAY.getJSONObject(position).getJSONArray("playlist");
                        // Fresh lists replace the previous season's episodes instead of being
                        // appended to.
                        EPISODES = new ArrayList<String>();
                        EPISODES_FILES = new ArrayList<String>();
                        for (int s = 0; s < array.length(); s++) {
                            obj = array.getJSONObject(s);
                            String episode = obj.getString("comment");
                            String file = obj.getString("file");
                            EPISODES.add(episode);
                            EPISODES_FILES.add(file);
                        }
                        ArrayAdapter<String> adopter = new ArrayAdapter<String>(MyHit.this, android.R.layout.simple_list_item_1, EPISODES);
                        lst.setAdapter(adopter);

                        // Moving to the episode step and setting hasEpisodes makes back navigation
                        // return to the season list instead of leaving.
                        isSeason = false;
                        isEpisode = true;
                        getSupportActionBar().setTitle(R.string.mw_choose_episode);
                        hasEpisodes = true;


                    } catch (Exception e) {
                        Log.e("err", e.getMessage());
                    }
                } else if (isEpisode) {
                    String file = EPISODES_FILES.get(position);
                    URI = file;
                    isFile = true;
                    // E.g. title "Show", season 2 and the fourth row (position 3) give "Show
                    // (2x4)".
                    VIDEO_FILE_NAME = O_VIDEO_FILE_NAME+" ("+SELECTED_SEASON+"x"+(position+1)+")";
                    // The episode manifest is handled like a film's: the base is kept for
                    // chunklist paths, and isFile routes the response to the quality step.
                    CHUNK_URI = file.replace("manifest.f4m", "");
                    hasEpisodes = true;
                    // The dialog is built after Get is enqueued, but the response's Parse runs
                    // later on this same thread, so the dialog exists by then.
                    Get();
                    FILE_LOADING_PRG = new MaterialDialog.Builder(MyHit.this)
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .content(R.string.u_getting_url_for_file)
                            .cancelable(false)
                            .show();
                }

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp(){
        // hasEpisodes means an episode list, or an episode picked from it, is current; back then
        // shows the cached season list and resets the flags to the season step instead of closing.
        if (!hasEpisodes) {
            super.onBackPressed();
        }else {
            getSupportActionBar().setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(MyHit.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            isSeason = true;
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isPage = false;
            isSearch = false;
            isFile = false;
        }
        // Returning true reports the up action as handled in both branches.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        }else {
            getSupportActionBar().setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(MyHit.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            isSeason = true;
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isPage = false;
            isSearch = false;
            isFile = false;

        }
    }

    /**
     * Fetches URI asynchronously; what Parse does with the body depends on the flags at the moment
     * the response is handled, not when the request was made.
     */
    public void Get() {
        Request request = new Request.Builder()
                .url(URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                // A network failure and a non-success status both show the not-found toast and
                // leave the screen; UI work has to be posted to the main thread from here.
                MyHit.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyHit.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Calls the superclass back handling, which skips this class's override
                        // that would otherwise reopen the season list.
                        MyHit.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String html;
                    try {
                        // The body is read on the background thread; a read error is handled like
                        // a network failure.
                        html = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    MyHit.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any exception from parsing shows a toast and closes the
                                // screen.
                                Parse(html);
                            }catch (Exception e){
                                Toast.makeText(MyHit.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                MyHit.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // The unread body is closed to release the connection.
                    response.body().close();
                    MyHit.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyHit.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            MyHit.super.onBackPressed();
                        }
                    });
                }
            }
        });

    }

    /**
     * One branch runs per response, chosen by the first true flag in the order search, page, file,
     * season. A branch that fetches more sets URI, calls Get and then flips its flags; this works
     * because the next response cannot be parsed before this call returns.
     */
    private void Parse(String html) {
        if (isSearch) {
            // The first search result link follows a fixed marker; without that marker the title
            // counts as not found.
            if (html.contains("<div style=\"margin-top: 8px;\"><a href=\"")) {
                try {
                    int start = html.indexOf("<div style=\"margin-top: 8px;\"><a href=\"");
                    // 39 is the length of the marker, so rest starts at the relative link, which
                    // ends at the next double quote.
                    String rest = html.substring(start+39);
                    int end = rest.indexOf("\"");
                    String url = rest.substring(0, end);
                    URI = "https://my-hit.org"+url;
                    Get();
                    isSearch = false;
                    isPage = true;
                }catch (Exception e){}
            } else {
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                MyHit.super.onBackPressed();
            }
        }else if (isPage) {
            // A film page embeds its manifest as file:'...' and a series page embeds a playlist
            // path as pl':'...'; the film check comes first.
            if (html.contains("file:'")) {
                isFilm = true;
                try {
                    int start = html.indexOf("file:'");
                    // 6 skips file:' so that url runs up to the next single quote.
                    String rest = html.substring(start + 6);
                    int end = rest.indexOf("'");
                    String url = rest.substring(0, end);
                    CHUNK_URI = url.replace("manifest.f4m", "");
                    URI = url;
                    Get();
                    isPage = false;
                    isFile = true;
                } catch (Exception e) {}
            }else if (html.contains("pl':'")) {
                isSerial = true;
                int start = html.indexOf("pl':'");
                // 5 skips pl':' so the relative playlist path starts at rest's first character.
                String rest = html.substring(start+5);
                int end = rest.indexOf("'");
                String url = rest.substring(0, end);
                URI = "https://my-hit.org"+url;
                Get();
                isPage = false;
                isSeason = true;
            }else{
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                MyHit.super.onBackPressed();
            }
            try{
                // Only an episode click creates this dialog, so here it may be null; the empty
                // catch covers that case.
                FILE_LOADING_PRG.dismiss();
            }catch (Exception e){}
        } else if (isFile) {
            if (FILE_LOADING_PRG != null)
                FILE_LOADING_PRG.dismiss();
            try {
                final ArrayList<String> qualitys = new ArrayList<String>();
                final ArrayList<String> qualitys_uri = new ArrayList<String>();
                // Each media entry of the f4m manifest is turned into an HLS chunklist URL
                while (html.contains("height=\"")) {
                    // Each pass reads one height value and then the next url value, cutting html
                    // past each one, so the loop ends when no height attribute is left.
                    int start, end;
                    String h;
                    start = html.indexOf("height=\"");
                    h = html.substring(start + 8);
                    end = h.indexOf("\"");
                    // html keeps the text from the closing quote onward, so the url search that
                    // follows starts after this height.
                    html = h.substring(end);
                    h = h.substring(0, end);
                    String q = h;
                    start = html.indexOf("url=\"");
                    h = html.substring(start + 5);
                    end = h.indexOf("\"");
                    html = h.substring(end);
                    h = h.substring(0, end);
                    // E.g. a path media_x.abst/ becomes chunklist_x.m3u8, and then CHUNK_URI is
                    // put in front of it.
                    h = h.replace("media", "chunklist").replace(".abst/", ".m3u8");
                    h = CHUNK_URI + h;
                    qualitys_uri.add(h);
                    // Only the first digit of the height picks the label: 2, 3 and 4 give 240p,
                    // 360p and 480p, and any other value, e.g. 576 or 1080, gives the 720p label.
                    if (q.startsWith("2"))
                        q = "240p (Низкий)";
                    else if (q.startsWith("3"))
                        q = "360p (Среднее)";
                    else if (q.startsWith("4"))
                        q = "480p (Среднее)";
                    else
                        q = "720p (Высокое)";

                    if (FILE_LOADING_PRG != null)
                        FILE_LOADING_PRG.dismiss();
                    qualitys.add(q);
                    ld.setVisibility(View.GONE);
                }
                // Row i of the dialog matches qualitys_uri entry i, because both lists are
                // appended in the same pass.
                new MaterialDialog.Builder(this)
                        .items(qualitys)
                        .title(R.string.mw_choose_quality)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                final String item = qualitys_uri.get(position);
                                VideoLauncher.Launch(MyHit.this, item, VIDEO_FILE_NAME, null, "0");
                                // A film screen closes after launching; with episodes it stays
                                // open so another episode can be chosen.
                                if (!hasEpisodes)
                                    MyHit.super.finish();
                            }
                        }).show();
            }catch (Exception e){
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Log.e("ERR", e.getMessage());
            }
        }else if (isSeason) {
            try {
                // The season response is JSON with a "playlist" array whose objects carry
                // "pltitle"; the whole array is kept so a season click can read its episodes
                // without another request.
                JSONObject obj = new JSONObject(html);
                SEASONS_ARRAY = obj.getJSONArray("playlist");
                SEASONS = new ArrayList<String>();
                for (int s = 0; s < SEASONS_ARRAY.length(); s++) {
                    obj = SEASONS_ARRAY.getJSONObject(s);
                    String season = obj.getString("pltitle");
                    SEASONS.add(season);
                }
                ArrayAdapter<String> adopter = new ArrayAdapter<String>(MyHit.this, android.R.layout.simple_list_item_1, SEASONS);
                lst.setAdapter(adopter);
                getSupportActionBar().setTitle(R.string.mw_choos_season);
                ld.setVisibility(View.GONE);
            }catch(Exception e){
                Log.e("JSON", e.getMessage());
            }
        }
    }

}
