/*
 * Finds a film on a streaming site and plays it. A search POST, or a page path passed in the
 * intent, leads to the film page, whose player iframe is fetched and scraped for either a single
 * file string or a playlist URL. A playlist is parsed as JSON into season or episode rows in one
 * ListView. The fields WITH_SEASONS, isSeason and hasEpisodes track which level is on screen and
 * where back navigation returns. Each chosen file string goes through Files, which expands it into
 * quality variants, picks one by dialog or by the quality setting, and hands it to VideoLauncher.
 * Watched episodes are recorded in Sql.Seasons and marked with the eye string.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Onlainfilm extends AppCompatActivity {

    /**
     * One progress dialog reused by every request step; each callback dismisses it before handling
     * its result, and the next step shows it again with new text.
     */
    MaterialDialog md;

    // onlainfilm.club
    private static String DOMAIN = "http://onlainfilm.club";
    /**
     * Static, so shared by all instances; onCreate replaces it with the "ru" extra, which is both
     * the search query and the subtitle.
     */
    private static String FILM_TITLE = "Железный человек 3";

    /**
     * Player title used by the "1" and "2" quality branches of bracketed files. It starts as the
     * film title and becomes "title (SxE)" for season episodes, e.g. season index 0, row 2 gives
     * "title (1x3)".
     */
    private static String PLAYER_TITLE;

    /**
     * The filmid query parameter of the iframe URL. Prefixed with "of_", it keys watched-episode
     * records in Sql.Seasons and is passed to VideoLauncher.activityResult.
     */
    private String FILM_ID;
    /**
     * Not reassigned in this class, so every VideoLauncher.Launch call gets "0".
     */
    private String ID = "0";
    /**
     * Set to true in GetIframe when the player page holds a playlist URL rather than a single file
     * URL.
     */
    private boolean SERIAL;

    /**
     * Top-level "playlist" array. In seasons mode each item holds its own "playlist" of episodes;
     * otherwise each item is an episode with a "file".
     */
    private JSONArray array;
    /**
     * The single list used for both seasons and episodes; levels are switched by replacing its
     * adapter.
     */
    ListView lst;

    /**
     * File strings of the opened season's episodes, index-aligned with the episode rows; rebuilt
     * on each season click.
     */
    private static ArrayList<String> EPISODE_FILES = new ArrayList<>();
    /**
     * True when the first playlist item has a nested playlist; fixed per film once Playlist has
     * run.
     */
    private boolean WITH_SEASONS;
    /**
     * Row labels built by Playlist: season labels in seasons mode, episode labels otherwise. Back
     * navigation reinstalls them.
     */
    private ArrayList<String> SEASONS;
    /**
     * True only while a season's episode list is showing. Back then returns to the season list,
     * and closing a quality dialog leaves the activity open.
     */
    private boolean hasEpisodes;
    /**
     * True while the season list is showing in seasons mode, so a row click opens that season
     * instead of playing a file.
     */
    private boolean isSeason = false;
    /**
     * Built as "of_<filmid>s<season>e<episode>", e.g. filmid 123, season index 1, row 4 gives
     * "of_123s1e4".
     */
    private static String FID;
    /**
     * Zero-based index of the opened season. It is used as-is in watched keys and plus one in the
     * player title.
     */
    private static int SELECTED_SEASON;

    /**
     * Counter that onActivityResult cycles so the memory cache is cleared only on some returns
     * from the player while in episode mode.
     */
    private int CACHE_ITEMS_COUNT=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the layout inflates
        // with the manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White")){
            this.setTheme(R.style.AppTheme);
        }
        else if(Settings.Theme.GetTheme(this).contains("Dark")){
            this.setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlainfilm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CACHE_ITEMS_COUNT = 0;

        // Resolved at runtime and used as the base for both the search URL and the page path Get
        // appends.
        DOMAIN = Domain.Onlainfilm(this);

        md = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();

        lst = (ListView) findViewById(R.id.onlainfilm_list_view);
        // The meaning of a click depends on the level shown: season row, episode row of a season,
        // or episode row of a flat playlist.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(WITH_SEASONS) { // SEASONS
                    // Season level: the clicked season's nested playlist becomes the episode list,
                    // and its files are kept in EPISODE_FILES.
                    if(isSeason) {
                        SELECTED_SEASON = position;
                        ArrayList<String> EPISODES = new ArrayList<>();
                        EPISODE_FILES = new ArrayList<>();
                        try {
                            JSONArray ea = array.getJSONObject(position).getJSONArray("playlist");
                            for (int q = 0; ea.length() > q; q++) {
                                EPISODE_FILES.add(ea.getJSONObject(q).getString("file"));
                                String title = String.format("%d - Серия", q+1);
                                // Labels are one-based but keys zero-based, e.g. q = 0 becomes "1
                                // - Серия" and is looked up as episode "0" of SELECTED_SEASON.
                                if(Sql.Seasons.get("of_"+FILM_ID, Integer.toString(SELECTED_SEASON), Integer.toString(q))){
                                    title = getResources().getString(R.string.eye)+" "+title;
                                }
                                EPISODES.add(title);
                            }
                            ArrayAdapter<String> adopter = new ArrayAdapter<String>(Onlainfilm.this, android.R.layout.simple_list_item_1, EPISODES);
                            lst.setAdapter(adopter);
                            setTitle(R.string.mw_choose_episode);
                            // isSeason false makes the next click play an episode; hasEpisodes
                            // true makes back return to the season list.
                            isSeason = false;
                            hasEpisodes = true;
                        }
                        catch (Exception e) {
                            Toast.makeText(Onlainfilm.this, R.string.error_while_getting_episodes, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // Episode level of a season: the row position indexes EPISODE_FILES,
                        // filled when this season was opened.
                        String selected = EPISODE_FILES.get(position);
                        Files(selected);

                        PLAYER_TITLE = String.format("%s (%dx%d)", FILM_TITLE, (SELECTED_SEASON + 1), (position + 1));
                        FID = String.format("of_%ss%de%d", FILM_ID, SELECTED_SEASON, position);

                        // The watched record is written only if absent, keyed by film, season
                        // index and row position.
                        if (!Sql.Seasons.get("of_" + FILM_ID, Integer.toString(SELECTED_SEASON), Integer.toString(position))) {
                            Sql.Seasons.set("of_" + FILM_ID, Integer.toString(SELECTED_SEASON), Integer.toString(position));
                        }
                        // The clicked row is prefixed with the eye string in place, without
                        // rebuilding the adapter. The startsWith check keeps a row from getting
                        // the prefix twice.
                        AppCompatTextView textview = (AppCompatTextView) view;
                        if (!textview.getText().toString().startsWith(getString(R.string.eye))) {
                            String item = String.format("%s %s", getString(R.string.eye), textview.getText());
                            textview.setText(item);
                        }
                    }
                }
                else { // episodes without seasons
                    // A flat playlist is stored as season 0, the same key Playlist uses when it
                    // labels these rows.
                    try {
                        FID = String.format("of_%ss%de%d", FILM_ID, 0, position);
                        if (!Sql.Seasons.get("of_" + FILM_ID, Integer.toString(0), Integer.toString(position))) {
                            Sql.Seasons.set("of_" + FILM_ID, Integer.toString(0), Integer.toString(position));
                        }
                        AppCompatTextView textview = (AppCompatTextView) view;
                        if (!textview.getText().toString().startsWith(getString(R.string.eye))) {
                            String item = String.format("%s %s", getString(R.string.eye), textview.getText());
                            textview.setText(item);
                        }
                        // The watched mark is already written before the file is read, so a JSON
                        // failure here still leaves the row marked.
                        String selected = array.getJSONObject(position).getString("file");
                        Files(selected);
                    }
                    catch (Exception e) {
                        Toast.makeText(Onlainfilm.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Navigation state is reset before any loading, so the click handler and back treat the
        // activity as having no list until Playlist fills it.
        SEASONS = new ArrayList<>();
        array = new JSONArray();
        WITH_SEASONS = false;
        hasEpisodes = false;
        isSeason = false;

        FILM_TITLE = getIntent().getExtras().getString("ru");
        PLAYER_TITLE = FILM_TITLE;
        getSupportActionBar().setSubtitle(FILM_TITLE);
        setTitle(getString(R.string.video_from_onlainfilm));
        // With the "live" extra the caller already supplies the page path in "u", so the site
        // search is skipped.
        if(getIntent().hasExtra("live")){
            String d1 = getIntent().getExtras().getString("u");
            Get(d1);
        }
        else {
            Search();
        }
    }

    /**
     * Up and back share one rule: from an episode list return to the season list, otherwise leave.
     * Returning true marks up as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            isSeason = true;
        }
        return true;
    }

    /**
     * Same level logic as onSupportNavigateUp, so the hardware back button and the toolbar up
     * arrow behave alike.
     */
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
            hasEpisodes = false;
            isSeason = true;
        }
    }

    // onlainfilm.club
    private void Search() {
        md.setContent(R.string.searching);
        md.show();

        IonReset.RemoveCookies(Onlainfilm.this);

        // POSTs the form fields query=title and a=2 to DOMAIN/load/. The result page is scraped
        // for the first film link.
        Ion.with(this).load("POST", String.format("%s/load/", DOMAIN)).noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Origin", DOMAIN)
                .addHeader("Referer", String.format("%s/load/", DOMAIN))
                .addHeader("Upgrade-Insecure-Requests","1")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .setBodyParameter("query", FILM_TITLE)
                .setBodyParameter("a", "2")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(md.isShowing()){
                    md.dismiss();
                }
                if(e == null){
                    String res = result.getResult();
                    // The test is i > 0, so a marker at index 0 counts as not found. The href is
                    // taken from the first link after the marker, e.g. <a href="/film/5"> gives
                    // "/film/5"; 9 is the length of <a href=".
                    int i = res.indexOf("<div class=\"film-view\">");
                    if(i>0) {
                        String d = res.substring(i);
                        int i1 = d.indexOf("<a href=\"");
                        String d1 = d.substring(i1 + 9);
                        int i2 = d1.indexOf("\"");
                        d1 = d1.substring(0, i2);
                        Get(d1);
                    }
                    else{
                        Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                else{
                    Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * d1 is appended to DOMAIN with no separator, so it must start with "/". It is also passed on
     * as the Referer of the iframe request.
     */
    private void Get(final String d1){ // onlainfilm.club
        md.setContent(R.string.getting_data);
        md.show();
        Ion.with(this).load(String.format("%s%s", DOMAIN, d1)).noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(md.isShowing()){
                    md.dismiss();
                }
                if(e == null){
                    final String res = result.getResult();
                    try {
                        // 39 is the length of the marker, so the substring starts at the iframe
                        // src value and ends at its closing quote.
                        int i = res.indexOf("<div class=\"extra-player\"><iframe src=\"");
                        if (i > 0) {
                            String d = res.substring(i + 39);
                            int i1 = d.indexOf("\"");
                            d = d.substring(0, i1);
                            GetIframe(d, d1);
                        } else {
                            Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    catch (Exception e1){
                        Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                else{
                    Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check and Clear cache
        MemoryCache.checkCache(this);

    }

    /**
     * Rebuilds the iframe URL, loads the player page with d1 as Referer, and branches on whether
     * the page holds a single file URL or a playlist URL.
     */
    private void GetIframe(String d, final String d1){
        // The src comes HTML-escaped, so "&amp;" is turned back into "&" before Uri.parse splits
        // the query.
        String s = d.replace("&amp;", "&");
        Uri uri = Uri.parse(s);
        String pl = "";
        if(s.contains("pl=1")){
            pl = "&pl=1";
        }
        // The player URL is rebuilt from scheme, host (with its port), path, filename, an optional
        // pl=1 and filmid. Any other query parameters are dropped.
        String url = String.format("%s://%s%s?filename=%s%s&filmid=%s", uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQueryParameter("filename"), pl, uri.getQueryParameter("filmid"));
        // Set before any episode list is built, so every watched key and label lookup in Playlist
        // uses this film.
        FILM_ID = uri.getQueryParameter("filmid");
        md.setContent(R.string.parsing_data);
        md.show();

        Ion.with(this).load(url).noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", d1)
                .addHeader("Upgrade-Insecure-Requests","1")
                .userAgent(AnyHelper.RNDUserAgent(this)).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(md.isShowing()){
                    md.dismiss();
                }
                if(e == null){
                    final String res = result.getResult();
                    // 15 is the length of var fileurl = ". The added comma makes the string end in
                    // "," rather than "].mp4", so Files takes its comma-list branch and strips the
                    // comma again there.
                    if(res.contains("var fileurl = \"")){// single
                        SERIAL = false;
                        int i = res.indexOf("var fileurl = \"");
                        String d = res.substring(i + 15);
                        int i1 = d.indexOf("\"");
                        d = d.substring(0, i1);
                        d = d+",";
                        Files(d);
                    }
                    else if(res.contains("var pl = \"")){// serial
                        SERIAL = true;
                        int i = res.indexOf("var pl = \"");
                        String d = res.substring(i + 10);
                        int i1 = d.indexOf("\"");
                        d = d.substring(0, i1);
                        md.setContent(R.string.parsing_plalist);
                        md.show();
                        Ion.with(Onlainfilm.this).load(d).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if(md.isShowing()){
                                    md.dismiss();
                                }
                                if(e == null){
                                    String res = result.getResult();
                                    Playlist(res);
                                }
                                else {
                                    Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                    else{
                        Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                else{
                    Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Expects an object whose "playlist" is an array. Only its first item decides seasons mode for
     * the whole array. An empty array throws at getJSONObject(0), and the catch below closes the
     * activity.
     */
    private void Playlist(String result) { // with_playlist
        try {
            array = new JSONObject(result).getJSONArray("playlist");
            SEASONS = new ArrayList<>();

            // nested playlists mean the items are seasons
            WITH_SEASONS = array.getJSONObject(0).has("playlist");

            for (int i = 0; array.length() > i; i++) {
                if(WITH_SEASONS){
                    SEASONS.add(String.format("%d - Сезон", i+1));
                }
                else{
                    String episode = String.format("%d - Серия", i+1);
                    // Flat-mode labels look up season "0", matching what the click handler writes
                    // for these rows.
                    if (Sql.Seasons.get("of_" + FILM_ID, Integer.toString(0), Integer.toString(i))) {
                        episode = String.format("%s %s", getString(R.string.eye), episode);
                    }
                    SEASONS.add(episode);
                }
            }

            if(WITH_SEASONS) {
                setTitle(getString(R.string.mw_choos_season));
                isSeason=true;
            }
            else{
                setTitle(getString(R.string.mw_choose_episode));
                isSeason=false;
            }
            // One adapter over SEASONS serves both modes; the flags set just above decide how
            // clicks on its rows are read.
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(Onlainfilm.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adopter);
        }
        catch (Exception ex){
            Log.e("onlainfilm_playlist_err", ex.getMessage()+" / "+FILM_TITLE);
            Toast.makeText(Onlainfilm.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Handles two file formats: a bracketed list of heights ending in "].mp4", or a
     * comma-separated list of full URLs. Each ends in a dialog or in a direct launch chosen by the
     * quality setting.
     */
    private void Files(String d) { // file_url
        if (d.endsWith("].mp4")) {
            ArrayList<String> A_FILE_TITLE = new ArrayList<>();
            final ArrayList<String> A_FILE_URI = new ArrayList<>();

            String ROOT_URI = d.substring(0, d.lastIndexOf("["));
            int i = d.lastIndexOf("[");
            String a = d.substring(i);
            i = a.indexOf("]");
            a = a.substring(0, i);
            // Heights are found with contains() on the bracket part and added in ascending order.
            // So the first entry is the lowest quality and the last is the highest.
            if (a.contains("240")) {
                A_FILE_TITLE.add("240p (Низкий)");
                A_FILE_URI.add(ROOT_URI + "240p.mp4");
            }
            if (a.contains("360")) {
                A_FILE_TITLE.add("360p (Средний)");
                A_FILE_URI.add(ROOT_URI + "360p.mp4");
            }
            if (a.contains("480")) {
                A_FILE_TITLE.add("480p (Средний)");
                A_FILE_URI.add(ROOT_URI + "480p.mp4");
            }
            if (a.contains("720")) {
                A_FILE_TITLE.add("720p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "720p.mp4");
            }
            if (a.contains("1080")) {
                A_FILE_TITLE.add("1080p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "1080p.mp4");
            }
            if (a.contains("1440")) {
                A_FILE_TITLE.add("1440p (Высокий)");
                A_FILE_URI.add(ROOT_URI + "1440p.mp4");
            }
            if (a.contains("2160")) {
                A_FILE_TITLE.add("4K (Высокий)");
                A_FILE_URI.add(ROOT_URI + "2160p.mp4");
            }
            // "0" asks via a dialog, "1" takes the first and lowest entry, and "2" takes the last
            // and highest. Any other value launches nothing.
            switch (Settings.Quality.GetQuality(this)) {
                case "0":

                    new MaterialDialog.Builder(this)
                            .title(R.string.mw_choose_quality)
                            .negativeText(R.string.mw_cancel)
                            .items(A_FILE_TITLE)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    String URL = A_FILE_URI.get(which);
                                    // The dialog branch titles the player with the file name after
                                    // the last slash, e.g. ".../f_720p.mp4" gives "f_720p.mp4",
                                    // not PLAYER_TITLE.
                                    String FilmName = URL.substring(URL.lastIndexOf("/")).substring(1);
                                    VideoLauncher.Launch(Onlainfilm.this, URL, FilmName, null, ID);
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling closes the activity only outside an episode list;
                                    // inside one the user stays to pick another episode.
                                    if (!hasEpisodes) {
                                        Onlainfilm.super.onBackPressed();
                                    }
                                }
                            }).cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (!hasEpisodes) {
                                        Onlainfilm.super.onBackPressed();
                                    }
                                }
                            }).cancelable(false)
                            .show();

                    break;
                case "1":
                    String URL1 = A_FILE_URI.get(0);
                    VideoLauncher.Launch(Onlainfilm.this, URL1, PLAYER_TITLE, null, ID);
                    break;
                case "2":
                    String URL2 = A_FILE_URI.get(A_FILE_URI.size() - 1);
                    VideoLauncher.Launch(Onlainfilm.this, URL2, PLAYER_TITLE, null, ID);
                    break;
            }
        } else {
            // One leading and one trailing comma are stripped and comma runs collapsed, e.g.
            // ",a_360p.mp4,,b_720p.mp4," becomes "a_360p.mp4,b_720p.mp4".
            if (d.startsWith(",")) {
                d = d.substring(1);
            }
            if (d.endsWith(",")) {
                d = d.substring(0, d.length() - 1);
            }
            d = d.replace(",,,,", ",");
            d = d.replace(",,,", ",");
            d = d.replace(",,", ",");
            final ArrayList<String> files = new ArrayList<>();
            final ArrayList<String> title = new ArrayList<>();
            // True only when an mp4 entry is followed by another entry. A single URL skips to the
            // direct launch at the end.
            if (d.contains("mp4,")) {
                // The extra comma lets the loop take the last entry. Each pass cuts the first
                // entry into d and keeps the rest in a.
                d = d + ",";
                while (d.contains(",")) {
                    int q = d.indexOf(",");
                    String a = d.substring(q + 1);
                    d = d.substring(0, q);
                    // Entries not ending in a listed height are skipped, and 240p is not listed
                    // here. Order follows the string, so "1" and "2" pick the first and last
                    // listed, not the lowest and highest.
                    if (d.endsWith("360p.mp4")) {
                        files.add(d);
                        title.add("360p (Низкое)");
                    } else if (d.endsWith("480p.mp4")) {
                        files.add(d);
                        title.add("480p (Среднее)");
                    } else if (d.endsWith("720p.mp4")) {
                        files.add(d);
                        title.add("720р (Высокое)");
                    } else if (d.endsWith("1080p.mp4")) {
                        files.add(d);
                        title.add("1080р (Высокое)");
                    } else if (d.endsWith("1440p.mp4")) {
                        files.add(d);
                        title.add("2К (Высокое)");
                    } else if (d.endsWith("2160p.mp4")) {
                        files.add(d);
                        title.add("4К (Высокое)");
                    }
                    d = a;
                }

                switch (Settings.Quality.GetQuality(Onlainfilm.this)) {
                    case "0":

                        new MaterialDialog.Builder(Onlainfilm.this)
                                .items(title)
                                .title(R.string.mw_choose_quality)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        String selected = files.get(position);
                                        VideoLauncher.Launch(Onlainfilm.this, selected, FILM_TITLE, null, ID);
                                    }
                                }).dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Closing this dialog finishes the activity unless an episode list
                                // is showing.
                                if (!hasEpisodes) {
                                    finish();
                                }
                            }
                        }).show();
                        break;
                    case "1":
                        String selected = files.get(0);
                        VideoLauncher.Launch(Onlainfilm.this, selected, FILM_TITLE, null, ID);
                        break;
                    case "2":
                        String selected1 = files.get(files.size() - 1);
                        VideoLauncher.Launch(Onlainfilm.this, selected1, FILM_TITLE, null, ID);
                        break;
                }
            } else {
                // No comma list: the remaining string is launched as one URL under the film title.
                VideoLauncher.Launch(Onlainfilm.this, d, FILM_TITLE, null, ID);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to VideoLauncher.activityResult with FILM_ID before any cache
        // handling.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        if(hasEpisodes) {
            // In episode mode the counter runs 0, 1, 2, 0, and the cache is cleared only when it
            // is 0. So the first return clears, the next two don't, and the fourth clears again.
            // Outside episode mode every return clears with true.
            if(CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(this, false);
                CACHE_ITEMS_COUNT ++;
            }
            else if(CACHE_ITEMS_COUNT == 2){
                CACHE_ITEMS_COUNT = 0;
            }
            else CACHE_ITEMS_COUNT ++;
        }
        else MemoryCache.ClearCache(this, true);
    }
}
