/*
 * Finds a film or series on a remote video site and launches playback through VideoLauncher.
 * onCreate takes one of two entry paths: a known name_id from the intent ("live"), or a title
 * search (GetZona, then ParseSite) that matches on year and the serial flag. Films go through
 * GetZonaFilm, then GetZonaPage, then GetFiles. Series go through GetZonaSerial and ParseSerial
 * twice, first for the season list and then for the episode list, and an episode click calls
 * GetZonaPage. Network callbacks run off the main thread and post UI work back with runOnUiThread.
 * Failures show a "not found" toast and close the screen.
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.gson.Gson;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * The flags are set in pairs. Season and Episode are set before each GetZonaSerial call and tell
 * ParseSerial which list to build. isSeason, isEpisode and hasEpisodes describe the list on
 * screen, and the click and back handlers read them.
 */
public class Zona extends AppCompatActivity {
    private boolean isSeason = false;
    private boolean isEpisode = false;
    /**
     * Not read anywhere in this class; hasEpisodes is the field that is actually used.
     */
    private boolean isHasEpisodes = false;
    private String SERIAL_URI;
    /**
     * Base series page without a "/season-N" suffix. Each season URL is built from it, so
     * SERIAL_URI can be overwritten without losing the root.
     */
    private String ROOT_SERIAL_URI;
    private boolean isSerial;
    /**
     * Stays 0 when "y" is missing or cannot be parsed. ParseSite compares it for equality with
     * each result's year.
     */
    private int FILM_YEAR;
    private ListView lst;
    /**
     * Static, so it is shared by every instance. onCreate sets it again from Domain.Zona each
     * time.
     */
    protected static String DOMAIN;
    private boolean Season = false;
    private boolean Episode = false;
    private boolean hasEpisodes = false;
    /**
     * Static, so it outlives the activity. That is why onCreate resets it to "0" before a new
     * title is loaded. It is the watched-progress key passed to VideoLauncher.
     */
    private static String ID = "0";
    RelativeLayout loading;
    private String FilmName;

    /**
     * One shared OkHttp client, so every request in this activity reuses the same connection pool
     * and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Default search address. The search path in onCreate replaces it, and GetZonaSerial also
     * sends it as Referer.
     */
    private String ZONA_URI = "https://zonavideo.org/ajax/suggest/%D0%B8%D0%BD%D1%82%D0%B5%D1%80%D0%BD%D1%8B";

    Gson json = new Gson();
    Arrays.Zona.NewArrays.NewZonaData zona;

