/*
 * Screen that loads the playlist for the intent's "id" from the getplay endpoint on the api
 * subdomain of Domain.Get(). It shows either a season list or an episode list in one ListView, and
 * it launches VideoLauncher with the tapped episode and every episode after it. Parse must fill
 * EPISODES_JSON_ARRAY, seasons and EPISODE_URIS before taps work. ISSEASON decides what a tap
 * does, and hasEpisodes and hasSeason decide whether Back returns to the season list or closes the
 * screen. The state lives in static fields, so onCreate resets it.
 */
package net.pellato.Services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pellato.Helpers.Domain;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Kinosha extends AppCompatActivity {
    /**
     * True while the list shows seasons, so a tap opens that season's episodes instead of playing.
     */
    private static boolean ISSEASON;
    /**
     * True while episodes are shown; together with hasSeason it makes Back rebuild the season
     * list.
     */
    private static boolean hasEpisodes;
    private static boolean hasSeason;
    private static ArrayList<String> seasons;
    /**
     * Parallel to the shown episode rows: index i holds the stream address of row i.
     */
    private static ArrayList<String> EPISODE_URIS;
    /**
     * The top-level playlist array, whose items are seasons or episodes depending on nesting.
     */
    JSONArray EPISODES_JSON_ARRAY;
    private static String ID;
    private static String FID;
    private static String PLAYLIST;
    /**
     * Index of the opened season as text, or "" when the playlist has no seasons; it keys the
     * watched marks and FID.
     */
    private static String CHECKED_SEASON;
    ListView lst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the inflated views pick it up.
        if (Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinosha);
        // Requires extras carrying "id"; missing extras throw before the list is set up.
        ID = getIntent().getExtras().getString("id");
        FID = "";
        PLAYLIST = "";
        CHECKED_SEASON = "";
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ISSEASON = false;
        hasEpisodes = false;
        hasSeason = false;
        lst = (ListView)findViewById(R.id.ksh_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Season branch: row i is season i because the seasons list and
                // EPISODES_JSON_ARRAY come from the same array in the same order.
                if (ISSEASON){
                    try {
                        CHECKED_SEASON = Integer.toString(i);
                        JSONArray arr = EPISODES_JSON_ARRAY.getJSONObject(i).getJSONArray("playlist");
                        EPISODE_URIS = new ArrayList<String>();
                        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                        Map<String, String> datum;
                        for (int d = 0; d < arr.length(); d++) {
                            datum = new HashMap<String, String>(2);
                            String episodeName = arr.getJSONObject(d).getString("comment");
                            String titleText = "";
                            // The comment is split at the first "<br>": "<b>Ep
                            // 1</b><br>Pilot<br>Part" gives episode "Ep 1" (after tag removal) and
                            // title "Pilot Part".
                            if (episodeName.contains("<br>")) {
                                int splitIndex = episodeName.indexOf("<br>");
                                titleText = episodeName.substring(splitIndex + 4).replace("<br>", " ");
                                episodeName = episodeName.substring(0, splitIndex);
                            }
                            // Episodes recorded as watched for this id, season and episode index
                            // get the eye string as a prefix.
                            if (Sql.Seasons.get(ID, CHECKED_SEASON, Integer.toString(d))) {
                                episodeName = getResources().getString(R.string.eye) + " " + episodeName;
                            }
                            datum.put("episode", episodeName.replace("<b>", "").replace("</b>", "").trim());
                            datum.put("title", titleText.trim());
                            data.add(datum);
                            String file = arr.getJSONObject(d).getString("file");
                            // Keeps the part before the first comma when the value ends with a
                            // comma, otherwise the part after it: "a,b" gives "b", "a," gives "a",
                            // and with no comma indexOf is -1 so the whole string is kept.
                            if (file.endsWith(",")){
                                file = file.substring(0,file.indexOf(","));
                            } else {
                                file = file.substring(file.indexOf(",")+1,file.length());
                            }
                            EPISODE_URIS.add(file);
                        }
                        setTitle(getString(R.string.mw_choose_episode));
                        SimpleAdapter adapter = new SimpleAdapter(Kinosha.this, data,
                                android.R.layout.simple_list_item_2,
                                new String[] {"episode", "title"},
                                new int[] {android.R.id.text1,
                                        android.R.id.text2});
                        lst.setAdapter(adapter);
                        // Flipping the flags makes the next tap play, and makes Back return to
                        // seasons.
                        ISSEASON = false;
                        hasEpisodes = true;
                    } catch (Exception e){
                        // Any JSON error leaves the list as it was and is only logged.
                        Log.e("as", e.getMessage());
                    }
                } else {
                    String file = EPISODE_URIS.get(i);
                    ArrayList<Uri> ep_u = new ArrayList<Uri>();
                    // Builds the queue from the tapped episode to the end: with 5 episodes and i =
                    // 2, it holds addresses 2, 3 and 4.
                    for (int q=0;q+i<EPISODE_URIS.size();q++){
                        ep_u.add(Uri.parse(EPISODE_URIS.get(q+i)));
                    }
                    Uri[] episodes_uris = new Uri[ep_u.size()];
                    episodes_uris = ep_u.toArray(episodes_uris);
                    // The episode is marked watched before launch, so the eye prefix shows the
                    // next time the list is built.
                    Sql.Seasons.set(ID, CHECKED_SEASON, Integer.toString(i));
                    // Example: id "42", season "1", row 3 gives "42s1e3"; with no seasons it gives
                    // "42se3".
                    FID = ID+"s"+CHECKED_SEASON+"e"+i;
                    VideoLauncher.Launch(Kinosha.this, file, getIntent().getExtras().getString("title"), episodes_uris, FID);
                }
            }
        });
        // Posts the id as query parameters. On a network error the callback shows a toast and the
        // list stays empty; on success the body goes to Parse.
        Ion
                .with(this)
                .load("POST","http://api."+ Uri.parse(Domain.Get()).getHost()+"/getplay")
                .addQuery("key[id]", ID)
                .addQuery("pl_type","movie")
                .addQuery("session","")
                .addQuery("is_mobile","0")
                .addQuery("dle_group","5")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e==null){
                            Parse(result.getResult());
                        } else {
                            Toast.makeText(Kinosha.this, R.string.playlist_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Leaves unless episodes of a multi-season playlist are shown, in which case it rebuilds
        // the season list instead.
        if (!hasEpisodes){
            super.onBackPressed();
        } else if (hasSeason){
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, seasons);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            ISSEASON= true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same logic as onBackPressed, but it calls the superclass directly. It returns true so
        // the Up press counts as handled.
        if (!hasEpisodes){
            super.onBackPressed();
        } else if (hasSeason){
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, seasons);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            ISSEASON= true;
        } else {
            super.onBackPressed();
        }
        return true;
    }

    private void Parse(String res){
        try {
            // Expects the path pl → mp4 → playlist; a missing key throws and is caught by the
            // outer handler, which logs it and leaves the list empty.
            JSONObject obj = new JSONObject(res);
            obj = obj.getJSONObject("pl");
            obj = obj.getJSONObject("mp4");
            JSONArray arr = obj.getJSONArray("playlist");
            EPISODES_JSON_ARRAY = arr;
            boolean episode_only = true;
            // An empty array or items without a nested "playlist" throw here, so the catch leaves
            // episode_only true.
            try {
                // A nested playlist means the entries are seasons
                arr.getJSONObject(0).getJSONArray("playlist");
                episode_only = false;
            } catch (Exception e){

            }
            if (!episode_only){
                hasSeason = true;
                seasons = new ArrayList<String>();
                for (int i=0;i<arr.length();i++){
                    // Season labels drop bold and break tags, and "<br>" becomes a space.
                    seasons.add(arr.getJSONObject(i).getString("comment").replace("<b>","").replace("</b>","").replace("</br>","").replace("<br>"," ").trim());
                }
                ISSEASON = true;
                setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, seasons);
                lst.setAdapter(adopter);
            } else {
                try {
                    EPISODE_URIS = new ArrayList<String>();
                    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                    Map<String, String> datum;
                    for (int d = 0; d < arr.length(); d++) {
                        datum = new HashMap<String, String>(2);
                        String episodeName = arr.getJSONObject(d).getString("comment");
                        String titleText = "";
                        if (episodeName.contains("<br>")) {
                            int splitIndex = episodeName.indexOf("<br>");
                            titleText = episodeName.substring(splitIndex + 4).replace("<br>", " ");
                            episodeName = episodeName.substring(0, splitIndex);
                        }
                        // CHECKED_SEASON is still "" here, so watched marks for season-less
                        // playlists are keyed with an empty season.
                        if (Sql.Seasons.get(ID, CHECKED_SEASON, Integer.toString(d))) {
                            episodeName = getResources().getString(R.string.eye) + " " + episodeName;
                        }
                        datum.put("episode", episodeName.replace("<b>", "").replace("</b>", "").trim());
                        datum.put("title", titleText.trim());
                        data.add(datum);
                        String file = arr.getJSONObject(d).getString("file");
                        if (file.endsWith(",")){
                            file = file.substring(0,file.indexOf(","));
                        } else {
                            file = file.substring(file.indexOf(",")+1,file.length());
                        }
                        EPISODE_URIS.add(file);
                    }
                    setTitle(getString(R.string.mw_choose_episode));
                    SimpleAdapter adapter = new SimpleAdapter(this, data,
                            android.R.layout.simple_list_item_2,
                            new String[]{"episode", "title"},
                            new int[]{android.R.id.text1,
                                    android.R.id.text2});
                    lst.setAdapter(adapter);
                    ISSEASON = false;
                    hasEpisodes = true;
                } catch (Exception e){
                    Log.e("err",e.getMessage());
                }
            }
        } catch (Exception e){
            Log.e("ex", e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    //處理返回的資料
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result along with the FID of the last launched episode, or "" if nothing was
        // launched.
        VideoLauncher.activityResult(requestCode, resultCode, data, FID);
    }
}
