/*
 * Looks up a title by the "k" extra and walks the user from a season list to an episode list to a
 * playable file, all in one screen. Get() sends the address in URI without blocking, and Parse()
 * reads the JSON "type" to choose what to do: "seasons" and "episodes" fill the list, while "file"
 * picks a quality and hands the stream to VideoLauncher. The static URI, ROOT_URI, list and flag
 * fields are shared by the tap handler, the back handlers and Parse(), so their values decide what
 * a tap or a back press does next. onCreate must set URI before the first Get().
 */
package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

class HDgo extends AppCompatActivity {
    /**
     * Title from the "t" extra; it is shown as the screen title and is the base of VIDEO_TITLE.
     */
    private static String QUERY = "";
    /**
     * The address the next Get() fetches; the tap handler rebuilds it from ROOT_URI, so season and
     * episode parameters never pile onto an earlier query.
     */
    private static String URI = "";
    private static String ROOT_URI = "";
    private static String KPID;
    /**
     * isSeason means the list shows seasons, isEpisode means it shows episodes, and hasEpisodes
     * means an episode list was reached, so back returns to seasons and launching a file keeps the
     * screen open.
     */
    private static boolean isEpisode = false;
    private static boolean isSeason = false;
    private static boolean hasEpisodes = false;
    private static String SELECTED_SEASON;
    private static String VIDEO_TITLE;

    private OkHttpClient client = new OkHttpClient();
    private RelativeLayout ld;

    /**
     * URIS, SEASONS, EPISODES and S_TITLES each match the rows or dialog items by position, so a
     * tapped index picks the value at the same index.
     */
    private static ArrayList<String> URIS;
    private static ArrayList<String> SEASONS;
    private static ArrayList<String> EPISODES;
    private static ArrayList<String> S_TITLES;
    ListView lst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            this.setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            this.setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdgo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView mAdView = (AdView) findViewById(R.id.hdgo1_ads);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ld = (RelativeLayout) findViewById(R.id.hdgo12_loading);

