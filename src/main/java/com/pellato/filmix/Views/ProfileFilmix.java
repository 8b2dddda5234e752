/*
 * Shows one film or series page from a streaming site: it downloads the page HTML, scrapes fields
 * out of it by fixed text markers, and fills the views and fields that the click handlers use
 * later. Control runs from onCreate, which picks the page address, to GetP, which fetches the
 * page, to Parse. Parse fills the screen, starts GetKPID's title lookup (which decides the
 * playback sources offered), reads the page ID and sets the list buttons from local storage. Play,
 * download and cast either hand off to VideoSources.Search or go through on_play_checked, which
 * opens one source screen. Several fields are static, so every instance of this screen shares them
 * and the latest Parse overwrites them. The handlers expect Parse to have run; until it has, ID,
 * FilmID and the titles are still null.
 */
package com.pellato.filmix.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Framework.VideoSources;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Decoder;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Text;
import com.pellato.filmix.Helpers.Trailer;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;

/**
 * Public methods that take a View are written as click handlers. Each one works from state that
 * Parse, GetKPID or UpdateEpisodes stored earlier, so they give useful results only after the page
 * has loaded.
 */
public class ProfileFilmix extends AppCompatActivity {

    /**
     * Toggle icons for favourites, the next-to-watch list and history. Parse sets their filled
     * look from storage, and the click handlers and SetCheck switch them.
     */
    ImageView _fav_btn;
    ImageView _eye_btn;
    ImageView _check_btn;
    /**
     * "S" for a series page and "M" for a movie, from the data-serial marker. It is passed to the
     * video search, the torrent launcher and the Zona screen, and it decides whether
     * UpdateEpisodes runs.
     */
    private static String TYPE;
    /**
     * Full page address that GetP loads. It is also the key saved with history, favourites and the
     * next list, and it is the "u" extra handed to the source screens.
     */
    private static String URI;
    /**
     * Address of the reviews tab. Parse leaves it null when the page has no such tab, and the
     * reviews menu item checks for that null.
     */
    private static String REVIEW_URI;
    /**
     * Source names shown in the "always ask" chooser, in the order GetKPID adds them. The list is
     * empty until the lookup answers.
     */
    private ArrayList<String> SERVICES;
    private String HDGO_URI;
    /**
     * Address of the comments tab, or null when the page has none; the comments menu item shows a
     * toast on null.
     */
    private static String COMMENTS_URI;
    private String FilmYear;
    /**
     * Latest episode data as four strings, in the order episode, season, date, id. UpdateEpisodes
     * fills it, and the notification menu reads it.
     */
    private static ArrayList<String> SERIAL_EPISODE_INFO;
    /**
     * Short HTML summary made of a year line, a translation line and the actor list, joined by
     * <br/>. It is stored together with the favourites, next-list and history entries.
     */
    private String DESC;
    /**
     * Poster address as found in the og:image meta tag. It is used for storage entries and for the
     * pinned shortcut icon.
     */
    private String POSTER;
    /**
     * Player address from the title lookup's iframe_url. It is set only when the lookup reports a
     * match.
     */
    private String MOONWALK_URI;
    /**
     * Title used for searching other sources, derived from the page title by RightFilmName. When
     * no title could be read it falls back to FILM_TITLE.
     */
    private String R_FilmName;
    private static String FILM_TITLE;
    /**
     * Addresses for the full-screen image viewer. The poster comes first, then the screenshots in
     * page order, so a view's numeric tag is an index into this list.
     */
    private static ArrayList<String> IMAGES;
    private static String LINK_WOTHOUT_DOMAIN;
    /**
     * Storage key "f_" plus ID, shared by the favourites, next list and history tables and by the
     * shortcut id.
     */
    private String FilmID;
    private String GENRES;
    private String KPID;
    /**
     * Numeric page ID from the article's class. It is sent as post_id or news_id to the site's
     * rating and episode endpoints and keys the notification table.
     */
    private String ID;
    private String O_FilmName;
    /**
     * Names of the actors that carry a data-id. PERSONS_ID holds the matching ids at the same
     * indexes, so position i of the chooser maps to PERSONS_ID.get(i).
     */
    private static ArrayList<String> PERSONS;
    private static ArrayList<String> PERSONS_ID;
    /**
     * Trailer address decoded from a script variable on the page and handed to Trailer.Show.
     */
    private String TRAILER;
    /**
     * Used only by GetKPID. OkHttp runs enqueue callbacks on its own worker thread, which is why
     * the results are moved to the main thread with runOnUiThread.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Resolves the page address, resets the lists, records the page as the last one opened and
     * starts the load. Everything after that happens in GetP's callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it. A theme value containing neither word keeps the theme declared for the activity.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_filmix);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _fav_btn = findViewById(R.id.filmix_heart_btn);
        _eye_btn = findViewById(R.id.filmix_eye_btn);
        _check_btn = findViewById(R.id.filmix_check_btn);
        // The "u" extra is what this class puts on its own intents (the shortcut, actor films,
        // related items). A link opened from outside arrives as the intent's data string instead.
        if (getIntent().hasExtra("u")){
            URI = getIntent().getExtras().getString("u");
            LINK_WOTHOUT_DOMAIN = Uri.parse(URI).getPath();
        }else {
            if(getIntent() == null) {
                Toast.makeText(this, R.string.filmix_profile_uri_error_404, Toast.LENGTH_SHORT).show();
                finish();
            }else {
                URI = getIntent().getDataString();
                LINK_WOTHOUT_DOMAIN = Uri.parse(URI).getPath();
            }
        }
        // The lists are recreated before Parse, GetKPID and UpdateEpisodes fill them. SERVICES stays
        // empty until the lookup in GetKPID answers.
        SERVICES = new ArrayList<>();
        IMAGES = new ArrayList<>();
        SERIAL_EPISODE_INFO = new ArrayList<>();
        // The lookup and the video sources read response bodies on this thread, also when a link
        // opens this screen first. permitAll lifts the StrictMode checks for it, as FilmixMain does.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // The address is stored as the last opened item before the page loads, so it is recorded
        // even when the load later fails.
        Sql.Profile.LastItem.set(URI);
        setTitle(getString(R.string.filmix_profile_info));
        GetP();
    }

    /**
     * Loads the icon font from assets and puts one glyph of that font into each of the two rating
     * icon views.
     */
    private void icomoon(){
        TextView ico = findViewById(R.id.kp_icon);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
        ico.setTypeface(tf);
        ico.setText("\ue91d");
        TextView ico1 = findViewById(R.id.imdb_icon);
        ico1.setTypeface(tf);
        ico1.setText("\ue91e");

    }

