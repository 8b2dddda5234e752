/*
 * Drives the app's home screen. It applies a saved theme, wires up the navigation drawer and the
 * toolbar search, and runs startup housekeeping. A background task fetches the site's front page,
 * and its onPostExecute cuts five slider sections out of the HTML into ten fixed card slots each.
 * Card views keep their item link in the view tag, which on_item_click reads to open a profile.
 * Login posts a form through OkHttp, LoginParse copies the user id and password cookies into
 * settings, and UpdateAuthData then sets the static isAuth flag that picks online or offline
 * personal lists.
 */
package ru.talrolor.kino.hd;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Extensions.ContactUs;
import ru.talrolor.kino.hd.Extensions.Device;
import ru.talrolor.kino.hd.Extensions.Http;
import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.CommentsHelper;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Modifier;
import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.Updater;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.Favourites;
import ru.talrolor.kino.hd.Views.MaterialSearch;
import ru.talrolor.kino.hd.Views.Offline_Favourites;
import ru.talrolor.kino.hd.Views.Registration;

/**
 * Registers itself as the drawer's item listener in onCreate, so every drawer tap reaches
 * onNavigationItemSelected below.
 */
public class MainPage extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate before UpdateAuthData runs. UpdateAuthData reads this view's first
     * header, so calling it before the assignment would hit a null field.
     */
    NavigationView navigationView;
    /**
     * Panel shown by onPostExecute when the fetch returned the "err" sentinel. Both refresh
     * handlers hide it again before they start a new fetch.
     */
    RelativeLayout error;
    /**
     * Assigned just before the first fetch starts, because onPostExecute hides it unconditionally
     * when the fetch ends. on_refresh_cliked shows it again, while on_mainpage_refreshed leaves it
     * as it is.
     */
    RelativeLayout loading;
    /**
     * Keeps "0.0" if the package lookup in onCreate fails; otherwise it holds the installed
     * versionName. It feeds the update dialog title, the about text and the stored version.
     */
    String APP_VERSION = "0.0";
    /**
     * Static, so the value is shared by every instance of this activity in the process. Only
     * UpdateAuthData writes it. The options menu reads it, and so do the favourites, history and
     * bookmark drawer items.
     */
    private static boolean isAuth = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * True for up to 2000 ms after a back press made while the drawer is closed. A second press
     * inside that window lets the activity finish.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Order matters in this method. The theme is set before super.onCreate and setContentView,
     * views are looked up only after the layout exists, and navigationView must be assigned before
     * UpdateAuthData runs at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The stored theme name is matched by substring, and "White" is checked first, so a value
        // containing both words gets the light theme. A value containing neither word keeps the
        // theme declared for the activity.
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        // Fresco must be initialised before any of its views are inflated, so this call comes
        // before setContentView.
        Fresco.initialize(this);
        // permitAll lifts every StrictMode thread check for the main thread. Blocking disk or
        // network calls made on it later are therefore neither reported nor rejected; one such
        // call is the login response body read inside a UI runnable.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_main_page);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.error = findViewById(R.id.m_error);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle draws the toolbar's drawer icon and listens for drawer slides. syncState then
        // matches the icon to whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // When the DonateBtn setting returns true, the donate entry is hidden; otherwise it keeps
        // the visibility set in the menu resource.
        if (ru.talrolor.kino.hd.Helpers.Settings.DonateBtn.get(this)) {
            navigationView.getMenu().findItem(R.id.donate).setVisible(false);
        }

        // The update check runs on every creation of this activity, before the home page fetch is
        // started.
        Updater.Update.Run(this);

        // loading must be non-null before execute is called, because Start.onPostExecute calls
        // setVisibility on it when the fetch finishes.
        this.loading = findViewById(R.id.m_loading);
        // Fetches the front page of the current domain from Domen.GET off the main thread. The
        // text is handed to Start.onPostExecute, which fills the card slots.
        new Start().execute(Domen.GET(this));
        // Storage setup runs only when NewVersionSettings reports a first run.
        if (NewVersionSettings.IsFirstRun(this)) {
            Storage.Start(MainPage.this);
        }

        // If the lookup throws, the empty catch keeps APP_VERSION at its "0.0" default instead of
        // aborting startup.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            APP_VERSION = info.versionName;
        } catch (Exception e) {

        }
        // A one-time step tied to the exact versionName "1.1.6". The Modifier flag is set right
        // after the update, so later launches on that version skip it.
        if (APP_VERSION.equals("1.1.6")) {
            if (!ru.talrolor.kino.hd.Helpers.Settings.Modifier.get(MainPage.this)) {
                Modifier.Settings.Update(MainPage.this);
                ru.talrolor.kino.hd.Helpers.Settings.Modifier.set(MainPage.this);
            }
        }
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // When Version.isNew reports a new version, a dialog is shown. Its only button is a
        // neutral one with no listener, so pressing it just closes the dialog.
        if (ru.talrolor.kino.hd.Helpers.Settings.Version.isNew(MainPage.this)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainPage.this);

            // Setting Dialog Message
            alertDialog.setMessage(R.string.m_updated);
            alertDialog.setNeutralButton(R.string.ok_button, null);
            // The %v placeholder in the title string is replaced with the version name, for
            // example "1.1.6".
            String title = getString(R.string.m_updated_title).replace("%v", APP_VERSION);
            // Setting Dialog Title
            alertDialog.setTitle(title);
            alertDialog.setCancelable(true);
            AlertDialog dialog = alertDialog.create();
            dialog.show();
            // The version is saved with its dots removed, so "1.1.6" is stored as "116". The save
            // runs right after show, without waiting for the user to press the button.
            ru.talrolor.kino.hd.Helpers.Settings.Version.Set(MainPage.this, APP_VERSION.replace(".", ""));
        }
        // "0" is the sentinel for "no last item stored". The entry is disabled so it cannot be
        // tapped with nothing to open; onStart repeats this check on every start.
        if (ru.talrolor.kino.hd.Helpers.Settings.Last.Get(MainPage.this).equals("0")) {
            MenuItem m = navigationView.getMenu().findItem(R.id.last);
            m.setEnabled(false);
        }
        // Runs only after navigationView has been assigned, because it reads the drawer header and
        // may hide it.
        UpdateAuthData();
        Storage.haveStoragePermission(MainPage.this);
        Device.Register(MainPage.this);
    }


    /**
     * Back first closes an open drawer. The double-press exit logic applies only while the drawer
     * is closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // A second press within 2000 ms of the first finishes the activity through
            // super.onBackPressed. For example, presses at 0 s and 1.5 s exit; presses at 0 s and
            // 2.5 s only show the hint twice, because the reset ran at 2 s.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                // The hint snackbar is anchored to the main_page_ids root, the same view the login
                // messages use.
                RelativeLayout rl = findViewById(R.id.main_page_ids);
                Snackbar bar = Snackbar.make(rl, R.string.main_exit_toast, Snackbar.LENGTH_SHORT);
                bar.show();
            }
            // The flag is raised by every press that reaches this branch. A delayed runnable
            // posted on the main thread clears it 2000 ms later.
            this.doubleBackToExitPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Runs on every start, not only on creation, so the last-item entry and the ads-off entry
     * follow the current stored values whenever the screen becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Same "0" sentinel test as in onCreate. Unlike onCreate, this branch also re-enables the
        // item once a value has been stored.
        if (ru.talrolor.kino.hd.Helpers.Settings.Last.Get(MainPage.this).equals("0")) {
            NavigationView nav = findViewById(R.id.nav_view);
            Menu m = nav.getMenu();
            MenuItem item = m.findItem(R.id.last);
            item.setEnabled(false);
        } else {
            NavigationView nav = findViewById(R.id.nav_view);
            Menu m = nav.getMenu();
            MenuItem item = m.findItem(R.id.last);
            item.setEnabled(true);
        }
        // When Checker.Go returns true, the ads-off entry is hidden; when it returns false, the
        // entry is shown.
        if (Checker.Go(this)) {
            NavigationView nav = findViewById(R.id.nav_view);
            nav.getMenu().findItem(R.id.ads_off).setVisible(false);
        } else {
            NavigationView nav = findViewById(R.id.nav_view);
            nav.getMenu().findItem(R.id.ads_off).setVisible(true);
        }
    }


    /**
     * Builds the toolbar menu from up to three resources: main_page always, then one search
     * variant chosen by DEFAULT_SEARCH_TYPE. It then sets the login item's visibility from isAuth.
     * UpdateAuthData calls invalidateOptionsMenu, which reruns this method so the login item
     * tracks the auth state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_page, menu);
        MenuInflater inflater = getMenuInflater();
        // Type 0 puts an inline SearchView in the toolbar. Type 1 adds a button that
        // onOptionsItemSelected turns into a MaterialSearch launch. Any other value adds no search
        // item at all.
        if (ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_SEARCH_TYPE.get(MainPage.this) == 0) {
            inflater.inflate(R.menu.search_menu, menu);
            final MenuItem searchViewItem = menu.findItem(R.id.action_search);
            // The SearchView is the menu item's action view, which exists only after search_menu
            // has been inflated just above.
            final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);
            searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Dropping focus from the search field hides the soft keyboard. The query goes
                    // to the Search activity under the "query" extra, and returning true marks the
                    // submit as handled.
                    searchViewAndroidActionBar.clearFocus();
                    Intent intent = new Intent(MainPage.this, Search.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves suggestion handling to the SearchView itself. Nothing
                    // is searched until the user submits.
                    return false;
                }
            });
        } else if (ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_SEARCH_TYPE.get(MainPage.this) == 1) {
            inflater.inflate(R.menu.second_search, menu);
        }
        // The login item comes from main_page. It is hidden while signed in and shown otherwise.
        if (isAuth) {
            menu.findItem(R.id.action_login).setVisible(false);
        } else {
            menu.findItem(R.id.action_login).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Items that return true stop here. The second-search button and the login item fall through
     * to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search_second) {
            // Repeats the type check from onCreateOptionsMenu, so the button opens MaterialSearch
            // only while search type 1 is selected.
            if (ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_SEARCH_TYPE.get(MainPage.this) == 1) {
                Intent intent = new Intent(MainPage.this, MaterialSearch.class);
                startActivity(intent);
            }
        }

        // The action_settings item shows the about dialog; the Settings screen is opened by
        // action_toset.
        if (id == R.id.action_settings) {
            on_about_click();
            return true;
        } else if (id == R.id.action_toset) {
            Intent intent = new Intent(MainPage.this, Settings.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_downloads) {
            // Opens the system downloads list through DownloadManager's view action.
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_login) {
            // The login layout is inflated with no parent because MaterialDialog attaches it as
            // its custom view. The two EditTexts are final so the button callback can read them
            // later.
            View v = getLayoutInflater().inflate(R.layout.dialog_login, null);
            final EditText login = v.findViewById(R.id.d_login);
            final EditText pass = v.findViewById(R.id.d_pass);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(MainPage.this)
                    .customView(v, true)
                    .title(R.string.authenticate_title)
                    .positiveText(R.string.login)
                    .negativeText(R.string.registration)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // On a validation failure the method returns without calling Login. By
                            // the library's default auto-dismiss the dialog has already closed, so
                            // the user reopens it to try again.
                            RelativeLayout rl = findViewById(R.id.main_page_ids);
                            String LOGIN = login.getText().toString();
                            String PASS = pass.getText().toString();
                            Snackbar bar;
                            // The login must be 3 to 29 characters long and the password at least
                            // 6, checked in that order. For example, "ab" fails the login rule,
                            // and "abc" with "12345" fails the password rule; only input passing
                            // both reaches Login. The single | evaluates both sides and gives the
                            // same result as ||.
                            if (LOGIN.length() < 3 | LOGIN.length() > 29) {
                                bar = Snackbar.make(rl, getString(R.string.r_login_error_1), Snackbar.LENGTH_SHORT);
                                bar.show();
                                return;
                            } else if (PASS.length() < 6) {
                                bar = Snackbar.make(rl, R.string.r_pass_error_1, Snackbar.LENGTH_SHORT);
                                bar.show();
                                return;
                            } else {
                                Login(LOGIN, PASS);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The negative button works as a link to the registration screen
                            // rather than as a cancel.
                            Intent connect_to_registration = new Intent(MainPage.this, Registration.class);
                            startActivity(connect_to_registration);
                        }
                    });

            // Now create and show the dialog
            MaterialDialog regdialog = builder.build();
            regdialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One client per activity instance, reused by every Login call so OkHttp can pool its
     * connections.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Shows a blocking progress dialog and posts the credentials as a url-encoded form to the site
     * root. The response text and header dump go to LoginParse on the UI thread. A network failure
     * and a non-2xx reply both end in the same toast.
     */
    public void Login(final String login, final String pass) {
        // Not cancelable, so the user waits until one of the response callbacks dismisses it.
        final MaterialDialog regdialog = new MaterialDialog.Builder(MainPage.this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .content("Авторизация ...")
                .build();
        // Holds the login name, the password and a login=submit field. FormBody encodes them as
        // application/x-www-form-urlencoded.
        RequestBody requestBody = new FormBody.Builder()
                .add("login_name", login)
                .add("login_password", pass)
                .add("login", "submit")
                .build();
        regdialog.show();
        // Browser-style headers are set by hand; the Host and Referer values name the same site as
        // the URL.
        Request request = new Request.Builder()
                .url("https://kinokong.cc/")
                .addHeader("Host", "kinokong.cc")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:53.0) Gecko/20100101 Firefox/53.0")
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Referer", "https://kinokong.cc/")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's own thread, so every UI change in the callbacks goes
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A transport failure also dismisses the progress dialog, which cannot be
                        // cancelled by the user and would otherwise stay on screen.
                        Toast.makeText(MainPage.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        regdialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // The progress dialog is dismissed for every HTTP reply, successful or not, before
                // the outcome is handled.
                regdialog.dismiss();
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // headers().toString() joins all headers as "Name: value" lines, so
                            // every Set-Cookie line ends up in the one string LoginParse searches.
                            // The body is read here on the main thread, and any exception while
                            // reading or parsing is only logged.
                            try {
                                String res = response.headers().toString();
                                LoginParse(response.body().string(), res, login);
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + "/");
                            }
                        }
                    });
                } else {
                    // The unsuccessful response is closed here because its body is never read.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainPage.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Decides the outcome from two signals: an error marker in the returned HTML, or a dle_user_id
     * cookie in the header dump. Only the cookie path stores account data and refreshes the auth
     * state.
     */
    private void LoginParse(String res, String cookies, String login) {
        // The marker is matched as literal HTML text in the body. A page containing it shows the
        // wrong-username message and stores nothing.
        if (res.contains("<b>Ошибка авторизации</b>")) {
            RelativeLayout rl = findViewById(R.id.main_page_ids);
            Snackbar bar = Snackbar.make(rl, R.string.m_wrong_username, Snackbar.LENGTH_SHORT);
            bar.show();
        } else {
            // Values are cut out using the marker lengths: "dle_user_id=" is 12 characters and
            // "dle_password=" is 13. For a dump with "dle_user_id=42; path=/" followed by
            // "dle_password=abc; path=/", userID becomes "42" and pass becomes "abc". Each value
            // must end with ";", otherwise substring receives -1 and throws into the caller's
            // catch.
            if (cookies.contains("dle_user_id")) {
                String userID = "";
                String pass = "";
                int startUID = cookies.indexOf("dle_user_id=");
                cookies = cookies.substring(startUID + 12);
                int endUID = cookies.indexOf(";");
                userID = cookies.substring(0, endUID);
                // Cutting at the end of the user id makes the password search start after it, so
                // the first dle_password= after the user id is the one used.
                cookies = cookies.substring(endUID);
                int startPa = cookies.indexOf("dle_password=");
                pass = cookies.substring(startPa + 13);
                int endPass = pass.indexOf(";");
                pass = pass.substring(0, endPass);
                // The account fields are saved before UpdateAuthData runs, so it reads the new
                // HasAccount flag and name.
                ru.talrolor.kino.hd.Helpers.Settings.Account.SetUserID(MainPage.this, userID);
                ru.talrolor.kino.hd.Helpers.Settings.Account.SetPass(MainPage.this, pass);
                ru.talrolor.kino.hd.Helpers.Settings.Account.SetHasAccount(MainPage.this, true);
                ru.talrolor.kino.hd.Helpers.Settings.Account.SetName(MainPage.this, login);
                UpdateAuthData();
            } else {
                // A reply with neither the error marker nor the user-id cookie counts as a failed
                // sign-in.
                RelativeLayout rl = findViewById(R.id.main_page_ids);
                Snackbar bar = Snackbar.make(rl, R.string.d_auth_failed, Snackbar.LENGTH_SHORT);
                bar.show();
            }
        }
    }

    /**
     * Each id has its own if rather than else-if. Every path reaches the drawer close and returns
     * true, so the tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // All category lists use ItemsList. The "uri" extra is a section path appended to the
        // current domain, and "c" is a numeric code: 1 films, 4 anime, 7 tag list, 2 serials, 3
        // cartoons, 0 new items, 5 documentaries.
        if (id == R.id.nav_films) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/films/");
            intent.putExtra("c", 1);
            startActivity(intent);

        }
        if (id == R.id.nav_anime) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/anime/");
            intent.putExtra("c", 4);
            startActivity(intent);

        }
        if (id == R.id.nav_tags) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            // Only the tag entry also passes a title in "t"; the other category entries pass none.
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/tags/pro_vampirov/");
            intent.putExtra("c", 7);
            intent.putExtra("t", getString(R.string.about_vampires));
            startActivity(intent);

        }
        if (id == R.id.nav_serials) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/serial/");
            intent.putExtra("c", 2);
            startActivity(intent);

        }
        if (id == R.id.nav_cartoon) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/multfilmi/");
            intent.putExtra("c", 3);
            startActivity(intent);

        }
        if (id == R.id.nav_new_items) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/films/novinki-kino/");
            intent.putExtra("c", 0);
            startActivity(intent);

        }
        if (id == R.id.nav_documentary) {
            Intent intent = new Intent(MainPage.this, ItemsList.class);
            intent.putExtra("uri", Domen.GET(MainPage.this) + "/dokumentalnyy/");
            intent.putExtra("c", 5);
            startActivity(intent);

        }
        // Signed in, the favourites, history and next items open Favourites with a site path in
        // "u" and a title in "t". Signed out, they open Offline_Favourites with a one-letter kind
        // in "t": "f", "h" and "o" respectively.
        if (id == R.id.favs) {
            if (isAuth) {
                Intent f_intent = new Intent(MainPage.this, Favourites.class);
                f_intent.putExtra("u", "/favorites/");
                f_intent.putExtra("t", getString(R.string.f_my_favs));
                startActivity(f_intent);
            } else {
                Intent f_intent = new Intent(MainPage.this, Offline_Favourites.class);
                f_intent.putExtra("t", "f");
                startActivity(f_intent);
            }
        }
        if (id == R.id.history) {
            if (isAuth) {
                Intent f_intent = new Intent(MainPage.this, Favourites.class);
                f_intent.putExtra("u", "/viewed/");
                f_intent.putExtra("t", getString(R.string.viewed));
                startActivity(f_intent);
            } else {
                Intent f_intent = new Intent(MainPage.this, Offline_Favourites.class);
                f_intent.putExtra("t", "h");
                startActivity(f_intent);
            }
        }
        if (id == R.id.next) {
            if (isAuth) {
                Intent f_intent = new Intent(MainPage.this, Favourites.class);
                f_intent.putExtra("u", "/bookmark/");
                f_intent.putExtra("t", getString(R.string.next_films));
                startActivity(f_intent);
            } else {
                Intent f_intent = new Intent(MainPage.this, Offline_Favourites.class);
                f_intent.putExtra("t", "o");
                startActivity(f_intent);
            }
        }
        // The play history kept in the app's own file (Storage).
        if (id == R.id.play_history) {
            Intent intent = new Intent(MainPage.this, History.class);
            startActivity(intent);
        }
        // Opens the stored last item only when a real value is stored. "0" means nothing is
        // stored, and the item is also disabled in that case.
        if (id == R.id.last) {
            String url = ru.talrolor.kino.hd.Helpers.Settings.Last.Get(MainPage.this);
            if (!url.equals("0")) {
                Intent f_intent = new Intent(MainPage.this, Profile.class);
                f_intent.putExtra("uri", url);
                startActivity(f_intent);
            }
        }
        if (id == R.id.nav_top) {
            on_top_click();

        }

        if (id == R.id.email_us) {
            Intent intent = new Intent(MainPage.this, ContactUs.class);
            startActivity(intent);
        }
        if (id == R.id.about_app) {
            on_about_click();
        }
        if (id == R.id.settings) {
            Intent intent = new Intent(MainPage.this, Settings.class);
            startActivity(intent);
        }
        if (id == R.id.plugins) {
            Intent intent = new Intent(MainPage.this, Plugins.class);
            startActivity(intent);
        }
        if (id == R.id.donate) {
            Intent intent = new Intent(MainPage.this, Donate.class);
            startActivity(intent);
        }

        // Tries a market: link first. If no app handles that scheme, the ActivityNotFoundException
        // branch opens the same store listing over https instead.
        if (id == R.id.ads_off) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.ads")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.ads")));
            }
        }
        // Runs after any item, so returning to this screen does not leave the drawer open.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Parses the clicked view's tag as an integer and opens the same category lists as the drawer:
     * 0 new items, 1 films, 2 serials, 3 cartoons, 4 documentaries. Tag 4 sends code 5, matching
     * the drawer's documentary entry. Other numbers do nothing, and a tag that is not a number
     * makes parseInt throw.
     */
    public void on_header_click(View v) {
        switch (Integer.parseInt(v.getTag().toString())) {
            case 0:
                Intent new_items = new Intent(MainPage.this, ItemsList.class);
                new_items.putExtra("uri", Domen.GET(MainPage.this) + "/films/novinki-kino/");
                new_items.putExtra("c", 0);
                startActivity(new_items);
                break;
            case 1:
                Intent films = new Intent(MainPage.this, ItemsList.class);
                films.putExtra("uri", Domen.GET(MainPage.this) + "/films/");
                films.putExtra("c", 1);
                startActivity(films);
                break;
            case 2:
                Intent serials = new Intent(MainPage.this, ItemsList.class);
                serials.putExtra("uri", Domen.GET(MainPage.this) + "/serial/");
                serials.putExtra("c", 2);
                startActivity(serials);
                break;
            case 3:
                Intent cartoon = new Intent(MainPage.this, ItemsList.class);
                cartoon.putExtra("uri", Domen.GET(MainPage.this) + "/multfilmi/");
                cartoon.putExtra("c", 3);
                startActivity(cartoon);
                break;
            case 4:
                Intent doc = new Intent(MainPage.this, ItemsList.class);
                doc.putExtra("uri", Domen.GET(MainPage.this) + "/dokumentalnyy/");
                doc.putExtra("c", 5);
                startActivity(doc);
                break;
        }
    }

    /**
     * Retry path after a failed fetch. It swaps the error panel for the loading panel and starts a
     * fresh Start task, because an AsyncTask instance can be executed only once.
     */
    public void on_refresh_cliked(View view) {
        this.error.setVisibility(View.GONE);
        this.loading.setVisibility(View.VISIBLE);
        Start start = new Start();
        start.execute(Domen.GET(MainPage.this));
    }


    /**
     * The about text has VER replaced by APP_VERSION. The positive button opens an external forum
     * thread in the browser, and the negative one opens ContactUs. Both the settings toolbar item
     * and the drawer's about entry land here.
     */
    public void on_about_click() {
        MaterialDialog.Builder about = new MaterialDialog.Builder(MainPage.this)
                .title(R.string.about)
                .content(getString(R.string.about_page_text).replace("VER", APP_VERSION))
                .negativeText(R.string.m_write_us)
                .positiveText(R.string.m_forum_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Opened with ACTION_VIEW, so whichever browser the system picks handles
                        // the link.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("http://4pda.ru/forum/index.php?showtopic=787648"));
                        startActivity(browserIntent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override

                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent ContactUs = new Intent(MainPage.this, ContactUs.class);
                        startActivity(ContactUs);
                    }
                });
        MaterialDialog about_dialog = about.build();
        about_dialog.show();
    }


    /**
     * Reads the link that onPostExecute stored in the card's tag and opens Profile with it. A card
     * whose slot was never filled has no tag, so getTag() returns null for it.
     */
    public void on_item_click(View v) {
        String uri = v.getTag().toString();
        Intent intent = new Intent(MainPage.this, Profile.class);
        intent.putExtra("uri", uri);
        startActivity(intent);
    }

    /**
     * Passing -1 preselects nothing. Choosing index 0, 1 or 2 opens TopActivity with mode rating,
     * views or comments, and the dialog closes right after the choice.
     */
    public void on_top_click() {
        final CharSequence[] items = {getString(R.string.top_rating), getString(R.string.top_views), getString(R.string.top_comments)};
        AlertDialog.Builder builder = new AlertDialog.Builder(MainPage.this);
        builder.setTitle(R.string.top_title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent rating = new Intent(MainPage.this, TopActivity.class);
                    rating.putExtra("mode", "rating");
                    startActivity(rating);
                }
                if (item == 1) {
                    Intent rating = new Intent(MainPage.this, TopActivity.class);
                    rating.putExtra("mode", "views");
                    startActivity(rating);
                }
                if (item == 2) {
                    Intent rating = new Intent(MainPage.this, TopActivity.class);
                    rating.putExtra("mode", "comments");
                    startActivity(rating);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Hides the error panel and fetches again. Unlike on_refresh_cliked, it does not show the
     * loading panel during the fetch.
     */
    public void on_mainpage_refreshed(View v) {
        error.setVisibility(View.GONE);
        Start start = new Start();
        start.execute(Domen.GET(MainPage.this));
    }


    /**
     * Fetches one URL as text in doInBackground and renders it in onPostExecute. It is an inner
     * class so onPostExecute can reach the activity's views, and each fetch needs a new instance.
     */
    class Start extends AsyncTask<String, Void, String> {

        /**
         * Records the exception from a failed fetch. onPostExecute checks the "err" string instead
         * of this field.
         */
        private Exception exception;
        ProgressDialog prg;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            // Any failure returns "err". A successful read appends "\n" after every line, so real
            // page text can never equal "err"; an empty response yields "".
            String page = "";
            InputStreamReader input = null;
            // The stream is decoded as windows-1251 regardless of any charset the server declares.
            try {
                // Create a URL for the desired page
                URL url = new URL(urls[0]);
                // Read all the text returned by the server
                input = new InputStreamReader(url.openStream(), "windows-1251");
                BufferedReader in = new BufferedReader(input);
                StringBuilder builder = new StringBuilder();
                String str;
                while ((str = in.readLine()) != null) {
                    builder.append(str + "\n");
                }
                // Closing here and again in finally is harmless, because closing an already closed
                // reader has no effect.
                input.close();
                in.close();
                str = builder.toString();
                page = str;
            } catch (Exception e) {
                Log.e("EROOR", e.getMessage());
                this.exception = e;
                page = "err";
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return page;
        }


        /**
         * Runs on the UI thread with the fetched text. After hiding the loading panel it either
         * shows the error panel or parses five slider sections. Each section has its own try, so a
         * failure in one leaves the other sections, and that section's already filled cards,
         * intact.
         */
        @Override
        protected void onPostExecute(String res) {
            // Hidden before the result is checked, so it disappears on both success and failure.
            loading.setVisibility(View.GONE);
            // The NewsCount request starts whether or not the fetch succeeded.
            if (ru.talrolor.kino.hd.Helpers.Settings.NewsCount.Get(MainPage.this)) {
                Http.NewsCount.Get(MainPage.this);
            }

            // "err" is the sentinel from doInBackground. No cards are touched in this case, so
            // cards filled by an earlier successful fetch stay on screen.
            if (res.equals("err")) {
                error.setVisibility(View.VISIBLE);
            } else {
                Random r = new Random();
                int frame_count = 11;
                int frame_index = r.nextInt(frame_count);
                while (frame_index == 0) {
                    frame_index = r.nextInt(frame_count);
                }
                // These four values are shared by all five sections and overwritten for each card.
                String quality = "", uri = "", poster = "", title = "";

                //the frame of new items
                try {
                    // The section runs from the first "sliders-bg1" to the next
                    // "main-sliders-top2" after it. If either marker is missing, indexOf gives -1,
                    // substring throws, and the empty catch leaves this section's cards unchanged.
                    int start_slider = res.indexOf("sliders-bg1");
                    String slider = res.substring(start_slider);
                    int end_slider = slider.indexOf("main-sliders-top2");
                    slider = slider.substring(0, end_slider);
                    int item_index = 0;
                    // Each pass consumes one card. slider is later reassigned to the text after
                    // the card's alt=" attribute, so the next search starts past that card. The
                    // loop ends when no "</noindex></i>" marker is left.
                    while (slider.contains("</noindex></i>")) {
                        int start_item = slider.indexOf("</noindex></i>");
                        // 14 is the length of "</noindex></i>", so quality starts right after the
                        // marker and runs to the next "</span>". The bold tags are removed and any
                        // "pan>" text becomes "Rip".
                        quality = slider.substring(start_item).substring(14).trim();
                        int q = quality.indexOf("</span>");
                        String rest = quality.substring(q);
                        quality = quality.substring(0, q);
                        quality = quality.replace("<b>", "");
                        quality = quality.replace("</b>", "");
                        quality = quality.replace("pan>", "Rip").trim();
                        // The link starts at the first href="http, skipping the 6 characters of
                        // href=" so it begins at http, and ends at the next quote. rest then
                        // continues from that quote.
                        int ui = rest.indexOf("href=\"http");
                        uri = rest.substring(ui).substring(6);
                        int e_uri = uri.indexOf("\"");
                        rest = uri.substring(e_uri);
                        uri = uri.substring(0, e_uri);
                        // The poster runs from after src=" (5 characters) to the next quote. A
                        // path beginning with "/" gets the current domain prepended, so "/p.jpg"
                        // becomes Domen.GET(...) + "/p.jpg".
                        int start_p = rest.indexOf("src=\"");
                        poster = rest.substring(start_p).substring(5);
                        int e_p = poster.indexOf("\"");
                        title = poster.substring(e_p);
                        poster = poster.substring(0, e_p);
                        if (poster.startsWith("/")) {
                            poster = Domen.GET(MainPage.this) + poster;
                        }
                        // The title runs from after alt=" (5 characters) to the next quote. For
                        // ... alt="Name"> the title is "Name", and slider now starts at "Name",
                        // which is what moves the loop forward.
                        int fead_alt = title.indexOf("alt=");
                        slider = title.substring(fead_alt).substring(5);
                        int e_alt = slider.indexOf("\"");
                        title = slider.substring(0, e_alt);
                        // Cards after the tenth are still parsed but match no case, so each
                        // section shows at most ten cards.
                        item_index++;
                        switch (item_index) {
                            case 1:
                                // Fills slot 1 of the new-items row. The container's tag keeps the
                                // link for on_item_click, and the text views get the quality and
                                // title. Picasso loads the poster and shows null_poster if loading
                                // fails.
                                LinearLayout n_1_item = (LinearLayout) findViewById(R.id.n_1);
                                ImageView item_o_p_1 = (ImageView) findViewById(R.id.p_1);
                                TextView item_o_q_1 = (TextView) findViewById(R.id.q_1);
                                TextView item_o_t_1 = (TextView) findViewById(R.id.t_1);
                                n_1_item.setTag(uri);
                                item_o_q_1.setText(quality);
                                item_o_t_1.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_1);
                                // Only this section passes titles to CommentsHelper; the other
                                // four sections skip this call.
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 2:
                                LinearLayout n_2_item = (LinearLayout) findViewById(R.id.n_2);
                                ImageView item_o_p_2 = (ImageView) findViewById(R.id.p_2);
                                TextView item_o_q_2 = (TextView) findViewById(R.id.q_2);
                                TextView item_o_t_2 = (TextView) findViewById(R.id.t_2);
                                n_2_item.setTag(uri);
                                item_o_q_2.setText(quality);
                                item_o_t_2.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_2);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 3:
                                LinearLayout n_3_item = (LinearLayout) findViewById(R.id.n_3);
                                ImageView item_o_p_3 = (ImageView) findViewById(R.id.p_3);
                                TextView item_o_q_3 = (TextView) findViewById(R.id.q_3);
                                TextView item_o_t_3 = (TextView) findViewById(R.id.t_3);
                                n_3_item.setTag(uri);
                                item_o_q_3.setText(quality);
                                item_o_t_3.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_3);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 4:
                                LinearLayout n_4_item = (LinearLayout) findViewById(R.id.n_4);
                                ImageView item_o_p_4 = (ImageView) findViewById(R.id.p_4);
                                TextView item_o_q_4 = (TextView) findViewById(R.id.q_4);
                                TextView item_o_t_4 = (TextView) findViewById(R.id.t_4);
                                n_4_item.setTag(uri);
                                item_o_q_4.setText(quality);
                                item_o_t_4.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_4);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 5:
                                LinearLayout n_5_item = (LinearLayout) findViewById(R.id.n_5);
                                ImageView item_o_p_5 = (ImageView) findViewById(R.id.p_5);
                                TextView item_o_q_5 = (TextView) findViewById(R.id.q_5);
                                TextView item_o_t_5 = (TextView) findViewById(R.id.t_5);
                                n_5_item.setTag(uri);
                                item_o_q_5.setText(quality);
                                item_o_t_5.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_5);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 6:
                                LinearLayout n_6_item = (LinearLayout) findViewById(R.id.n_6);
                                ImageView item_o_p_6 = (ImageView) findViewById(R.id.p_6);
                                TextView item_o_q_6 = (TextView) findViewById(R.id.q_6);
                                TextView item_o_t_6 = (TextView) findViewById(R.id.t_6);
                                n_6_item.setTag(uri);
                                item_o_q_6.setText(quality);
                                item_o_t_6.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_6);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 7:
                                LinearLayout n_7_item = (LinearLayout) findViewById(R.id.n_7);
                                ImageView item_o_p_7 = (ImageView) findViewById(R.id.p_7);
                                TextView item_o_q_7 = (TextView) findViewById(R.id.q_7);
                                TextView item_o_t_7 = (TextView) findViewById(R.id.t_7);
                                n_7_item.setTag(uri);
                                item_o_q_7.setText(quality);
                                item_o_t_7.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_7);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 8:
                                LinearLayout n_8_item = (LinearLayout) findViewById(R.id.n_8);
                                ImageView item_o_p_8 = (ImageView) findViewById(R.id.p_8);
                                TextView item_o_q_8 = (TextView) findViewById(R.id.q_8);
                                TextView item_o_t_8 = (TextView) findViewById(R.id.t_8);
                                n_8_item.setTag(uri);
                                item_o_q_8.setText(quality);
                                item_o_t_8.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_8);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 9:
                                LinearLayout n_9_item = (LinearLayout) findViewById(R.id.n_9);
                                ImageView item_o_p_9 = (ImageView) findViewById(R.id.p_9);
                                TextView item_o_q_9 = (TextView) findViewById(R.id.q_9);
                                TextView item_o_t_9 = (TextView) findViewById(R.id.t_9);
                                n_9_item.setTag(uri);
                                item_o_q_9.setText(quality);
                                item_o_t_9.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_9);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                            case 10:
                                LinearLayout n_10_item = (LinearLayout) findViewById(R.id.n_10);
                                ImageView item_o_p_10 = (ImageView) findViewById(R.id.p_10);
                                TextView item_o_q_10 = (TextView) findViewById(R.id.q_10);
                                TextView item_o_t_10 = (TextView) findViewById(R.id.t_10);
                                n_10_item.setTag(uri);
                                item_o_q_10.setText(quality);
                                item_o_t_10.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_10);
                                CommentsHelper.SetComment(MainPage.this, title);
                                break;
                        }
                    }

                } catch (Exception e) {

                }

                //the frame of films

                try {
                    // The films section runs from "sliders-bg2" to the next "main-sliders-top3".
                    // Unlike the first section, its quality is not trimmed before the </span>
                    // search and gets no "pan>" replacement. An empty quality becomes "Rip".
                    int start_slider = res.indexOf("sliders-bg2");
                    String slider = res.substring(start_slider);
                    int end_slider = slider.indexOf("main-sliders-top3");
                    slider = slider.substring(0, end_slider);
                    int item_index = 0;
                    while (slider.contains("</noindex></i>")) {
                        int start_item = slider.indexOf("</noindex></i>");
                        quality = slider.substring(start_item).substring(14);
                        int q = quality.indexOf("</span>");
                        String rest = quality.substring(q);
                        quality = quality.substring(0, q);
                        quality = quality.replace("<b>", "");
                        quality = quality.replace("</b>", "");
                        quality = quality.trim();
                        if (quality.length() == 0) {
                            quality = "Rip";
                        }
                        int ui = rest.indexOf("href=\"http");
                        uri = rest.substring(ui).substring(6);
                        int e_uri = uri.indexOf("\"");
                        rest = uri.substring(e_uri);
                        uri = uri.substring(0, e_uri);
                        int start_p = rest.indexOf("src=\"");
                        poster = rest.substring(start_p).substring(5);
                        int e_p = poster.indexOf("\"");
                        title = poster.substring(e_p);
                        poster = poster.substring(0, e_p);
                        if (poster.startsWith("/")) {
                            poster = Domen.GET(MainPage.this) + poster;
                        }
                        int fead_alt = title.indexOf("alt=");
                        slider = title.substring(fead_alt).substring(5);
                        int e_alt = slider.indexOf("\"");
                        title = slider.substring(0, e_alt);
                        item_index++;
                        switch (item_index) {
                            case 1:
                                // Film slots use the f, fp, fq and ft view ids, with the same tag,
                                // text and poster steps as the new-items row.
                                LinearLayout f_1_item = (LinearLayout) findViewById(R.id.f_1);
                                ImageView item_o_p_1 = (ImageView) findViewById(R.id.fp_1);
                                TextView item_o_q_1 = (TextView) findViewById(R.id.fq_1);
                                TextView item_o_t_1 = (TextView) findViewById(R.id.ft_1);
                                f_1_item.setTag(uri);
                                item_o_q_1.setText(quality);
                                item_o_t_1.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_1);

                                break;
                            case 2:
                                LinearLayout f_2_item = (LinearLayout) findViewById(R.id.f_2);
                                ImageView item_o_p_2 = (ImageView) findViewById(R.id.fp_2);
                                TextView item_o_q_2 = (TextView) findViewById(R.id.fq_2);
                                TextView item_o_t_2 = (TextView) findViewById(R.id.ft_2);
                                f_2_item.setTag(uri);
                                item_o_q_2.setText(quality);
                                item_o_t_2.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_2);
                                break;
                            case 3:
                                LinearLayout f_3_item = (LinearLayout) findViewById(R.id.f_3);
                                ImageView item_o_p_3 = (ImageView) findViewById(R.id.fp_3);
                                TextView item_o_q_3 = (TextView) findViewById(R.id.fq_3);
                                TextView item_o_t_3 = (TextView) findViewById(R.id.ft_3);
                                f_3_item.setTag(uri);
                                item_o_q_3.setText(quality);
                                item_o_t_3.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_3);
                                break;
                            case 4:
                                LinearLayout f_4_item = (LinearLayout) findViewById(R.id.f_4);
                                ImageView item_o_p_4 = (ImageView) findViewById(R.id.fp_4);
                                TextView item_o_q_4 = (TextView) findViewById(R.id.fq_4);
                                TextView item_o_t_4 = (TextView) findViewById(R.id.ft_4);
                                f_4_item.setTag(uri);
                                item_o_q_4.setText(quality);
                                item_o_t_4.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_4);
                                break;
                            case 5:
                                LinearLayout f_5_item = (LinearLayout) findViewById(R.id.f_5);
                                ImageView item_o_p_5 = (ImageView) findViewById(R.id.fp_5);
                                TextView item_o_q_5 = (TextView) findViewById(R.id.fq_5);
                                TextView item_o_t_5 = (TextView) findViewById(R.id.ft_5);
                                f_5_item.setTag(uri);
                                item_o_q_5.setText(quality);
                                item_o_t_5.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_5);
                                break;
                            case 6:
                                LinearLayout f_6_item = (LinearLayout) findViewById(R.id.f_6);
                                ImageView item_o_p_6 = (ImageView) findViewById(R.id.fp_6);
                                TextView item_o_q_6 = (TextView) findViewById(R.id.fq_6);
                                TextView item_o_t_6 = (TextView) findViewById(R.id.ft_6);
                                f_6_item.setTag(uri);
                                item_o_q_6.setText(quality);
                                item_o_t_6.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_6);
                                break;
                            case 7:
                                LinearLayout f_7_item = (LinearLayout) findViewById(R.id.f_7);
                                ImageView item_o_p_7 = (ImageView) findViewById(R.id.fp_7);
                                TextView item_o_q_7 = (TextView) findViewById(R.id.fq_7);
                                TextView item_o_t_7 = (TextView) findViewById(R.id.ft_7);
                                f_7_item.setTag(uri);
                                item_o_q_7.setText(quality);
                                item_o_t_7.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_7);
                                break;
                            case 8:
                                LinearLayout f_8_item = (LinearLayout) findViewById(R.id.f_8);
                                ImageView item_o_p_8 = (ImageView) findViewById(R.id.fp_8);
                                TextView item_o_q_8 = (TextView) findViewById(R.id.fq_8);
                                TextView item_o_t_8 = (TextView) findViewById(R.id.ft_8);
                                f_8_item.setTag(uri);
                                item_o_q_8.setText(quality);
                                item_o_t_8.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_8);
                                break;
                            case 9:
                                LinearLayout f_9_item = (LinearLayout) findViewById(R.id.f_9);
                                ImageView item_o_p_9 = (ImageView) findViewById(R.id.fp_9);
                                TextView item_o_q_9 = (TextView) findViewById(R.id.fq_9);
                                TextView item_o_t_9 = (TextView) findViewById(R.id.ft_9);
                                f_9_item.setTag(uri);
                                item_o_q_9.setText(quality);
                                item_o_t_9.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_9);
                                break;
                            // Slot 10 is the last film slot, so any further film cards fall
                            // outside the switch.
                            case 10:
                                LinearLayout f_10_item = (LinearLayout) findViewById(R.id.f_10);
                                ImageView item_o_p_10 = (ImageView) findViewById(R.id.fp_10);
                                TextView item_o_q_10 = (TextView) findViewById(R.id.fq_10);
                                TextView item_o_t_10 = (TextView) findViewById(R.id.ft_10);
                                f_10_item.setTag(uri);
                                item_o_q_10.setText(quality);
                                item_o_t_10.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_10);
                                break;
                        }
                    }

                } catch (Exception e) {

                }

                //the frame of serials
                try {
                    // The serials section runs from "sliders-bg3" to the next "main-sliders-top1"
                    // after it. An empty quality becomes "TVRip".
                    int start_slider = res.indexOf("sliders-bg3");
                    String slider = res.substring(start_slider);
                    int end_slider = slider.indexOf("main-sliders-top1");
                    slider = slider.substring(0, end_slider);
                    int item_index = 0;
                    while (slider.contains("</noindex></i>")) {
                        int start_item = slider.indexOf("</noindex></i>");
                        quality = slider.substring(start_item).substring(14).trim();
                        int q = quality.indexOf("</span>");
                        String rest = quality.substring(q);
                        quality = quality.substring(0, q);
                        quality = quality.replace("</b>", "");
                        quality = quality.replace("<b>", "");
                        quality = quality.trim();
                        if (quality.length() == 0) {
                            quality = "TVRip";
                        }
                        int ui = rest.indexOf("href=\"http");
                        uri = rest.substring(ui).substring(6);
                        int e_uri = uri.indexOf("\"");
                        rest = uri.substring(e_uri);
                        uri = uri.substring(0, e_uri);
                        int start_p = rest.indexOf("src=\"");
                        poster = rest.substring(start_p).substring(5);
                        int e_p = poster.indexOf("\"");
                        title = poster.substring(e_p);
                        poster = poster.substring(0, e_p);
                        if (poster.startsWith("/")) {
                            poster = Domen.GET(MainPage.this) + poster;
                        }
                        int fead_alt = title.indexOf("alt=");
                        slider = title.substring(fead_alt).substring(5);
                        int e_alt = slider.indexOf("\"");
                        title = slider.substring(0, e_alt);
                        item_index++;
                        switch (item_index) {
                            case 1:
                                // Serial slots use the s, sp, sq and st view ids.
                                LinearLayout s_1_item = (LinearLayout) findViewById(R.id.s_1);
                                ImageView item_o_p_1 = (ImageView) findViewById(R.id.sp_1);
                                TextView item_o_q_1 = (TextView) findViewById(R.id.sq_1);
                                TextView item_o_t_1 = (TextView) findViewById(R.id.st_1);
                                s_1_item.setTag(uri);
                                item_o_q_1.setText(quality);
                                item_o_t_1.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_1);
                                break;
                            case 2:
                                LinearLayout s_2_item = (LinearLayout) findViewById(R.id.s_2);
                                ImageView item_o_p_2 = (ImageView) findViewById(R.id.sp_2);
                                TextView item_o_q_2 = (TextView) findViewById(R.id.sq_2);
                                TextView item_o_t_2 = (TextView) findViewById(R.id.st_2);
                                s_2_item.setTag(uri);
                                item_o_q_2.setText(quality);
                                item_o_t_2.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_2);
                                break;
                            case 3:
                                LinearLayout s_3_item = (LinearLayout) findViewById(R.id.s_3);
                                ImageView item_o_p_3 = (ImageView) findViewById(R.id.sp_3);
                                TextView item_o_q_3 = (TextView) findViewById(R.id.sq_3);
                                TextView item_o_t_3 = (TextView) findViewById(R.id.st_3);
                                s_3_item.setTag(uri);
                                item_o_q_3.setText(quality);
                                item_o_t_3.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_3);
                                break;
                            case 4:
                                LinearLayout s_4_item = (LinearLayout) findViewById(R.id.s_4);
                                ImageView item_o_p_4 = (ImageView) findViewById(R.id.sp_4);
                                TextView item_o_q_4 = (TextView) findViewById(R.id.sq_4);
                                TextView item_o_t_4 = (TextView) findViewById(R.id.st_4);
                                s_4_item.setTag(uri);
                                item_o_q_4.setText(quality);
                                item_o_t_4.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_4);
                                break;
                            case 5:
                                LinearLayout s_5_item = (LinearLayout) findViewById(R.id.s_5);
                                ImageView item_o_p_5 = (ImageView) findViewById(R.id.sp_5);
                                TextView item_o_q_5 = (TextView) findViewById(R.id.sq_5);
                                TextView item_o_t_5 = (TextView) findViewById(R.id.st_5);
                                s_5_item.setTag(uri);
                                item_o_q_5.setText(quality);
                                item_o_t_5.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_5);
                                break;
                            case 6:
                                LinearLayout s_6_item = (LinearLayout) findViewById(R.id.s_6);
                                ImageView item_o_p_6 = (ImageView) findViewById(R.id.sp_6);
                                TextView item_o_q_6 = (TextView) findViewById(R.id.sq_6);
                                TextView item_o_t_6 = (TextView) findViewById(R.id.st_6);
                                s_6_item.setTag(uri);
                                item_o_q_6.setText(quality);
                                item_o_t_6.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_6);
                                break;
                            case 7:
                                LinearLayout s_7_item = (LinearLayout) findViewById(R.id.s_7);
                                ImageView item_o_p_7 = (ImageView) findViewById(R.id.sp_7);
                                TextView item_o_q_7 = (TextView) findViewById(R.id.sq_7);
                                TextView item_o_t_7 = (TextView) findViewById(R.id.st_7);
                                s_7_item.setTag(uri);
                                item_o_q_7.setText(quality);
                                item_o_t_7.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_7);
                                break;
                            case 8:
                                LinearLayout s_8_item = (LinearLayout) findViewById(R.id.s_8);
                                ImageView item_o_p_8 = (ImageView) findViewById(R.id.sp_8);
                                TextView item_o_q_8 = (TextView) findViewById(R.id.sq_8);
                                TextView item_o_t_8 = (TextView) findViewById(R.id.st_8);
                                s_8_item.setTag(uri);
                                item_o_q_8.setText(quality);
                                item_o_t_8.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_8);
                                break;
                            case 9:
                                LinearLayout s_9_item = (LinearLayout) findViewById(R.id.s_9);
                                ImageView item_o_p_9 = (ImageView) findViewById(R.id.sp_9);
                                TextView item_o_q_9 = (TextView) findViewById(R.id.sq_9);
                                TextView item_o_t_9 = (TextView) findViewById(R.id.st_9);
                                s_9_item.setTag(uri);
                                item_o_q_9.setText(quality);
                                item_o_t_9.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_9);
                                break;
                            case 10:
                                LinearLayout s_10_item = (LinearLayout) findViewById(R.id.s_10);
                                ImageView item_o_p_10 = (ImageView) findViewById(R.id.sp_10);
                                TextView item_o_q_10 = (TextView) findViewById(R.id.sq_10);
                                TextView item_o_t_10 = (TextView) findViewById(R.id.st_10);
                                s_10_item.setTag(uri);
                                item_o_q_10.setText(quality);
                                item_o_t_10.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_10);
                                break;
                        }
                    }

                } catch (Exception e) {

                }


                //the frame of cartoons
                try {
                    // The cartoons section runs from "sliders-bg4" to the next
                    // "main-sliders-top1". The end marker is searched only after this section's
                    // start, so sections sharing it each stop at their own following occurrence.
                    int start_slider = res.indexOf("sliders-bg4");
                    String slider = res.substring(start_slider);
                    int end_slider = slider.indexOf("main-sliders-top1");
                    slider = slider.substring(0, end_slider);
                    int item_index = 0;

                    while (slider.contains("</noindex></i>")) {
                        int start_item = slider.indexOf("</noindex></i>");
                        quality = slider.substring(start_item).substring(14).trim();
                        int q = quality.indexOf("</span>");
                        String rest = quality.substring(q);
                        quality = quality.substring(0, q);
                        quality = quality.replace("</b>", "");
                        quality = quality.replace("<b>", "");
                        quality = quality.trim();
                        if (quality.length() == 0) {
                            quality = "TVRip";
                        }

                        int ui = rest.indexOf("href=\"http");
                        uri = rest.substring(ui).substring(6);
                        int e_uri = uri.indexOf("\"");
                        rest = uri.substring(e_uri);
                        uri = uri.substring(0, e_uri);
                        int start_p = rest.indexOf("src=\"");
                        poster = rest.substring(start_p).substring(5);
                        int e_p = poster.indexOf("\"");
                        title = poster.substring(e_p);
                        poster = poster.substring(0, e_p);
                        if (poster.startsWith("/")) {
                            poster = Domen.GET(MainPage.this) + poster;
                        }
                        int fead_alt = title.indexOf("alt=");
                        slider = title.substring(fead_alt).substring(5);
                        int e_alt = slider.indexOf("\"");
                        title = slider.substring(0, e_alt);
                        item_index++;
                        switch (item_index) {
                            case 1:
                                // Cartoon slots use the c, cp, cq and ct view ids.
                                LinearLayout c_1_item = (LinearLayout) findViewById(R.id.c_1);
                                ImageView item_o_p_1 = (ImageView) findViewById(R.id.cp_1);
                                TextView item_o_q_1 = (TextView) findViewById(R.id.cq_1);
                                TextView item_o_t_1 = (TextView) findViewById(R.id.ct_1);
                                c_1_item.setTag(uri);
                                item_o_q_1.setText(quality);
                                item_o_t_1.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_1);
                                break;
                            case 2:
                                LinearLayout c_2_item = (LinearLayout) findViewById(R.id.c_2);
                                ImageView item_o_p_2 = (ImageView) findViewById(R.id.cp_2);
                                TextView item_o_q_2 = (TextView) findViewById(R.id.cq_2);
                                TextView item_o_t_2 = (TextView) findViewById(R.id.ct_2);
                                c_2_item.setTag(uri);
                                item_o_q_2.setText(quality);
                                item_o_t_2.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_2);
                                break;
                            case 3:
                                LinearLayout c_3_item = (LinearLayout) findViewById(R.id.c_3);
                                ImageView item_o_p_3 = (ImageView) findViewById(R.id.cp_3);
                                TextView item_o_q_3 = (TextView) findViewById(R.id.cq_3);
                                TextView item_o_t_3 = (TextView) findViewById(R.id.ct_3);
                                c_3_item.setTag(uri);
                                item_o_q_3.setText(quality);
                                item_o_t_3.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_3);
                                break;
                            case 4:
                                LinearLayout c_4_item = (LinearLayout) findViewById(R.id.c_4);
                                ImageView item_o_p_4 = (ImageView) findViewById(R.id.cp_4);
                                TextView item_o_q_4 = (TextView) findViewById(R.id.cq_4);
                                TextView item_o_t_4 = (TextView) findViewById(R.id.ct_4);
                                c_4_item.setTag(uri);
                                item_o_q_4.setText(quality);
                                item_o_t_4.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_4);
                                break;
                            case 5:
                                LinearLayout c_5_item = (LinearLayout) findViewById(R.id.c_5);
                                ImageView item_o_p_5 = (ImageView) findViewById(R.id.cp_5);
                                TextView item_o_q_5 = (TextView) findViewById(R.id.cq_5);
                                TextView item_o_t_5 = (TextView) findViewById(R.id.ct_5);
                                c_5_item.setTag(uri);
                                item_o_q_5.setText(quality);
                                item_o_t_5.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_5);
                                break;
                            case 6:
                                LinearLayout c_6_item = (LinearLayout) findViewById(R.id.c_6);
                                ImageView item_o_p_6 = (ImageView) findViewById(R.id.cp_6);
                                TextView item_o_q_6 = (TextView) findViewById(R.id.cq_6);
                                TextView item_o_t_6 = (TextView) findViewById(R.id.ct_6);
                                c_6_item.setTag(uri);
                                item_o_q_6.setText(quality);
                                item_o_t_6.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_6);
                                break;
                            case 7:
                                LinearLayout c_7_item = (LinearLayout) findViewById(R.id.c_7);
                                ImageView item_o_p_7 = (ImageView) findViewById(R.id.cp_7);
                                TextView item_o_q_7 = (TextView) findViewById(R.id.cq_7);
                                TextView item_o_t_7 = (TextView) findViewById(R.id.ct_7);
                                c_7_item.setTag(uri);
                                item_o_q_7.setText(quality);
                                item_o_t_7.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_7);
                                break;
                            case 8:
                                LinearLayout c_8_item = (LinearLayout) findViewById(R.id.c_8);
                                ImageView item_o_p_8 = (ImageView) findViewById(R.id.cp_8);
                                TextView item_o_q_8 = (TextView) findViewById(R.id.cq_8);
                                TextView item_o_t_8 = (TextView) findViewById(R.id.ct_8);
                                c_8_item.setTag(uri);
                                item_o_q_8.setText(quality);
                                item_o_t_8.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_8);
                                break;
                            case 9:
                                LinearLayout c_9_item = (LinearLayout) findViewById(R.id.c_9);
                                ImageView item_o_p_9 = (ImageView) findViewById(R.id.cp_9);
                                TextView item_o_q_9 = (TextView) findViewById(R.id.cq_9);
                                TextView item_o_t_9 = (TextView) findViewById(R.id.ct_9);
                                c_9_item.setTag(uri);
                                item_o_q_9.setText(quality);
                                item_o_t_9.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_9);
                                break;
                            case 10:
                                LinearLayout c_10_item = (LinearLayout) findViewById(R.id.c_10);
                                ImageView item_o_p_10 = (ImageView) findViewById(R.id.cp_10);
                                TextView item_o_q_10 = (TextView) findViewById(R.id.cq_10);
                                TextView item_o_t_10 = (TextView) findViewById(R.id.ct_10);
                                c_10_item.setTag(uri);
                                item_o_q_10.setText(quality);
                                item_o_t_10.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_10);
                                break;
                        }
                    }

                } catch (Exception e) {

                }


                //the frame of documentaries
                try {
                    // The documentaries section runs from "sliders-bg5" to the next
                    // "main-sliders-top1". It is parsed like the cartoons, with "TVRip" for an
                    // empty quality.
                    int start_slider = res.indexOf("sliders-bg5");
                    String slider = res.substring(start_slider);
                    int end_slider = slider.indexOf("main-sliders-top1");
                    slider = slider.substring(0, end_slider);
                    int item_index = 0;

                    while (slider.contains("</noindex></i>")) {
                        int start_item = slider.indexOf("</noindex></i>");
                        quality = slider.substring(start_item).substring(14).trim();
                        int q = quality.indexOf("</span>");
                        String rest = quality.substring(q);
                        quality = quality.substring(0, q);
                        quality = quality.replace("</b>", "");
                        quality = quality.replace("<b>", "");
                        quality = quality.trim();
                        if (quality.length() == 0) {
                            quality = "TVRip";
                        }
                        int ui = rest.indexOf("href=\"http");
                        uri = rest.substring(ui).substring(6);
                        int e_uri = uri.indexOf("\"");
                        rest = uri.substring(e_uri);
                        uri = uri.substring(0, e_uri);
                        int start_p = rest.indexOf("src=\"");
                        poster = rest.substring(start_p).substring(5);
                        int e_p = poster.indexOf("\"");
                        title = poster.substring(e_p);
                        poster = poster.substring(0, e_p);
                        if (poster.startsWith("/")) {
                            poster = Domen.GET(MainPage.this) + poster;
                        }
                        int fead_alt = title.indexOf("alt=");
                        slider = title.substring(fead_alt).substring(5);
                        int e_alt = slider.indexOf("\"");
                        title = slider.substring(0, e_alt);
                        item_index++;
                        switch (item_index) {
                            case 1:
                                // Documentary slots use the d, dp, dq and dt view ids.
                                LinearLayout d_1_item = (LinearLayout) findViewById(R.id.d_1);
                                ImageView item_o_p_1 = (ImageView) findViewById(R.id.dp_1);
                                TextView item_o_q_1 = (TextView) findViewById(R.id.dq_1);
                                TextView item_o_t_1 = (TextView) findViewById(R.id.dt_1);
                                d_1_item.setTag(uri);
                                item_o_q_1.setText(quality);
                                item_o_t_1.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_1);
                                break;
                            case 2:
                                LinearLayout d_2_item = (LinearLayout) findViewById(R.id.d_2);
                                ImageView item_o_p_2 = (ImageView) findViewById(R.id.dp_2);
                                TextView item_o_q_2 = (TextView) findViewById(R.id.dq_2);
                                TextView item_o_t_2 = (TextView) findViewById(R.id.dt_2);
                                d_2_item.setTag(uri);
                                item_o_q_2.setText(quality);
                                item_o_t_2.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_2);
                                break;
                            case 3:
                                LinearLayout d_3_item = (LinearLayout) findViewById(R.id.d_3);
                                ImageView item_o_p_3 = (ImageView) findViewById(R.id.dp_3);
                                TextView item_o_q_3 = (TextView) findViewById(R.id.dq_3);
                                TextView item_o_t_3 = (TextView) findViewById(R.id.dt_3);
                                d_3_item.setTag(uri);
                                item_o_q_3.setText(quality);
                                item_o_t_3.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_3);
                                break;
                            case 4:
                                LinearLayout d_4_item = (LinearLayout) findViewById(R.id.d_4);
                                ImageView item_o_p_4 = (ImageView) findViewById(R.id.dp_4);
                                TextView item_o_q_4 = (TextView) findViewById(R.id.dq_4);
                                TextView item_o_t_4 = (TextView) findViewById(R.id.dt_4);
                                d_4_item.setTag(uri);
                                item_o_q_4.setText(quality);
                                item_o_t_4.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_4);
                                break;
                            case 5:
                                LinearLayout d_5_item = (LinearLayout) findViewById(R.id.d_5);
                                ImageView item_o_p_5 = (ImageView) findViewById(R.id.dp_5);
                                TextView item_o_q_5 = (TextView) findViewById(R.id.dq_5);
                                TextView item_o_t_5 = (TextView) findViewById(R.id.dt_5);
                                d_5_item.setTag(uri);
                                item_o_q_5.setText(quality);
                                item_o_t_5.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_5);
                                break;
                            case 6:
                                LinearLayout d_6_item = (LinearLayout) findViewById(R.id.d_6);
                                ImageView item_o_p_6 = (ImageView) findViewById(R.id.dp_6);
                                TextView item_o_q_6 = (TextView) findViewById(R.id.dq_6);
                                TextView item_o_t_6 = (TextView) findViewById(R.id.dt_6);
                                d_6_item.setTag(uri);
                                item_o_q_6.setText(quality);
                                item_o_t_6.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_6);
                                break;
                            case 7:
                                LinearLayout d_7_item = (LinearLayout) findViewById(R.id.d_7);
                                ImageView item_o_p_7 = (ImageView) findViewById(R.id.dp_7);
                                TextView item_o_q_7 = (TextView) findViewById(R.id.dq_7);
                                TextView item_o_t_7 = (TextView) findViewById(R.id.dt_7);
                                d_7_item.setTag(uri);
                                item_o_q_7.setText(quality);
                                item_o_t_7.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_7);
                                break;
                            case 8:
                                LinearLayout d_8_item = (LinearLayout) findViewById(R.id.d_8);
                                ImageView item_o_p_8 = (ImageView) findViewById(R.id.dp_8);
                                TextView item_o_q_8 = (TextView) findViewById(R.id.dq_8);
                                TextView item_o_t_8 = (TextView) findViewById(R.id.dt_8);
                                d_8_item.setTag(uri);
                                item_o_q_8.setText(quality);
                                item_o_t_8.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_8);
                                break;
                            case 9:
                                LinearLayout d_9_item = (LinearLayout) findViewById(R.id.d_9);
                                ImageView item_o_p_9 = (ImageView) findViewById(R.id.dp_9);
                                TextView item_o_q_9 = (TextView) findViewById(R.id.dq_9);
                                TextView item_o_t_9 = (TextView) findViewById(R.id.dt_9);
                                d_9_item.setTag(uri);
                                item_o_q_9.setText(quality);
                                item_o_t_9.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_9);
                                break;
                            case 10:
                                LinearLayout d_10_item = (LinearLayout) findViewById(R.id.d_10);
                                ImageView item_o_p_10 = (ImageView) findViewById(R.id.dp_10);
                                TextView item_o_q_10 = (TextView) findViewById(R.id.dq_10);
                                TextView item_o_t_10 = (TextView) findViewById(R.id.dt_10);
                                d_10_item.setTag(uri);
                                item_o_q_10.setText(quality);
                                item_o_t_10.setText(title);
                                Picasso.with(MainPage.this).load(poster).error(R.drawable.null_poster).into(item_o_p_10);
                                break;
                        }
                    }

                } catch (Exception e) {

                }
            }
        }
    }

    public void SetNewsCount(String news_count) {

    }

    /**
     * Brings the UI in line with the stored account state: the static isAuth flag, the options
     * menu, and the first drawer header. The header shows the stored name when signed in and is
     * hidden otherwise. It is called at startup, after a successful login and after logout.
     */
    private void UpdateAuthData() {
        MemoryCache.checkCache(MainPage.this);
        // getHeaderView(0) returns the first drawer header, which holds the user_name_top_bar text
        // view.
        View nav_view = navigationView.getHeaderView(0);
        if (ru.talrolor.kino.hd.Helpers.Settings.Account.GetHasAccount(MainPage.this)) {
            isAuth = true;
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, and that method reads
            // isAuth, so isAuth is set before this call in both branches.
            invalidateOptionsMenu();
            nav_view.setVisibility(View.VISIBLE);
            TextView user = nav_view.findViewById(R.id.user_name_top_bar);
            user.setText(ru.talrolor.kino.hd.Helpers.Settings.Account.GetName(MainPage.this));

        } else {
            isAuth = false;
            invalidateOptionsMenu();
            nav_view.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the drawer before asking for confirmation. On confirm, the account flag is cleared,
     * the stored id, password and name are overwritten with "deleted", and UpdateAuthData hides
     * the header and brings back the login item. The negative button has no callback and only
     * closes the dialog.
     */
    public void on_logout_click(View view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        MaterialDialog.Builder logout = new MaterialDialog.Builder(MainPage.this)
                .content(R.string.logout_message)
                .positiveText(R.string.logout)
                .negativeText(R.string.levae)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ru.talrolor.kino.hd.Helpers.Settings.Account.SetHasAccount(MainPage.this, false);
                        ru.talrolor.kino.hd.Helpers.Settings.Account.SetPass(MainPage.this, "deleted");
                        ru.talrolor.kino.hd.Helpers.Settings.Account.SetUserID(MainPage.this, "deleted");
                        ru.talrolor.kino.hd.Helpers.Settings.Account.SetName(MainPage.this, "deleted");
                        UpdateAuthData();
                    }
                });
        MaterialDialog logout_dialog = logout.build();
        logout_dialog.show();
    }
}
