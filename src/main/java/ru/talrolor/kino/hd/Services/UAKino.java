/*
 * Finds a title on a video site from the "q" extra and launches the player with the stream URL
 * taken from the site's player page. Get fetches URI with OkHttp and posts the body to Parse on
 * the UI thread, where static flags choose the step: search result, player page, season tabs or
 * episode JSON. A search hit labelled as a series leads to a season list, a season click leads to
 * an episode list, and an episode click or a film hit leads to the player page. All state is
 * static and so shared by every instance, and onCreate resets the flags and season lists before
 * the first request.
 */
package ru.talrolor.kino.hd.Services;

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
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class UAKino extends AppCompatActivity {
    /**
     * Next URL for Get; it is set by onCreate, by the search step and by list clicks.
     */
    private static String URI;
    private static String QUERY;
    /**
     * Zero-based season index as text, used as the season key for stored episode state.
     */
    private static String CHECKED_SEASON;
    /**
     * One-based season number as text, used only in the episode title.
     */
    private static String SELECTED_SEASON;
    private static String VIDEO_TITLE;
    private static ArrayList<String> EPISODES;
    private static ArrayList<String> SEASONS;
    private static ArrayList<String> EPISODES_IDS;
    private static ArrayList<String> SEASON_IDS;
    /**
     * Id passed to the player and to its result handling; it is "y_" plus the video or episode id
     * once one is chosen, otherwise "0".
     */
    private static String ID = "0";

    ListView lst;
    MaterialDialog FILE_LOADING_PRG;
    /**
     * Static step flags; Parse tests them in the order search, found, serial, episode, and the
     * first true one decides how a response is read.
     */
    private static boolean hasEpisodes = false;
    private static boolean isSearch = true;
    private static boolean isFound  = false;
    private static boolean isSerial = false;
    private static boolean isEpisode = false;
    /**
     * Static client, so every instance shares one connection pool.
     */
    private static OkHttpClient client = new OkHttpClient();
    RelativeLayout ld;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uakino);
        // Parse only ever appends to the season lists, so they are recreated here to drop seasons
        // left from an earlier screen.
        SEASON_IDS = new ArrayList<String>();
        SEASONS    = new ArrayList<String>();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hasEpisodes = false;
        isSearch = true;
        isFound = false;
        isSerial = false;
        isEpisode = false;
        ld = (RelativeLayout) findViewById(R.id.uakino_loading);
        lst = (ListView) findViewById(R.id.uakino_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A season click fetches that season's episode list by its uid; an episode click
                // fetches the player page.
                if (isSerial) {
                    // E.g. the third row gives CHECKED_SEASON "2" and SELECTED_SEASON "3".
                    CHECKED_SEASON = Integer.toString(position);
                    SELECTED_SEASON = Integer.toString(position+1);
                    String selected = SEASON_IDS.get(position);
                    URI = "http://api.yadoma.tv/season_series.php?uid="+selected;
                    Get();
                    isSerial = false;
                    isEpisode = true;
                    // The overlay is shown again while the episode list loads.
                    ld.setVisibility(View.VISIBLE);
                } else if (isEpisode) {
                    VIDEO_TITLE = QUERY+" ("+SELECTED_SEASON+"x"+Integer.toString(position+1)+")";
                    String selected = EPISODES_IDS.get(position);
                    URI = "https://api.yadoma.tv/ifr_player.php?mid="+selected+"&type=html5&r=core";
                    // The id is the episode uid with a "y_" prefix, the same key the episode step
                    // builds when it rebuilds the list.
                    ID = "y_"+selected;
                    // Records this episode with the same id, season index and episode index that
                    // the episode step later passes to Sql.Seasons.get.
                    Sql.Seasons.set(ID, CHECKED_SEASON, Integer.toString(position));
                    Get();
                    // isFound routes the player page response to the stream extraction step.
                    isFound = true;
                    FILE_LOADING_PRG = new MaterialDialog.Builder(UAKino.this)
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .content(R.string.u_getting_url_for_file)
                            .cancelable(false)
                            .show();
                }

            }
        });
        // Precondition: the launching intent carries extras with a "q" string.
        QUERY = getIntent().getExtras().getString("q");
        setTitle(QUERY);
        VIDEO_TITLE = QUERY;
        URI = "https://yadoma.tv/search_result.php?search_id="+Uri.encode(QUERY);
        // The response is posted to the UI thread, so it is handled only after onCreate has
        // returned and the listener is set.
        Get();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // With an episode list current, back shows the stored season list and returns the flags to
        // the season step; otherwise the screen closes.
        if (!hasEpisodes) {
            super.onBackPressed();
        }else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(UAKino.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isFound = false;
            isSearch = false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        }else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(UAKino.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isFound = false;
            isSearch = false;
        }
    }

    /**
     * Fetches URI asynchronously; Parse later reads whichever flags are set when the response is
     * handled on the UI thread.
     */
    public void Get() {
        MemoryCache.checkCache(this);
        Request request = new Request.Builder()
                .url(URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                UAKino.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UAKino.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Uses the superclass back handling, so the season-list override is
                        // skipped and the screen closes.
                        UAKino.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String html;
                    try {
                        html = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    UAKino.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(html);
                            }catch (Exception e){
                                Toast.makeText(UAKino.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                UAKino.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // Closing the unread response releases its connection.
                    response.close();
                    UAKino.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UAKino.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            UAKino.super.onBackPressed();
                        }
                    });
                }
            }
        });

    }

    public void Parse(String res){
        // A branch that fetches again sets URI and calls Get before flipping flags; this works
        // because the new response cannot be parsed before this call returns.
        if (isSearch) {

            if (res.contains("<a href=\"video/")) {
                try {
                    int start = res.indexOf("<a href=\"video/");
                    // 9 skips <a href=" so that link is the relative path starting with video/;
                    // the slug then skips the six characters of video/.
                    String rest = res.substring(start+9);
                    int end = rest.indexOf("\"");
                    String link = rest.substring(0, end);
                    // The numeric video id precedes the first '-' of the link after "video/"
                    String slug = rest.substring(6, end);
                    end = slug.indexOf("-");
                    String videoId = slug.substring(0, end);
                    // 13 is the length of the title_label marker, and the label text runs to the
                    // next '<'.
                    start = res.indexOf("title_label\">");
                    String label = res.substring(start+13);
                    end = label.indexOf("<");
                    label = label.substring(0, end);
                    // Either of the two series labels leads to the series page; any other label is
                    // treated as a film and goes straight to the player page.
                    if (label.equals("Сериал") | label.equals("Мультсериал")) {
                        isSerial = true;
                        isSearch = false;
                        URI = "https://yadoma.tv/" + link;
                        Get();
                    }else{
                        Log.e("do", "film");
                        URI = "https://api.yadoma.tv/ifr_player.php?mid=" + videoId + "&type=html5&r=core";
                        ID = "y_"+videoId;
                        Get();
                        isSearch = false;
                        isFound = true;
                    }
                }catch (Exception e){
                    Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    UAKino.super.onBackPressed();
                }
            }else{
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                UAKino.super.onBackPressed();
            }
        } else if (isFound) {

            // 7 skips file: ' and the URL ends at the next single quote.
            if (res.contains("file: '")) {
                try {

                    int start = res.indexOf("file: '");
                    String rest = res.substring(start+7);
                    int end = rest.indexOf("'");
                    String uri = rest.substring(0, end);
                    // A protocol-relative URL such as //host/path gets an http: scheme so that the
                    // player receives an absolute URL.
                    if (uri.startsWith("//"))
                        uri = "http:"+uri;

                    VideoLauncher.Launch(this, uri, VIDEO_TITLE, null, ID);
                    ld.setVisibility(View.GONE);
                    // Only an episode click creates this dialog, so on the film path it is null
                    // and the empty catch absorbs the exception after the player has already been
                    // launched.
                    FILE_LOADING_PRG.dismiss();
                }catch (Exception e){}
            }else{
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                UAKino.super.onBackPressed();
            }
        } else if (isSerial) {
            try {
                int start, end;
                String name;
                // Each pass moves res to the next season tab and reads its data-season-uid,
                // skipping the 17-character attribute prefix, then reads the trimmed text after
                // the following </span> up to the next tag; SEASON_IDS and SEASONS stay
                // index-aligned.
                while (res.contains("season-tab-btn")) {
                    start = res.indexOf("season-tab-btn");
                    res = res.substring(start);
                    start = res.indexOf("data-season-uid=\"");
                    name = res.substring(start + 17);
                    end = name.indexOf("\"");
                    res = name.substring(end);
                    name = name.substring(0, end);
                    SEASON_IDS.add(name);
                    end = res.indexOf("</span>");
                    name = res.substring(end + 7);
                    end = name.indexOf("<");
                    res = name.substring(end);
                    name = name.substring(0, end).trim();
                    SEASONS.add(name);
                }
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adopter = new ArrayAdapter<String>(UAKino.this, android.R.layout.simple_list_item_1, SEASONS);
                lst.setAdapter(adopter);
                ld.setVisibility(View.GONE);
            }catch(Exception e){}
        } else if (isEpisode) {
            try {
                // The episode response is JSON whose "content" string holds markup, and each
                // data-uid attribute in it starts one episode.
                JSONObject json = new JSONObject(res);
                res = json.getString("content");
                int start, end;
                String uid, name;
                EPISODES = new ArrayList<String>();
                EPISODES_IDS = new ArrayList<String>();
                int index = 0;
                while(res.contains("data-uid=\"")) {
                    start = res.indexOf("data-uid=\"");
                    uid = res.substring(start+10);
                    end = uid.indexOf("\"");
                    name = uid.substring(end);
                    // A fixed 15 characters after the uid's closing quote are skipped, and the
                    // name runs to the next double quote.
                    name = name.substring(15);
                    uid = uid.substring(0, end);
                    end = name.indexOf("\"");
                    res = name.substring(end);
                    name = name.substring(0, end);
                    name = getString(R.string.episode)+name;
                    // Episodes already watched get a marker in the list
                    if (Sql.Seasons.get("y_"+uid, CHECKED_SEASON, Integer.toString(index)))
                        name = getResources().getString(R.string.eye)+" "+name;

                    EPISODES_IDS.add(uid);
                    EPISODES.add(name);
                    // index counts episodes from zero, matching the position that a click later
                    // passes to Sql.Seasons.set.
                    index++;
                }
                setTitle(getString(R.string.mw_choose_episode));
                ArrayAdapter<String> adopter = new ArrayAdapter<String>(UAKino.this, android.R.layout.simple_list_item_1, EPISODES);
                lst.setAdapter(adopter);
                ld.setVisibility(View.GONE);
                // Marks that back should return to the season list.
                hasEpisodes = true;

            }catch (Exception e){
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                UAKino.super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the player result with the current ID; a film screen then closes, while a
        // series screen stays open for more episodes.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if (!hasEpisodes)
            finish();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is attached to this activity's window, so it is dismissed before the
        // activity is destroyed.
        if (FILE_LOADING_PRG != null)
            FILE_LOADING_PRG.dismiss();
        super.onDestroy();
    }
}