    /**
     * Shows a progress dialog that the user can't dismiss, then loads the page without cache and
     * with a random user agent. The callback hides the dialog and either parses the HTML or closes
     * the screen. Parse touches views; Ion delivers the callback on the main thread, which allows
     * this.
     */
    private void GetP(){
        final  MaterialDialog md =  new MaterialDialog.Builder(this)
                .cancelable(false)
                .progressIndeterminateStyle(true)
                .progress(true, 0).show();
        Ion.with(ProfileFilmix.this)
                .load(URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The dismiss is guarded so that an exception there can't stop the
                        // response from being handled.
                        try {
                            md.dismiss();
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                        if (e == null){
                            String res = result.getResult();
                            // A missing page still comes back as a normal HTML response. Its title
                            // text is the only sign, so the text is checked before any parsing.
                            if (res.contains("<p class=\"title\">Страница не найдена</p>")){
                                Toast.makeText(ProfileFilmix.this, R.string.profile_page_not_found, Toast.LENGTH_LONG).show();
                                finish();
                            }else {
                                Parse(res);
                            }
                        }else {
                            // On a network or HTTP failure e is set and result can't be used. The
                            // error dialog is shown and the screen is closed.
                            new MaterialDialog.Builder(ProfileFilmix.this)
                                    .title(R.string.filmix_page_load_err_title)
                                    .content(R.string.filmix_page_load_error)
                                    .positiveText(R.string.ok_button)
                                    .show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Each field is scraped in its own try block, so a missing or malformed block only hides or
     * skips that one view and the rest still fill. The common pattern is: find a marker with
     * indexOf, skip exactly the marker's length, and read up to the next "<" or quote. A test of
     * pos > 0 treats -1 (not found) as absent.
     */
    private void Parse(String res){
        // filmix_type
        try {
            // The type defaults to movie whenever the series attribute is missing, so TYPE is
            // always "S" or "M" after this step.
            if (res.contains("data-serial=\"yes\"")){
                TYPE = "S";
                //Serial
            }else {
                TYPE = "M";
                //Movie
            }
        }catch (Exception ex){ }

        //title
        try {
            TextView txt = findViewById(R.id.filmix_title);
            // 33 is the length of the h1 marker, so the substring starts at the title text and
            // runs to the next tag.
            int pos = res.indexOf("<h1 class=\"name\" itemprop=\"name\">");
            if (pos > 0){
                String block = res.substring(pos + 33);
                int end = block.indexOf("<");
                block = Text.Beutifier.HTML(block.substring(0, end));
                txt.setText(block.trim());
                FILM_TITLE = block.trim();
                R_FilmName = AnyHelper.ZonaHelper.RightFilmName(block);
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){Log.e("filmix_profile_title", ex.getMessage() + "/");}
        // If the title block was missing or failed, R_FilmName falls back to FILM_TITLE, which can
        // itself be null.
        if (R_FilmName == null){
            R_FilmName = FILM_TITLE;
        }
        // The lookup starts here, right after the title is known and before the remaining parsing,
        // because its request is built from R_FilmName.
        GetKPID();

        //subtitle
        try {
            TextView txt = findViewById(R.id.filmix_subtitle);
            // 56 is the length of this div marker. The original-language title goes into
            // O_FilmName, which the play, download and cast actions prefer over FILM_TITLE when it
            // is not empty.
            int pos = res.indexOf("<div class=\"origin-name\" itemprop=\"alternativeHeadline\">");
            if (pos > 0){
                String block = res.substring(pos + 56);
                int end = block.indexOf("<");
                block = Text.Beutifier.HTML(block.substring(0, end).trim());
                txt.setText(block.trim());
                O_FilmName = block.trim();
                if (block.length() == 0){
                    txt.setVisibility(View.GONE);
                }
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}

        //kp
        try {
            TextView txt = findViewById(R.id.filmix_kp);
            // The rating is the text of the first <p>…</p> after the tooltip class, so the search
            // starts at the marker and skips the three characters of "<p>".
            int pos = res.indexOf("kinopoisk btn-tooltip icon-kinopoisk");
            if (pos > 0){
                String block = res.substring(pos);
                int start = block.indexOf("<p>");
                String value = block.substring(start+3);
                int end = value.indexOf("</p>");
                value = Text.Beutifier.HTML(value.substring(0, end).trim());
                txt.setText(value);
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}


        //imdb
        try {
            TextView txt = findViewById(R.id.filmix_imdb);
            // Same extraction as the rating above, using the second tooltip marker.
            int pos = res.indexOf("imdb btn-tooltip icon-imdb");
            if (pos > 0){
                String block = res.substring(pos);
                int start = block.indexOf("<p>");
                String value = block.substring(start+3);
                int end = value.indexOf("</p>");
                value = Text.Beutifier.HTML(value.substring(0, end).trim());
                txt.setText(value);
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}


        //prositive info
        try {
            TextView txt = findViewById(R.id.filmix_prositive);
            // 17 is the length of this marker. The text up to the next tag is the positive vote
            // count.
            int pos = res.indexOf("rateinf ratePos\">");
            if (pos > 0){
                String block = res.substring(pos + 17);
                int end = block.indexOf("<");
                txt.setText(Text.Beutifier.HTML(block.substring(0, end)).trim());
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}

        //negative info
        try {
            TextView txt = findViewById(R.id.filmix_negative);
            int pos = res.indexOf("rateinf rateNeg\">");
            if (pos > 0){
                String block = res.substring(pos + 17);
                int end = block.indexOf("<");
                txt.setText(Text.Beutifier.HTML(block.substring(0, end)).trim());
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}

        //negative info in %
        try {
            TextView txt = findViewById(R.id.filmix_negative_percentage);
            // Sets the negative percentage text and sizes the slider bar: the percent maps onto
            // 0–160 dp with integer division, then becomes pixels. For example, 25 percent gives
            // 25*160/100 = 40 dp, and on a density of 2.0 that is (int)(80 + 0.5) = 80 px.
            int pos = res.indexOf("data-percent-n=\"");
            if (pos > 0){
                String block = res.substring(pos + 16);
                int end = block.indexOf("\"");
                block = block.substring(0, end);
                int percent = Integer.parseInt(block);
                txt.setText(String.format("%s%%", block.trim()));
                View view = findViewById(R.id.filmix_negative_slider);
                percent = (percent*160) / 100;
                final float scale = getResources().getDisplayMetrics().density;
                int pixels = (int) (percent * scale + 0.5f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                // The bar is anchored to the parent's right edge, so a larger negative share grows
                // it leftward.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                view.setLayoutParams(params);
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}

        //positive info in %
        try {
            TextView txt = findViewById(R.id.filmix_prositive_percentage);
            // Only the text is set for the positive share; the slider width comes from the
            // negative value alone.
            int pos = res.indexOf("data-percent-p=\"");
            if (pos > 0){
                String block = res.substring(pos + 16);
                int end = block.indexOf("\"");
                block = block.substring(0, end);
                txt.setText(String.format("%s%%", block.trim()));
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ex){}


        //poster
        try{
            // 35 is the length of the og:image marker. The viewer gets a larger copy by path swap,
            // for example ".../thumbs/w220/x.jpg" becomes ".../big/x.jpg". The poster is added
            // before the screenshots, so it sits at index 0 of IMAGES.
            int pos = res.indexOf("<meta property=\"og:image\" content=\"");
            if (pos > 0){
                String block = res.substring(pos + 35);
                int end = block.indexOf("\"");
                block = block.substring(0, end);
                POSTER = block;
                IMAGES.add(block.replace("thumbs/w220", "big"));
                // With images disabled the view is hidden and nothing is fetched, though the
                // address is still kept for storage and the viewer.
                if (Settings.DISABLE_IMAGES.get(this)){
                    ImageView imageView = findViewById(R.id.filmix_poster);
                    imageView.setVisibility(View.GONE);
                }else {
                    Picasso.with(ProfileFilmix.this)
                            .load(block)
                            .error(R.drawable.null_poster)
                            .into((ImageView)findViewById(R.id.filmix_poster));
                }
            }
        }catch (Exception ignored){}

        // MPAA
        try{
            // 39 is the marker length. Everything but digits is dropped and a plus is appended,
            // for example "PG-13" becomes "13+". A rating with no digits hides the view.
            int pos = res.indexOf("MPAA:</span><span class=\"item-content\">");
            TextView txt = findViewById(R.id.filmix_mpaa);
            if (pos > 0){
                String block = res.substring(pos + 39);
                int end = block.indexOf("<");
                block = block.substring(0, end).trim();
                block = block.replaceAll("[^0-9]", "");
                if (block.length() > 0){
                    txt.setText(block + "+");
                }else {
                    txt.setVisibility(View.GONE);
                }
            }else {
                txt.setVisibility(View.GONE);
            }
        }catch (Exception ignored){}

        //quality
        try{
            // Resolution numbers are stripped so only the quality label is left, for example
            // "HDRip 1080" becomes "HDRip" and is shown as "HDRIP".
            int pos = res.indexOf("<div class=\"quality\">");
            if (pos > 0){
                String block = res.substring(pos + 21);
                int end = block.indexOf("<");
                block = block.substring(0, end)
                        .replace("360", "")
                        .replace("480", "")
                        .replace("720", "")
                        .replace("1080", "")
                        .replace("1440", "")
                        .replace("2160", "")
                        .trim();
                TextView txt1 = findViewById(R.id.filmix_quality);
                txt1.setText(block.toUpperCase());
            }
        }catch (Exception ignored){}

        //status
        try {
            int pos = res.indexOf("<span class=\"ico\">");
            if (pos > 0){
                String block = res.substring(pos + 18);
                int end = block.indexOf("<");
                block = block.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_serials_status);
                txt.setText(block.toUpperCase());
                LinearLayout statusPanel = findViewById(R.id.filmix_serials_status_panel);
                // The switch compares the original text, because only the displayed copy was
                // upper-cased. Only these two status strings show the panel; any other status
                // leaves it in its layout state.
                switch (block) {
                    case "В эфире":{
                        if (Build.VERSION.SDK_INT >= 16){
                            txt.setBackgroundResource(R.drawable.filmix_profile_serial_status_green);
                        }
                        statusPanel.setVisibility(View.VISIBLE);
                    } break;
                    case "Закрыт":{
                        if (Build.VERSION.SDK_INT >= 16){
                            txt.setBackgroundResource(R.drawable.filmix_profile_serial_status_red);
                        }
                        statusPanel.setVisibility(View.VISIBLE);
                    } break;
                }
            }
        }catch (Exception ignored){}

        //serials_added_episodes_info
        try {
            // The text is wrapped in <u> tags and rendered through Html.fromHtml so it shows
            // underlined.
            int pos = res.indexOf("<span class=\"added-info\">");
            if (pos > 0){
                String block = res.substring(pos +25);
                int end = block.indexOf("<");
                block = block.substring(0, end).trim();
                block = "<u>" + block + "</u>";
                TextView txt1 = findViewById(R.id.filmix_added_episodes);
                txt1.setText(Html.fromHtml(block));
            }
        }catch (Exception ignored){}

        //tizer
        try {
            // 41 covers the label, the closing span and the opening content span. A lone "-" means
            // the page has no tagline, so the panel stays hidden then.
            int pos = res.indexOf("Слоган:</span><span class=\"item-content\">");
            if (pos > 0){
                String block = res.substring(pos + 41);
                int end = block.indexOf("<");
                block = Text.Beutifier.HTML(block.substring(0, end).trim());
                TextView txt1 = findViewById(R.id.filmix_tizer);
                txt1.setText(block);
                LinearLayout layout = findViewById(R.id.filmix_tizer_panel);
                if (!block.equals("-")){
                    layout.setVisibility(View.VISIBLE);
                }
            }

        }catch (Exception ignored){}

        //country
        try{
            // 49 covers the label, both spans and "<a". The rest of the anchor's attributes are
            // skipped to its ">", so only the first linked country is read.
            int pos = res.indexOf("Страна:</span><span class=\"item-content\"><span><a");
            if (pos > 0){
                String block = res.substring(pos + 49);
                String value = block.substring(block.indexOf(">") + 1);
                int end = value.indexOf("<");
                value = Text.Beutifier.HTML(value.substring(0, end).trim());
                TextView txt1 = findViewById(R.id.filmix_country);
                txt1.setText(value);
                LinearLayout layout = findViewById(R.id.filmix_country_panel);
                layout.setVisibility(View.VISIBLE);
            }
        }catch (Exception ignored){}

        //year
        //itemprop="copyrightYear">
        try{
            // 27 is the length of the anchor start, and the attributes are skipped to ">". DESC is
            // created here, so the translation and actor steps append to a string that starts with
            // the year line.
            int pos = res.indexOf("<a itemprop=\"copyrightYear\"");
            if (pos > 0){
                String block = res.substring(pos + 27);
                String value = block.substring(block.indexOf(">") + 1);
                int end = value.indexOf("<");
                value = Text.Beutifier.HTML(value.substring(0, end).trim());
                TextView txt1 = findViewById(R.id.filmix_year);
                txt1.setText(value);
                LinearLayout layout = findViewById(R.id.filmix_year_panel);
                layout.setVisibility(View.VISIBLE);
                FilmYear = value;
                DESC = "Год: " + value + "<br/>";
            }
        }catch (Exception ignored){}

        //director
        try{
            // Each pass jumps past an href (written with a space before "="), reads the text after
            // itemprop="name"> (16 characters) up to "<", and continues from that "<". The loop
            // ends when no link is left inside the div. Two links give " A, B,", which the
            // trailing-comma cut and trim turn into "A, B".
            int pos = res.indexOf("Режиссер:</span><span class=\"item-content\">");
            if (pos > 0){
                String block = res.substring(pos + 43);
                int end = block.indexOf("</div>");
                block = block.substring(0, end);
                String directors = "";
                while (block.contains("href =\"")){
                    String link = block.substring(block.indexOf("href =\"")+7);
                    int quote = link.indexOf("\"");
                    link = link.substring(quote);
                    String name = link.substring(link.indexOf("itemprop=\"name\">") + 16 );
                    int nameEnd = name.indexOf("<");
                    link = name.substring(nameEnd);
                    name = name.substring(0, nameEnd).trim();
                    directors = directors + " " + name + ",";
                    block = link;
                }
                if (directors.endsWith(",")){
                    directors = directors.substring(0, directors.length() - 1);
                }
                directors = directors.trim();
                TextView txt1 = findViewById(R.id.filmix_directors);
                txt1.setText(directors.trim());
                if (directors.length() > 0){
                    LinearLayout layout = findViewById(R.id.filmix_directors_panel);
                    layout.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception ignored){}

        //translate
        try {
            // 42 is the label plus span markup. The translation is shown and added to DESC as its
            // own line.
            int pos = res.indexOf("Перевод:</span><span class=\"item-content\">");
            if (pos > 0){
                String block = res.substring(pos + 42);
                int end = block.indexOf("<");
                block = Text.Beutifier.HTML(block.substring(0, end).trim());
                TextView txt1 = findViewById(R.id.filmix_translate);
                txt1.setText(block);
                LinearLayout layout = findViewById(R.id.filmix_translate_panel);
                layout.setVisibility(View.VISIBLE);
                DESC += block +"<br/>";
            }
        }catch (Exception ignored){}

        //actors
        try {
            // The person lists are recreated on every parse, so names from an earlier page never
            // mix in.
            int pos = res.indexOf("В ролях:</span><span class=\"item-content\">");
            if (pos > 0){
                String block = res.substring(pos + 42);
                int end = block.indexOf("</div>");
                block = block.substring(0, end);
                String actors = "";
                PERSONS = new ArrayList<>();
                PERSONS_ID = new ArrayList<>();
                while (block.contains("href =\"")){
                    // The data-id is searched only up to this link's name, so a link without one
                    // never takes the next link's. The name is read from that same link below.
                    int idBound = block.indexOf("itemprop=\"name\">", block.indexOf("href =\""));
                    // The id is read from data-id=" (9 characters) up to the closing quote, but
                    // only when it lies between the block start and this link's name. Otherwise id
                    // stays empty.
                    int idPos = block.indexOf("data-id=\"");
                    String id = "";
                    if (idPos >= 0 && idPos < idBound){
                        id = block.substring(idPos + 9);
                        int idEnd = id.indexOf("\"");
                        id = id.substring(0, idEnd);
                    }
                    String link = block.substring(block.indexOf("href =\"")+7);
                    int quote = link.indexOf("\"");
                    link = link.substring(quote);
                    String name = link.substring(link.indexOf("itemprop=\"name\">") + 16 );
                    int nameEnd = name.indexOf("<");
                    link = name.substring(nameEnd);
                    name = name.substring(0, nameEnd).trim();
                    // Only actors with an id enter PERSONS, which keeps both lists index-aligned.
                    // Every name still goes into the visible comma list.
                    if (id.length() > 0){
                        PERSONS.add(name);
                        PERSONS_ID.add(id);
                    }
                    actors = actors + " " + name + ",";
                    block = link;
                }
                if (actors.endsWith(",")){
                    actors = actors.substring(0, actors.length() - 1);
                }
                TextView txt1 = findViewById(R.id.filmix_actors);
                txt1.setText(actors.trim());
                LinearLayout layout = findViewById(R.id.filmix_actors_panel);
                layout.setVisibility(View.VISIBLE);
                // The actor text still starts with a space at this point, so DESC gets " A, B"
                // after the translation line.
                DESC += actors;
            }
        }catch (Exception ignored){}

        //genres
        try{
            // This label has a space between the two spans, giving 40 characters. Genre links use
            // href=" without a space, and each pass takes the link text between ">" and "<", so
            // "Drama" and "Comedy" become "Drama, Comedy".
            int pos = res.indexOf("Жанр:</span> <span class=\"item-content\">");
            if (pos > 0){
                String block = res.substring(pos + 40);
                int end = block.indexOf("</div>");
                block = block.substring(0, end);
                String genres = "";
                while (block.contains("href=\"")){
                    int hrefPos = block.indexOf("href=\"");
                    String tag = block.substring(hrefPos);
                    String text = tag.substring(tag.indexOf(">") + 1);
                    int textEnd = text.indexOf("<");
                    block = text.substring(textEnd);
                    text = text.substring(0, textEnd).trim();
                    genres = genres + " " + text + ",";

                }
                if (genres.endsWith(",")){
                    genres = genres.substring(0, genres.length() - 1);
                }
                TextView txt1 = findViewById(R.id.filmix_genres);
                txt1.setText(genres.trim());
                LinearLayout layout = findViewById(R.id.filmix_genres_panel);
                layout.setVisibility(View.VISIBLE);
                // The trimmed genre list is saved for the storage entries written by the toggles
                // and SetCheck.
                GENRES = genres.trim();
            }
        }catch (Exception ignored){}

        //time
        try {
            // 40 is the label plus span markup; the duration text runs to the next tag.
            int pos = res.indexOf("Время:</span><span class=\"item-content\">");
            if (pos > 0){
                String block = res.substring(pos + 40);
                int end = block.indexOf("<");
                block = Text.Beutifier.HTML(block.substring(0, end).trim());
                TextView txt1 = findViewById(R.id.filmix_duration);
                txt1.setText(block);
                LinearLayout layout = findViewById(R.id.filmix_duration_panel);
                layout.setVisibility(View.VISIBLE);
            }
        }catch (Exception ignored){}

        //description
        try{
            // Line breaks become newlines before the HTML cleanup so they survive it. The longest
            // phrase is replaced first because it contains the shorter ones; swapping "на сайте"
            // first would stop it from ever matching. Removing "онлайн" last leaves the earlier
            // replacements intact.
            int pos = res.indexOf("<div class=\"full-story\">");
            if (pos > 0){
                String block = res.substring(pos + 24);
                int end = block.indexOf("</div>");
                block = Text.Beutifier.HTML(block.substring(0, end)
                        .replace("<br />", "\n")
                        .replace("Смотрите на сайте онлайн фильм", "Смотрите на Кино HD фильм")
                        .replace("на сайте", "на \"Кино HD\"")
                        .replace("сайте", "Кино HD")
                        .replace("онлайн", "").trim());
                TextView txt1 = findViewById(R.id.filmix_description);
                txt1.setText(block);
                LinearLayout layout = findViewById(R.id.filmix_description_panel);
                layout.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex){}

        //added_date
        try {
            // 38 is the marker length. The code then skips to the tag's closing quote and bracket,
            // so the value shown is the element's visible text, not its content attribute.
            int pos = res.indexOf("<meta itemprop=\"dateCreated\" content=\"");
            if (pos > 0){
                String block = res.substring(pos + 38);
                String value = block.substring(block.indexOf("\">") + 2);
                int end = value.indexOf("<");
                value = value.substring(0, end);
                TextView txt1 = findViewById(R.id.filmix_added);
                txt1.setText(value);
                LinearLayout layout = findViewById(R.id.filmix_added_panel);
                layout.setVisibility(View.VISIBLE);
            }
        }catch (Exception ignored){}

        //screens
        try {
            // Every screenshot in the list is collected for the viewer, but only the first three
            // are shown in image views. Paths are made absolute with Domain.Get and moved to the
            // large variant, so "/s/thumbs/w220/a_small.jpg" becomes the domain plus
            // "/s/big/a_original.jpg".
            int pos = res.indexOf("<ul class=\"frames-list\">");
            if (pos > 0) {
                String block = res.substring(pos);
                int end = block.indexOf("</ul>");
                block = block.substring(0, end);
                int screenIndex = 0;
                while (block.contains("<img src=\"")) {
                    String link = block.substring(block.indexOf("<img src=\"") + 10);
                    int quote = link.indexOf("\"");
                    String rest = link.substring(quote);
                    link = Domain.Get(this) + link.substring(0, quote);
                    block = rest;
                    IMAGES.add(link.replace("thumbs/w220", "big").replace("_small.jpg", "_original.jpg"));
                    switch (screenIndex) {
                        case 0:
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                ImageView f1 = findViewById(R.id.filmix_screen_1);
                                f1.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(link)
                                        .error(R.drawable.null_poster)
                                        .into((ImageView) findViewById(R.id.filmix_screen_1));
                            }
                            break;
                        case 1:
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                ImageView f2 = findViewById(R.id.filmix_screen_2);
                                f2.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(link)
                                        .error(R.drawable.null_poster)
                                        .into((ImageView) findViewById(R.id.filmix_screen_2));
                            }
                            break;
                        case 2:
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                ImageView f3 = findViewById(R.id.filmix_screen_3);
                                f3.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(link)
                                        .error(R.drawable.null_poster)
                                        .into((ImageView) findViewById(R.id.filmix_screen_3));
                            }
                            break;
                    }
                    screenIndex++;
                }
                // The strip is shown once the list marker exists, even if it held no images.
                HorizontalScrollView scrollView = findViewById(R.id.filmix_screen_panel);
                scrollView.setVisibility(View.VISIBLE);
            }
        }catch (Exception ignored){ }


        //data-id="comments"><a rel="nofollow" href="
        try {
            // 43 is the length of the comments tab marker up to its href quote. Because the field
            // is static, it is reset to null when the tab is missing, so a value from an earlier
            // page doesn't carry over.
            int pos = res.indexOf("data-id=\"comments\"><a rel=\"nofollow\" href=\"");
            if (pos > 0) {
                String block = res.substring(pos + 43);
                int end = block.indexOf("\"");
                COMMENTS_URI = block.substring(0, end).trim();
            } else {
                COMMENTS_URI = null;
            }
        }catch (Exception ignored){ }

        //data-id="reviews"><a rel="nofollow" href="
        try {
            // Same as the comments tab; the reviews marker is one character shorter, hence 42.
            int pos = res.indexOf("data-id=\"reviews\"><a rel=\"nofollow\" href=\"");
            if (pos > 0) {
                String block = res.substring(pos + 42);
                int end = block.indexOf("\"");
                REVIEW_URI = block.substring(0, end).trim();
            } else {
                REVIEW_URI = null;
            }
        }catch (Exception ignored){ }

        // 31 is the length of the article marker, and the ID runs to the next quote; for example
        // "…news-123\"" gives ID "123" and FilmID "f_123". The later steps in this block need that
        // ID, so they sit in the same try block.
        try {
            String block = res.substring(res.indexOf("<article class=\"fullstory news-") + 31);
            int end = block.indexOf("\"");
            ID = block.substring(0, end).trim();
            FilmID = "f_" + ID;
            // Episode data is fetched only for series and only when notifications are on, because
            // only the notification menu and its stored entries use it.
            if (TYPE.equals("S")){
                if (Settings.NOTIFICATIONS_STATE.get(this)){
                    UpdateEpisodes();
                }
            }
            // Each list button starts in its filled state when FilmID is already stored, so the
            // click handlers' toggles begin from the stored state.
            if (Sql.Profile.Favourites.exists(FilmID)){
                _fav_btn.setImageResource(R.drawable.a_heart);
            }
            if (Sql.Profile.NextList.exists(FilmID)){
                _eye_btn.setImageResource(R.drawable.eye_light);
            }
            if (Sql.Profile.History.exists(FilmID)){
                _check_btn.setImageResource(R.drawable.check_all);
            }
        }catch (Exception ignored){ }

        try {
            // The value starts two characters after the marker and ends at the next single quote.
            // It is then passed through Decoder.Decode before being stored.
            int pos = res.indexOf("trailerVideoLink5 =");
            if (pos > 0){
                String block = res.substring(pos + 21).trim();
                int end = block.indexOf("'");
                TRAILER = block.substring(0, end).trim();
                TRAILER = Decoder.Decode(TRAILER);
            }
        }catch (Exception e){}


        //<div id="careers-actor" class="slider slider-main">
        try {
            // Reads up to five related entries from the careers slider. For each one it takes the
            // link, the image and the film-name text (23 is that div marker's length), then
            // continues from the end of the name.
            int pos = res.indexOf("<div id=\"careers-actor\" class=\"slider slider-main\">");
            if (pos > 0) {
                String block = res.substring(pos);
                int end = block.indexOf("</ul>");
                block = block.substring(0, end);
                int actorCount = 0;
                while (block.contains("href=\"")) {
                    actorCount++;
                    String link = block.substring(block.indexOf("href=\"") + 6);
                    int quote = link.indexOf("\"");
                    String href = link.substring(0, quote);
                    link = link.substring(quote);
                    int pictureStart = link.indexOf("<img src=\"");
                    link = link.substring(pictureStart + 10);
                    quote = link.indexOf("\"");
                    String img = link.substring(0, quote);
                    link = link.substring(quote);
                    // Relative image paths get the domain prefix; absolute ones are used as they
                    // are.
                    if (img.startsWith("/")){
                        img = Domain.Get(this) + img;
                    }
                    int nameStart = link.indexOf("<div class=\"film-name\">");
                    link = link.substring(nameStart + 23);
                    int end1 = link.indexOf("<");
                    block = link.substring(end1);
                    String name = link.substring(0, end1);
                    // Entries past the fifth are still read but match no case and are skipped.
                    // Each panel's tag holds the entry's href, which on_item_click opens.
                    switch (actorCount) {
                        case 1: {
                            TextView txt1 = findViewById(R.id.t_1);
                            txt1.setText(name);
                            ImageView image = findViewById(R.id.p_1);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                image.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(img)
                                        .error(R.drawable.null_poster)
                                        .into(image);
                            }
                            LinearLayout layout = findViewById(R.id.n_1);
                            layout.setTag(href);
                        }
                        break;
                        case 2: {
                            TextView txt1 = findViewById(R.id.t_2);
                            txt1.setText(name);
                            ImageView image = findViewById(R.id.p_2);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                image.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(img)
                                        .error(R.drawable.null_poster)
                                        .into(image);
                            }
                            LinearLayout layout = findViewById(R.id.n_2);
                            layout.setTag(href);
                        }
                        break;
                        case 3: {
                            TextView txt1 = findViewById(R.id.t_3);
                            txt1.setText(name);
                            ImageView image = findViewById(R.id.p_3);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                image.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(img)
                                        .error(R.drawable.null_poster)
                                        .into(image);
                            }
                            LinearLayout layout = findViewById(R.id.n_3);
                            layout.setTag(href);
                        }
                        break;
                        case 4: {
                            TextView txt1 = findViewById(R.id.t_4);
                            txt1.setText(name);
                            ImageView image = findViewById(R.id.p_4);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                image.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(img)
                                        .error(R.drawable.null_poster)
                                        .into(image);
                            }
                            LinearLayout layout = findViewById(R.id.n_4);
                            layout.setTag(href);
                        }
                        break;
                        case 5: {
                            TextView txt1 = findViewById(R.id.t_5);
                            txt1.setText(name);
                            ImageView image = findViewById(R.id.p_5);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                image.setVisibility(View.GONE);
                            } else {
                                Picasso.with(ProfileFilmix.this)
                                        .load(img)
                                        .error(R.drawable.null_poster)
                                        .into(image);
                            }
                            LinearLayout layout = findViewById(R.id.n_5);
                            layout.setTag(href);
                        }
                        break;
                    }
                }
            }

        }catch (Exception ignored){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix_profile, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    /**
     * Every branch falls through to super, and Up navigation is handled separately in
     * onSupportNavigateUp.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The search term is the original title when present, else the page title. Setting
            // DEFAULT_PLAY_ACTION to 1 marks the next source choice as a cast, just as play stores
            // 0 and download stores 2.
            case R.id.filmix_menu_cast_to_tv:{
                String Q = FILM_TITLE;
                if (O_FilmName == null){
                    O_FilmName = "";
                }
                if (O_FilmName.length() > 0){
                    Q = O_FilmName;
                }
                // An empty list from Cast.Get means there is no player to cast with, so only a
                // notice is shown.
                if (Cast.Get(this).size() < 1){
                    new MaterialDialog.Builder(this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                }else {
                    // When Cast.Has reports a usable player, the search starts at once. Otherwise
                    // the user picks one from Cast.Get, and it is saved as DEFAULT_CAST_PLAYER
                    // before the same search.
                    if(Cast.Has(this)){
                        Settings.DEFAULT_PLAY_ACTION.set(this, 1);
                        // With the beta search, VideoSources.Search does the source lookup and the
                        // page is marked watched under "Filmix". Without it, on_play_checked
                        // applies the default-source setting.
                        if (Settings.BETA_SEARCH.get(this)){
                            VideoSources.Search(this, Q, FilmYear, R_FilmName, TYPE,URI);
                            SetCheck("Filmix");
                        }else {
                            on_play_checked();
                        }
                    }else {
                        final String finalQ = Q;
                        new MaterialDialog.Builder(this)
                                .items(Cast.Get(this))
                                .title(R.string.choose_cast_player)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        Settings.DEFAULT_CAST_PLAYER.set(ProfileFilmix.this, text.toString());
                                        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 1);
                                        if (Settings.BETA_SEARCH.get(ProfileFilmix.this)){
                                            VideoSources.Search(ProfileFilmix.this, finalQ, FilmYear, R_FilmName, TYPE, URI);
                                            ProfileFilmix.this.SetCheck("Filmix");
                                        }else {
                                            ProfileFilmix.this.on_play_checked();
                                        }
                                    }
                                })
                                .show();
                    }

                }


            } break;
            case R.id.filmix_menu_comments:{
                if (COMMENTS_URI == null) {
                    Toast.makeText(this, R.string.filmix_profile_comments_empty, Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(ProfileFilmix.this, CommentsFilmix.class);
                    intent.putExtra("u", COMMENTS_URI);
                    intent.putExtra("t", FILM_TITLE);
                    startActivity(intent);
                }
            } break;
            // Turns the series notification on or off, keeping a counter in settings capped at 10
            // entries. Adding needs the episode data from UpdateEpisodes; the stored call passes
            // season (index 1) before episode (index 0), then date and id.
            case R.id.filmix_menu_notification:{
                if (Settings.NOTIFICATIONS_STATE.get(this)){
                    if (Sql.Notification.Serials.exists(ID)){
                        Sql.Notification.Serials.remove(ID);
                        Settings.NOTIFICATIONS_COUNT.set(this, Settings.NOTIFICATIONS_COUNT.get(this) - 1);
                    }else {
                        if (Settings.NOTIFICATIONS_COUNT.get(this) >= 10){
                            Toast.makeText(this, R.string.service_limit_error, Toast.LENGTH_SHORT).show();
                        }else {
                            if (SERIAL_EPISODE_INFO.size() > 0){
                                Sql.Notification.Serials.set(ID, LINK_WOTHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                Settings.NOTIFICATIONS_COUNT.set(this, Settings.NOTIFICATIONS_COUNT.get(this) + 1);
                            }
                        }
                    }
                }else {
                    Toast.makeText(this, R.string.service_disabled_error, Toast.LENGTH_SHORT).show();
                }
            } break;
            case R.id.filmix_menu_reviews:{
                if (REVIEW_URI == null) {
                    Toast.makeText(this, R.string.filmix_profile_review_empty, Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(ProfileFilmix.this, ReviewsFilmix.class);
                    intent.putExtra("u", REVIEW_URI);
                    intent.putExtra("t", FILM_TITLE);
                    startActivity(intent);
                }
            } break;
            case R.id.menu_create_shortcut:{
                PinShortcut();
            } break;
            // With a known film database id the page opens directly; otherwise the film database
            // is searched by the URL-encoded R_FilmName.
            case R.id.menu_open_kp:{
                String uri;
                if (KPID != null){uri = String.format("https://www.kinopoisk.ru/film/%s", KPID);}
                else{uri = String.format("https://www.kinopoisk.ru/index.php?kp_query=%s", Uri.encode(R_FilmName));}
                WebLauncher.Open(this, uri);
            }break;
            case R.id.menu_open_site:{
                WebLauncher.Open(this, URI);
            }break;
            case R.id.menu_open_yt:{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/results?search_query="+R_FilmName));
                startActivity(intent);
            }break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the poster (made absolute if relative), scales it to 128×128 and builds the shortcut
     * from it. A failed load still pins a shortcut, with a null bitmap.
     */
    private void PinShortcut() {
        String img = POSTER;
        if (img.startsWith("/")) {
            img = String.format("%s%s", Domain.Get(this), img);
        }

        Ion.with(this)
                .load(img)
                .noCache()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (e == null){
                            Bitmap icon = Bitmap.createScaledBitmap(result, 128, 128, true);
                            AddShortcut(icon);
                        }else {
                            Log.e("err", e.getMessage() + "/");
                            AddShortcut(null);
                        }
                    }
                });
    }

    /**
     * The circle crop is guarded so that a transform error keeps the square bitmap. A null bitmap
     * falls back to the null_poster resource as the icon.
     */
    private void AddShortcut(Bitmap bmp){
        try {
            CircleTransform circleTransform = new CircleTransform();
            bmp = circleTransform.transform(bmp);
        }catch (Exception e) {
            Log.e("profile", "icon_transform_error");
        }
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            // The shortcut's intent carries the page address as "u", so onCreate takes its extra
            // branch when the shortcut is launched. The id "id"+FilmID is stable for each page.
            ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(this, "id"+FilmID)
                    .setIntent(new Intent(ProfileFilmix.this, ProfileFilmix.class)
                            .setAction(Intent.ACTION_MAIN)
                            .putExtra("u", URI)
                    )
                    .setShortLabel(FILM_TITLE)
                    .setLongLabel(FILM_TITLE)
                    .setIcon(bmp != null ? IconCompat.createWithBitmap(bmp) : IconCompat.createWithResource(this, R.drawable.null_poster))
                    .build();

            ShortcutManagerCompat.requestPinShortcut(this, shortcutInfo,
                    null);
        }else {
            Toast.makeText(this, R.string.shortcut_launcher_err, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Sends a positive vote for ID. The reply's "error" object carries the updated vote counts and
     * percentages, which refresh the same views and slider that Parse set, using the same 160 dp
     * scaling. Any parse failure leaves the views unchanged.
     */
    public void on_filmix_rating_up(View view) {
        Ion.with(ProfileFilmix.this)
                .load(Domain.Get(this)+"/engine/ajax/rating.php?go_rate=1&news_id="+ID+"&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            JSONObject object = new JSONObject(result.getResult())
                                    .getJSONObject("error");
                            String po = object.getString("p_votes");
                            String n = object.getString("n_votes");
                            String pp = object.getString("p_rate");
                            String pn = object.getString("n_rate");
                            TextView txt = findViewById(R.id.filmix_negative_percentage);
                            txt.setText(String.format("%s%%", pn.trim()));
                            int percent = Integer.parseInt(pn);
                            View view = findViewById(R.id.filmix_negative_slider);
                            percent = (percent*160) / 100;
                            final float scale = getResources().getDisplayMetrics().density;
                            int pixels = (int) (percent * scale + 0.5f);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            view.setLayoutParams(params);
                            TextView txt1 = findViewById(R.id.filmix_prositive_percentage);
                            txt1.setText(String.format("%s%%", pp.trim()));
                            TextView txt2 = findViewById(R.id.filmix_negative);
                            txt2.setText(n);
                            TextView txt3 = findViewById(R.id.filmix_prositive);
                            txt3.setText(po);
                        }catch (Exception ignored){}
                    }
                });
    }

    /**
     * Same as the positive vote except go_rate is -1.
     */
    public void on_filmix_rating_down(View view) {
        Ion.with(ProfileFilmix.this)
                .load(Domain.Get(this)+"/engine/ajax/rating.php?go_rate=-1&news_id="+ID+"&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            JSONObject object = new JSONObject(result.getResult())
                                    .getJSONObject("error");
                            String po = object.getString("p_votes");
                            String n = object.getString("n_votes");
                            String pp = object.getString("p_rate");
                            String pn = object.getString("n_rate");
                            TextView txt = findViewById(R.id.filmix_negative_percentage);
                            txt.setText(String.format("%s%%", pn.trim()));
                            int percent = Integer.parseInt(pn);
                            View view = findViewById(R.id.filmix_negative_slider);
                            percent = (percent*160) / 100;
                            final float scale = getResources().getDisplayMetrics().density;
                            int pixels = (int) (percent * scale + 0.5f);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            view.setLayoutParams(params);
                            TextView txt1 = findViewById(R.id.filmix_prositive_percentage);
                            txt1.setText(String.format("%s%%", pp.trim()));
                            TextView txt2 = findViewById(R.id.filmix_negative);
                            txt2.setText(n);
                            TextView txt3 = findViewById(R.id.filmix_prositive);
                            txt3.setText(po);
                        }catch (Exception ignored){}
                    }
                });
    }

    /**
     * Stores play action 0 and shows the trailer using the title, the lookup's id (null until the
     * lookup matches) and the decoded page trailer.
     */
    public void on_trailer_click(View view) {
        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 0);
        Trailer.Show(this, FILM_TITLE, KPID, TRAILER);
    }

    /**
     * Posts the page ID to the episode endpoint. The first key under message.episodes is taken as
     * the season number and its array is listed in a dialog.
     */
    public void on_episodes_info_click(View view) {
        Ion.with(this)
                .load("POST", Domain.Get(this) + "/api/episodes/get")
                .noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(this)).getHost())
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent",AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            String res = result.getResult();
                            try {
                                JSONObject object = new JSONObject(res)
                                        .getJSONObject("message")
                                        .getJSONObject("episodes");
                                String name = object.names().get(0).toString();
                                JSONArray array = object.getJSONArray(name);
                                String data = "";
                                for (int i = 0; i < array.length(); i++) {
                                    // A non-empty "sd" value marks an upcoming episode and shows
                                    // it in bold with that value. Each entry then adds its "n" and
                                    // "d" fields on separate lines.
                                    if (array.getJSONObject(i).getString("sd").length() > 0){
                                        data += "<b>"+array.getJSONObject(i).getString("e")+" серия, осталось "+array.getJSONObject(i).getString("sd")+"</b>";
                                    }else {
                                        data += array.getJSONObject(i).getString("e")+" серия";
                                    }
                                    data += "<br/>"+array.getJSONObject(i).getString("n");
                                    data += "<br/>"+array.getJSONObject(i).getString("d")+"<br/> <br/>";
                                }
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .content(Html.fromHtml(data))
                                        .title(name + " сезон")
                                        .positiveText(R.string.ok_button)
                                        .show();

                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                        }else {
                            Log.e("e", e.getMessage() + "/");
                        }
                    }
                });
    }

    /**
     * Same flow as play, but it stores action 2 so the chosen source treats it as a download.
     */
    public void on_download_clicked(View view) {
        String Q = FILM_TITLE;
        if (O_FilmName == null){
            O_FilmName = "";
        }
        if (O_FilmName.length() > 0){
            Q = O_FilmName;
        }
        Settings.DEFAULT_PLAY_ACTION.set(this, 2);
        if (Settings.BETA_SEARCH.get(this)){
            VideoSources.Search(this, Q, FilmYear, R_FilmName, TYPE,URI);
            SetCheck("Filmix");
        }else {
            on_play_checked();
        }
    }

    /**
     * Always ends with one history entry for FilmID recording the given service. An existing entry
     * is removed first so the new service replaces it, and the check icon is set filled.
     */
    private void SetCheck(String service){
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", service);
            _check_btn.setImageResource(R.drawable.check_all);
        }else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", service);
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * Opens a source according to the VIDEO_SOURCES_DEFAULT setting. The "always ask" value lists
     * SERVICES; each other value launches that source directly and marks history with its name
     * first.
     */
    public void on_play_checked(){
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(ProfileFilmix.this)){
            // The chooser shows SERVICES as it is right now; before GetKPID answers, the list has
            // no items.
            case "Всегда спрашивать":{
                new MaterialDialog.Builder(ProfileFilmix.this)
                        .title(R.string.change_source)
                        .items(SERVICES)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (text.toString()) {
                                    case "Filmix":{
                                        SetCheck("Filmix");
                                        Intent intent0 = new Intent(ProfileFilmix.this, Filmix.class);
                                        intent0.putExtra("u", URI);
                                        intent0.putExtra("t", R_FilmName);
                                        startActivity(intent0);
                                    }
                                    break;
                                    // The Moonwalk player needs a separate plugin app. Without it,
                                    // the user is offered the store page, and if no app handles
                                    // the market scheme, the web store page opens instead.
                                    case "Moonwalk": {
                                        if (MOONWALK_URI.length() > 0) {
                                            if(Launchers.checkMW(ProfileFilmix.this)){
                                                SetCheck("Moonwalk");
                                                Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI, R_FilmName);
                                            }else {
                                                new MaterialDialog.Builder(ProfileFilmix.this)
                                                        .title(R.string.profile_plugin_not_exist)
                                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                                        .positiveText(R.string.profile_yes_btn)
                                                        .negativeText(R.string.profile_no_btn)
                                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                if (which == DialogAction.POSITIVE){
                                                                    try {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                                                    } catch (ActivityNotFoundException anfe) {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                                    // Zona gets the search title, the year and a series flag taken
                                    // from TYPE.
                                    case "Zona":
                                        boolean serial;
                                        if (TYPE.equals("S")) {
                                            serial = true;
                                        } else {
                                            serial = false;
                                        }
                                        SetCheck("Zona");
                                        Intent intent13 = new Intent(ProfileFilmix.this, Zona.class);
                                        intent13.putExtra("u", R_FilmName);
                                        intent13.putExtra("y", FilmYear);
                                        intent13.putExtra("s", serial);
                                        startActivity(intent13);
                                        break;
                                    case "HDGo":{
                                        SetCheck("HDGo");
                                        Intent intent1 = new Intent(ProfileFilmix.this, HDGO.class);
                                        intent1.putExtra("t", R_FilmName);
                                        intent1.putExtra("kpid", KPID);
                                        startActivity(intent1);
                                    }
                                    break;
                                    case "Kodik":{
                                        SetCheck("Kodik");
                                        Intent intent12 = new Intent(ProfileFilmix.this, Kodik.class);
                                        intent12.putExtra("t", R_FilmName);
                                        intent12.putExtra("kp", KPID);
                                        startActivity(intent12);
                                    }
                                    break;
                                    case "VideoFrame":{
                                        SetCheck("VideoFrame");
                                        Intent intent3 = new Intent(ProfileFilmix.this, VideoFrame.class);
                                        intent3.putExtra("t", R_FilmName);
                                        intent3.putExtra("kp", KPID);
                                        startActivity(intent3);
                                    }
                                    break;
                                    case "Kinokiwi":{
                                        SetCheck("Kinokiwi");
                                        Intent intent4 = new Intent(ProfileFilmix.this, Kinokiwi.class);
                                        intent4.putExtra("ru", R_FilmName);
                                        intent4.putExtra("y", FilmYear);
                                        intent4.putExtra("en", O_FilmName);
                                        startActivity(intent4);
                                    }
                                    break;
                                    case "Onlainfilm":{
                                        SetCheck("Onlainfilm");
                                        Intent intent5 = new Intent(ProfileFilmix.this, Onlainfilm.class);
                                        intent5.putExtra("ru", R_FilmName);
                                        startActivity(intent5);
                                    }
                                    break;
                                }
                            }
                        })
                        .show();
            }
            break;
            // These case labels must match the setting's stored values exactly; any other value
            // opens nothing.
            case "Filmix (рекомендуем)":{
                SetCheck("Filmix");
                Intent intent0 = new Intent(ProfileFilmix.this, Filmix.class);
                intent0.putExtra("u", URI);
                intent0.putExtra("t", R_FilmName);
                startActivity(intent0);
            }
            break;
            case "Moonwalk":{
                if (MOONWALK_URI != null && MOONWALK_URI.length() > 0){
                    if(Launchers.checkMW(ProfileFilmix.this)){
                        SetCheck("Moonwalk");
                        Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI, R_FilmName);
                    }else {
                        new MaterialDialog.Builder(ProfileFilmix.this)
                                .title(R.string.profile_plugin_not_exist)
                                .content(R.string.profile_mw_plguin_not_exist_message)
                                .positiveText(R.string.profile_yes_btn)
                                .negativeText(R.string.profile_no_btn)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (which == DialogAction.POSITIVE){
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                            }
                                        }
                                    }
                                })
                                .show();
                    }
                }else {
                    Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }
            }break;
            case "Zona":{
                SetCheck("Zona");
                boolean serial;
                if (TYPE.equals("S")){serial = true;}else{serial = false;}
                Intent intent13 = new Intent(ProfileFilmix.this, Zona.class);
                intent13.putExtra("u", R_FilmName);
                intent13.putExtra("y", FilmYear);
                intent13.putExtra("s", serial);
                startActivity(intent13);
            }
            break;
            case "HDGo":{
                SetCheck("HDGo");
                Intent intent1 = new Intent(ProfileFilmix.this, HDGO.class);
                intent1.putExtra("t", R_FilmName);
                intent1.putExtra("kpid", KPID);
                startActivity(intent1);
            }
            break;
            case "Kodik":{
                SetCheck("Kodik");
                Intent intent12 = new Intent(ProfileFilmix.this, Kodik.class);
                intent12.putExtra("t", R_FilmName);
                intent12.putExtra("kp", KPID);
                startActivity(intent12);
            }
            break;
            case "VideoFrame":{
                SetCheck("VideoFrame");
                Intent intent3 = new Intent(ProfileFilmix.this, VideoFrame.class);
                intent3.putExtra("t", R_FilmName);
                intent3.putExtra("kp", KPID);
                startActivity(intent3);
            }
            break;
            case "Kinokiwi":{
                SetCheck("Kinokiwi");
                Intent intent4 = new Intent(ProfileFilmix.this, Kinokiwi.class);
                intent4.putExtra("ru", R_FilmName);
                intent4.putExtra("y", FilmYear);
                intent4.putExtra("en", O_FilmName);
                startActivity(intent4);
            }
            break;
            case "Onlainfilm":{
                SetCheck("Onlainfilm");
                Intent intent5 = new Intent(ProfileFilmix.this, Onlainfilm.class);
                intent5.putExtra("ru", R_FilmName);
                startActivity(intent5);
            }
            break;
        }
    }

    /**
     * Looks up the title asynchronously. A match sets KPID and MOONWALK_URI and offers seven
     * sources; no match offers four. All SERVICES changes run on the main thread, where
     * on_play_checked reads the list.
     */
    private void GetKPID() {
        Request request = new Request.Builder()
                .url("http://visearch.info/get-film?title="+Uri.encode(R_FilmName))
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("err", e.getMessage() +"/");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure offers only three sources, and only if nothing has
                        // been added yet.
                        if (SERVICES.size() == 0){
                            SERVICES.add("Filmix");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Zona");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                if(response.isSuccessful()){
                    String body = null;
                    try {
                        // The body is read on the OkHttp thread. A failed read leaves reply null,
                        // the JSON parse below throws, and the four-item fallback is used.
                        body = response.body().string();
                    } catch (Exception ignored) {
                    }
                    final String reply = body;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                try {
                                    JSONObject json = new JSONObject(reply);
                                    // Only a true "founded" flag reads the result object. Missing
                                    // keys throw and fall to the size-guarded fallback.
                                    if (json.getBoolean("founded")){
                                        json = json.getJSONObject("result");
                                        KPID = json.getString("kinopoisk_id");
                                        MOONWALK_URI = json.getString("iframe_url");
                                        SERVICES.add("Filmix");
                                        SERVICES.add("HDGo");
                                        SERVICES.add("Kinokiwi");
                                        SERVICES.add("Kodik");
                                        SERVICES.add("Moonwalk");
                                        SERVICES.add("Onlainfilm");
                                        SERVICES.add("Zona");
                                    }else {
                                        SERVICES.add("Filmix");
                                        SERVICES.add("Kinokiwi");
                                        SERVICES.add("Onlainfilm");
                                        SERVICES.add("Zona");
                                    }
                                }catch (Exception ignored){
                                    if (SERVICES.size() == 0){
                                        SERVICES.add("Filmix");
                                        SERVICES.add("Kinokiwi");
                                        SERVICES.add("Onlainfilm");
                                        SERVICES.add("Zona");
                                    }
                                }
                            }catch (Exception e){
                                if (SERVICES.size() == 0){
                                    SERVICES.add("Filmix");
                                    SERVICES.add("Kinokiwi");
                                    SERVICES.add("Onlainfilm");
                                    SERVICES.add("Zona");
                                }
                            }
                        }
                    });
                }else {
                    // A non-success response is closed without reading, and the four-item list is
                    // used if SERVICES is still empty.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (SERVICES.size() == 0){
                                SERVICES.add("Filmix");
                                SERVICES.add("Kinokiwi");
                                SERVICES.add("Onlainfilm");
                                SERVICES.add("Zona");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores play action 0 and then follows the same search or default-source path as download and
     * cast.
     */
    public void on_play_clicked(View view) {
        String Q = FILM_TITLE;
        if (O_FilmName == null){
            O_FilmName = "";
        }
        if (O_FilmName.length() > 0){
            Q = O_FilmName;
        }
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        if (Settings.BETA_SEARCH.get(this)){
            VideoSources.Search(this, Q, FilmYear, R_FilmName, TYPE, URI);
            SetCheck("Filmix");
        }else {
            on_play_checked();
        }
    }

    public void on_torrent_finder_click(View view) {
        Launchers.Torrent(ProfileFilmix.this, R_FilmName, TYPE);
    }

    /**
     * Toggles the next-to-watch entry for FilmID and switches the eye icon to match.
     */
    public void on_eye_clicked(View view) {
        if (Sql.Profile.NextList.exists(FilmID)){
            Sql.Profile.NextList.remove(FilmID);
            _eye_btn.setImageResource(R.drawable.eye_outline);
        }else {
            Sql.Profile.NextList.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
            _eye_btn.setImageResource(R.drawable.eye_light);
        }
    }

    /**
     * Toggles the favourite entry for FilmID and switches the heart icon to match.
     */
    public void on_heart_clicked(View view) {
        if (Sql.Profile.Favourites.exists(FilmID)){
            Sql.Profile.Favourites.remove(FilmID);
            _fav_btn.setImageResource(R.drawable.a_heart_outline);
        }else {
            Sql.Profile.Favourites.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
            _fav_btn.setImageResource(R.drawable.a_heart);
        }
    }

    /**
     * Unlike SetCheck, this toggles: a stored history entry is removed and the icon is cleared. A
     * new entry is recorded with the "Filmix" service.
     */
    public void on_check_clicked(View view) {
        if (Sql.Profile.History.exists(FilmID)){
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        }else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * The view's tag is parsed as the start index into IMAGES, so the tags must be numbers within
     * the list's range.
     */
    public void on_image_clicked(View v) {
        int p = Integer.parseInt(v.getTag().toString());
        new ImageViewer.Builder(this, IMAGES)
                .setStartPosition(p)
                .show();
    }

    /**
     * Replaces the episode list and posts the page ID to the episode endpoint. The last element of
     * "message" is taken as the newest episode, and its fields fill indexes 0–3. An existing
     * notification entry is removed and rewritten so it holds this latest episode.
     */
    private void UpdateEpisodes(){
        SERIAL_EPISODE_INFO = new ArrayList<>();
        Ion.with(this)
                .load("POST", Domain.Get(this) + "/api/movies/get_episodes")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent",AnyHelper.RNDUserAgent(ProfileFilmix.this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null){
                            try {
                                JSONArray array = new JSONObject(result.getResult()).getJSONArray("message");
                                JSONObject object = array.getJSONObject( array.length()-1);
                                SERIAL_EPISODE_INFO.add(object.getString("episode"));
                                SERIAL_EPISODE_INFO.add(object.getString("season"));
                                SERIAL_EPISODE_INFO.add(object.getString("date"));
                                SERIAL_EPISODE_INFO.add(object.getString("id"));
                                if (Sql.Notification.Serials.exists(ID)){
                                    Sql.Notification.Serials.remove(ID);
                                    Sql.Notification.Serials.set(ID, LINK_WOTHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                }
                            }catch (Exception ex){
                                Log.e("ex", ex.getMessage() + "/");
                            }
                        }else {
                            Log.e("e", e.getMessage() + "/");
                        }
                    }
                });
    }

    /**
     * Does nothing when no actor had a data-id. Choosing a name loads that person by the id at the
     * same index.
     */
    public void on_person_click(View view) {
        if (PERSONS.size() > 0){
            new MaterialDialog.Builder(this)
                    .title(R.string.actors)
                    .items(PERSONS)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            String id = PERSONS_ID.get(position);
                            GetPersonInfo(id);
                        }
                    })
                    .cancelable(true)
                    .show();
        }
    }

    /**
     * Posts the person id and fills the person_info layout from the "message" object, with the
     * film titles and addresses kept in two index-aligned lists. The dialog's negative button
     * opens the film list.
     */
    private void GetPersonInfo(String id){
        Ion.with(ProfileFilmix.this)
                .load("POST", Domain.Get(ProfileFilmix.this) + "/api/person/short_info")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(ProfileFilmix.this)).getHost())
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("id", id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            if (e == null){
                                JSONObject object = new JSONObject(result.getResult());
                                object = object.getJSONObject("message");
                                View group = getLayoutInflater().inflate(R.layout.person_info, null);
                                TextView person_name = group.findViewById(R.id.person_name);
                                TextView person_orig_name = group.findViewById(R.id.person_orig_name);
                                TextView person_bday = group.findViewById(R.id.person_bday);
                                TextView person_career = group.findViewById(R.id.person_career);
                                TextView person_location = group.findViewById(R.id.person_location);
                                TextView person_age = group.findViewById(R.id.person_age);
                                ImageView person_image = group.findViewById(R.id.person_image);
                                JSONArray array = object.getJSONArray("movies");
                                final ArrayList<String> movies = new ArrayList<>();
                                final ArrayList<String> movies_uri = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object1 = array.getJSONObject(i);
                                    movies.add(object1.getString("title"));
                                    movies_uri.add(object1.getString("url"));
                                }
                                person_age.setText(String.format("%s, %s", object.getString("age_text"), object.getString("zodiak")));
                                person_bday.setText(String.format("%s", object.getString("birth")));
                                person_career.setText(object.getString("career"));
                                person_location.setText(object.getString("birth_place"));
                                person_name.setText(object.getString("name"));
                                person_orig_name.setText(object.getString("original_name"));
                                if (Settings.DISABLE_IMAGES.get(ProfileFilmix.this)){
                                    person_image.setVisibility(View.GONE);
                                }else {
                                    Picasso.with(ProfileFilmix.this)
                                            .load(object.getString("poster"))
                                            .transform(new CircleTransform())
                                            .error(R.drawable.noavatar)
                                            .into(person_image);
                                }
                                // The inner callback needs an effectively final reference to the
                                // person object to read the name.
                                final JSONObject finalObject = object;
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .customView(group, true)
                                        .negativeText(R.string.with_acot)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    new MaterialDialog.Builder(ProfileFilmix.this)
                                                            .title(finalObject.getString("name"))
                                                            .items(movies)
                                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                                @Override
                                                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                                                    // The chosen film opens in a new instance of this
                                                                    // screen and this one finishes. The new instance's
                                                                    // Parse then overwrites the shared static fields.
                                                                    Intent intent = new Intent(ProfileFilmix.this, ProfileFilmix.class);
                                                                    intent.putExtra("u", movies_uri.get(position));
                                                                    ProfileFilmix.this.startActivity(intent);
                                                                    ProfileFilmix.this.finish();
                                                                }
                                                            })
                                                            .show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }catch (Exception ex){
                            Log.e("err", ex.getMessage() + "/");
                        }
                    }
                });
    }


    /**
     * The tag is the related item's href set in Parse. A panel that was never filled has no tag,
     * so toString throws and the toast is shown instead.
     */
    public void on_item_click(View view) {
        try {
            String selected = view.getTag().toString();
            Intent intent = new Intent(ProfileFilmix.this, ProfileFilmix.class);
            intent.putExtra("u", selected);
            startActivity(intent);
            finish();
        }catch (Exception e){
            Toast.makeText(this, R.string.object_link_missing, Toast.LENGTH_SHORT).show();
        }
    }
}
