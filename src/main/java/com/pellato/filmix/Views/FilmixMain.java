/*
 * Shows a paged catalogue of titles fetched from a site, in a list or a grid, and lets the user
 * change category, genre, sort order and layout, log in, and reach other screens through a drawer.
 * The top-bar callback, the genre picks and Sort each reset the paging state and call Get, which
 * posts the sort choice to BASE_URL. Parse then cuts each article block out of the reply, keeps
 * the block in ITEMS_ARRAY and its link in ITEMS_URI at the same index, and rebuilds both
 * adapters. Scrolling to the end of either view moves PAGE on and calls Get again, so later pages
 * are appended. The paging state lives in static fields, shared by every instance and reset in
 * onCreate, and a tapped row opens the profile screen with the link at that row's index.
 */
package com.pellato.filmix.Views;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Adapters.ItemsMain;
import com.pellato.filmix.Background.Messages;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.pellato.filmix.Helpers.WebLauncher;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

import net.pellato.Views.new_favs;
import net.pellato.Views.new_settings;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.Updater;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;

public class FilmixMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Raw HTML of each parsed article, in display order. Both adapters are built from it, and each
     * index matches the same index in ITEMS_URI and the row position in either view.
     */
    private static ArrayList<String> ITEMS_ARRAY;
    /**
     * Link of each article, kept at the same index as its block in ITEMS_ARRAY, so a tapped row
     * position finds its URL.
     */
    private static ArrayList<String> ITEMS_URI;
    /**
     * Number of the page last requested. Page 1 is ROOT_URL itself; each later page is ROOT_URL
     * followed by /page/N/.
     */
    private static int PAGE = 1;
    /**
     * Value of lastItem when the last page request fired. A scroll event at the same end position
     * is ignored, so reaching the end once asks for one page only.
     */
    private static int preLast;
    /**
     * Checked before each end-of-list request; paging goes on only while it is true.
     */
    private static boolean NEXT = true;
    /**
     * URL the next Get posts to: either ROOT_URL or one of its page URLs.
     */
    private static String BASE_URL;
    /**
     * First-page URL of the current category or genre. Paging and sorting build on it.
     */
    private static String ROOT_URL;
    private static String APP_VERSION = "";
    /**
     * True when the next Parse starts a new list, and false when it appends a page to the rows
     * already shown.
     */
    private static boolean isNew;
    /**
     * Index of the selected top-bar entry, 0 to 6, matching the cases that build ROOT_URL in the
     * top-bar callback.
     */
    private int CATEGORY;
    /**
     * True for categories 1 to 3, the ones handled by the genre dialogs. It decides whether the
     * genres menu item is visible.
     */
    private boolean GENRES;
    RelativeLayout items_error_1;
    LinearLayout items_loading;
    ListView lst;
    GridView grd;
    RelativeLayout error;
    //Firebase analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // take it. A stored value containing neither word leaves the theme from the manifest.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmix_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Settings.PROXY_STATE.set(this,false);
        // INFO MESSAGES ON START
        Messages.Show(this);
        // The saved default top-bar page becomes the first category. Selecting it at the end of
        // onCreate starts the first load.
        CATEGORY = Settings.DEFAULT_TOPBAR_PAGE.get(this);
        // Static fields can still hold values from an earlier instance, so every creation starts
        // again with empty lists at page 1.
        isNew = false;
        ITEMS_URI = new ArrayList<>();
        ITEMS_ARRAY = new ArrayList<>();
        PAGE = 1;
        GENRES = false;
        items_loading = (LinearLayout) findViewById(R.id.new_items_loading);
        error = (RelativeLayout) findViewById(R.id.error_page);
        // Fresco is set up here, before any adapter is attached to the list or the grid.
        Fresco.initialize(this);
        // A permit-all thread policy lets this thread do disk and network work without StrictMode
        // reporting it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        /*UPDATE SYS*/
        Updater.Update.Run(this);
        // app version (from manifest)
        try {
            // The version name stays empty if the package lookup throws. In that case the update
            // dialog below shows an empty version.
            APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        //Получение инстанса
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (Settings.Version.isNew(this)) {
            new MaterialDialog.Builder(this)
                    .title(String.format(getString(R.string.updated_to), APP_VERSION))
                    .items(R.array.whats_new)
                    .neutralText(R.string.ok_button)
                    .show();
            // The version is stored with its dots removed, so 1.2.3 is saved as 123.
            Settings.Version.Set(this, APP_VERSION.replace(".", ""));
        }

        grd = (GridView) findViewById(R.id.grid_items_view);
        grd.setDrawSelectorOnTop(true);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The tapped position is used as an index into ITEMS_URI. If the lists were
                    // just reset and that position has no entry, get throws and the catch only
                    // prints the trace.
                    String url = ITEMS_URI.get(position);
                    Intent intent = new Intent(FilmixMain.this, ProfileFilmix.class);
                    // The link goes under the extra key u. The drawer's last-item entry passes its
                    // link the same way.
                    intent.putExtra("u", url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Here i is the first visible position, i1 the number of visible rows and i2 the
                // total row count, so their sum equals the total only while the last row is on
                // screen.
                switch (absListView.getId()) {
                    case R.id.grid_items_view:
                        // For example, first 10, visible 6 and total 16 give lastItem 16, which
                        // equals the total. Page PAGE+1 is then requested, unless preLast is
                        // already 16.
                        final int lastItem = i + i1;
                        if (lastItem == i2) {
                            if (preLast != lastItem) {
                                if (NEXT) {
                                    // With isNew false, Parse appends this page to the rows
                                    // already shown instead of replacing them.
                                    isNew = false;
                                    items_loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    // Page N of the current category or genre is ROOT_URL followed
                                    // by /page/N/. For example, the second page is
                                    // ROOT_URL/page/2/.
                                    BASE_URL = ROOT_URL + "/page/" + PAGE + "/";
                                    // lastItem is recorded before Get so that the many scroll
                                    // events fired while the end stays on screen do not ask for
                                    // the same page again.
                                    preLast = lastItem;
                                    Get();
                                }
                            }
                        }
                        break;
                }
            }
        });

        //Implement list
        lst = (ListView) findViewById(R.id.new_main_items_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Same lookup as the grid: the row position indexes ITEMS_URI, and an
                    // out-of-range position is only logged.
                    String url = ITEMS_URI.get(position);
                    Intent intent = new Intent(FilmixMain.this, ProfileFilmix.class);
                    intent.putExtra("u", url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                switch (absListView.getId()) {
                    case R.id.new_main_items_list:
                        // Same end-of-list rule as the grid. Both listeners share PAGE and
                        // preLast, so a request from either one moves the same paging state.
                        final int lastItem = i + i1;
                        if (lastItem == i2) {
                            if (preLast != lastItem) {
                                if (NEXT) {
                                    isNew = false;
                                    items_loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    BASE_URL = ROOT_URL + "/page/" + PAGE + "/";
                                    preLast = lastItem;
                                    Get();
                                }
                            }
                        }
                        break;
                }
            }
        });

        //NEW TYPE LIST
        int new_type = -1;
        // The stored layout name maps to 0 for the list or 1 for the grid. Any other value leaves
        // new_type at -1, and both views keep the visibility set in the layout file.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(FilmixMain.this)) {
            case "Список":
                new_type = 0;
                break;
            case "Сетка":
                new_type = 1;
                break;
        }
        switch (new_type) {
            case 0:
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case 1:
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer. syncState puts the
        // button's state in line with whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        /*If donate button disabled in settings*/
        if (Settings.DonateBtn.get(this)) {
            // When this setting returns true, the donate entry is hidden from the drawer.
            navigationView.getMenu().findItem(R.id.donate).setVisible(false);
        }

        //NEW TOP BAR
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_item,
                        getResources().getStringArray(R.array.filmix_topbar_items));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // List navigation mode puts the adapter's entries in the toolbar as a drop-down, in place
        // of the title hidden just above.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int i, long l) {
                CATEGORY = i;
                // Only indexes 1 to 3 have a case in the genre dialog switch.
                // invalidateOptionsMenu reruns onPrepareOptionsMenu, so the genres item shows or
                // hides at once.
                if (CATEGORY == 1 | CATEGORY == 2 | CATEGORY == 3) {
                    GENRES = true;
                    invalidateOptionsMenu();
                } else {
                    GENRES = false;
                    invalidateOptionsMenu();
                }
                // Each index adds a fixed path to the current domain, and BASE_URL and ROOT_URL
                // start equal at page 1. An index above 6 changes neither, so the previous URL is
                // loaded again.
                switch (CATEGORY) {
                    case 0:
                        BASE_URL = Domain.Get(FilmixMain.this);
                        ROOT_URL = BASE_URL;
                        break;
                    case 1:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/films";
                        ROOT_URL = BASE_URL;
                        break;
                    case 2:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/serialy";
                        ROOT_URL = BASE_URL;
                        break;
                    case 3:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/multfilmy";
                        ROOT_URL = BASE_URL;
                        break;
                    case 4:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/anime/s14";
                        ROOT_URL = BASE_URL;
                        break;
                    case 5:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/tv/s7";
                        ROOT_URL = BASE_URL;
                        break;
                    case 6:
                        BASE_URL = Domain.Get(FilmixMain.this) + "/films/q4";
                        ROOT_URL = BASE_URL;
                        break;
                }
                // This assumes the drawer menu lists its category entries first, in the same order
                // as the top-bar entries.
                navigationView.getMenu().getItem(CATEGORY).setChecked(true);
                // The reset has to come before Get: Get clears both adapters when isNew is true,
                // and Parse then builds fresh lists from page 1.
                isNew = true;
                PAGE = 1;
                preLast = 0;
                ITEMS_ARRAY = new ArrayList<>();
                ITEMS_URI = new ArrayList<>();
                Get();
                return false;
            }
        });
        // The first load comes from the callback above, run for the saved category.
        getSupportActionBar().setSelectedNavigationItem(CATEGORY);
        //END TOPBAR


        if (Sql.Profile.LastItem.get().length() < 3) {
            // A stored last item shorter than three characters counts as none, so its drawer entry
            // is disabled. onStart repeats this check on every start.
            navigationView.getMenu().findItem(R.id.last).setEnabled(false);
        }
        //разрешение на хранилище
        Storage.haveStoragePermission(this);
        //домен
        Domain.Check(this);
    }

    //двойное нажатие выхода
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onStart() {
        // The settings are read again on every start, so column counts, layout, and the last-item
        // and ads entries follow changes made on other screens.
        super.onStart();
        //проверка ориентации для тактики grid
        if (Display.Orientation(this) == Display.PORTRAIT) {
            // 0 means auto-fit. A positive value is a fixed column count. A negative value leaves
            // the current count unchanged. Portrait reads GRID_COLUMS and landscape reads
            // GRID_COLUMS_LAND.
            int GRID_COLUMNS = Settings.GRID_COLUMS.get(this);
            if (GRID_COLUMNS == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (GRID_COLUMNS > 0) {
                grd.setNumColumns(GRID_COLUMNS);
            }
        } else if (Display.Orientation(this) == Display.LANDSCAPE) {
            int GRID_COLUMNS = Settings.GRID_COLUMS_LAND.get(this);
            if (GRID_COLUMNS == 0) {
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if (GRID_COLUMNS > 0) {
                grd.setNumColumns(GRID_COLUMNS);
            }
        }
//стиль главного списка
        int new_type = -1;
        // Same mapping as in onCreate, repeated here so a layout changed on another screen applies
        // when the user returns.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(FilmixMain.this)) {
            case "Список":
                new_type = 0;
                break;
            case "Сетка":
                new_type = 1;
                break;
        }
        switch (new_type) {
            case 0:
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case 1:
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        //проверка обложек
        MemoryCache.checkCache(this);
        //проверка ласт
        if (Sql.Profile.LastItem.get().length() < 3) {
            // Unlike onCreate, this check also enables the entry again once a last item of three
            // or more characters exists.
            NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
            MenuItem item = nav.getMenu().findItem(R.id.last);
            item.setEnabled(false);
        } else {
            NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
            MenuItem item = nav.getMenu().findItem(R.id.last);
            item.setEnabled(true);
        }
        //проверка рекламы
        if (Checker.Go(this)) {
            // The ads entry is visible only while Checker.Go returns false.
            NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
            nav.getMenu().findItem(R.id.ads_off).setVisible(false);
        } else {
            NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
            nav.getMenu().findItem(R.id.ads_off).setVisible(true);
        }
        // Rebuilding the options menu refreshes the login title and the layout icon from current
        // settings.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press and only closes; the exit logic is not touched.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The first press outside the drawer shows a hint. A second press within 2000 ms goes
            // to the default back handling, which leaves the screen.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                final Snackbar exit = Snackbar.make((RelativeLayout) findViewById(R.id.filmix_main_page),
                        R.string.main_exit_toast, Snackbar.LENGTH_SHORT);
                exit.show();
            }
            // The flag is set on every press here, including the one that exits. The delayed task
            // clears it 2000 ms later, so a slower second press only shows the hint again.
            this.doubleBackToExitPressedOnce = true;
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
        getMenuInflater().inflate(R.menu.filmix_main, menu);
        // The stored sort key decides which sorting item starts checked. An unknown key leaves
        // none of them checked.
        switch (Settings.DEFAULT_NEW_SORTING.get(this)) {
            case "date":
                menu.findItem(R.id.menu_sorting_date).setChecked(true);
                break;
            case "year":
                menu.findItem(R.id.menu_sorting_year).setChecked(true);
                break;
            case "rating":
                menu.findItem(R.id.menu_sorting_rating).setChecked(true);
                break;
            case "news_read":
                menu.findItem(R.id.menu_sorting_views).setChecked(true);
                break;
            case "comm_num":
                menu.findItem(R.id.menu_sorting_comments).setChecked(true);
                break;
            case "title":
                menu.findItem(R.id.menu_sorting_abc).setChecked(true);
                break;
        }
        // Genres visibility is also set in onPrepareOptionsMenu, which runs after each
        // invalidateOptionsMenu, so the item follows category changes.
        if (GENRES) {
            menu.findItem(R.id.filmix_genres).setVisible(true);
        } else {
            menu.findItem(R.id.filmix_genres).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        if (GENRES) {
            menu.findItem(R.id.filmix_genres).setVisible(true);
        } else {
            menu.findItem(R.id.filmix_genres).setVisible(false);
        }
        // The toggle item shows the current layout: its title and icon follow the stored layout
        // name.
        if (Settings.DEFAULT_NEW_LIST_TYPE.get(this).equals("Список")) {
            menu.findItem(R.id.filmix_list_type).setTitle("Список");
            menu.findItem(R.id.filmix_list_type).setIcon(R.drawable.view_list);
        } else {
            menu.findItem(R.id.filmix_list_type).setTitle("Сетка");
            menu.findItem(R.id.filmix_list_type).setIcon(R.drawable.view_grid);
        }
        // When logged in, the login item carries the stored user name instead of the sign-in
        // label.
        if (Settings.HAS_USER.get(this)) {
            menu.findItem(R.id.filmix_login).setTitle(Settings.USER_NAME.get(this));
        } else {
            menu.findItem(R.id.filmix_login).setTitle(R.string.menu_auth);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.filmix_genres:
                // The genre dialog depends on the current category. Any category outside 1 to 3
                // opens nothing.
                switch (CATEGORY) {
                    case 1:
                        new MaterialDialog.Builder(this)
                                .title(R.string.title_genres_films)
                                .items(R.array.filmix_films_genres)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // The tapped position indexes the matching links array.
                                        // Each genre name array and its links array must therefore
                                        // have the same order and length, or a pick loads the
                                        // wrong page or throws.
                                        String uri = Domain.Get(FilmixMain.this) + getResources().getStringArray(R.array.filmix_films_links)[position];
                                        // The genre page becomes the new root, so later paging and
                                        // sorting stay inside that genre. CATEGORY itself is left
                                        // unchanged.
                                        BASE_URL = uri;
                                        ROOT_URL = BASE_URL;
                                        isNew = true;
                                        PAGE = 1;
                                        preLast = 0;
                                        ITEMS_ARRAY = new ArrayList<>();
                                        ITEMS_URI = new ArrayList<>();
                                        Get();
                                    }
                                })
                                .show();
                        return super.onOptionsItemSelected(item);
                    case 2:
                        new MaterialDialog.Builder(this)
                                .title(R.string.title_genres_serials)
                                .items(R.array.filmix_serials_genres)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // Same as the films case, using the serial genres and
                                        // their links array.
                                        String uri = Domain.Get(FilmixMain.this) + getResources().getStringArray(R.array.filmix_serials_links)[position];
                                        BASE_URL = uri;
                                        ROOT_URL = BASE_URL;
                                        isNew = true;
                                        PAGE = 1;
                                        preLast = 0;
                                        ITEMS_ARRAY = new ArrayList<>();
                                        ITEMS_URI = new ArrayList<>();
                                        Get();
                                    }
                                })
                                .show();
                        return super.onOptionsItemSelected(item);
                    case 3:
                        new MaterialDialog.Builder(this)
                                .title(R.string.cartoons_with_genres)
                                .items(R.array.filmix_cartoons_genres)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // Same as the films case, using the cartoon genres and
                                        // their links array.
                                        String uri = Domain.Get(FilmixMain.this) + getResources().getStringArray(R.array.filmix_cartoon_links)[position];
                                        BASE_URL = uri;
                                        ROOT_URL = BASE_URL;
                                        isNew = true;
                                        PAGE = 1;
                                        preLast = 0;
                                        ITEMS_ARRAY = new ArrayList<>();
                                        ITEMS_URI = new ArrayList<>();
                                        Get();
                                    }
                                })
                                .show();
                        return super.onOptionsItemSelected(item);
                    default:
                        return super.onOptionsItemSelected(item);
                }
            case R.id.filmix_list_type:
                // Switching layout only swaps visibility and saves the choice. Both views already
                // hold adapters built from the same items, so nothing is reloaded.
                if (Settings.DEFAULT_NEW_LIST_TYPE.get(this).equals("Список")) {
                    Settings.DEFAULT_NEW_LIST_TYPE.set(this, "Сетка");
                    lst.setVisibility(View.GONE);
                    grd.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                } else {
                    Settings.DEFAULT_NEW_LIST_TYPE.set(this, "Список");
                    lst.setVisibility(View.VISIBLE);
                    grd.setVisibility(View.GONE);
                    invalidateOptionsMenu();
                }
                break;
            case R.id.filmix_login:
                // Logged-in users go to the account screen; everyone else gets the login dialog.
                AuthCheck();
                break;
            case R.id.filmix_search:
                Intent intent = new Intent(this, Searcher.class);
                startActivity(intent);
                break;
            case R.id.menu_sorting_abc:
                // Each sort item stores its key, which Get sends as the sort field, and then Sort
                // reloads from page 1.
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "title");
                Sort();
                break;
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
            case R.id.menu_sorting_rating:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "rating");
                Sort();
                break;
            case R.id.menu_sorting_views:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "news_read");
                Sort();
                break;
            case R.id.menu_sorting_year:
                item.setChecked(true);
                Settings.DEFAULT_NEW_SORTING.set(this, "year");
                Sort();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes by the stored HAS_USER flag, which Auth sets once the final login cookie has been
     * found.
     */
    private void AuthCheck() {
        if (Settings.HAS_USER.get(this)) {
            Intent intent = new Intent(this, Account.class);
            startActivity(intent);
        } else {
            Login();
        }
    }

    /**
     * The positive button checks the fields and logs in. The negative button opens the
     * registration path under the current domain through WebLauncher.
     */
    private void Login() {
        final View dialog = this.getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText login = (EditText) dialog.findViewById(R.id.d_login);
        final EditText pass = (EditText) dialog.findViewById(R.id.d_pass);
        new MaterialDialog.Builder(this)
                .customView(dialog, true)
                .title(R.string.authenticate_title)
                .positiveText(R.string.login)
                .negativeText(R.string.registration)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        RelativeLayout rl = (RelativeLayout) findViewById(R.id.filmix_main_page);
                        String LOGIN = login.getText().toString();
                        String PASS = pass.getText().toString();
                        // The login has to be 3 to 60 characters long and the password at least 4.
                        // If either check fails, a snackbar shows and no request is sent; for
                        // example, a 2-character login stops here.
                        if (LOGIN.length() < 3 | LOGIN.length() > 60) {
                            Snackbar loginError = Snackbar.make(rl,
                                    getString(R.string.filmix_login_error),
                                    Snackbar.LENGTH_SHORT);
                            loginError.show();
                            return;
                        } else {
                            if (PASS.length() < 4) {
                                Snackbar passError = Snackbar.make(rl,
                                        R.string.filmix_pass_error,
                                        Snackbar.LENGTH_SHORT);
                                passError.show();
                                return;
                            } else {
                                Auth(LOGIN, PASS);
                            }
                        }

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        WebLauncher.Open(FilmixMain.this,
                                String.format("%s/register", Domain.Get(FilmixMain.this)));
                    }
                })
                .build().show();
    }

    /**
     * Posts the credentials as a form to the auth endpoint under the current domain. On the reply
     * AUTH_OK it copies three cookies from the reply headers into settings; any other reply body
     * just closes the progress dialog.
     */
    private void Auth(final String LOGIN, final String PASS) {
        //диалоговое окно
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .content(R.string.authenticating)
                .show();
        //Удаляем cookie если что-то сохранено
        IonReset.RemoveCookies(this);
        //завершение удаления************************************

        Ion.with(this)
                .load("POST", String.format("%s/engine/ajax/user_auth.php", Domain.Get(this)))
                .noCache()
                .addHeader("Accept","*/*")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", String.format("%s/", Domain.Get(this)))
                .addHeader("User-Agent",
                        AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("login_name", LOGIN)
                .setBodyParameter("login_password", PASS)
                .setBodyParameter("login_not_save", "1")
                .setBodyParameter("login", "submit")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                         @Override
                         public void onCompleted(Exception e, Response<String> result) {
                             final Snackbar bar1 = Snackbar.make((RelativeLayout) findViewById(R.id.filmix_main_page),
                                     R.string.auth_error,
                                     Snackbar.LENGTH_SHORT);
                             //основной блок
                             progressDialog.dismiss();
                             // The progress dialog is dismissed first in both branches. A network
                             // failure shows the auth error snackbar and is logged.
                             if (e == null) {
                                 if (result.getResult().equals("AUTH_OK")) {
                                     //начало получения кукис
                                     try {
                                         // The whole header set becomes one string, which is
                                         // searched by cookie name. Each block below cuts from the
                                         // name up to the next semicolon, so header text
                                         // containing name=42; path=/ yields name=42, with the
                                         // name included.
                                         String cookies = result.getHeaders().getHeaders().toString();
                                         //AUTH_OK
                                         // -->0 block
                                         try {
                                             int index = cookies.indexOf("dle_user_id=");
                                             // An index of 0, or a name that is absent, skips the
                                             // block. A name with no semicolon after it makes
                                             // substring throw, and the error snackbar shows.
                                             if (index > 0) {
                                                 String key = cookies.substring(index);
                                                 int key_index = key.indexOf(";");
                                                 key = key.substring(0, key_index);
                                                 Settings.USER_LOGIN.set(FilmixMain.this, key);
                                             }
                                         } catch (Exception ee) {
                                             bar1.show();
                                         }
                                         // -->1 block
                                         try {
                                             int index = cookies.indexOf("dle_password=");
                                             if (index > 0) {
                                                 String key = cookies.substring(index);
                                                 int key_index = key.indexOf(";");
                                                 key = key.substring(0, key_index);
                                                 Settings.USER_PASS.set(FilmixMain.this, key);
                                             }


                                         } catch (Exception ee) {
                                             bar1.show();
                                         }
                                         // -->2 block
                                         try {
                                             int index = cookies.indexOf("dle_hash=");
                                             // Only this third cookie marks the login as complete.
                                             // HAS_USER and the user name are set and the menu is
                                             // refreshed, whatever happened in the first two
                                             // blocks.
                                             if (index > 0) {
                                                 String key = cookies.substring(index);
                                                 int key_index = key.indexOf(";");
                                                 key = key.substring(0, key_index);
                                                 Settings.USER_HASH.set(FilmixMain.this, key);
                                                 // -->done
                                                 Toast.makeText(FilmixMain.this, R.string.auth_success, Toast.LENGTH_SHORT).show();
                                                 Settings.HAS_USER.set(FilmixMain.this, true);
                                                 Settings.USER_NAME.set(FilmixMain.this, LOGIN);
                                                 invalidateOptionsMenu();
                                             }
                                         } catch (Exception ee) {
                                             bar1.show();
                                         }
                                         //конец получения куков
                                     } catch (Exception ex) {
                                         Log.e("auth_ex",
                                                 String.format("cookies_getting_error_in_auth: %s", ex.getMessage()));
                                         bar1.show();
                                     }
                                 }
                             } else {
                                 bar1.show();
                                 Log.e("auth_net_error",
                                         String.format("%s / err_from_else", e.getMessage()));
                             }
                             //конец основного блока
                         }
                     }

                );
    }

    /**
     * Keeps the current category or genre but restarts at page 1 from ROOT_URL, so the new sort
     * key read in Get applies from the top of the list.
     */
    private void Sort() {
        isNew = true;
        PAGE = 1;
        preLast = 0;
        ITEMS_ARRAY = new ArrayList<>();
        ITEMS_URI = new ArrayList<>();
        BASE_URL = ROOT_URL;
        Get();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Category entries only move the top-bar selection and record CATEGORY. The loading itself
        // is left to the top-bar callback set in onCreate.
        switch (id) {
            case R.id.ads_off:
                try {
                    // The store app is tried first. If no activity handles that scheme, the same
                    // page opens over HTTPS instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=ru.veldetra.lib.ads")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.ads")));
                }
                break;
            case R.id.email_us:
                Intent email = new Intent(this, Support.class);
                startActivity(email);
                break;
            case R.id.nav_new_items:
                getSupportActionBar().setSelectedNavigationItem(0);
                CATEGORY = 0;
                break;
            case R.id.nav_films:
                getSupportActionBar().setSelectedNavigationItem(1);
                CATEGORY = 1;
                break;
            case R.id.nav_serials:
                getSupportActionBar().setSelectedNavigationItem(2);
                CATEGORY = 2;
                break;
            case R.id.nav_cartoon:
                getSupportActionBar().setSelectedNavigationItem(3);
                CATEGORY = 3;
                break;
            case R.id.nav_anime:
                getSupportActionBar().setSelectedNavigationItem(4);
                CATEGORY = 4;
                break;
            case R.id.nav_documentary:
                getSupportActionBar().setSelectedNavigationItem(5);
                CATEGORY = 5;
                break;
            case R.id.nav_uhd:
                getSupportActionBar().setSelectedNavigationItem(6);
                CATEGORY = 6;
                break;
            case R.id.about_app:
                on_about_click();
                break;
            case R.id.faq:
                Intent faq = new Intent(this, FAQ.class);
                startActivity(faq);
                break;
            case R.id.nav_random:
                Intent rnd = new Intent(this, Randomizer.class);
                startActivity(rnd);
                break;
            case R.id.settings:
                Intent stgs = new Intent(this, new_settings.class);
                startActivity(stgs);
                break;
            case R.id.plugins:
                Intent plg = new Intent(this, Plugins.class);
                startActivity(plg);
                break;
            case R.id.last:
                Intent last = new Intent(this, ProfileFilmix.class);
                // The stored last item is passed as the profile link, under the same u extra a
                // tapped row uses.
                last.putExtra("u", Sql.Profile.LastItem.get());
                startActivity(last);
                break;
            case R.id.donate:
                Intent don = new Intent(this, Donate.class);
                startActivity(don);
                break;
            case R.id.favs:
                // The favourites screen serves three lists, chosen by the i extra (0, 2 or 1),
                // with the screen title passed in t.
                Intent myfavs = new Intent(this, new_favs.class);
                myfavs.putExtra("i", 0);
                myfavs.putExtra("t", getResources().getString(R.string.f_my_favs));
                startActivity(myfavs);
                break;
            case R.id.history:
                Intent myfavs0 = new Intent(this, new_favs.class);
                myfavs0.putExtra("i", 2);
                myfavs0.putExtra("t", getResources().getString(R.string.viewed));
                startActivity(myfavs0);
                break;
            case R.id.next:
                Intent next = new Intent(this, new_favs.class);
                next.putExtra("i", 1);
                next.putExtra("t", getResources().getString(R.string.next_films));
                startActivity(next);
                break;
        }
        // Every choice closes the drawer, including those that start another screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void on_about_click() {
        Intent about = new Intent(this, About.class);
        startActivity(about);
    }

    private void Get() {
        // Title sorting runs ascending; every other key runs descending.
        String direction = Settings.DEFAULT_NEW_SORTING.get(this).equals("title") ? "asc" : "desc";
        String sort, dir;
        // Only a BASE_URL equal to the bare domain uses the main field names. Category, genre and
        // page URLs use the category field names.
        if (BASE_URL.equals(Domain.Get(this))) {
            sort = "dle_sort_main";
            dir = "dle_direction_main";
        } else {
            sort = "dle_sort_cat";
            dir = "dle_direction_cat";
        }
        // A fresh load takes the old rows off both views, so no scroll at their end asks for
        // page 2 before page 1 is in.
        if (isNew) {
            lst.setAdapter(null);
            grd.setAdapter(null);
        }
        // The URL is captured so the callback can tell whether BASE_URL has changed since this
        // request was sent.
        final String url = BASE_URL;
        Ion.with(FilmixMain.this)
                .load("POST", url)
                .userAgent(AnyHelper.RNDUserAgent(this))
                .setBodyParameter("dlenewssortby", Settings.DEFAULT_NEW_SORTING.get(this))
                .setBodyParameter("dledirection", direction)
                .setBodyParameter("set_new_sort", sort)
                .setBodyParameter("set_direction_sort", dir)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A reply for a page of the list shown before a reload is left out.
                        if (!url.equals(BASE_URL)) return;
                        items_loading.setVisibility(View.GONE);
                        // On success the error page is hidden before the parsed items replace or
                        // extend the lists, so a page that can't be parsed can show it again.
                        if (e == null) {
                            String res = result.getResult();
                            error.setVisibility(View.GONE);
                            Parse(res);
                        } else {
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void Parse(String res) {
        // oldSize marks where this page's items begin (0 for a new list), so a failure can remove
        // only what this page added.
        final int oldSize = isNew ? 0 : ITEMS_ARRAY.size();
        try {
            if (isNew) {
                ITEMS_ARRAY = new ArrayList<>();
                ITEMS_URI = new ArrayList<>();
            }
            // The loop runs while the marker occurs anywhere in the remaining text. A page with no
            // articles adds nothing, and the adapters are rebuilt with the items already held.
            while (res.contains("<article c")) {
                final int start = res.indexOf("<article c");
                String block = res.substring(start);
                final int art_end = block.indexOf("</article>");
                // The rest of the text is kept from the closing tag onward, so the next search
                // finds the following article and never the one just taken. If a block has no
                // closing tag, art_end is -1 and substring throws. The catch below then logs it,
                // drops the items taken from this page and shows the error page.
                res = block.substring(art_end);
                // The kept block ends just before the closing tag.
                block = block.substring(0, art_end);
                ITEMS_ARRAY.add(block);
                // The searched marker is 21 characters long, so s1 + 21 is the first character of
                // the link, which runs up to the next double quote. For example, a block holding
                // href= followed by a quoted /a/b yields /a/b.
                final int s1 = block.indexOf("itemprop=\"url\" href=\"");
                String uri = block.substring(s1 + 21);
                final int e1 = uri.indexOf("\"");
                uri = uri.substring(0, e1);
                ITEMS_URI.add(uri);
            }
            // Both adapters receive the whole accumulated array, not just the new page.
            String[] items = new String[ITEMS_ARRAY.size()];
            items = ITEMS_ARRAY.toArray(items);
            // Scroll positions are saved before the new adapters replace the old ones and restored
            // only when appending. The user stays near the rows they were reading, while a new
            // list starts at the top.
            final Parcelable listState = lst.onSaveInstanceState();
            final Parcelable gridState = grd.onSaveInstanceState();
            ItemsGrid itemsGrid = new ItemsGrid(this, items);
            ItemsMain adapter = new ItemsMain(this, items);
            grd.setAdapter(itemsGrid);
            lst.setAdapter(adapter);
            if (!isNew) {
                lst.onRestoreInstanceState(listState);
                grd.onRestoreInstanceState(gridState);
            }
        } catch (Exception e) {
            Log.e("err", e.getMessage() + "/");
            // Each list is cut back to oldSize, dropping this page's partial items. Math.min keeps
            // the start of the URI range no larger than that list's size, so subList cannot throw
            // there.
            ITEMS_ARRAY.subList(oldSize, ITEMS_ARRAY.size()).clear();
            ITEMS_URI.subList(Math.min(oldSize, ITEMS_URI.size()), ITEMS_URI.size()).clear();
            error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry handler whose View parameter fits a layout click handler. It posts the current
     * BASE_URL again with the loading strip shown; the error page stays until a reply arrives
     * without an exception.
     */
    public void on_update_clicked(View view) {
        error.setVisibility(View.VISIBLE);
        items_loading.setVisibility(View.VISIBLE);
        Get();
    }
}
