/*
 * Loads a playlist JSON from the "uri" extra with Ion and shows either a season list or a flat
 * episode list, depending on whether the first entry has its own nested "playlist". A season tap
 * builds that season's episodes from the cached array. An episode tap launches VideoLauncher with
 * the tapped episode and every one after it as a queue, plus an id made from the "id" extra, the
 * season row and the episode row. Static flags drive what taps and back presses do.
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
import android.widget.SimpleAdapter;

import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class KinoKong extends AppCompatActivity {
    /**
     * Made as ID + "s" + season row + "e" + episode row; for example id "42", season row 1 and
     * episode row 3 give "42s1e3". It is passed to VideoLauncher both at launch and in
     * onActivityResult.
     */
    private static String FID;
    private static String CHECKED_SEASON;
    private static String ID;
    private static String PLAYLIST;
    private static ArrayList<String> EPISODE_URIS;
    private static ArrayList<String> seasons;
    ListView lst;
    /**
     * ISSEASON means the list shows seasons, hasEpisodes means it shows episodes, and hasSeason
     * means the playlist has a season level, so back from episodes returns to seasons instead of
     * closing.
     */
    private static boolean ISSEASON;
    private static boolean hasEpisodes;
    private static boolean hasSeason;
    /**
     * The top-level playlist array; in season mode the tapped row index picks its nested
     * "playlist".
     */
    JSONArray EPISODES_JSON_ARRAY;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Settings.Theme.GetTheme(this).contains("White")) {
            this.setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            this.setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kino_kong);
        ID = getIntent().getExtras().getString("id");
        // After a restore the static FID keeps the id of the episode that was launched, so
        // onActivityResult can still report it; a fresh start clears it.
        if (savedInstanceState == null || FID == null) {
            FID ="";
        }
        PLAYLIST ="";
        CHECKED_SEASON = "";
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ISSEASON = false;
        hasEpisodes = false;
        hasSeason = false;
        lst = (ListView)findViewById(R.id.kk_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (ISSEASON) {
                try {
                    JSONArray arr = EPISODES_JSON_ARRAY.getJSONObject(i).getJSONArray("playlist");
                    EPISODE_URIS = new ArrayList<String>();
                    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                    for (int d = 0; d < arr.length(); d++) {
                        Map<String, String> datum = new HashMap<String, String>(2);
                        // The comment is split at the first "<br>": the text before it is the
                        // episode label and the rest is the title, with any further "<br>" turned
                        // into spaces, so "Ep 1<br>Pilot" gives "Ep 1" and "Pilot"; with no
                        // "<br>", substring(0, -1) throws, the catch logs it and the list is left
                        // unchanged.
                        String sw = arr.getJSONObject(d).getString("comment");
                        int q = sw.indexOf("<br>");
                        String a = sw.substring(q + 4).replace("<br>", " ");
                        datum.put("episode", sw.substring(0, q).trim());
                        datum.put("title", a.trim());
                        data.add(datum);

                        // "a," gives "a" and "a,b" gives "b"; a value with no comma gives indexOf
                        // -1 + 1 = 0 and so stays whole.
                        String file = arr.getJSONObject(d).getString("file");
                        if (file.endsWith(",")) {
                            file = file.substring(0,file.indexOf(","));
                        } else {
                            file = file.substring(file.indexOf(",") + 1, file.length());
                        }
                        EPISODE_URIS.add(file);
                    }
                    KinoKong.this.setTitle(getString(R.string.mw_choose_episode));
                    SimpleAdapter adapter = new SimpleAdapter(KinoKong.this,
                            data,
                            android.R.layout.simple_list_item_2,
                            new String[]{"episode", "title"},
                            new int[]{android.R.id.text1, android.R.id.text2});
                    lst.setAdapter(adapter);
                    ISSEASON = false;
                    hasEpisodes = true;
                    // Stores the row index as text, not the season's label, for use in FID.
                    CHECKED_SEASON = Integer.toString(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                    // The queue runs from the tapped episode to the end; with 10 episodes and i =
                    // 7 it holds rows 7, 8 and 9, with the played one first.
                    String file = EPISODE_URIS.get(i);
                    ArrayList<Uri> ep_u = new ArrayList<>();
                    for (int q = 0 ; q + i < EPISODE_URIS.size(); q++) {
                        ep_u.add(Uri.parse(EPISODE_URIS.get(q + i)));
                    }
                    Uri[] episodes_uris = new Uri[ep_u.size()];
                    Uri[] episodes_uris1 = ep_u.toArray(episodes_uris);
                    FID = ID + "s" + CHECKED_SEASON + "e" + i;
                    Log.e("id",FID);
                    VideoLauncher.Launch(KinoKong.this, file,
                            getIntent().getExtras().getString("title"), episodes_uris1, FID);
                }
            }
        });

        PLAYLIST = getIntent().getExtras().getString("uri");
        MemoryCache.checkCache(this);
        // The playlist is decoded as UTF-8; on error only the message is logged and the list stays
        // empty.
        Ion.with(this)
                .load(PLAYLIST)
                .asString(Charset.forName("utf-8"))
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                    if (e == null) {
                        String res = result.getResult();
                        Parse(res);
                    } else {
                        Log.e("error", e.getMessage());
                    }

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // From episodes inside a seasoned playlist this shows the season list again; from a flat
        // episode list or from seasons the screen closes.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeason) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, seasons);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            ISSEASON = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same as onBackPressed, for the action bar's up button.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else if (hasSeason) {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, seasons);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            ISSEASON = true;
        } else {
            super.onBackPressed();
        }

        return true;
    }

    private void Parse(String res) {
        try {
            JSONObject obj = new JSONObject(res);
            JSONArray arr = obj.getJSONArray("playlist");
            EPISODES_JSON_ARRAY = arr;

            // A flat list is assumed until the first entry proves to have a nested playlist; an
            // empty array makes getJSONObject(0) throw, so it stays flat and shows nothing.
            boolean episode_only = true;

            // a nested playlist in the first entry means the list is split into seasons
            try {
                arr.getJSONObject(0).getJSONArray("playlist");
                episode_only = false;
            } catch (Exception e) { }

            if (!episode_only) {
                hasSeason = true;
                seasons = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    // Season labels lose their bold and break tags, and "<br>" becomes a space.
                    seasons.add(arr.getJSONObject(i).getString("comment")
                            .replace("<b>","")
                            .replace("</b>","")
                            .replace("</br>","")
                            .replace("<br>"," ")
                            .trim());
                }
                ISSEASON = true;
                KinoKong.this.setTitle(getString(R.string.mw_choos_season));
                ArrayAdapter<String> adopter = new ArrayAdapter<String>(KinoKong.this,
                        android.R.layout.simple_list_item_1, seasons);
                lst.setAdapter(adopter);

            } else {
                // This parses the same way as a season tap, but CHECKED_SEASON stays "", so FID
                // comes out like "42se3".
                try {
                    EPISODE_URIS = new ArrayList<String>();
                    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                    for (int d = 0; d < arr.length(); d++) {
                        Map<String, String> datum = new HashMap<String, String>(2);
                        String sw = arr.getJSONObject(d).getString("comment");
                        int q = sw.indexOf("<br>");
                        String a = sw.substring(q + 4).replace("<br>", " ");
                        datum.put("episode", sw.substring(0, q).trim());
                        datum.put("title", a.trim());
                        data.add(datum);


                        String file = arr.getJSONObject(d).getString("file");
                        if (file.endsWith(",")) {
                            file = file.substring(0,file.indexOf(","));
                        } else {
                            file = file.substring(file.indexOf(",") + 1, file.length());
                        }
                        EPISODE_URIS.add(file);
                    }
                    KinoKong.this.setTitle(getString(R.string.mw_choose_episode));
                    SimpleAdapter adapter = new SimpleAdapter(KinoKong.this,
                            data,
                            android.R.layout.simple_list_item_2,
                            new String[]{"episode", "title"},
                            new int[]{android.R.id.text1, android.R.id.text2});
                    lst.setAdapter(adapter);
                    ISSEASON = false;
                    hasEpisodes = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.e("ex", e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes on the FID of the last launched episode with the result.
        VideoLauncher.activityResult(requestCode,resultCode,data, FID);
    }
}
