/*
 * Hosts the main catalog screen: a navigation drawer, a top-bar category list and an options menu
 * choose which page of a remote site to fetch, and the returned HTML is cut into item blocks shown
 * in a list or a grid. Category, genre, sort and year choices each reset the shared static paging
 * state (PAGE, preLast, BASE_URL, ROOT_URL and two fresh item lists) before calling GetRes, which
 * sends an Ion request with form parameters and the saved PHPSESSID cookie. Each callback first
 * checks that the item list it started with is still current, then hands the body to Parse, which
 * appends blocks and links and rebuilds both adapters. Scrolling to the end of either view loads
 * ROOT_URL plus "page/N/" and appends it to the same lists.
 */
package net.pellato.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import net.pellato.Adapters.Items;
import net.pellato.Adapters.ItemsGrid;
import net.pellato.Helpers.Domain;

import ru.talrolor.kino.hd.Extensions.ContactUs;
import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.Updater;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;

/**
 * The activity also receives drawer clicks through onNavigationItemSelected; most of its paging
 * state is static, so onCreate resets it explicitly and does not rely on values left by an earlier
 * instance.
 */
public class new_main extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Version name read from the package manager in onCreate; stays empty if that lookup throws.
     */
    private static String APP_VERSION = "";
    /**
     * HTML blocks of loaded items, in display order; index i matches ITEMS_URI index i because
     * Parse adds to both together.
     */
    private static ArrayList<String> ITEMS_ARRAY;
    /**
     * Item links for click handling; GetRes callbacks compare it by identity, so replacing it with
     * a new list cancels the effect of any request still in flight.
     */
    private static ArrayList<String> ITEMS_URI;
    /**
     * Position in the top-bar list and the drawer, read by Get to pick a section path and by
     * GenresAction to pick TYPE.
     */
    private static Integer CATEGORY = 0;
    /**
     * Page number for endless scrolling; 1 means ROOT_URL itself, 2 and above append "page/N/".
     */
    private static int PAGE = 1;
    /**
     * Section or genre address without a page suffix; pagination and Sort build on it.
     */
    private static String ROOT_URL;
    /**
     * Address of the next request; GetRes always loads this value.
     */
    private static String BASE_URL;
    /**
     * Cookie pair of the form PHPSESSID=value taken from the last successful response, sent as the
     * Cookie header on every request.
     */
    private static String PHPSESSID = "";
    /**
     * Value of firstVisibleItem + visibleItemCount when the last page load was triggered, so
     * repeated scroll events at the same end do not load the same page twice.
     */
    private static int preLast;
    /**
     * True when the next Parse starts a fresh listing, so the previous scroll position is not
     * restored.
     */
    private static boolean isNew;
    /**
     * Value posted as dlenewssortby for genre requests: "1" for category 2, "2" for category 3,
     * otherwise "0".
     */
    private static String TYPE = "0";
    /**
     * Set by Parse from whether the page has a next-page link; both scroll listeners stop paging
     * while it is false.
     */
    private static boolean NEXT = true;
    /**
     * Shows the genres menu item; true only for categories 2 and 3.
     */
    private static boolean GENRES = false;

    /**
     * Kept from onCreate; nothing else in this class reads it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Error panel shown when a request fails; the refresh and update buttons hide it and retry.
     */
    RelativeLayout items_error_1;
    /**
     * Loading indicator shown at the start of every GetRes and hidden when the callback finishes.
     */
    LinearLayout items_loading;
    ListView lst;
    GridView grd;

    /**
     * Armed by the first back press and cleared 2000 ms later by a Handler; a second press inside
     * that window closes the activity.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Sets up theme, state, views and listeners; the first load is started by selecting CATEGORY
     * in the top-bar list, whose callback calls Get.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the views are
        // inflated with the default theme; a value containing neither "White" nor "Dark" keeps the
        // manifest theme.
        if (Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_main_activity);
        items_error_1 = (RelativeLayout) findViewById(R.id.new_items_error_1);
        items_loading = (LinearLayout) findViewById(R.id.new_items_loading);

        // Static fields outlive the activity instance, so each creation restarts paging from page
        // 1 with empty lists.
        TYPE = "0";
        isNew = false;
        ITEMS_URI = new ArrayList<>();
        ITEMS_ARRAY = new ArrayList<>();
        PAGE = 1;
        preLast = 0;
        CATEGORY = Settings.DEFAULT_TOPBAR_PAGE.get(this);

        // Fresco must be initialized before any of its views are inflated or drawn, which the item
        // adapters may use.
        Fresco.initialize(this);
        // A permit-all thread policy lets the main thread do disk and network work without
        // StrictMode reacting.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Updater.Update.Run(this);
        try {
            APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Storage.Start runs only when NewVersionSettings reports a first run.
        if (NewVersionSettings.IsFirstRun(this)){
            Storage.Start(this);
        }

        // After an update the user sees a dialog whose title has "%v" replaced by the version
        // name; the version is then stored with dots removed, e.g. "2.3.1" becomes "231".
        if (Settings.Version.isNew(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.m_updated);
            builder.setNeutralButton(R.string.ok_button, null);
            String title = getString(R.string.m_updated_title).replace("%v", APP_VERSION);
            builder.setTitle(title);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
            Settings.Version.Set(this, APP_VERSION.replace(".", ""));
        }

        grd = (GridView) findViewById(R.id.grid_items_view);
        // Opens the profile screen for the tapped item, passing its link under the key "u".
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions past the end of ITEMS_URI, such as a footer or a list replaced
                // mid-tap, are ignored instead of throwing.
                if (i >= ITEMS_URI.size()) return;
                String url =  ITEMS_URI.get(i);
                Intent intent = new Intent(new_main.this, new_profile.class);
                intent.putExtra("u", url);
                startActivity(intent);
            }
        });
        // Endless scrolling for the grid: when the last visible cell is the last cell, the next
        // page is requested once.
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                switch (view.getId()) {
                    case R.id.grid_items_view:
                        // Count of cells up to the bottom of the screen; e.g. first visible 20
                        // with 10 visible gives 30, which equals a total of 30 only at the end.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        // preLast != lastItem stops repeat triggers while onScroll keeps firing at
                        // the same end, and NEXT stops paging once Parse finds no next-page link.
                        if (lastItem == totalItemCount && preLast != lastItem && NEXT) {
                            isNew = false;
                            items_loading.setVisibility(View.VISIBLE);
                            // Example: with ROOT_URL ending in "/movies/" and PAGE 1, this yields
                            // ".../movies/page/2/".
                            PAGE = PAGE + 1;
                            BASE_URL = ROOT_URL + "page/" + PAGE + "/";
                            // "d" falls into the default branch of GetRes: a request with only the
                            // cookie header and no sort parameters.
                            GetRes("d");
                            preLast = lastItem;
                        }
                }
            }
        });
        lst = (ListView) findViewById(R.id.new_main_items_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i >= ITEMS_URI.size()) return;
                String url =  ITEMS_URI.get(i);
                Intent intent = new Intent(new_main.this, new_profile.class);
                intent.putExtra("u", url);
                startActivity(intent);
            }
        });
        // Same endless-scroll logic as the grid listener, for the list view; both share PAGE and
        // preLast, so only the visible view should reach its end.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) { }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                switch (view.getId()) {
                    case R.id.new_main_items_list:
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount && preLast != lastItem && NEXT) {
                            isNew = false;
                            items_loading.setVisibility(View.VISIBLE);
                            PAGE = PAGE + 1;
                            BASE_URL = ROOT_URL + "page/" + PAGE + "/";
                            GetRes("d");
                            preLast = lastItem;
                        }
                }
            }
        });

        // Shows one of the two views depending on the stored list type; a value matching neither
        // case leaves the layout's own visibility.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Таблица":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button; syncState sets the icon to match
        // the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Entries of the top-bar list; their positions are the CATEGORY numbers used by Get and
        // the drawer handler.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.new_items_topbar_list));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // List navigation replaces the title with a drop-down of categories.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Every selection in the drop-down starts a fresh listing for that category.
        getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                CATEGORY = itemPosition;
                // Only categories 2 and 3 have genre lists; invalidateOptionsMenu makes
                // onPrepareOptionsMenu show or hide the genres item.
                if (CATEGORY == 2 | CATEGORY == 3) {
                    GENRES = true;
                    invalidateOptionsMenu();
                } else {
                    GENRES = false;
                    invalidateOptionsMenu();
                }
                // Keeps the drawer in step with the drop-down; this assumes the first drawer menu
                // items are in the same order as the drop-down entries.
                navigationView.getMenu().getItem(CATEGORY).setChecked(true);
                isNew = true;
                PAGE = 1;
                preLast = 0;
                // New list objects make any callback of an earlier request fail its identity check
                // and return without touching the views.
                ITEMS_ARRAY = new ArrayList<>();
                ITEMS_URI = new ArrayList<>();

                Get();
                // Returning false reports the event as not handled to the action bar.
                return false;
            }
        });
        // Selects the stored category; item loading goes through the navigation callback above.
        getSupportActionBar().setSelectedNavigationItem(CATEGORY);
        // A stored last-viewed link shorter than three characters is treated as absent, so the
        // drawer entry that reopens it is disabled.
        if (Sql.Profile.LastItem.get().length() < 3){
            Menu navMenu = navigationView.getMenu();
            MenuItem navItem = navMenu.findItem(R.id.last);
            navItem.setEnabled(false);
        }

        // Called for its effect only; the result is not used here.
        Storage.haveStoragePermission(this);
    }

    /**
     * Reapplies the list type and drawer item states each time the screen becomes visible, since
     * other screens can change the settings and last-viewed item they come from.
     */
    @Override
    public void onStart(){
        super.onStart();
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Таблица":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        // Delegates to MemoryCache with this activity as context on every start.
        MemoryCache.checkCache(this);
        // Enables the last-viewed entry only when a stored link of at least three characters
        // exists.
        if (Sql.Profile.LastItem.get().length() < 3){
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu navMenu = navigationView.getMenu();
            MenuItem navItem = navMenu.findItem(R.id.last);
            navItem.setEnabled(false);
        } else {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu navMenu = navigationView.getMenu();
            MenuItem navItem = navMenu.findItem(R.id.last);
            navItem.setEnabled(true);
        }
        // When Checker.Go returns true the ads_off entry is hidden; otherwise it is shown.
        if (Checker.Go(this)){
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu navMenu = navigationView.getMenu();
            MenuItem navItem = navMenu.findItem(R.id.ads_off);
            navItem.setVisible(false);
        } else {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu navMenu = navigationView.getMenu();
            MenuItem navItem = navMenu.findItem(R.id.ads_off);
            navItem.setVisible(true);
        }
    }

    /**
     * Back first closes an open drawer; otherwise a first press shows a notice and a second press
     * within 2000 ms exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Example: a press at 0 ms arms the flag and shows the snackbar; a press at 1500 ms
            // finds it set and finishes; a press at 2500 ms finds it cleared and shows the notice
            // again.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                Snackbar.make((RelativeLayout) findViewById(R.id.new_main_page), R.string.main_exit_toast, Snackbar.LENGTH_SHORT).show();
            }
            this.doubleBackToExitPressedOnce = true;
            // Each press posts its own reset, so an earlier timer can clear the flag sooner than
            // 2000 ms after a later press.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_main, menu);

        // Checks the sort item that matches the stored sort key; an unknown key leaves none
        // checked.
        switch (Settings.DEFAULT_NEW_SORTING.get(this)){
            case "date":
                menu.findItem(R.id.menu_sorting_date).setChecked(true);
                break;
            case "date_fn":
                menu.findItem(R.id.menu_sorting_premier).setChecked(true);
                break;
            case "title":
                menu.findItem(R.id.menu_sorting_title).setChecked(true);
                break;
            case "rateval":
                menu.findItem(R.id.menu_sorting_rating).setChecked(true);
                break;
            case "rating_kinopoisk":
                menu.findItem(R.id.menu_sorting_kp).setChecked(true);
                break;
            case "rating_imdb":
                menu.findItem(R.id.menu_sorting_imdb).setChecked(true);
                break;
            case "news_read":
                menu.findItem(R.id.menu_sorting_views).setChecked(true);
                break;
            case "comm_num":
                menu.findItem(R.id.menu_sorting_comments).setChecked(true);
                break;
        }
        // Checks the year item matching the stored year; "0" is the no-year choice that Get stores
        // on every category change.
        switch (Settings.DEFAULT_NEW_SORTING_BY_YEAR.get(this)){
            case "2010":
                menu.findItem(R.id.menu_sorting_with_years_2010).setChecked(true);
                break;
            case "2011":
                menu.findItem(R.id.menu_sorting_with_years_2011).setChecked(true);
                break;
            case "2012":
                menu.findItem(R.id.menu_sorting_with_years_2012).setChecked(true);
                break;
            case "2013":
                menu.findItem(R.id.menu_sorting_with_years_2013).setChecked(true);
                break;
            case "2014":
                menu.findItem(R.id.menu_sorting_with_years_2014).setChecked(true);
                break;
            case "2015":
                menu.findItem(R.id.menu_sorting_with_years_2015).setChecked(true);
                break;
            case "2016":
                menu.findItem(R.id.menu_sorting_with_years_2016).setChecked(true);
                break;
            case "2017":
                menu.findItem(R.id.menu_sorting_with_years_2017).setChecked(true);
                break;
            case "0":
                menu.findItem(R.id.menu_sorting_with_years_0).setChecked(true);
                break;
        }

        // The genres item is visible only while GENRES is set by a category selection.
        if (GENRES){
            menu.findItem(R.id.menu_new_genres).setVisible(true);
        } else {
            menu.findItem(R.id.menu_new_genres).setVisible(false);
        }
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu, so the genres item tracks GENRES without
     * rebuilding the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        if (GENRES){
            menu.findItem(R.id.menu_new_genres).setVisible(true);
        } else {
            menu.findItem(R.id.menu_new_genres).setVisible(false);
        }
        return true;
    }

    /**
     * Each sort or year choice stores its key and reloads page 1 through Sort; the list-type,
     * search and genres items open a dialog or another screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id){
            // Lets the user pick list or grid view; the stored string is what onCreate and onStart
            // later compare against.
            case R.id.menu_new_items_list_type:
                new MaterialDialog.Builder(this)
                        .title(R.string.new_items_type_change_title)
                        .items(getResources().getStringArray(R.array.new_items_list_types_array))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // Position 0 shows the list and position 1 the grid, so the order
                                // of the string array must match these cases.
                                Settings.DEFAULT_NEW_LIST_TYPE.set(new_main.this, getResources().getStringArray(R.array.new_items_list_types_array)[position]);
                                switch (position){
                                    case 0:
                                        grd.setVisibility(View.GONE);
                                        lst.setVisibility(View.VISIBLE);
                                        break;
                                    case 1:
                                        grd.setVisibility(View.VISIBLE);
                                        lst.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        })
                        .show();
                break;
            case R.id.menu_new_search:
                Intent intent = new Intent(this, new_search.class);
                startActivity(intent);
                break;
            // The string stored here is the sort key posted by GetRes as sort_by and, for "s"
            // requests, as dlenewssortby.
            case R.id.menu_sorting_comments:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "comm_num");
                Sort();
                break;
            case R.id.menu_sorting_date:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "date");
                Sort();
                break;
            case R.id.menu_sorting_imdb:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rating_imdb");
                Sort();
                break;
            case R.id.menu_sorting_kp:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rating_kinopoisk");
                Sort();
                break;
            case R.id.menu_sorting_premier:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "date_fn");
                Sort();
                break;
            case R.id.menu_sorting_rating:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rateval");
                Sort();
                break;
            case R.id.menu_sorting_title:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "title");
                Sort();
                break;
            case R.id.menu_sorting_views:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "news_read");
                Sort();
                break;
            // The stored year is posted by Sort's "y" request as dlenewssortby together with
            // "set_year".
            case R.id.menu_sorting_with_years_2017:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2017");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2016:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2016");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2015:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2015");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2014:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2014");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2013:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2013");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2012:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2012");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2011:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2011");
                Sort();
                break;
            case R.id.menu_sorting_with_years_2010:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "2010");
                Sort();
                break;
            case R.id.menu_sorting_with_years_0:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "0");
                Sort();
                break;
            case R.id.menu_new_genres:
                GenresAction();
                break;
        }
        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the genre list for the current category and loads the chosen genre from page 1,
     * posting TYPE so the server filters by type.
     */
    private void GenresAction(){
        new MaterialDialog.Builder(this)
                .title(R.string.title_genres_films)
                .items(R.array.new_film_genres)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Position in the genre names array indexes the matching link array, so
                        // both arrays must have the same order and length.
                        BASE_URL = Domain.Get() + getResources().getStringArray(R.array.new_film_genres_link)[position];
                        // Storing the genre address as ROOT_URL makes pagination and Sort stay
                        // inside the genre.
                        ROOT_URL = BASE_URL;
                        isNew = true;
                        PAGE = 1;
                        preLast = 0;
                        ITEMS_ARRAY = new ArrayList<>();
                        ITEMS_URI = new ArrayList<>();
                        // Category 2 maps to "1" and 3 to "2"; other categories are not offered
                        // the dialog because the menu item is hidden there, and fall back to "0".
                        if (CATEGORY == 2){
                            TYPE = "1";
                        } else if (CATEGORY == 3){
                            TYPE = "2";
                        } else {
                            TYPE = "0";
                        }
                        GetRes("g");
                    }
                })
                .show();
    }

    /**
     * Starts a sorted listing from page 1 with empty lists, so results under the new order are not
     * appended to the old ones. The "y" request posts the chosen year with the chosen sorting.
     */
    private void Sort(){
        isNew = true;
        PAGE = 1;
        // Drops any page suffix, e.g. ".../movies/page/3/" goes back to ".../movies/".
        BASE_URL = ROOT_URL;
        preLast = 0;
        ITEMS_ARRAY = new ArrayList<>();
        ITEMS_URI = new ArrayList<>();
        GetRes("y");
    }

    /**
     * Drawer handler: category entries move the top-bar selection, whose callback does the
     * loading; other entries open screens or dialogs.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.nav_new_items:
                // Setting the top-bar item triggers the navigation callback in onCreate, which
                // reloads the list; CATEGORY is also set here directly.
                getSupportActionBar().setSelectedNavigationItem(1);
                CATEGORY = 1;
                break;
            case R.id.nav_films:
                getSupportActionBar().setSelectedNavigationItem(2);
                CATEGORY = 2;
                break;
            case R.id.nav_serials:
                getSupportActionBar().setSelectedNavigationItem(3);
                CATEGORY = 3;
                break;
            case R.id.nav_cartoon:
                getSupportActionBar().setSelectedNavigationItem(4);
                CATEGORY = 4;
                break;
            case R.id.nav_documentary:
                getSupportActionBar().setSelectedNavigationItem(5);
                CATEGORY = 5;
                break;
            case R.id.favs:
                // The three list screens share one activity; "i" picks the list (0 favorites, 2
                // history, 1 waiting) and "t" supplies the title.
                Intent intent = new Intent(this, new_favs.class);
                intent.putExtra("i", 0);
                intent.putExtra("t", getResources().getString(R.string.f_my_favs));
                startActivity(intent);
                break;
            case R.id.history:
                Intent intent_history = new Intent(this, new_favs.class);
                intent_history.putExtra("i", 2);
                intent_history.putExtra("t", getResources().getString(R.string.viewed));
                startActivity(intent_history);
                break;
            case R.id.next:
                Intent intent_wait = new Intent(this, new_favs.class);
                intent_wait.putExtra("i", 1);
                intent_wait.putExtra("t", getResources().getString(R.string.next_films));
                startActivity(intent_wait);
                break;
            case R.id.last:
                Intent intent_last = new Intent(this, new_profile.class);
                // Reopens the stored last-viewed item; the entry is disabled by onStart when no
                // link is stored.
                intent_last.putExtra("u", Sql.Profile.LastItem.get());
                startActivity(intent_last);
                break;
            case R.id.ads_off:
                // Tries the store app first and falls back to the store's web page when no app
                // handles the market scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.ads")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.ads")));
                }
                break;
            case R.id.nav_best_items:
                getSupportActionBar().setSelectedNavigationItem(0);
                CATEGORY = 0;
                break;
            case R.id.email_us:
                Intent intent_email = new Intent(this, ContactUs.class);
                startActivity(intent_email);
                break;
            case R.id.donate:
                Intent intent_donate = new Intent(this, Donate.class);
                startActivity(intent_donate);
                break;
            case R.id.about_app:
                on_about_click();
                break;
            case R.id.settings:
                Intent intent_settings = new Intent(this, new_settings.class);
                startActivity(intent_settings);
                break;
            case R.id.plugins:
                Intent intent_plugins = new Intent(this, Plugins.class);
                startActivity(intent_plugins);
                break;
        }
        // The drawer closes after every selection, including ones that start another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * About dialog with the version in place of "VER"; the positive button opens the forum thread
     * in a browser, the negative one opens the contact screen.
     */
    private void on_about_click(){
        new MaterialDialog.Builder(new_main.this)
                .title(R.string.about)
                .content(getString(R.string.about_page_text).replace("VER", APP_VERSION))
                .negativeText(R.string.m_write_us)
                .positiveText(R.string.m_forum_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://4pda.ru/forum/index.php?showtopic=787648"));
                        startActivity(i);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(new_main.this, ContactUs.class);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Maps CATEGORY 0 to 5 to a section path under the current domain and loads its first page
     * with the stored sort; any other value keeps the previous BASE_URL.
     */
    private void Get(){
        switch (CATEGORY){
            case 0:
                BASE_URL = Domain.Get() + "/bestmovies/";
                break;
            case 1:
                BASE_URL = Domain.Get() + "/filmy-2017/";
                break;
            case 2:
                BASE_URL = Domain.Get() + "/movies/";
                break;
            case 3:
                BASE_URL = Domain.Get() + "/serials/";
                break;
            case 4:
                BASE_URL = Domain.Get() + "/cartoons/";
                break;
            case 5:
                BASE_URL = Domain.Get() + "/tv/";
                break;
        }
        // ROOT_URL is the base for later paging and sorting of this section.
        ROOT_URL = BASE_URL;
        GetRes("s");
        // GetRes reads the settings while building the request, so clearing the year filter here
        // affects only later "y" requests, not the one just sent.
        Settings.DEFAULT_NEW_SORTING_BY_YEAR.set(this, "0");
    }

    /**
     * Sends one request to BASE_URL with the saved cookie; "s" posts the sort, "y" the year plus
     * sort, "g" the genre type plus sort, and any other key posts nothing.
     */
    private void GetRes(String type){
        items_loading.setVisibility(View.VISIBLE);
        items_error_1.setVisibility(View.GONE);
        // Captures the current list object; the callbacks compare it by identity to drop responses
        // that arrive after a new listing was started.
        final ArrayList<String> uris = ITEMS_URI;
        switch (type){
            case "s":
                Ion.with(this)
                        .load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .setMultipartParameter("dlenewssortby", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("dledirection", "")
                        .setMultipartParameter("set_new_sort", "dle_sort_cat")
                        .setMultipartParameter("set_direction_sort", "dle_direction_cat")
                        .setMultipartParameter("sort_by", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("sort_direction", "asc")
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                // A response to a superseded request is ignored and does not touch
                                // the indicator, which the newer request controls.
                                if (uris != ITEMS_URI) return;
                                if (e == null) {
                                    String res = result.getResult();
                                    Parse(res);
                                    // Reads the Cookie header of the request as sent; a ";" is
                                    // appended so a cookie at the end of the header still has a
                                    // terminator. Example: "a=1; PHPSESSID=xyz" becomes "a=1;
                                    // PHPSESSID=xyz;", start points at "PHPSESSID=", and the cut
                                    // up to the next ";" gives "PHPSESSID=xyz".
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        // When the header has no PHPSESSID, indexOf returns -1,
                                        // substring throws, and the catch keeps the previous
                                        // PHPSESSID.
                                        int start = cookie.indexOf("PHPSESSID=");
                                        String cook = cookie.substring(start);
                                        int end = cook.indexOf(";");
                                        String phpsessid = cook.substring(0, end).trim();
                                        PHPSESSID = phpsessid;
                                    } catch (Exception ignored) {
                                    }
                                    items_loading.setVisibility(View.GONE);
                                } else {
                                    // A failed request shows the error panel, whose buttons retry
                                    // with a plain "d" request.
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            // Year filter: dlenewssortby carries the stored year and dledirection is "set_year",
            // while sort_by keeps the stored sort.
            case "y":
                Ion.with(this)
                        .load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .setMultipartParameter("dlenewssortby", Settings.DEFAULT_NEW_SORTING_BY_YEAR.get(this))
                        .setMultipartParameter("dledirection", "set_year")
                        .setMultipartParameter("set_new_sort", "dle_sort_cat")
                        .setMultipartParameter("set_direction_sort", "dle_direction_cat")
                        .setMultipartParameter("sort_by", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("sort_direction", "asc")
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (uris != ITEMS_URI) return;
                                if (e == null) {
                                    String res = result.getResult();
                                    Parse(res);
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        int start = cookie.indexOf("PHPSESSID=");
                                        String cook = cookie.substring(start);
                                        int end = cook.indexOf(";");
                                        String phpsessid = cook.substring(0, end).trim();
                                        PHPSESSID = phpsessid;
                                    } catch (Exception ignored) {
                                    }
                                    items_loading.setVisibility(View.GONE);
                                } else {
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            // Genre filter: dlenewssortby carries TYPE and dledirection is "set_type".
            case "g":
                Ion.with(this)
                        .load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .setMultipartParameter("dlenewssortby", TYPE)
                        .setMultipartParameter("dledirection", "set_type")
                        .setMultipartParameter("set_new_sort", "dle_sort_cat")
                        .setMultipartParameter("set_direction_sort", "dle_direction_cat")
                        .setMultipartParameter("sort_by", Settings.DEFAULT_NEW_SORTING.get(this))
                        .setMultipartParameter("sort_direction", "asc")
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (uris != ITEMS_URI) return;
                                if (e == null) {
                                    // After a successful genre load the stored sort becomes
                                    // "date", and the menu is rebuilt so the checked sort item
                                    // matches.
                                    Settings.DEFAULT_NEW_SORTING.set(new_main.this, "date");
                                    invalidateOptionsMenu();
                                    String res = result.getResult();
                                    Parse(res);
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        int start = cookie.indexOf("PHPSESSID=");
                                        String cook = cookie.substring(start);
                                        int end = cook.indexOf(";");
                                        String phpsessid = cook.substring(0, end).trim();
                                        PHPSESSID = phpsessid;
                                    } catch (Exception ignored) {
                                    }
                                    items_loading.setVisibility(View.GONE);
                                } else {
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            // Used by paging and retries: the same cookie but no form parameters.
            default:
                Ion.with(this)
                        .load(BASE_URL)
                        .addHeader("Cookie", PHPSESSID)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (uris != ITEMS_URI) return;
                                if (e == null) {
                                    String res = result.getResult();
                                    Parse(res);
                                    String cookie = result.getRequest().getHeaders().get("Cookie") + ";";
                                    try {
                                        int start = cookie.indexOf("PHPSESSID=");
                                        String cook = cookie.substring(start);
                                        int end = cook.indexOf(";");
                                        String phpsessid = cook.substring(0, end).trim();
                                        PHPSESSID = phpsessid;
                                    } catch (Exception ignored) {
                                    }
                                    items_loading.setVisibility(View.GONE);
                                } else {
                                    items_error_1.setVisibility(View.VISIBLE);
                                    items_loading.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Cuts each item block from the HTML, appends it and its link to the shared lists, then
     * rebuilds both adapters from the whole list.
     */
    private void Parse(String res){
        try {
            // NEXT is decided per page: the next-page arrow markup means more pages exist.
            NEXT = res.contains("class=\"next\"><i class=\"ion-ios-arrow-thin-right\">");

            // Each pass consumes one block, so res shrinks until no poster marker is left.
            while (res.contains("<div class=\"poster\">")){
                // Вырезаем блок
                int start = res.indexOf("<div class=\"poster\">");
                String cont = res.substring(start);
                // If a block has no clearfix end, indexOf gives -1 and substring throws; the outer
                // catch stops parsing, keeping only the blocks added so far and skipping the
                // adapter rebuild.
                int e = cont.indexOf("<div class=\"clearfix\">"); // Конец одной записи
                String endres = cont.substring(e);

                // The rest of the page starts at this block's end marker, so the next search finds
                // the following poster.
                res = endres; //Заменяем res для следующего цикла
                cont = cont.substring(0, e);
                int uri_start = cont.indexOf("<a href=\""); //Ищем начало ссылки на профиль
                // Skips the 9 characters of the opening anchor text so puri starts at the link
                // itself; the link runs to the next quote.
                String puri = cont.substring(uri_start + 9); // Вырезаем ссылку
                int uri_end = puri.indexOf("\""); // Ищем конец ссылки
                String puri_text = puri.substring(0, uri_end);
                // Проверяем настройки камрипа
                if (Settings.CAMRIP_SETTINGS.get(this)){
                    if (!cont.contains("<span class=\"li link-cat\">CAMRip</span>")){
                        ITEMS_ARRAY.add(cont);
                        ITEMS_URI.add(puri_text);
                    }
                } else {
                    ITEMS_ARRAY.add(cont);
                    ITEMS_URI.add(puri_text);
                }

            }
            // Both adapters get the full accumulated array, so each appended page rebuilds the
            // views from item 0.
            String[] NameArray = new String[ITEMS_ARRAY.size()];
            String[] Resp = ITEMS_ARRAY.toArray(NameArray);
            // Scroll positions are saved before the new adapters reset them.
            Parcelable mListState = lst.onSaveInstanceState();
            Parcelable mGridState = grd.onSaveInstanceState();
            Items adapter = new Items(this, Resp);
            ItemsGrid grid_adapter = new ItemsGrid(this, Resp);

            grd.setAdapter(grid_adapter);
            lst.setAdapter(adapter);

            // When appending a page the old positions are restored so the user stays where they
            // were; a fresh listing starts at the top.
            if (!isNew){
                lst.onRestoreInstanceState(mListState);
                grd.onRestoreInstanceState(mGridState);
            }
        } catch (Exception e){
            // Only the top stack frame is logged.
            Log.e("EX", e.getStackTrace()[0].toString());
        }
    }

    /**
     * Retry after a failure: hides the error panel and repeats the current BASE_URL without sort
     * parameters.
     */
    public void on_refresh_clicked(View view){
        items_error_1.setVisibility(View.GONE);
        GetRes("d");
    }

    /**
     * Does the same as on_refresh_clicked: hides the error panel and reloads BASE_URL with a plain
     * "d" request.
     */
    public void on_update_clicked(View view) {
        items_error_1.setVisibility(View.GONE);
        GetRes("d");
    }
}