    private String KPID;
    private ArrayList<String> SEASONS;
    /**
     * Zero-based index of the chosen season. It is static and is not reset in onCreate, so it
     * keeps the last season picked in any instance.
     */
    private static int SEASON_S;
    /**
     * Runs parallel to the episode list rows: entry i is the video id for row i, so a click
     * position can index it directly.
     */
    private ArrayList<Integer> EPISODE_MOBI_LINK_IDS;
    /**
     * Counts video returns on a series so that onActivityResult can space out cache clears.
     */
    private int CACHE_ITEMS_COUNT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        if(Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zona);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loading = (RelativeLayout) findViewById(R.id.zona_loading);
        // Reset so that the first return from a series video clears the cache.
        CACHE_ITEMS_COUNT = 0;//Кеш не зафигачен
        ID = "0";
        DOMAIN = Domain.Zona(Zona.this);
        // Two entry modes. With "live", extra "u" already holds the site's name_id and "type" says
        // whether it is a series. Without it, "u" is a title to search for, and "y" and "s" are
        // the year and series flag used to pick a result.
        if(getIntent().hasExtra("live")){
            getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));
            String name_id = getIntent().getExtras().getString("u");
            // The name_id stands for the title in the file name and in the watched-marks key.
            KPID = FilmName = name_id;
            if (getIntent().getExtras().getBoolean("type")){
                isSerial = true;
                // Series pages are addressed as DOMAIN/tvseries/<name_id>. A season is chosen
                // later by appending "/season-N".
                SERIAL_URI = DOMAIN + "/tvseries/" + name_id;
                ROOT_SERIAL_URI = SERIAL_URI;
                setTitle(getString(R.string.mw_choos_season));
                // Tells the coming ParseSerial call to build the season list.
                Season = true;
                GetZonaSerial();
            } else {//Фильм
                GetZonaFilm(name_id);
            }
        } else {
            if(getIntent().hasExtra("y")){
                try {
                    // The year arrives as a string extra. A bad value is only logged, and
                    // FILM_YEAR keeps 0.
                    FILM_YEAR = Integer.parseInt(getIntent().getExtras().getString("y"));
                } catch (Exception e){
                    Log.e("zona_search", "year_number_error");
                }
            }
            isSerial = getIntent().getExtras().getBoolean("s");
            getSupportActionBar().setSubtitle(getIntent().getExtras().getString("u"));
            // The title is lowercased and percent-encoded into the suggest path. For example,
            // "Star Wars" becomes DOMAIN + "/ajax/suggest/star%20wars".
            ZONA_URI = DOMAIN + "/ajax/suggest/" + Uri.encode(getIntent().getExtras().getString("u").toLowerCase());
            GetZona();
        }
        lst = (ListView) findViewById(R.id.zona_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Both branches are tested, but only one applies per click. GetZonaSerial is
                // asynchronous, so isEpisode only becomes true later, when ParseSerial runs for
                // the episode list.
                if (isSeason){//Выбрали сезон
                    // List positions start at 0 and seasons at 1. Position 0 requests "/season-1".
                    String SEASON = Integer.toString(position + 1);
                    SERIAL_URI = ROOT_SERIAL_URI + "/season-" + SEASON;
                    Season = false;
                    Episode = true;
                    GetZonaSerial();
                    // Set after GetZonaSerial is started, but the response is handled later on the
                    // main thread. ParseSerial therefore already sees the new SEASON_S when it
                    // looks up watched marks.
                    SEASON_S = position;
                }
                if (isEpisode) {
                    // Valid because EPISODE_MOBI_LINK_IDS was rebuilt in row order by the same
                    // ParseSerial call that set this adapter.
                    int EPISODE = EPISODE_MOBI_LINK_IDS.get(position);
                    // Keeps the back handlers returning to the season list instead of leaving,
                    // after the video or quality dialog is closed.
                    hasEpisodes = true;
                    GetZonaPage(EPISODE);
                    Episode = false;
                    // Zero-based season and episode. For KPID "foo", season index 0 and row 2, the
                    // id is "z_foos0e2".
                    ID = "z_" + KPID + "s" + SEASON_S + "e" + position;
                    // Saves the watched mark under the same key, season and episode indices that
                    // ParseSerial reads with Sql.Seasons.get.
                    Sql.Seasons.set("z_" + KPID, Integer.toString(SEASON_S), Integer.toString(position));
                    // The cast works because episode rows use android.R.layout.simple_list_item_2,
                    // whose root view is a TwoLineListItem.
                    TwoLineListItem textview = (TwoLineListItem) view;
                    // The row is updated in place, so the mark shows without reloading. The prefix
                    // check stops a second eye from being added on repeated clicks.
                    if(!textview.getText1().getText().toString().startsWith(getString(R.string.eye)))   //Записываем просмотренное
                        (textview.getText1())
                                .setText(String.format("%s %s", getString(R.string.eye), textview.getText1().getText()));
                }
            }
        });
        setTitle(getString(R.string.video_from_zona));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // On the episode list, going up rebuilds the season list from the saved SEASONS with no
        // network call. Otherwise the activity closes.
        if (!hasEpisodes)
            super.onBackPressed();
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            // Restores the same flag state ParseSerial sets after the season list loads, so the
            // next click fetches a season again.
            isSeason = true;
            isEpisode = false;
            Season = true;
            Episode = false;
            hasEpisodes = false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same handling as onSupportNavigateUp: the back key returns from episodes to seasons and
        // closes the activity only from other screens.
        if (!hasEpisodes)
            super.onBackPressed();
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            Season = true;
            Episode = false;
            hasEpisodes = false;
        }
    }

    public void GetZonaFromID(){
        // Looks up the title by KPID as a numeric id in the search index, then passes the JSON to
        // Parse.
        MemoryCache.checkCache(Zona.this);
        Request request = new Request.Builder()
                .url("http://api2.zona.mobi/solr/movie/mobi_select/?fl=year,name_original,id,name_id,mobi_link_id,serial,&sort=score%20desc,popularity%20desc,seeds%20desc&wt=json&rows=60&q=((id:"+KPID+")%20AND%20(adult:F))")
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Zona.super.onBackPressed calls the framework method directly, skipping
                        // this class's override. It always closes the activity, even when an
                        // episode list is showing.
                        Zona.super.onBackPressed();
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
                                Parse(response.body().string());
                            } catch (Exception e){}
                        }
                    });
                } else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }
        });
    }

    //Поиск на зона
    public void GetZona() {

        // Sent as an XMLHttpRequest with JSON Accept headers and with Host and Referer taken from
        // the same search URI.
        Request request = new Request.Builder()
                .url(ZONA_URI)
                .addHeader("Accept","application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
                .addHeader("X-Requested-With","XMLHttpRequest")
                .addHeader("Host",Uri.parse(ZONA_URI).getHost())
                .addHeader("Referer",ZONA_URI)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        // The body is read here on OkHttp's background thread. Only the finished
                        // string is handed to the main thread, because reading a body does network
                        // I/O.
                        body = response.body().string();
                    } catch (IOException e) {
                        // A failed body read is routed to the same not-found path as a network
                        // failure.
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ParseSite(body);
                            } catch (Exception e){
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Zona.super.onBackPressed();
                            }
                        }
                    });
                } else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The body was never read on this branch, so the response is closed
                        // explicitly to free its connection.
                        response.close();
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }
        });
    }
    private void ParseSite(String string) {
        try {
            // Expects an object with an "items" array. Each item must have serial, year, name_id
            // and id, or getX throws and the catch below closes the screen.
            JSONArray array = new JSONObject(string).getJSONArray("items");
            boolean founded = false;
            if(array.length() > 0)
            for (int i = 0; array.length() > i; i++){
                JSONObject object = array.getJSONObject(i);
                boolean serial = object.getBoolean("serial");
                int year = object.getInt("year");
                String name_id = object.getString("name_id");
                int id = object.getInt("id");
                // Written on every pass, before the match test. Once the loop ends, KPID and
                // FilmName hold the matched item, or the last item if none matched.
                KPID = Integer.toString(id);
                FilmName = name_id;
                // A match needs both the exact year and the same film/series kind. For example, a
                // 1999 film search skips a 1999 series and a 2003 film with the same name.
                if (FILM_YEAR == year && serial == isSerial) {
                    // Pushing i to the length stops the loop after the first match, so later
                    // results cannot overwrite KPID and FilmName.
                    i = array.length(); //Обрываем цикл
                    founded = true;
                    if (serial) {//Это сериал
                        SERIAL_URI = DOMAIN + "/tvseries/" + name_id;
                        ROOT_SERIAL_URI = SERIAL_URI;
                        setTitle(getString(R.string.mw_choos_season));
                        Season = true;
                        GetZonaSerial();
                    } else {//Фильм
                        // A film's name_id is enough to load its page and get its video id.
                        GetZonaFilm(name_id);
                    }
                }
            }
            else {
                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Zona.super.onBackPressed();
            }
            // Also covers the case where items came back but none matched the year and kind.
            if(!founded){
                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                Zona.super.onBackPressed();
            }
        } catch (Exception e){
            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            Zona.super.onBackPressed();
        }
    }
    private void GetZonaFilm(String id) {
        // Ion delivers this callback on the main thread, so the toast and finish below need no
        // runOnUiThread.
        Ion.with(this)
                .load(DOMAIN + "/movies/" + id)
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Host", Uri.parse(DOMAIN).getHost())
                .addHeader("Referer", DOMAIN + "/movies/" + id)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null) {
                            try {
                                // The movie page JSON holds the numeric video id under
                                // movie.mobi_link_id. That id is what GetZonaPage requests.
                                int mid = new JSONObject(result.getResult()).getJSONObject("movie").getInt("mobi_link_id");
                                GetZonaPage(mid);
                            } catch (JSONException ee){
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Zona.super.onBackPressed();
                            }
                        } else {
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    }
                });
    }

    public void Parse(String res) {
        // Gson maps the search JSON, and only the first document is used.
        zona = json.fromJson(res, Arrays.Zona.NewArrays.NewZonaData.class);
        if(zona.response.numFound > 0) {
            if (!zona.response.docs.get(0).serial) {
                GetZonaPage(zona.response.docs.get(0).mobi_link_id);
                // Builds the base file name from the original title and year. "The Matrix" from
                // 1999 gives "The_Matrix.1999", later extended to "The_Matrix.1999.HQ.mp4".
                // GetZonaPage is asynchronous, so setting this after the call still happens before
                // GetFiles uses it.
                FilmName = zona.response.docs.get(0).name_original.replace(" ","_")+"."+zona.response.docs.get(0).year;
            }
            else {
                SERIAL_URI = DOMAIN + "/tvseries/" + zona.response.docs.get(0).name_id;
                ROOT_SERIAL_URI = SERIAL_URI;
                setTitle(getString(R.string.mw_choos_season));
                Season = true;
                GetZonaSerial();
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    Zona.super.onBackPressed();
                }
            });
        }
    }

    /**
     * Used for both the season overview and a season's episode page. SERIAL_URI and the
     * Season/Episode flags must be set before each call.
     */
    public void GetZonaSerial(){
        Request request = new Request.Builder()
                .url(SERIAL_URI)
                .addHeader("Accept","application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
                .addHeader("X-Requested-With","XMLHttpRequest")
                .addHeader("Host", Uri.parse(DOMAIN).getHost())
                .addHeader("Referer",ZONA_URI)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, @NonNull final IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                        Log.e("ZONA_IOE", ioe.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String res;
                    try {
                        // Read on the background thread for the same reason as in GetZona, with
                        // read failures sent to onFailure.
                        res = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("Res",res);
                                ParseSerial(res);
                                Log.e("ss",res);
                            } catch (Exception e){
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Zona.super.onBackPressed();
                            }
                        }
                    });
                }
				else runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ZONA_ELSE", ""+String.valueOf(response));
                            response.close();
                            Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Zona.super.onBackPressed();
                        }
                    });
            }
        });
    }

    public void ParseSerial(String res) {
        //Парсим сезоны, если есть
        if (Season) {
            // Builds a fresh list. The back handlers reuse it later to redraw seasons without a
            // request.
            SEASONS = new ArrayList<>();
            Arrays.Zona.ZonaSerial zonaSerial = json.fromJson(res, Arrays.Zona.ZonaSerial.class);
            // Only seasons.count is read. Season labels are generated as "1 - Сезон" through
            // "count - Сезон", so season N maps to position N-1.
            for (int i = 0; i < zonaSerial.seasons.count; i++)
                SEASONS.add((i + 1) + " - Сезон");
            isSeason = true;
            ArrayAdapter<String> adopter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
        }
        //Парсим серии, если есть
        if (Episode) {
            List<Map<String, String>> data = new ArrayList<>();
            // Rebuilt on each episode load, so positions always refer to the season just fetched.
            EPISODE_MOBI_LINK_IDS = new ArrayList<>();//Очищаем
            // The raw page is passed through AnyHelper.ZonaHelper.GetRightEpisodes before Gson
            // maps it to the episode model.
            Arrays.Zona.Episode.ZonaEpisode zonaEpisode = json.fromJson(AnyHelper.ZonaHelper.GetRightEpisodes(res), Arrays.Zona.Episode.ZonaEpisode.class);
            for (int i = 0; i < zonaEpisode.items.size(); i++) {
                EPISODE_MOBI_LINK_IDS.add(zonaEpisode.items.get(i).mobi_link_id);
                String e_title;
                // Falls back to episode_key when an episode has no title, so the second line is
                // never filled from a null title.
                if(zonaEpisode.items.get(i).title == null) e_title = zonaEpisode.items.get(i).episode_key;
                else e_title = zonaEpisode.items.get(i).title;
                Map<String, String> datum = new HashMap<>(2);
                String ep = zonaEpisode.items.get(i).episode+ " - Серия";
                // Episode watched marks are looked up by zero-based row index i, the same index
                // onItemClick stores with Sql.Seasons.set.
                if(Sql.Seasons.get("z_" + KPID,Integer.toString(SEASON_S),Integer.toString(i))) { //Серия просмотрена
                    ep = getResources().getString(R.string.eye)+ " " + ep;
                }
                datum.put("episode", ep);
                datum.put("title", e_title);
                data.add(datum);
            }
            // The screen now shows episodes. Clicks play an episode, and back returns to the
            // season list.
            isSeason = false;
            isEpisode = true;
            hasEpisodes = true;
            setTitle(getString(R.string.mw_choose_episode));
            // Each map's "episode" value goes to text1 and its "title" value to text2. onItemClick
            // relies on text1 carrying the eye prefix.
            SimpleAdapter adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
                    new String[] { "episode", "title" },
                    new int[] { android.R.id.text1, android.R.id.text2 });
            lst.setAdapter(adapter);
        }
        // Hidden after either list is built. This is what clears the initial loading indicator for
        // series.
        loading.setVisibility(View.GONE);
    }

    public void GetZonaLink(int VideoID) {
        Request request = new Request.Builder()
                .url("http://api2.zona.mobi/solr/movie/mobi_select/?fl=year,name_original,name_id,mobi_link_id,serial&wt=json&rows=60&q=((id:" + VideoID + ")+AND+(adult:F))")
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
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
                                ProgressID(response.body().string());
                            } catch (Exception e){}
                        }
                    });
                } else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }
        });
    }

    public void ProgressID(String res) {
        try {
            // Same shape as Parse for films. The first document's video id is loaded, and FilmName
            // is built as "Original_Name.year".
            Arrays.Zona.ZonaLink zonaLink = json.fromJson(res, Arrays.Zona.ZonaLink.class);
            if(zonaLink.response.numFound > 0) {
                GetZonaPage(zonaLink.response.docs.get(0).mobi_link_id);
                FilmName = zonaLink.response.docs.get(0).name_original.replace(" ","_")+"."+zonaLink.response.docs.get(0).year;
            }
        }
        catch (Exception ignored){}
    }

    public void GetZonaPage(int VideoID) {
        // The spinner stays visible until GetFiles finishes, or until a failure closes the screen.
        loading.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(DOMAIN + "/api/v1/video/" + VideoID)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GetFiles(body);
                            } catch (Exception e){
                                Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Zona.super.onBackPressed();
                            }
                        }
                    });
                } else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        response.close();
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }
        });
    }

    public void GetFiles(String res){
        try {
            // A body containing an "error" object is treated as "not found" before any mapping is
            // tried.
            if(!res.contains("{\"error\"")) {
                final Arrays.Zona.ZonaFiles files = json.fromJson(res, Arrays.Zona.ZonaFiles.class);
                String QUALITY="";
                // The stored quality setting decides the action. "0" asks the user every time, "1"
                // plays the low-quality stream, and "2" plays the high-quality one. Any other
                // value launches nothing.
                switch (Settings.Quality.GetQuality(this)){
                    case "0":
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_quality)
                                .items(R.array.zona_qualitys)
                                .negativeText(R.string.mw_cancel)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        String QUALITY = "";
                                        String name = FilmName;
                                        switch (which) {
                                            case 0:
                                                // Each choice falls back to the other address when
                                                // its own is null. Choosing LQ when lqUrl is null
                                                // plays url, but the file is still named ".LQ.mp4".
                                                if (files.lqUrl == null) QUALITY = files.url;
                                                else QUALITY = files.lqUrl;
                                                name = FilmName+".LQ.mp4";
                                                break;
                                            case 1:
                                                if (files.url == null) QUALITY = files.lqUrl;
                                                else QUALITY = files.url;
                                                name = FilmName+".HQ.mp4";
                                                break;
                                            default:
                                                break;
                                        }
                                        // ID tags this playback with the episode key, or with "0"
                                        // for a film, so VideoLauncher can record progress.
                                        VideoLauncher.Launch(Zona.this, QUALITY, name, null, ID);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // For a film, dismissing the dialog closes the activity.
                                        // For a series it only closes the dialog, leaving the
                                        // episode list to pick from.
                                        if (!hasEpisodes)
                                            Zona.super.onBackPressed();
                                    }
                                })
                                .cancelable(false)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (!hasEpisodes)
                                            Zona.super.onBackPressed();
                                    }
                                })
                                .show();
                        break;
                    case "1":
                        // The same fallback as the dialog: lqUrl if present, otherwise url.
                        if (files.lqUrl == null) QUALITY = files.url;
                        else QUALITY = files.lqUrl;
                        VideoLauncher.Launch(Zona.this, QUALITY, FilmName+".LQ.mp4", null, ID);
                        break;
                    case "2":
                        if (files.url == null) QUALITY = files.lqUrl;
                        else QUALITY = files.url;
                        VideoLauncher.Launch(Zona.this, QUALITY, FilmName+".HQ.mp4", null, ID);
                        break;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
            }
        } catch (Exception e){
            Log.e("ex",e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Zona.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Zona.super.onBackPressed();
                    }
                });
        }
        // Runs on every path, including after the dialog is shown, so the spinner does not stay
        // over the dialog or the list.
        loading.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the player result and the same ID used at launch back to VideoLauncher before the
        // cache housekeeping.
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        if(hasEpisodes){
            // Trace for a series: return 1 clears the cache (count 0→1), return 2 only counts
            // (1→2), return 3 resets (2→0), and return 4 clears again. Clears therefore fall on
            // returns 1, 4, 7 and so on.
            if(CACHE_ITEMS_COUNT == 0) { //На сериале кеш очищается раз в три видео, на фильме - каждый раз
                MemoryCache.ClearCache(this,false);
                CACHE_ITEMS_COUNT++;
            } else if(CACHE_ITEMS_COUNT == 2) CACHE_ITEMS_COUNT = 0;
            else CACHE_ITEMS_COUNT++;
        } else {
            // Films take this branch on every return, with a true flag unlike the series branch.
            MemoryCache.ClearCache(this,true);
        }
    }
}