        lst = (ListView) findViewById(R.id.hdgo_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Get() only queues the request, and Parse later runs on the UI thread after this
                // handler returns, so clearing isSeason here takes effect before the "episodes"
                // branch sets the flags again.
                if (isSeason) {
                    String s_selected = SEASONS.get(i);
                    SELECTED_SEASON = s_selected;
                    URI = ROOT_URI + "&type=e&season=" + s_selected;
                    Get();
                    isSeason = false;
                } else if (isEpisode) {
                    String e_selected = EPISODES.get(i);
                    URI = ROOT_URI + "&type=f&season=" + SELECTED_SEASON + "&episodes=" + e_selected;
                    Get();
                    // Uses the row position rather than the episode value; for example QUERY
                    // "Show", season "2" and the third row (i = 2) give "Show (2x3)", set before
                    // the response is parsed.
                    VIDEO_TITLE = QUERY + " (" + SELECTED_SEASON+ "x" + (i + 1) + ")";
                }
            }
        });

        // Both extras are expected; getExtras() is used without a null check.
        QUERY = getIntent().getExtras().getString("t");
        VIDEO_TITLE = QUERY;
        setTitle(QUERY);
        KPID = getIntent().getExtras().getString("k");

        // The first request carries only the kpid, and the "type" in the reply decides which
        // screen follows.
        URI = "http://kino-api.example/api/khd/hdgo.php?kpid=" + KPID;
        ROOT_URI = URI;
        // The flags are static and keep the values from an earlier instance, so they are reset
        // before the first fetch.
        isSeason = false;
        isEpisode = false;
        hasEpisodes = false;
        Get();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // From an episode list this shows the cached S_TITLES again without a network call and
        // goes back to season mode; otherwise the screen closes.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, S_TITLES);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Same behaviour as onSupportNavigateUp, for the hardware back key.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, S_TITLES);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            hasEpisodes = false;
        }

    }

    public void Get() {
        // The loader stays visible until Parse hides it; each failure path instead closes the
        // screen.
        ld.setVisibility(View.VISIBLE);
        final Request request = new Request.Builder()
                .url(URI)
                .build();

        client.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException ioe) {
                HDgo.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(HDgo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // Calling the superclass handler skips this class's override, so the
                        // season-return logic cannot catch it and the activity really closes.
                        HDgo.super.onBackPressed();
                    }
                });

            }

            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        // The body is read on OkHttp's background thread because string() does
                        // I/O, and only the finished text goes to the UI thread; a read error
                        // takes the onFailure path.
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    HDgo.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Parse touches views, so it runs on the UI thread; any exception
                                // that escapes it shows the toast and closes the screen.
                                Parse(body);
                            } catch (Exception e) {
                                Toast.makeText(HDgo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                HDgo.super.onBackPressed();
                            }

                        }
                    });

                } else {
                    // Closing the body of a failed response frees its connection.
                    response.body().close();
                    HDgo.this.runOnUiThread(new Runnable() {
                        public void run() {
                        Toast.makeText(HDgo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        HDgo.super.onBackPressed();
                    }
                });
                }
            }
        });
    }

    public void Parse(String res) {
        // Set to false only when "result" is "error"; the type switch is then skipped.
        boolean FOUND = true;
        ld.setVisibility(View.GONE);

        JSONObject json = null;
        try {
            json = new JSONObject(res);
            // If "result" is missing, getString throws, the empty catch swallows it, FOUND stays
            // true and "type" is still read.
            String result = json.getString("result");
            if (result.equals("error")) {
                FOUND = false;
                // Parse already runs on the UI thread, so this Runnable runs at once.
                HDgo.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(HDgo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        HDgo.super.onBackPressed();
                    }
                });
            }
        } catch (Exception e) {

        }

        try {
            if (FOUND) {
                String TYPE = json.getString("type");
                // Only "file", "seasons" and "episodes" are handled; any other type just leaves
                // the loader hidden.
                switch (TYPE) {
                    case "file":
                        URIS = new ArrayList<>();
                        ArrayList<String> TITLES = new ArrayList<>();
                        JSONArray array = json.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject file = array.getJSONObject(i);
                            String uri = file.getString("uri");
                            String quality = file.getString("quality");
                            URIS.add(uri);
                            TITLES.add(quality);
                        }
                        // "0" lets the user choose in a dialog, "1" takes the first entry and "2"
                        // the last, so the order of the reply decides which quality is used; any
                        // other value launches nothing.
                        switch (Settings.Quality.GetQuality(this)) {
                            case "0":
                                new MaterialDialog.Builder(this)
                                        .items(TITLES)
                                        .title(R.string.mw_choose_quality)
                                        .cancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface d) {
                                                // When cancelled from an episode list the screen
                                                // stays so another episode can be picked; for a
                                                // single film there is nothing left to show, so it
                                                // closes.
                                                if (!hasEpisodes) {
                                                    HDgo.super.onBackPressed();
                                                }
                                            }
                                        })
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                String selected = URIS.get(which);
                                                VideoLauncher.Launch(HDgo.this, selected, VIDEO_TITLE, null, "0");
                                                if (!hasEpisodes) {
                                                    HDgo.super.onBackPressed();
                                                }

                                            }
                                        })
                                        .show();
                                break;
                            case "1":
                                // An empty "response" array makes get(0) throw; the outer catch
                                // swallows it and nothing launches.
                                String selected = URIS.get(0);
                                VideoLauncher.Launch(this, selected, VIDEO_TITLE, null, "0");
                                if (!hasEpisodes) {
                                    super.onBackPressed();
                                }
                                break;
                            case "2":
                                String selected1 = URIS.get(URIS.size() - 1);
                                VideoLauncher.Launch(this, selected1, VIDEO_TITLE, null, "0");
                                if (!hasEpisodes) {
                                    super.onBackPressed();
                                }
                                break;
                        }
                        break;
                    // SEASONS holds the values put into the URL and S_TITLES the labels, in
                    // parallel; S_TITLES is kept so back can show the season list again.
                    case "seasons":
                        isEpisode = false;
                        isSeason = true;
                        hasEpisodes = false;
                        try {
                            SEASONS = new ArrayList<>();
                            S_TITLES = new ArrayList<>();

                            JSONArray array1 = json.getJSONArray("response");
                            for (int i = 0; i < array1.length(); i++) {
                                JSONObject file = array1.getJSONObject(i);
                                String season = file.getString("season");
                                String title = file.getString("title");
                                SEASONS.add(season);
                                S_TITLES.add(title);
                            }
                            setTitle(getString(R.string.mw_choos_season));
                            ArrayAdapter<String> adopter1 = new ArrayAdapter<String>(this,
                                    android.R.layout.simple_list_item_1, S_TITLES);
                            lst.setAdapter(adopter1);
                        } catch (Exception e) {

                        }
                        break;
                    // hasEpisodes set here is what makes back and dialog cancel return to seasons
                    // instead of closing; EPISODES values go into the "episodes" URL parameter.
                    case "episodes":
                        isSeason = false;
                        isEpisode = true;
                        hasEpisodes = true;
                        try {
                            EPISODES = new ArrayList<>();
                            TITLES = new ArrayList<>();
                            JSONArray array1 = json.getJSONArray("response");
                            for (int i = 0; i < array1.length(); i++) {
                                JSONObject file = array1.getJSONObject(i);
                                String episode = file.getString("episode");
                                String title = file.getString("title");
                                EPISODES.add(episode);
                                TITLES.add(title);
                            }
                            setTitle(getString(R.string.mw_choose_episode));
                            ArrayAdapter<String> adopter1 = new ArrayAdapter<String>(this,
                                    android.R.layout.simple_list_item_1, TITLES);
                            lst.setAdapter(adopter1);
                        } catch (Exception e) {

                        }
                        break;
                }
            }
        } catch (Exception e) {

        }

    }

}
