/*
 * Shows one film page. onCreate takes the page address, GetIt downloads the page with login
 * cookies, and Parse scrapes it by string search into views and into the fields that playback,
 * download and the menus read later. Parse then calls GetYoho, and ParseYoho turns its reply into
 * the ordered SERVICES list plus MOONWALK_URI, HDGO_URI and KPID; a background thread runs WorkKP
 * for outside ratings. Network callbacks run off the UI thread and post view work back with
 * runOnUiThread. Favourite, bookmark and viewed toggles go to the site when logged in and to local
 * Datas lists otherwise.
 */
package ru.talrolor.kino.hd;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.AsyncResponse;
import ru.talrolor.kino.hd.Helpers.Auth;
import ru.talrolor.kino.hd.Helpers.CP1251;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Datas;
import ru.talrolor.kino.hd.Helpers.DateConv;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Download;
import ru.talrolor.kino.hd.Helpers.FileExt;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Rating;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.TrailerHelper;
import ru.talrolor.kino.hd.Services.Filmix;
import ru.talrolor.kino.hd.Services.HDGO;
import ru.talrolor.kino.hd.Services.KinoKong;
import ru.talrolor.kino.hd.Services.UAKino;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;

public class Profile extends AppCompatActivity implements AsyncResponse
{
    /**
     * Player address filled by ParseYoho or GetMoonwalk. It starts empty so the length checks in
     * on_play_checked can tell a missing address from a found one.
     */
    public String MOONWALK_URI = "";
    /**
     * Id cut out of the lookup reply in ParseYoho. While it is empty, the sources that need it
     * show a not-found toast. WorkKP builds its rating address from it.
     */
    public String KPID = "";
    /**
     * TorrentFileName is derived in onCreate; FILM_ID, the names and the year come from Parse.
     * R_FilmName is the cleaned title passed to the sources, and YOHO_NAME is that title plus the
     * year in brackets, used for the lookup.
     */
    String TorrentFileName, FILM_ID, FilmName = "", R_FilmName = "", FilmYear = "", FilmURI = "", YOHO_NAME, FILM_IMAGE;
    /**
     * 0 means the trailer button's tag holds a short-link video id for TrailerHelper; 1 means it
     * holds a direct file address played through VideoLauncher.
     */
    int TRAILER_TYPE = 0;
    /**
     * Parse sets isSerial and haveTorrent. Parse only ever sets isFacts, isFails, isReviews and
     * isDates to true, and onPrepareOptionsMenu uses them to decide which extra menu items to
     * show. haveComments keeps its true default in this file.
     */
    boolean hasMoonwalk = false, isSerial = false, haveComments = true, haveTorrent = false, isFacts = false, isFails = false, isReviews = false, isDates = false;
    /**
     * Each flag holds the action that the next tap of its button sends when logged in: true sends
     * plus or add, false sends minus or del. Parse seeds the flags from the page, and the replies
     * handled in SetFav, SetBookmark and SetCheck update them.
     */
    boolean FavType = false, EyeType = false, CheckType = false;
    /**
     * Source names offered by the choose-source dialog, in the order they were added. Parse clears
     * the list and the GetYoho callbacks refill it asynchronously, so the dialog can be short if
     * it opens before the lookup finishes.
     */
    ArrayList<String> SERVICES;
    ImageView img;
    TextView txt;
    /**
     * Video address, or for serials the playlist address, scraped by Parse. It is null until
     * found, and Play and DownloadFilm report that case with a toast.
     */
    String _FILE;
    /**
     * Filled by Parse from their page sections; the matching menu items show each array as a plain
     * list.
     */
    String[] a_fails, a_reviews, a_facts;
    /**
     * One line per upcoming-episode date, rebuilt on each Parse.
     */
    ArrayList<String> dates;
    /**
     * Error panel. It is shown when loading or parsing the page fails, and GetIt hides it at the
     * start of each load.
     */
    RelativeLayout rtls;
    /**
     * ALL_SCREENS holds the poster, when found, first and then up to three full-size screenshots,
     * so a screenshot view's tag is its index in the viewer. TORRENTS holds raw page fragments for
     * the torrent screen.
     */
    ArrayList<String> ALL_SCREENS = new ArrayList<>(), TORRENTS = new ArrayList<>(), actors_array = new ArrayList<>(), directors_array = new ArrayList<>();
    /**
     * Up and down vote counts as text. Parse and ParseLikes share them to compute the star rating.
     */
    String R1, R2;
    Rating rating;
    MaterialDialog prog;
    InterstitialAd mInterstitialAd;
    /**
     * One client is shared by every request on this screen, so the calls share its connection pool
     * and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Menu menu;
    /**
     * Player address for PlayHDGO, set only by ParseYoho. While it is empty, PlayHDGO shows a
     * not-found toast.
     */
    private String HDGO_URI = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The saved theme is applied before super.onCreate and setContentView, so the inflated
        // layout uses it. A setting that contains neither word keeps the default theme.
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(Profile.this).contains("White")) {
            this.setTheme(R.style.AppTheme);
        } else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(Profile.this).contains("Dark")) {
            this.setTheme(R.style.AppDarkTheme_actionBar);
        }



        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // getSupportActionBar returns null when the theme has no action bar, so enabling the up
        // arrow is guarded and a failure is ignored.
        try
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {

        }

        SERVICES = new ArrayList<String>();
        rtls = (RelativeLayout) findViewById(R.id.profile_error);

        // The launching intent must carry the page address under "uri". Without extras, getExtras
        // returns null and the next line throws.
        Bundle extras = getIntent().getExtras();
        FilmURI = extras.getString("uri");
        // Remembers this page as the last one opened.
        ru.talrolor.kino.hd.Helpers.Settings.Last.Set(Profile.this, FilmURI);

        // Builds a torrent file name from the page address. For .../123-the-matrix.html, the text
        // after the first hyphen up to .html is the-matrix; hyphens become dots, giving
        // the.matrix, then the first letter is capitalised to The.matrix and a fixed suffix is
        // appended. An address without a hyphen or without .html throws here and gets the fixed
        // fallback name.
        try
        {
            String FilmNetNameTo = FilmURI.substring(FilmURI.indexOf("-")).substring(1);
            FilmNetNameTo = FilmNetNameTo.substring(0, FilmNetNameTo.indexOf(".html")).trim().replace("-", ".");
            FilmNetNameTo = FilmNetNameTo.substring(0, 1).toUpperCase() + FilmNetNameTo.substring(1) + ".PellaTo";
            TorrentFileName = FilmNetNameTo;
        } catch (Exception ex) {
            TorrentFileName = "Torrent.PellaTo.";
        }

        // Shows the viewed marker if Play stored this page address as watched on an earlier visit.
        if (FileExt.Profile.Get(Profile.this, FilmURI)) {
            ImageView v = (ImageView) findViewById(R.id.viewed);
            v.setVisibility(View.VISIBLE);
        }

        // GetIt only builds and queues the request, so this catch sees only errors raised while
        // building it, such as an address OkHttp rejects. Network and parse errors are handled
        // inside GetIt's callbacks.
        try
        {
            GetIt();
        } catch (Exception d) {
            rtls.setVisibility(View.VISIBLE);
        }

        rating = new Rating();
        rating.delegate = this;

    }

    @Override
    public void processFinish(String output) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow just closes this screen; it does not navigate to a parent activity.
        finish();
        return true;
    }

    public void on_image_click(View v) {
        // Each screenshot view carries its position in ALL_SCREENS as a text tag, which becomes
        // the viewer's start page. A non-numeric tag throws NumberFormatException.
        int p = Integer.parseInt(v.getTag().toString());
        new ImageViewer.Builder(this, ALL_SCREENS).setStartPosition(p).show();
    }

    /**
     * Shared play path for the play button and the cast menu item. For logged-in users it first
     * sends add to the site's viewed list. The saved default source then decides where playback
     * goes, and the ask-every-time value offers SERVICES in a dialog.
     */
    public void on_play_checked()
    {
        if(Auth.isAuthed(Profile.this))
        {
            SetCheck("add");
        }

        // Setting values are matched literally, including the labels that carry a recommendation
        // suffix. A value that matches no case does nothing.
        switch (ru.talrolor.kino.hd.Helpers.Settings.VIDEO_SOURCES_DEFAULT.get(Profile.this)){
            case "Всегда спрашивать":
                // Lists whatever SERVICES holds at this moment. Each choice is dispatched by its
                // text, so the names added in ParseYoho must match these case labels exactly.
                new MaterialDialog.Builder(Profile.this)
                        .title(R.string.change_source)
                        .items(SERVICES)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {


                                switch (text.toString()){
                                    case "Filmix":
                                        Intent filmixint = new Intent(Profile.this, Filmix.class);
                                        filmixint.putExtra("y", FilmYear);
                                        filmixint.putExtra("t", R_FilmName);

                                        startActivity(filmixint);

                                        break;

                                    case "Yadoma":
                                        Intent int1 = new Intent(Profile.this, UAKino.class);
                                        // The dialog puts the year in brackets in this query,
                                        // while the direct setting further down joins name and
                                        // year with a space.
                                        int1.putExtra("q", R_FilmName + " (" + FilmYear + ")");
                                        startActivity(int1);

                                        break;

                                    case "KinoKong": Play(); break;

                                    // Needs both the player address from the lookup and an
                                    // installed plugin app. If the plugin is missing, the user is
                                    // offered its store page.
                                    case "Moonwalk":
                                        if (MOONWALK_URI.length() > 0)
                                        {

                                            if (Launchers.checkMW(Profile.this))
                                            {
                                                Launchers.Moonwalk(Profile.this, MOONWALK_URI, R_FilmName);
                                            }
                                            else{
                                                new MaterialDialog.Builder(Profile.this)
                                                        .title(R.string.profile_plugin_not_exist)
                                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                                        .positiveText(R.string.profile_yes_btn)
                                                        .negativeText(R.string.profile_no_btn)

                                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                if (which == DialogAction.POSITIVE)
                                                                {

                                                                    // Opens the store app first and falls back to the
                                                                    // web store page when no app handles market links.
                                                                    try
                                                                    {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                                                    } catch (ActivityNotFoundException anfe) {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                                                    }

                                                                }
                                                            }
                                                        })
                                                        .show();
                                            }

                                        }
                                        else
                                        {
                                            Toast.makeText(Profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }

                                        break;

                                    case "Zona":
                                        // This source is keyed by KPID, so it is refused until
                                        // ParseYoho has extracted an id.
                                        if (KPID.length() > 0)
                                        {
                                            Intent tint = new Intent(Profile.this, Zona.class);
                                            tint.putExtra("u", R_FilmName);
                                            tint.putExtra("y", FilmYear);
                                            tint.putExtra("k", KPID);
                                            tint.putExtra("s", isSerial);
                                            startActivity(tint);
                                        }
                                        else
                                        {
                                            Toast.makeText(Profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }

                                        break;
                                    case "HDGO": PlayHDGO(); break;
                                    // Opens even with an empty KPID; the target screen gets the
                                    // title and whatever id is known.
                                    case "VideoFrame":
                                        Intent videoframe = new Intent(Profile.this, VideoFrame.class);
                                        videoframe.putExtra("t", R_FilmName);
                                        videoframe.putExtra("kp", KPID);
                                        startActivity(videoframe);
                                        break;
                                }


                            }
                        })
                        .show();
                break;

            // Either stored label for a source leads to the same branch.
            case "Filmix":
            case "Filmix (рекомендуем)":
                Intent filmixint = new Intent(Profile.this, Filmix.class);
                filmixint.putExtra("y", FilmYear);
                filmixint.putExtra("t", R_FilmName);

                startActivity(filmixint);

                break;

            case "Yadoma":
                Intent int1 = new Intent(Profile.this, UAKino.class);
                int1.putExtra("q", R_FilmName + " " + FilmYear);
                startActivity(int1);

                break;

            case "Kinokong (рекомендуем)":
            // Plays the address scraped from the page itself.
            case "KinoKong": Play(); break;

            case "Moonwalk":
                if (MOONWALK_URI.length() > 0)
                {

                    if (Launchers.checkMW(Profile.this))
                    {
                        Launchers.Moonwalk(Profile.this, MOONWALK_URI, R_FilmName);
                    }
                    else{
                        new MaterialDialog.Builder(Profile.this)
                                .title(R.string.profile_plugin_not_exist)
                                .content(R.string.profile_mw_plguin_not_exist_message)
                                .positiveText(R.string.profile_yes_btn)
                                .negativeText(R.string.profile_no_btn)

                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (which == DialogAction.POSITIVE)
                                        {

                                            try
                                            {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                            }

                                        }
                                    }
                                })
                                .show();
                    }

                }
                else
                {
                    Toast.makeText(Profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }

                break;

            case "Zona":
                if (KPID.length() > 0)
                {
                    Intent tint = new Intent(Profile.this, Zona.class);
                    tint.putExtra("u", R_FilmName);
                    tint.putExtra("y", FilmYear);
                    tint.putExtra("k", KPID);
                    tint.putExtra("s", isSerial);
                    startActivity(tint);
                }
                else
                {
                    Toast.makeText(Profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }

                break;

            // Both spellings of this setting value reach PlayHDGO.
            case "HDGo":
            case "HDGO": PlayHDGO(); break;

            case "VideoFrame":
                Intent videoframe = new Intent(Profile.this, VideoFrame.class);
                videoframe.putExtra("t", R_FilmName);
                videoframe.putExtra("kp", KPID);
                startActivity(videoframe);
                break;
        }
    }

    private void PlayHDGO()
    {
        // Opens the source only when ParseYoho stored an address for it; otherwise it shows the
        // same not-found toast as the other lookup-based sources.
        if (HDGO_URI.length() > 0)
        {
            Intent tint12 = new Intent(Profile.this, HDGO.class);
            tint12.putExtra("t", R_FilmName);
            tint12.putExtra("hdgo", HDGO_URI);
            startActivity(tint12);
        }
        else
        {
            Toast.makeText(Profile.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void on_play_click(View v)
    {
        // Records play action 0 before the shared path runs; the cast menu item records 1 instead.
        ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 0);
        on_play_checked();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item order in this menu resource matters, because onPrepareOptionsMenu addresses the
        // items by position.
        getMenuInflater().inflate(R.menu.profile, menu);
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs again after invalidateOptionsMenu at the end of Parse, so the extra items appear
        // once their sections have been found. Positions assume comments at 1, facts at 2, reviews
        // at 3, mistakes at 4 and dates at 5. Only the comments item is hidden here; the others
        // are only ever shown.
        if (haveComments)
        {
            menu.getItem(1).setVisible(true);
        }
        else
        {
            menu.getItem(1).setVisible(false);
        }

        if(isReviews)
        {
            menu.getItem(3).setVisible(true);
        }
        if(isFails)
        {
            menu.getItem(4).setVisible(true);
        }
        if(isFacts)
        {
            menu.getItem(2).setVisible(true);
        }
        if(isDates)
        {
            menu.getItem(5).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        // Each extra item opens a plain list dialog over the data that Parse stored for it.
        if (id == R.id.action_dates)
        {
            new MaterialDialog.Builder(Profile.this)
                    .title(R.string.menu_new_episodes)
                    .items(dates)
                    .show();
        }

        if (id == R.id.action_facts)
        {
            new MaterialDialog.Builder(Profile.this)
                    .title(R.string.p_menu_facts)
                    .items(a_facts)
                    .show();
        }

        if (id == R.id.action_fails)
        {
            new MaterialDialog.Builder(Profile.this)
                    .title(R.string.p_menu_fails)
                    .items(a_fails)
                    .show();
        }

        if (id == R.id.action_reviews)
        {
            new MaterialDialog.Builder(Profile.this)
                    .title(R.string.p_menu_review)
                    .items(a_reviews)
                    .show();
        }

        if (id == R.id.action_comments)
        {
            Intent cw = new Intent(Profile.this, Comments.class);
            cw.putExtra("uri", FilmURI);
            startActivity(cw);
        }

        if (id == R.id.action_cast)
        {
            // Three cases. If no cast apps are found, a notice is shown. If Cast.Has reports true,
            // playback starts at once with action 1. Otherwise the user picks a player, which is
            // saved as the default before playing.
            if(Cast.Get(Profile.this).size() < 1)
            {
                MaterialDialog dialog = new MaterialDialog.Builder(Profile.this)
                        .content(R.string.cast_to_tv_not_found_message_text)
                        .positiveText(R.string.ok_button)
                        .title(R.string.cast_app_not_found)
                        .show();
            }
            else
            {


                if(Cast.Has(Profile.this))
                {
                    ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 1);
                    on_play_checked();
                }
                else
                {
                    new MaterialDialog.Builder(Profile.this)
                            .items(Cast.Get(Profile.this))
                            .title(R.string.choose_cast_player)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_CAST_PLAYER.set(Profile.this, text.toString());
                                    ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_PLAY_ACTION.set(Profile.this, 1);
                                    on_play_checked();
                                }
                            }).show();
                }
            }
        }




        // Every branch falls through to the default handling, so the home button and other items
        // still reach the framework.
        return super.onOptionsItemSelected(item);
    }

    public void Play()
    {
        // The history entry is refreshed or added first, keyed by the page address, but only once
        // Parse has scraped a title.
        if (FilmName.length() != 0)
        {
            if (Storage.CheckHistory(Profile.this, FilmURI))
            {
                Storage.ReAddHistory(Profile.this, FilmName, FilmURI);
            }
            else
            {
                Storage.WriteHistory(Profile.this, FilmName, FilmURI);
            }
        }

        if (_FILE == null)
        {
            Toast.makeText(Profile.this, R.string.file_is_not_found, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!isSerial)
            {
                if(_FILE.contains("mp4,http:"))
                {
                    int mw_ind = _FILE.indexOf(",http:");
                    String hd_mw = _FILE.substring(mw_ind).substring(1);
                    String sd_mw = _FILE.substring(0, mw_ind);
                    // Quality setting 0 asks each time, 1 takes the default file and 2 the high
                    // one. Any other value launches nothing.
                    if (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Profile.this).equals("0"))
                    {
                        CharSequence[] _a_f = {getBaseContext().getResources().getString(R.string.qualty_default),getBaseContext().getResources().getString(R.string.high_quality)};
                        final String lowUrl = sd_mw;
                        final String highUrl = hd_mw;
                        MaterialDialog dialog =
                                new MaterialDialog.Builder(Profile.this)
                                        .title(R.string.mw_choose_quality)
                                        .items(_a_f)
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                                            {
                                                String tmp = "";
                                                // Position 0 is the default-quality entry and
                                                // position 1 the high-quality one, matching the
                                                // order of _a_f.
                                                if (position == 0)
                                                {
                                                    tmp = lowUrl;
                                                }
                                                if (position == 1)
                                                {
                                                    tmp = highUrl;
                                                }

                                                dialog.dismiss();
                                                VideoLauncher.Launch(Profile.this, tmp, FilmName, null, FILM_ID);
                                                // Each launch in Play is followed by storing the
                                                // page address as viewed, which drives the marker
                                                // shown in onCreate.
                                                FileExt.Profile.Set(Profile.this, FilmURI);
                                            }
                                        }).build();
                        dialog.show();
                    }
                    else
                    {
                        if (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Profile.this).equals("1"))
                        {
                            VideoLauncher.Launch(Profile.this, sd_mw, FilmName, null, FILM_ID);
                            FileExt.Profile.Set(Profile.this, FilmURI);
                        }
                        else if (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Profile.this).equals("2"))
                        {
                            VideoLauncher.Launch(Profile.this, hd_mw, FilmName, null, FILM_ID);
                            FileExt.Profile.Set(Profile.this, FilmURI);
                        }
                    }

                }
                else
                {

                    if (_FILE.endsWith(","))
                    {
                        _FILE = _FILE.substring(0, _FILE.length() - 1);
                    }

                    VideoLauncher.Launch(Profile.this, _FILE, FilmName, null, FILM_ID);
                    FileExt.Profile.Set(Profile.this, FilmURI);
                }
            }
            else
            {
                if (isSerial)
                {
                    // For serials _FILE holds the playlist address; it goes to the episode screen
                    // together with the title and FILM_ID.
                    Intent i_serials = new Intent(Profile.this, KinoKong.class);
                    i_serials.putExtra("uri", _FILE);
                    i_serials.putExtra("title", R_FilmName);
                    i_serials.putExtra("id", FILM_ID);
                    startActivity(i_serials);
                    FileExt.Profile.Set(Profile.this, FilmURI);
                }
            }
        }
    }

    public void on_trailer_click(View v)
    {
        // The tag was set in Parse. Type 0 sends the id to TrailerHelper; type 1 plays the tag as
        // a file under a prefixed title. If Parse found no trailer, it disabled the button.
        String got = v.getTag().toString();


        if (TRAILER_TYPE == 0)
        {
            TrailerHelper.Launch(Profile.this, got, R_FilmName);
        }

        if (TRAILER_TYPE == 1)
        {
            VideoLauncher.Launch(Profile.this, got, "Трейлер к фильму " + R_FilmName, null, FILM_ID);
        }
    }

    public void on_comment_button_click(View v)
    {
        Intent cw = new Intent(Profile.this, Comments.class);
        cw.putExtra("uri", FilmURI);
        startActivity(cw);
    }

    public void ShowDownload(View v)
    {

        // When torrents were found, the user chooses between the direct file and the torrent
        // screen, which gets the raw TORRENTS fragments and the derived file name. Otherwise the
        // file download starts straight away.
        if (haveTorrent)
        {

            final CharSequence[] items = {getString(R.string.d_file), getString(R.string.d_torrent) };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.d_type);
            // No item is preselected (-1), so the dialog acts on the first tap and then dismisses
            // itself.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (item == 0)
                    {
                        DownloadFilm();
                    }

                    if (item == 1)
                    {
                        Intent intent = new Intent(Profile.this, Torrent.class);
                        intent.putStringArrayListExtra("torrents", TORRENTS);
                        intent.putExtra("name", TorrentFileName);
                        startActivity(intent);
                    }

                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else
        {
            DownloadFilm();
        }


    }

    public void DownloadFilm()
    {
        // Picks the address the same way as Play. Serial playlists go to the episode download
        // screen, two comma-joined files are split by the quality setting, and a single address
        // loses its trailing comma before download.
        if (_FILE == null)
        {
            Toast.makeText(Profile.this, R.string.file_is_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        if(isSerial)
        {
            Intent i_serials = new Intent(Profile.this, DownloadEpisodes.class);
            i_serials.putExtra("uri", _FILE);
            startActivity(i_serials);
        }
        else
        {
            if(_FILE.contains("mp4,http:"))
            {
                int mw_ind = _FILE.indexOf(",http:");
                String hd_mw = _FILE.substring(mw_ind).substring(1);
                String sd_mw = _FILE.substring(0, mw_ind);
                if(ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Profile.this).equals("0"))
                {
                    CharSequence[] _a_f = {getBaseContext().getResources().getString(R.string.qualty_default),getBaseContext().getResources().getString(R.string.high_quality)};
                    final String lowUrl = sd_mw;
                    final String highUrl = hd_mw;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.change_quality);
                    builder.setSingleChoiceItems(_a_f, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item)
                        {
                            String tmp = "";
                            // Same mapping as in Play: item 0 is the default file and item 1 the
                            // high one.
                            if(item == 0)
                                tmp = lowUrl;
                            if(item == 1)
                                tmp = highUrl;

                            dialog.dismiss();

                            Uri ftp = Uri.parse(tmp);
                            DownloadData(ftp);
                        }
                    });
                    builder.show();
                }
                else
                {
                    if(ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Profile.this).equals("1"))
                    {
                        Uri ftp = Uri.parse(sd_mw);
                        DownloadData(ftp);
                    }
                    else if(ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Profile.this).equals("2"))
                    {
                        Uri ftp = Uri.parse(hd_mw);
                        DownloadData(ftp);
                    }
                }

            }
            else
            {

                if(_FILE.endsWith(","))
                {
                    _FILE = _FILE.substring(0, _FILE.length() - 1);
                }

                Uri ftp = Uri.parse(_FILE);
                DownloadData(ftp);
            }
        }
    }

    private void DownloadData(Uri uri) {
        // Hands the chosen address to the download helper as a string.
        Download.Film.Get(Profile.this, uri.toString());
    }



    public void GetIt() throws Exception
    {
        // Checks the image cache, hides the error panel and shows the progress dialog, then queues
        // a GET that carries the Auth login cookies.
        MemoryCache.checkCache(Profile.this);
        rtls.setVisibility(View.GONE);

        prog = new MaterialDialog.Builder(Profile.this)
                .content(R.string.downloading)
                .progress(true, 0)
                .show();

        Request request = new Request.Builder().url(FilmURI).addHeader("Cookie", "dle_user_id="+Auth.UserID(Profile.this)+"; dle_password=" + Auth.UserPASS(Profile.this) + ";").build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException ioe) {
                // Callbacks run on OkHttp's thread, so the view change is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        rtls.setVisibility(View.VISIBLE);
                    }
                });

                prog.dismiss();
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                // A non-2xx reply is closed and routed through the same failure path as a network
                // error.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }

                final String body;
                // The body is read on the callback thread, so only the finished string crosses
                // over to the UI thread.
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parse touches views, so it runs on the UI thread. Any exception it lets
                        // out, for example from the facts, mistakes or reviews sections, which
                        // have no try of their own, is logged here and leaves the error panel
                        // showing.
                        try {
                            Parse(body);
                        } catch (Exception e) {
                            Log.e("ex", String.valueOf(e.getMessage()));
                            rtls.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }




    public void Parse(String res)
    {
        // Scrapes with indexOf and substring only. Each field has its own try: when a marker is
        // missing, indexOf returns -1 and the following substring throws, so the field is skipped
        // and, where the catch does so, its panel is hidden. The lists are cleared first so a
        // refresh does not duplicate entries.
        SERVICES.clear();
        ALL_SCREENS.clear();
        TORRENTS.clear();
        actors_array.clear();
        directors_array.clear();

        //Заполняем иконки Избранное/Отложить/Просмотрено
        try
        {
            // Takes the second quoted argument of the viewed handler. For doViewed('12', 'add'),
            // the text after "', '" up to the next quote is add. add sets the plus state, del the
            // filled one, and any other value leaves the button unchanged.
            int tmp1 = res.indexOf("onclick=\"doViewed('");
            String tmp2 = res.substring(tmp1);
            tmp1 = tmp2.indexOf("', '");
            tmp2 = tmp2.substring(tmp1+4);
            tmp1 = tmp2.indexOf("'");
            tmp2 = tmp2.substring(0, tmp1);

            // Прверка изображений для статусов
            if(tmp2.equals("add"))
            {
                CheckType = true;
                UpdateCheckBtn(CheckType);
            }
            else if(tmp2.equals("del"))
            {
                CheckType = false;
                UpdateCheckBtn(CheckType);
            }

        } catch (Exception ex) {}

        try
        {
            // Same extraction for the bookmark handler; the result drives EyeType.
            int tmp1 = res.indexOf("onclick=\"doBookmark('");
            String tmp2 = res.substring(tmp1);
            tmp1 = tmp2.indexOf("', '");
            tmp2 = tmp2.substring(tmp1+4);
            tmp1 = tmp2.indexOf("'");
            tmp2 = tmp2.substring(0, tmp1);

            // Прверка изображений для статусов
            if(tmp2.equals("add"))
            {
                EyeType = true;
                UpdateEyeBtn(EyeType);
            }
            else if(tmp2.equals("del"))
            {
                EyeType = false;
                UpdateEyeBtn(EyeType);
            }

        } catch (Exception ex) {}

        try
        {
            // Same extraction for favourites, whose page values are plus and minus instead of add
            // and del.
            int tmp1 = res.indexOf("onclick=\"doFavorites('");
            String tmp2 = res.substring(tmp1);
            tmp1 = tmp2.indexOf("', '");
            tmp2 = tmp2.substring(tmp1+4);
            tmp1 = tmp2.indexOf("'");
            tmp2 = tmp2.substring(0, tmp1);

            // Прверка изображений для статусов
            if(tmp2.equals("plus"))
            {
                FavType = true;
                UpdateFavBtn(FavType);
            }
            else if(tmp2.equals("minus"))
            {
                FavType = false;
                UpdateFavBtn(FavType);
            }

        } catch (Exception ex) {}

        //Имя
        try
        {
            // Skips the marker plus eleven more characters, 19 in all, and takes the text up to
            // the next quote as the title. R_FilmName is its cleaned form for source lookups, and
            // YOHO_NAME starts from it.
            int tmp1 = res.indexOf("og:title");
            String tmp2 = res.substring(tmp1).substring(19);
            tmp1 = tmp2.indexOf("\"");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Title);
            txt.setText(tmp2.trim());

            FilmName = tmp2.trim();

            R_FilmName = AnyHelper.ZonaHelper.RightFilmName(FilmName);
            YOHO_NAME = R_FilmName;

        } catch (Exception ex) {}

        //Обложка
        try
        {
            // Takes the src value after the poster marker, skipping src=" (five characters). A
            // site-relative path starting with / is prefixed with the site domain.
            int tmp1 = res.indexOf("full-poster");
            String tmp2 = res.substring(tmp1);
            tmp1 = tmp2.indexOf("src=");
            tmp2 = tmp2.substring(tmp1).substring(5);
            tmp1 = tmp2.indexOf("\"");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);

            if (tmp2.startsWith("/"))
            {
                tmp2 = Domen.GET(getBaseContext()) + tmp2;
            }

            img = (ImageView) findViewById(R.id.Poster);
            Picasso.with(Profile.this).load(tmp2).error(R.drawable.null_poster).into(img);

            ALL_SCREENS.add(tmp2);
            FILM_IMAGE = tmp2;

        } catch (Exception ex) {}

        //Качество
        try
        {
            // Skips the marker and two more characters, then reads up to the next tag. A missing
            // marker hides the quality panel.
            int tmp1 = res.indexOf("full-quality");
            String tmp2 = res.substring(tmp1).substring(14);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Quality);
            txt.setText(tmp2.trim());


        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.quality_panel);
            ln.setVisibility(View.GONE);
        }

        //RATING UP
        try
        {
            // The up-vote count follows a fixed marker: the code skips the marker's nine
            // characters, trims, skips six more, trims again and takes the text up to the next
            // tag.
            int tmp1 = res.indexOf("222.3z\"/>");
            String tmp2 = res.substring(tmp1).substring(9).trim().substring(6).trim();
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            R1 = tmp2.substring(0, tmp1).trim();
            TextView txt = (TextView) findViewById(R.id.rating_up);
            txt.setText(R1);
        } catch (Exception ex) {}

        try
        {
            // The down count is read the same way. The star bar then shows the up share of five
            // stars: 30 up and 10 down give 30*5/40 = 3.75. A non-numeric count throws and leaves
            // the bar as it was.
            int tmp1 = res.indexOf("9V183.6z\"/>");
            String tmp2 = res.substring(tmp1).substring(11).trim().substring(6).trim();
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            R2 = tmp2.substring(0, tmp1).trim();
            TextView txt = (TextView) findViewById(R.id.rating_down);
            txt.setText(R2);

            double r1, r2, summa, stars;
            r1 = Double.parseDouble(R1);
            r2 = Double.parseDouble(R2);
            summa = (r1+r2);
            stars = (r1*5)/summa;

            RatingBar rt = (RatingBar) findViewById(R.id.ratingBar);
            rt.setRating(Float.parseFloat(Double.toString(stars)));

        } catch (Exception ex) {}

        //Страна
        try
        {
            // Country, duration, year, sound and genre each take the text between a fixed label
            // and the next tag, and hide their own panel when the label is missing.
            int tmp1 = res.indexOf("Страна:</span> <b>");
            String tmp2 = res.substring(tmp1).substring(18);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Country);
            txt.setText(tmp2.trim());

        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.country_panel);
            ln.setVisibility(View.GONE);
        }

        //Длительность
        try
        {
            int tmp1 = res.indexOf("Время:</span> <b>");
            String tmp2 = res.substring(tmp1).substring(17);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Duration);
            txt.setText(tmp2.trim());

        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.duration_panel);
            ln.setVisibility(View.GONE);
        }

        //Год
        try
        {
            int tmp1 = res.indexOf("Год:</span> <b>");
            String tmp2 = res.substring(tmp1).substring(15);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Year);
            txt.setText(tmp2.trim());
            // The year also goes to FilmYear for the sources and is appended to YOHO_NAME, so
            // Title becomes Title (2010). A missing year leaves YOHO_NAME as the bare title.
            FilmYear = tmp2.trim();
            YOHO_NAME = YOHO_NAME + " ("+FilmYear+")";

        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.year_panel);
            ln.setVisibility(View.GONE);
        }

        // Starts the source lookup now that title and year are known; a null YOHO_NAME is sent as
        // an empty string.
        GetYoho(YOHO_NAME != null ? YOHO_NAME : "");

        //Звук
        try
        {
            int tmp1 = res.indexOf("Звук:</span> <b><em>");
            String tmp2 = res.substring(tmp1).substring(20);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Sound);
            txt.setText(tmp2.trim());

        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.sound_panel);
            ln.setVisibility(View.GONE);
        }

        //Жанр
        try
        {
            int tmp1 = res.indexOf(">Жанр:</span> <b>");
            String tmp2 = res.substring(tmp1).substring(17);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);
            txt = (TextView) findViewById(R.id.Genres);
            txt.setText(tmp2.trim());
        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.genres_panel);
            ln.setVisibility(View.GONE);
        }

        //В ролях
        try
        {
            // Takes everything between the cast label and the next closing div, strips the tags
            // and shows the result. An empty result hides the panel, but the split below still
            // runs.
            int tmp1 = res.indexOf("В ролях:</span>");
            String tmp2 = res.substring(tmp1).substring(15);
            tmp1 = tmp2.indexOf("</div>");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);

            String data = tmp2.replaceAll("<[^>]+>","").trim();
            txt = (TextView) findViewById(R.id.Actors);
            txt.setText(data.trim());
            if(data.trim().length() == 0)
            {
                LinearLayout ln = (LinearLayout) findViewById(R.id.actors_panel);
                ln.setVisibility(View.GONE);
            }

            // Splits on commas for the search dialog. A trailing comma is added so the last name
            // is taken too: A, B becomes A, B, and yields A and then B, each trimmed.
            String _actors = data;
            if(!_actors.endsWith(","))
            {
                _actors = _actors + ",";
            }
            while(_actors.contains(","))
            {
                int _g = _actors.indexOf(",");
                String _new = _actors.substring(_g).substring(1);
                _actors = _actors.substring(0, _g).trim();
                actors_array.add(_actors);

                _actors = _new;
            }

        } catch (Exception ex) {
            LinearLayout ln = (LinearLayout) findViewById(R.id.actors_panel);
            ln.setVisibility(View.GONE);
        }

        //Режисерр
        try
        {
            // Two spellings of the director label are tried in turn. Only the second path forces
            // the panel visible, and the panel is hidden when both fail.
            int tmp1 = res.indexOf("Режиссер:</span>");
            String tmp2 = res.substring(tmp1).substring(16);
            tmp1 = tmp2.indexOf("</div>");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);

            String onlyText = tmp2.replaceAll("<[^>]+>","");
            txt = (TextView) findViewById(R.id.Director);
            txt.setText(onlyText.trim());

            // The names are split into directors_array the same way as the actors.
            String _director = onlyText;
            if(!_director.endsWith(","))
            {
                _director = _director + ",";
            }
            while(_director.contains(","))
            {
                int _g = _director.indexOf(",");
                String _new = _director.substring(_g).substring(1);
                _director = _director.substring(0, _g).trim();
                directors_array.add(_director);

                _director = _new;
            }

        } catch (Exception ex) {
            try
            {
                int tmp1 = res.indexOf("Режиссёр:</span>");
                String tmp2 = res.substring(tmp1).substring(16);
                tmp1 = tmp2.indexOf("</div>");
                tmp2.substring(tmp1);
                tmp2 = tmp2.substring(0, tmp1);

                String onlyText = tmp2.replaceAll("<[^>]+>","");
                txt = (TextView) findViewById(R.id.Director);
                txt.setText(onlyText.trim());


                LinearLayout ddd = (LinearLayout) findViewById(R.id.director_panel);
                ddd.setVisibility(View.VISIBLE);

                String _director = onlyText;
                if(!_director.endsWith(","))
                {
                    _director = _director + ",";
                }
                while(_director.contains(","))
                {
                    int _g = _director.indexOf(",");
                    String _new = _director.substring(_g).substring(1);
                    _director = _director.substring(0, _g).trim();
                    directors_array.add(_director);

                    _director = _new;
                }


            } catch (Exception exx) {
                LinearLayout ln = (LinearLayout) findViewById(R.id.director_panel);
                ln.setVisibility(View.GONE);
            }
        }

        //Дата
        try
        {
            // The release date text is converted by DateConv before display. A failure leaves the
            // view as it was and hides no panel.
            int tmp1 = res.indexOf("full-kino-date\">");
            String tmp2 = res.substring(tmp1).substring(16);
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);

            String onlyText = tmp2.replaceAll("<[^>]+>","");
            txt = (TextView) findViewById(R.id.Date);
            txt.setText(DateConv.Convert(onlyText.trim()));

        } catch (Exception ex) { }

        // Looked up once, so the fallback below can test whether the first attempt hid the panel.
        LinearLayout ln = (LinearLayout) findViewById(R.id.description_panel);
        //Описание
        try
        {
            // The first attempt ends the description at a double line break followed by a tag,
            // after the 30-character marker and two more characters. Line breaks become newlines,
            // the remaining tags are stripped, the &#8210; entity becomes a space, and stray <
            // characters and a fixed site name are removed.
            int tmp1 = res.indexOf("full-kino-story disable_select");
            String tmp2 = res.substring(tmp1).substring(32);
            tmp1 = tmp2.indexOf("<br /><br /><");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1);

            String onlyText = "<"+tmp2.replace("<br />", "\n");
            String finalTxt = onlyText.replaceAll("<[^>]+>","").replace("&#8210;", " ");
            txt = (TextView) findViewById(R.id.Description);
            txt.setText(finalTxt.trim().replace("<", "").trim().replace("kinokong.cc", "").trim());

        } catch (Exception ex) {
            ln.setVisibility(View.GONE);
        }

        // Fallback when the first form was missing: the text runs up to the closing div instead,
        // and the panel is shown again on success.
        if (ln.getVisibility() == View.GONE)
        {
            try
            {
                int tmp1 = res.indexOf("full-kino-story disable_select");
                String tmp2 = res.substring(tmp1).substring(32);
                tmp1 = tmp2.indexOf("</div>");
                tmp2.substring(tmp1);
                tmp2 = tmp2.substring(0, tmp1);

                String onlyText = "<"+tmp2.replace("<br />", "\n");
                String finalTxt = onlyText.replaceAll("<[^>]+>","").replace("&#8210;", " ");
                txt = (TextView) findViewById(R.id.Description);
                txt.setText(finalTxt.trim().replace("<", "").trim().replace("kinokong.cc", "").trim());
                ln.setVisibility(View.VISIBLE);

            } catch (Exception ex) {
                ln.setVisibility(View.GONE);
            }

        }

        //Screens

        String sres = "";
        try
        {
            // Screenshots are read one after another: each search continues in sres, the text
            // after the previous image, and skips the 34-character marker up to the closing quote.
            // The view shows the thumbnail, while the viewer gets the address without thumbs/. If
            // the first screenshot is missing, the strip is hidden and sres stays empty, so the
            // next two searches throw and are skipped.
            int tmp1 = res.indexOf("return hs.expand(this)\"><img src=\"");
            String tmp2 = res.substring(tmp1).substring(34);
            tmp1 = tmp2.indexOf("\"");
            String rest = tmp2.substring(tmp1);
            String screen1 = Domen.GET(Profile.this)+tmp2.substring(0, tmp1);


            img = (ImageView) findViewById(R.id.screen1);
            Picasso.with(Profile.this).load(screen1).error(R.drawable.null_poster).into(img);

            sres = rest;
            ALL_SCREENS.add(screen1.replace("thumbs/", ""));

        } catch (Exception ex) {
            HorizontalScrollView hr = (HorizontalScrollView) findViewById(R.id.screens_panel);
            hr.setVisibility(View.GONE);
        }

        try
        {
            int tmp1 = sres.indexOf("return hs.expand(this)\"><img src=\"");
            String tmp2 = sres.substring(tmp1).substring(34);
            tmp1 = tmp2.indexOf("\"");
            String rest = tmp2.substring(tmp1);
            String screen2 = Domen.GET(Profile.this)+tmp2.substring(0, tmp1);


            img = (ImageView) findViewById(R.id.screen2);
            Picasso.with(Profile.this).load(screen2).error(R.drawable.null_poster).into(img);

            sres = rest;
            ALL_SCREENS.add(screen2.replace("thumbs/", ""));
        } catch (Exception ex) {}

        try
        {
            int tmp1 = sres.indexOf("return hs.expand(this)\"><img src=\"");
            String tmp2 = sres.substring(tmp1).substring(34);
            tmp1 = tmp2.indexOf("\"");
            tmp2.substring(tmp1);
            String screen3 = Domen.GET(Profile.this)+tmp2.substring(0, tmp1);


            img = (ImageView) findViewById(R.id.screen3);
            Picasso.with(Profile.this).load(screen3).error(R.drawable.null_poster).into(img);
            ALL_SCREENS.add(screen3.replace("thumbs/", ""));

        } catch (Exception ex) {}

        //Get File
        try
        {
            // For a movie, the value after the eight-character file marker up to the next quote
            // becomes _FILE and clears isSerial. The viewed marker is shown if this file address
            // was stored.
            int tmp1 = res.indexOf("\"file\":\"");
            String tmp2 = res.substring(tmp1).substring(8);
            tmp1 = tmp2.indexOf("\"");
            tmp2.substring(tmp1);
            String file = tmp2.substring(0, tmp1);
            _FILE = file;
            isSerial = false;

            if(FileExt.Get(Profile.this, _FILE))
            {
                ImageView v = (ImageView) findViewById(R.id.viewed);
                v.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {}

        try
        {
            // A serial player block overrides the movie file. The player text is first cut at ,st:
            // so the playlist search stays inside the block, then the value after ,pl:" up to the
            // quote becomes _FILE and isSerial is set. Without this block the movie result above
            // stands.
            int tmp1 = res.indexOf("this.videoplayer");
            String tmp2 = res.substring(tmp1);

            int stop = tmp2.indexOf(",st:");
            tmp2 = tmp2.substring(0,stop);

            tmp1 = tmp2.indexOf(",pl:\"");
            tmp2 = tmp2.substring(tmp1).substring(5);
            tmp1 = tmp2.indexOf("\"");
            tmp2.substring(tmp1);
            _FILE = tmp2.substring(0, tmp1);
            isSerial = true;

        } catch (Exception ex) {}

        //List Chooser

        try
        {
            // The list is replaced before searching, so on failure the dates item gets an empty
            // list while isDates keeps its earlier value.
            dates = new ArrayList<String>();

            // Episode dates follow a fixed 41-character style string plus two skipped characters.
            // Double breaks are collapsed and a final break is added so each line ends in one:
            // A<br />B becomes the entries A and B.
            int tmp1 = res.indexOf("color:white;padding:10px;font-size: 14px;");
            String tmp2 = res.substring(tmp1).substring(43);
            tmp1 = tmp2.indexOf("</div>");
            tmp2.substring(tmp1);
            tmp2 = tmp2.substring(0, tmp1).replace("<br /><br />", "<br />")+"<br />";

            String qres = tmp2;
            while (qres.contains("<br />"))
            {
                tmp1 = qres.indexOf("<br />");
                tmp2 = qres.substring(tmp1).substring(6);
                dates.add(qres.substring(0, tmp1).trim());
                qres = tmp2;
            }

            isDates = true;

        } catch (Exception ex) {
            LinearLayout lns = (LinearLayout) findViewById(R.id.episode_dates_panel);
            lns.setVisibility(View.GONE);
        }

        //Trailer
        ImageButton btn = (ImageButton) findViewById(R.id.play_trailer_button);

        try
        {
            // A short-link comment gives the video id right after its 37-character marker, up to
            // -->; otherwise the file value inside the trailer block is taken. If neither is
            // found, the trailer button is disabled.
            if(res.contains("<!--dle_media_begin:https://youtu.be/"))
            {
                int tmp1 = res.indexOf("<!--dle_media_begin:https://youtu.be/");
                String tmp2 = res.substring(tmp1 + 37);
                tmp1 = tmp2.indexOf("-->");
                tmp2 = tmp2.substring(0, tmp1);
                TRAILER_TYPE = 0;
                btn.setTag(tmp2);
            }
            else
            {
                int tmp1 = res.indexOf("<!--трейлер-->");
                String tmp2 = res.substring(tmp1);
                tmp1 = tmp2.indexOf(",file:\"");
                tmp2 = tmp2.substring(tmp1 + 7);
                tmp1 = tmp2.indexOf("\"");
                tmp2 = tmp2.substring(0, tmp1);

                TRAILER_TYPE = 1;
                btn.setTag(tmp2);
            }

        } catch (Exception ex) {
            btn.setEnabled(false);
        }

        // Torrent links come in two page layouts and only one is read, the full-torrent2 form
        // first. Each pass cuts a fragment from the marker to its end marker and continues from
        // there, keeping the raw HTML. A fragment without an end marker throws; haveTorrent then
        // stays false while the earlier fragments remain in TORRENTS.
        if (res.contains("full-torrent2"))
        {
            try
            {
                String qres = res;
                while (qres.contains("full-torrent2"))
                {
                    int tmp1 = qres.indexOf("full-torrent2");
                    String tmp2 = qres.substring(tmp1);
                    tmp1 = tmp2.indexOf("</a>");
                    qres = tmp2.substring(tmp1);
                    tmp2 = tmp2.substring(0, tmp1);


                    TORRENTS.add(tmp2);
                }
                haveTorrent = true;
            }
            catch (Exception ex)
            {
            }
        }
        else if (res.contains("full-torrent1"))
        {
            try
            {
                String qres = res;
                while (qres.contains("full-torrent1"))
                {
                    int tmp1 = qres.indexOf("full-torrent1");
                    String tmp2 = qres.substring(tmp1);
                    tmp1 = tmp2.indexOf("target=\"_blank");
                    qres = tmp2.substring(tmp1);
                    tmp2 = tmp2.substring(0, tmp1);

                    TORRENTS.add(tmp2);
                }
                haveTorrent = true;
            }
            catch (Exception ex)
            {
            }
        }

        // Facts run from their section id to the first closing div. Each entry skips its
        // 16-character marker, then everything up to the next >, and ends at </span>. This block
        // and the next two have no try, so a malformed section ends Parse through the caller's
        // catch.
        if(res.contains("id=\"facts\">"))
        {
            ArrayList<String> facts_array = new ArrayList<String>();
            isFacts = true;

            int tmp1 = res.indexOf("id=\"facts\">");
            String tmp2 = res.substring(tmp1);
            tmp1 = tmp2.indexOf("</div>");
            tmp2 = tmp2.substring(0, tmp1);

            String facts_data = tmp2;

            while (facts_data.contains("full-kino-fact\">"))
            {
                tmp1 = facts_data.indexOf("full-kino-fact\">");
                tmp2 = facts_data.substring(tmp1).substring(16);

                tmp1 = tmp2.indexOf(">");
                tmp2 = tmp2.substring(tmp1).substring(1);

                tmp1 = tmp2.indexOf("</span>");
                facts_data = tmp2.substring(tmp1);
                tmp2 = tmp2.substring(0, tmp1).trim();

                facts_array.add(tmp2);
            }
            a_facts = new String[facts_array.size()];
            a_facts = facts_array.toArray(a_facts);
        }

        // Mistakes use the same entry markup as facts, inside their own section.
        if(res.contains("id=\"mistakes\">"))
        {
            ArrayList<String> fails_array = new ArrayList<String>();
            isFails = true;

            int tmp1 = res.indexOf("id=\"mistakes\">");
            String tmp2 = res.substring(tmp1);
            tmp1 = tmp2.indexOf("</div>");
            tmp2 = tmp2.substring(0, tmp1);

            String fails_data = tmp2;

            while (fails_data.contains("full-kino-fact\">"))
            {
                tmp1 = fails_data.indexOf("full-kino-fact\">");
                tmp2 = fails_data.substring(tmp1).substring(16);

                tmp1 = tmp2.indexOf(">");
                tmp2 = tmp2.substring(tmp1).substring(1);

                tmp1 = tmp2.indexOf("</span>");
                fails_data = tmp2.substring(tmp1);
                tmp2 = tmp2.substring(0, tmp1).trim();

                fails_array.add(tmp2);
            }
            a_fails = new String[fails_array.size()];
            a_fails = fails_array.toArray(a_fails);
        }

        // Each review box, up to its closing div, is turned from HTML into plain text by
        // Html.fromHtml.
        if (res.contains("full-review-box"))
        {
            isReviews = true;
            ArrayList<String> reviews_array = new ArrayList<String>();

            String qres = res;
            while (qres.contains("full-review-box\">"))
            {
                int tmp1 = qres.indexOf("full-review-box\">");
                String tmp2 = qres.substring(tmp1).substring(17);
                tmp1 = tmp2.indexOf("</div>");
                qres = tmp2.substring(tmp1);
                tmp2 = Html.fromHtml(tmp2.substring(0, tmp1).trim()).toString();

                reviews_array.add(tmp2);
            }
            a_reviews = new String[reviews_array.size()];
            a_reviews = reviews_array.toArray(a_reviews);
        }

        try
        {
            // The page id follows id="full_ (nine characters) up to the next quote. For logged-out
            // users, the three buttons then reflect the local Datas lists, and a stored id gives
            // the filled icon.
            int tmp1 = res.indexOf("id=\"full_");
            String tmp2 = res.substring(tmp1 + 9);
            tmp1 = tmp2.indexOf("\"");
            tmp2 = tmp2.substring(0, tmp1);
            FILM_ID = tmp2;

            if(!Auth.isAuthed(Profile.this))
            {
                if(Datas.Favs.check(FILM_ID))
                {
                    UpdateFavBtn(false);
                }
                else
                {
                    UpdateFavBtn(true);
                }

                if(Datas.History.check(FILM_ID))
                {
                    UpdateCheckBtn(false);
                }
                else
                {
                    UpdateCheckBtn(true);
                }

                if(Datas.Orders.check(FILM_ID))
                {
                    UpdateEyeBtn(false);
                }
                else
                {
                    UpdateEyeBtn(true);
                }
            }

        } catch (Exception ex) {}

        // Rebuilds the menu so onPrepareOptionsMenu sees the flags set above.
        invalidateOptionsMenu();
    }

    public void on_actors_view_clicked(View v)
    {
        // The chosen actor name is encoded by CP1251 into a site search address and sent to the
        // list screen with the name as "a". The "c" extra differs from the one the director search
        // sends.
        new MaterialDialog.Builder(Profile.this)
                .title(R.string.search_films_with_actors)
                .items(actors_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        Intent call = new Intent(Profile.this, ItemsList.class);
                        call.putExtra("uri", Domen.GET(Profile.this) + "/index.php?do=actors&actor="+ CP1251.GET(text.toString()));
                        call.putExtra("c", 6);
                        call.putExtra("a", text);
                        startActivity(call);
                    }
                })
                .show();
    }

    public void on_directors_view_clicked(View v)
    {
        // Same as the actor search, using the director query and its own "c" value.
        new MaterialDialog.Builder(Profile.this)
                .title(R.string.search_with_directors)
                .items(directors_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        Intent call = new Intent(Profile.this, ItemsList.class);
                        call.putExtra("uri", Domen.GET(Profile.this) + "/index.php?do=directors&director="+ CP1251.GET(text.toString()));
                        call.putExtra("c", 8);
                        call.putExtra("a", text);
                        startActivity(call);
                    }
                })
                .show();
    }

    public void GetMoonwalk()
    {
        // Alternative lookup by YOHO_NAME that expects prog to have been created by GetIt. On a
        // match it stores the player address and KPID, puts all seven source names at fixed
        // positions and calls WorkKP directly on the callback thread. Otherwise it adds only the
        // three sources that need no lookup.
        prog.show();
        Request request = new Request.Builder().url("http://visearch.info/get-film?title="+Uri.encode(YOHO_NAME)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                prog.dismiss();
            }

            @Override public void onResponse(Call call, final Response response) {
                prog.dismiss();
                boolean tr = response.isSuccessful();
                try
                {
                    if (tr)
                    {
                        Gson gson = new Gson();
                        Arrays.MoonwalkSearch.Founded model = gson.fromJson(response.body().string(), Arrays.MoonwalkSearch.Founded.class);

                        if(model.founded)
                        {
                            hasMoonwalk = true;
                            MOONWALK_URI = model.result.iframe_url;
                            KPID = model.result.kinopoisk_id;

                            SERVICES.add(0, "Filmix");
                            SERVICES.add(1, "HDGO");
                            SERVICES.add(2, "KinoKong");
                            SERVICES.add(3, "Moonwalk");
                            SERVICES.add(4, "VideoFrame");
                            SERVICES.add(5, "Yadoma");
                            SERVICES.add(6, "Zona");

                            WorkKP();
                        }
                        else
                        {
                            SERVICES.add("Filmix");
                            SERVICES.add("KinoKong");
                            SERVICES.add("Yadoma");
                        }
                    }
                } catch (Exception ex)
                {
                }

            }
        });
    }





    public void WorkKP()
    {
        // Fetches the rating XML for KPID and reads the first kp_rating and imdb_rating elements.
        // DocumentBuilder.parse with an address performs network I/O, so this must run off the UI
        // thread. Any failure, such as a missing element, just dismisses prog.
        prog.dismiss();

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references in the remote rating XML are not expanded
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse("https://rating.kinopoisk.ru/"+KPID+".xml");
            Element element = doc.getDocumentElement();


            String KPR = element.getElementsByTagName("kp_rating").item(0).getTextContent();
            String IMDB = element.getElementsByTagName("imdb_rating").item(0).getTextContent();

            // Values are cut to three characters without rounding, so 7.654 becomes 7.6.
            if(KPR.length() > 3)
                KPR = KPR.substring(0, 3);

            if(IMDB.length() > 3)
                IMDB = IMDB.substring(0, 3);

            final String kprating = KPR;
            final String irating = IMDB;

            // The text views may only be changed on the UI thread, so the results are posted
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        TextView t_kp = (TextView) findViewById(R.id.kp_rating);
                        t_kp.setText(kprating);
                        t_kp.invalidate();

                        TextView t_imdb = (TextView) findViewById(R.id.imdb_rating);
                        t_imdb.setText(irating);
                        t_imdb.invalidate();
                    }
                    catch (Exception e)
                    {
                        prog.dismiss();
                    }
                }
            });

        }
        catch (Exception e)
        {
            prog.dismiss();
        }
    }



    public void on_refresh_net_click(View v)
    {
        // Retry from a view click; errors raised while building the request are swallowed.
        try {
            GetIt();
        } catch (Exception e) {
        }
    }

    public void rating_up_click(View v)
    {
        // Votes up with 1; the down button sends -1 through the same SetLike call.
        SetLike("1");
    }

    public void rating_down_click(View v) {
        SetLike("-1");
    }

    public void SetLike(String LikeType)
    {
        // Sends the vote for FILM_ID without login cookies and parses the counts in the reply. A
        // non-2xx reply is thrown inside the callback, so nothing on screen changes.
        Request request = new Request.Builder().url(Domen.GET(Profile.this)+"/engine/ajax/rating.php?go_rate="+LikeType+"&news_id="+FILM_ID+"&skin=smartphone").build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException ioe) {
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ParseLikes(response.body().string());
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    private void ParseLikes(String res)
    {
        // RATING VAL UP
        try
        {
            // Re-reads both counts from the vote reply with the same markers as Parse and
            // recomputes the stars the same way.
            int tmp1 = res.indexOf("222.3z\"/>");
            String tmp2 = res.substring(tmp1).substring(9).trim().substring(6).trim();
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            R1 = tmp2.substring(0, tmp1).trim();
            TextView txt = (TextView) findViewById(R.id.rating_up);
            txt.setText(R1);
        } catch (Exception ex) {}

        // RATING VAL DOWN
        try
        {
            int tmp1 = res.indexOf("9V183.6z\"/>");
            String tmp2 = res.substring(tmp1).substring(11).trim().substring(6).trim();
            tmp1 = tmp2.indexOf("<");
            tmp2.substring(tmp1);
            R2 = tmp2.substring(0, tmp1).trim();
            TextView txt = (TextView) findViewById(R.id.rating_down);
            txt.setText(R2);

            double r1, r2, summa, stars;
            r1 = Double.parseDouble(R1);
            r2 = Double.parseDouble(R2);
            summa = (r1+r2);
            stars = (r1*5)/summa;

            RatingBar rt = (RatingBar) findViewById(R.id.ratingBar);
            rt.setRating(Float.parseFloat(Double.toString(stars)));

        } catch (Exception ex) {

        }
    }

    public void torrent_finder(View view)
    {
        // Launches the torrent search with type S for serials and M otherwise, so the result
        // depends on the isSerial value Parse set.
        String type = "M";
        if (isSerial)
        {
            type = "S";
        }

        Launchers.Torrent(Profile.this, R_FilmName, type);
    }

    public void on_fav(View view)
    {
        // Logged in, the button sends the action held in FavType and waits for the site's reply
        // before updating the icon. Logged out, it toggles the page in the local favourites list
        // and updates the icon at once; a stored page shows the filled heart.
        if (Auth.isAuthed(Profile.this))
        {

            if (FavType)
            {
                SetFav("plus");
            } else {
                SetFav("minus");
            }

        } else {

            if (Datas.Favs.check(FILM_ID))
            {
                Datas.Favs.remove(FILM_ID, FilmName, FilmURI, FILM_IMAGE);
                UpdateFavBtn(true);
            } else {
                Datas.Favs.set(FILM_ID, FilmName, FilmURI, FILM_IMAGE);
                UpdateFavBtn(false);
            }

        }
    }

    public void on_eye(View view)
    {

        // Same pattern for the bookmark list, with EyeType choosing add or del when logged in.
        if (Auth.isAuthed(Profile.this))
        {

            if (EyeType)
            {
                SetBookmark("add");
            } else {
                SetBookmark("del");
            }

        } else {

            if (Datas.Orders.check(FILM_ID))
            {
                Datas.Orders.remove(FILM_ID, FilmName, FilmURI, FILM_IMAGE);
                UpdateEyeBtn(true);
            } else {
                Datas.Orders.set(FILM_ID, FilmName, FilmURI, FILM_IMAGE);
                UpdateEyeBtn(false);
            }

        }
    }

    public void SetFav(String Action)
    {
        // Sends plus or minus for FILM_ID with the login cookies. The reply's leading span sets
        // the new state: a minus span shows the filled icon and makes the next tap send minus, and
        // a plus span does the reverse. Any other reply changes nothing.
        Request request = new Request.Builder().url(Domen.GET(Profile.this)+"/engine/ajax/favorites.php?fav_id="+FILM_ID+"&action="+Action+"&skin=smartphone").addHeader("Cookie", "dle_user_id="+Auth.UserID(Profile.this)+"; dle_password=" + Auth.UserPASS(Profile.this) + ";").build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException ioe) {
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            String res = response.body().string();

                            if(res.startsWith("<span class=\"minus"))
                            {
                                UpdateFavBtn(false);
                                FavType = false;
                            }
                            else if(res.startsWith("<span class=\"plus"))
                            {
                                UpdateFavBtn(true);
                                FavType = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    private void UpdateFavBtn(boolean isPlus)
    {
        ImageView fav_btn = (ImageView) findViewById(R.id.fav_button);

        // true shows the outline heart, meaning the next action adds; false shows the filled
        // heart.
        if (isPlus)
        {
            fav_btn.setImageResource(R.drawable.a_heart_outline);
        } else {
            fav_btn.setImageResource(R.drawable.a_heart);
        }
    }

    public void SetBookmark(String Action)
    {
        // Bookmark counterpart of SetFav with add or del, although the reply is still judged by
        // its plus or minus span.
        Request request = new Request.Builder().url(Domen.GET(Profile.this)+"/engine/ajax/dobookmark.php?book_id="+FILM_ID+"&action="+Action+"&skin=smartphone").addHeader("Cookie", "dle_user_id="+Auth.UserID(Profile.this)+"; dle_password=" + Auth.UserPASS(Profile.this) + ";").build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException ioe) {
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            String res = response.body().string();

                            if(res.startsWith("<span class=\"minus"))
                            {
                                UpdateEyeBtn(false);
                                EyeType = false;
                            }
                            else if(res.startsWith("<span class=\"plus"))
                            {
                                UpdateEyeBtn(true);
                                EyeType = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    public void SetCheck(String Action)
    {
        // Viewed-list counterpart. on_play_checked also calls it with add for logged-in users
        // before playback starts.
        Request request = new Request.Builder().url(Domen.GET(Profile.this)+"/engine/ajax/doviewed.php?view_id="+FILM_ID+"&action="+Action+"&skin=smartphone").addHeader("Cookie", "dle_user_id="+Auth.UserID(Profile.this)+"; dle_password=" + Auth.UserPASS(Profile.this) + ";").build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException ioe) {
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            String res = response.body().string();

                            if(res.startsWith("<span class=\"minus"))
                            {
                                UpdateCheckBtn(false);
                                CheckType = false;
                            }
                            else if(res.startsWith("<span class=\"plus"))
                            {
                                UpdateCheckBtn(true);
                                CheckType = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    private void UpdateEyeBtn(boolean isPlus)
    {
        ImageView eye_btn = (ImageView) findViewById(R.id.eye_btn);

        // true shows the outline eye and false the light eye, mirroring the heart states of
        // UpdateFavBtn.
        if(isPlus)
        {
            eye_btn.setImageResource(R.drawable.eye_outline);
        }
        else
        {
            eye_btn.setImageResource(R.drawable.eye_light);
        }
    }


    private void UpdateCheckBtn(boolean isPlus)
    {
        ImageView check_btn = (ImageView) findViewById(R.id.check_btn);

        // true shows the single check and false the all-check icon.
        if(isPlus)
        {
            check_btn.setImageResource(R.drawable.a_check);
        }
        else
        {
            check_btn.setImageResource(R.drawable.check_all);
        }
    }

    public void on_check(View view)
    {

        // Same pattern as on_fav for the viewed list, with CheckType choosing add or del.
        if (Auth.isAuthed(Profile.this))
        {

            if (CheckType)
            {
                SetCheck("add");
            } else {
                SetCheck("del");
            }

        } else {

            if (Datas.History.check(FILM_ID))
            {
                Datas.History.remove(FILM_ID, FilmName, FilmURI, FILM_IMAGE);
                UpdateCheckBtn(true);
            } else {
                Datas.History.set(FILM_ID, FilmName, FilmURI, FILM_IMAGE);
                UpdateCheckBtn(false);
            }

        }
    }

    public void refresh_profile(View view)
    {
        // Reloads the page; errors raised while building the request are printed and the current
        // views stay as they are.
        try
        {
            GetIt();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void GetYoho(String title)
    {
        // Posts the title to the lookup service, asking for three player types. The empty body
        // given to method is replaced by the form body in post. A failure or a non-2xx reply fills
        // SERVICES with the three sources that need no lookup and dismisses prog.
        RequestBody formBody = new FormBody.Builder().add("title", title).add("player", "moonwalk,hdgo,iframe").build();
        Request request = new Request.Builder()
                    .url("http://4h0y.yohoho.cc/")
                    .addHeader("Host", "4h0y.yohoho.cc")
                    .addHeader("Origin", "http://yohoho.cc")
                    .addHeader("X-Compress", "null")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:53.0) Gecko/20100101 Firefox/53.0")
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                    .addHeader("Referer", "http://yohoho.cc/")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SERVICES.add("Filmix");
                        SERVICES.add("KinoKong");
                        SERVICES.add("Yadoma");
                    }
                });
                prog.dismiss();
            }

            @Override public void onResponse(Call call, final Response response) {
                if(response.isSuccessful())
                {
                    final String res;
                    try {
                        res = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    // ParseYoho changes SERVICES and may touch prog, so it runs on the UI thread.
                    // If it throws, the same three fallback names are added.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                ParseYoho(res);
                            } catch (Exception e) {
                                SERVICES.add("Filmix");
                                SERVICES.add("KinoKong");
                                SERVICES.add("Yadoma");
                            }
                        }
                    });
                }
                else
                {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                }
            }
        });
    }

    private void ParseYoho(String string)
    {
        try
        {
            // Reads three string fields from the JSON reply and builds SERVICES in a fixed order.
            // The optional entries appear only when their address is longer than one character, so
            // an empty or one-character value counts as not found.
            JSONObject js = new JSONObject(string);
            String mw = js.getString("moonwalk");
            String hd = js.getString("hdgo");
            String kp = js.getString("iframe");

            SERVICES.add("Filmix");

            if(hd.length() > 1)
            {
                Log.e("hdgo", hd);
                SERVICES.add("HDGO");
                HDGO_URI = hd;
            }

            SERVICES.add("KinoKong");

            if(mw.length() > 1)
            {
                SERVICES.add("Moonwalk");
                MOONWALK_URI = mw;
            }

            // The id is the path segment after kp/, so .../kp/12345/... gives 12345. With an id,
            // ratings load on a new thread because WorkKP does network I/O, and WorkKP also
            // dismisses prog; otherwise prog is dismissed here.
            if(kp.length() > 1)
            {
                int st = kp.indexOf("kp/");
                kp = kp.substring(st + 3);
                st = kp.indexOf("/");
                kp = kp.substring(0, st);
                KPID = kp;


                if(KPID.length() > 0)
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WorkKP();
                        }
                    }).start();
                    SERVICES.add("VideoFrame");
                    SERVICES.add("Yadoma");
                    SERVICES.add("Zona");
                }else{
                    SERVICES.add("Yadoma");
                    prog.dismiss();
                }
            }else{
                SERVICES.add("Yadoma");
                prog.dismiss();
            }


        }
        catch (Exception ex)
        {
            // A missing key or a failed cut lands here. The fallback names are added only if
            // SERVICES is still empty, so entries added before the failure are not duplicated.
            Log.e("ex", ex.getMessage());
            prog.dismiss();

            if(SERVICES.size() < 1)
            {
                SERVICES.add("Filmix");
                SERVICES.add("KinoKong");
                SERVICES.add("Yadoma");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards every activity result to VideoLauncher together with the page id.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
    }


}
