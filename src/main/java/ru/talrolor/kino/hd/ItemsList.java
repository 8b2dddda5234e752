/*
 * Shows a paged list of titles scraped from the site's HTML, and opens Profile for a tapped row.
 * onCreate picks the starting URL from the intent extras. The category spinner and the tag, genre
 * and sorting dialogs each reset the shared paging state (arr, items_uri, PAGE, preLast, isNew,
 * uri, ROOT_URI) before calling GetIt. GetIt posts the stored sort settings as a multipart form to
 * uri with OkHttp, and its callback hands the response body to Parse on the UI thread. Parse cuts
 * each item block out of the HTML, appends it to arr and its link to items_uri, and rebuilds the
 * adapter. Scrolling to the bottom raises PAGE and calls GetIt again to append the next page.
 */
package ru.talrolor.kino.hd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.talrolor.kino.hd.Adapters.Items;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Network;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Settings.Sorting;
import ru.talrolor.kino.hd.Helpers.Settings.Theme;

public class ItemsList extends AppCompatActivity {

    // Last visible position at which more items were requested
    private int preLast;
    /**
     * Rebuilt by every Parse call from the whole of arr, so it shows every page loaded so far, not
     * just the latest one.
     */
    Items adapter;

    /**
     * Raw HTML block of each listed item, accumulated across pages; index i here matches index i
     * in items_uri, which the click handler relies on.
     */
    ArrayList<String> arr;
    /**
     * URL of the next request: equal to ROOT_URI for page 1, and ROOT_URI plus a page suffix for
     * later pages.
     */
    String uri;
    /**
     * 1-based page number; set back to 1 whenever the list starts over, and tested by GetIt to
     * decide whether to clear the list.
     */
    int PAGE = 1;
    ListView lst;
    /**
     * Comes from the intent extra c. Values 0 to 5 are spinner positions, 6 and 8 show a list
     * titled by extra a that never pages, and 7 shows a list titled by extra t.
     */
    Integer CATEGORY;
    String ACTOR_NAME;
    String TAG_NAME;
    /**
     * Base URL of the current list without any page suffix; paging and sorting rebuild uri from
     * it.
     */
    protected String ROOT_URI;
    /**
     * True when the next response starts a new list: GetIt then drops items_uri and Parse does not
     * restore the scroll position. The scroll listener sets it false before asking for a further
     * page.
     */
    boolean isNew = true;

    RelativeLayout items_error_1;
    LinearLayout items_loading;

    /**
     * One client shared by every GetIt request.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Link of each item, in the same order as arr; the tapped row's entry is passed to Profile.
     */
    private ArrayList<String> items_uri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it; a theme name containing neither word keeps the activity's default theme.
        if (Theme.GetTheme(ItemsList.this).contains("White")) {
            setTheme(R.style.AppTheme);
        }else if(Theme.GetTheme(ItemsList.this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Toolbar

        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                getResources().getStringArray(R.array.items_topbar_list));
        spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // URI
        uri = getIntent().getExtras().getString("uri");
        items_uri = new ArrayList<>();

        // Title
        if (getIntent().getExtras().getInt("c") == 6 | getIntent().getExtras().getInt("c") == 8)
        {
            // Categories 6 and 8 take the title from extra a and 7 from extra t; every other
            // category hides the title and shows the category spinner in the action bar instead.
            ACTOR_NAME = getIntent().getExtras().getString("a");
            setTitle(ACTOR_NAME);
        }else if (getIntent().getExtras().getInt("c") == 7)
        {
            TAG_NAME = getIntent().getExtras().getString("t");
            setTitle(TAG_NAME);
        }else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }

        // Reloads only when the picked position differs from the current CATEGORY, so picking the
        // same entry again keeps the loaded list.
        getSupportActionBar().setListNavigationCallbacks(spinAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long id) {
                // Previous category
                int old_category = CATEGORY;
                // CATEGORY changes before invalidateOptionsMenu so that onPrepareOptionsMenu shows
                // the menu entries for the new category.
                CATEGORY = position;
                // Update menu items
                invalidateOptionsMenu();

                // Category
                switch (CATEGORY) {
                    // Each case puts its site path after Domen.GET and resets the paging state.
                    // GetIt only starts the request, so isNew, preLast and items_uri set after it
                    // still take effect before Parse runs in a later UI-thread task.
                    case 0: // New
                        if( ! (old_category == CATEGORY)) {
                            arr = new ArrayList<>();
                            uri = Domen.GET(ItemsList.this) + "/films/novinki-kino/";
                            ROOT_URI = uri;
                            PAGE = 1;
                            GetIt();
                            isNew =true;
                            preLast = 0;
                            items_uri = new ArrayList<>();
                        }
                        break;
                    case 1: // Films
                        if( ! (old_category == CATEGORY)) {
                            arr = new ArrayList<>();
                            uri = Domen.GET(ItemsList.this) + "/films/";
                            ROOT_URI = uri;
                            PAGE = 1;
                            GetIt();
                            isNew =true;
                            preLast = 0;
                            items_uri = new ArrayList<>();
                        }
                        break;
                    case 2: // Serials
                        if( ! (old_category == CATEGORY)) {
                            arr = new ArrayList<>();
                            uri = Domen.GET(ItemsList.this) + "/serial/";
                            ROOT_URI = uri;
                            PAGE = 1;
                            GetIt();
                            isNew =true;
                            preLast = 0;
                            items_uri = new ArrayList<>();
                        }
                        break;
                    case 3: // Multfilms
                        if( ! (old_category == CATEGORY)) {
                            arr = new ArrayList<>();
                            uri = Domen.GET(ItemsList.this) + "/multfilmi/";
                            ROOT_URI = uri;
                            PAGE = 1;
                            GetIt();
                            isNew =true;
                            preLast = 0;
                            items_uri = new ArrayList<>();
                        }
                        break;
                    case 4: // Anime
                        if( ! (old_category == CATEGORY)) {
                            arr = new ArrayList<>();
                            uri = Domen.GET(ItemsList.this) + "/anime/";
                            ROOT_URI = uri;
                            PAGE = 1;
                            GetIt();
                            isNew =true;
                            preLast = 0;
                            items_uri = new ArrayList<>();
                        }
                        break;
                    case 5: // Documentary
                        if( ! (old_category == CATEGORY)) {
                            arr = new ArrayList<>();
                            uri = Domen.GET(ItemsList.this) + "/dokumentalnyy/";
                            ROOT_URI = uri;
                            PAGE = 1;
                            GetIt();
                            isNew =true;
                            preLast = 0;
                            items_uri = new ArrayList<>();
                        }
                        break;
                }
                return false;
            }
        });
        // Update header of list
        CATEGORY = getIntent().getExtras().getInt("c");
        // Only categories 0 to 5 have a spinner entry. If the listener fires for this selection,
        // the old and new CATEGORY are equal, so it skips the reload and does not start a load of
        // its own.
        if (CATEGORY < 6){
            getSupportActionBar().setSelectedNavigationItem(CATEGORY);
        }

        // Relative links get the site domain prepended
        if (uri.startsWith("/")){
            // For example, a uri of /serial/ becomes the value of Domen.GET followed by /serial/;
            // a uri that does not start with a slash passes through unchanged.
            uri = Domen.GET(ItemsList.this) + uri;
        }
        // Taken after the prefix, so page URLs built from ROOT_URI carry the same prefix.
        ROOT_URI = uri;

        arr = new ArrayList<>();

        // List
        lst = (ListView) findViewById(R.id.items_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items_uri, which Parse fills in the same order as the adapter's
                // rows.
                String selected = items_uri.get(position);
                // Intent
                Intent i = new Intent(ItemsList.this,Profile.class);
                i.putExtra("uri",selected);
                startActivity(i);
            }
        });

        // Loading + errors
        items_error_1 = (RelativeLayout) findViewById(R.id.items_error_1);
        items_loading = (LinearLayout) findViewById(R.id.items_loading);

        // Get it
        if (Network.isAvailable(ItemsList.this)) { GetIt(); }else {
            //Errors
            GetIt();
            // Offline, the request is still sent, but the error layout is shown at once; a later
            // onFailure shows it again.
            items_loading.setVisibility(View.GONE);
            items_error_1.setVisibility(View.VISIBLE);
        }
        // Snackbar
        items_list_main_layout = (RelativeLayout) findViewById(R.id.items_list_main_layout);

        // Lazy loading
        final ListView lst = (ListView) findViewById(R.id.items_list_view);
        // Pages the list in: reaching the bottom row requests the next page, at most once for each
        // row count.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch(view.getId()) {
                    case R.id.items_list_view:
                        // The last row is on screen when the first visible index plus the visible
                        // count reaches the total; for example, 10 + 8 = 18 of 18 rows.
                        final int currentLast = firstVisibleItem + visibleItemCount;
                        // preLast keeps the count that already asked for more, so the repeated
                        // onScroll calls at the same bottom fetch only once. When page 2 adds
                        // rows, the total grows (for example to 36) and the next bottom is new. An
                        // empty list gives 0 + 0 = 0 against a preLast of 0, so it does not page.
                        // A page that adds no rows leaves the total unchanged, and no further page
                        // is requested.
                        if(currentLast == totalItemCount) {
                            // last
                            if(preLast!=currentLast) {
                                // Get more items
                                if (CATEGORY != 6 & CATEGORY != 8) {
                                    // Categories 6 and 8 never page, but preLast is still updated
                                    // below. With isNew false, GetIt keeps items_uri and Parse
                                    // restores the scroll position.
                                    isNew = false;
                                    items_loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    // For PAGE 2 this is ROOT_URI followed by /page/2/.
                                    uri = ROOT_URI + "/page/" +PAGE + "/";
                                    GetIt();
                                }
                                preLast = currentLast;
                            }
                        }
                        break;
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.items, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Entries are addressed by their position in R.menu.items. Entry 0 is hidden for
        // categories 0, 3, 5, 6 and 8, and entry 1 for 6 and 8. Category 7 shows entry 2 and hides
        // 0 and 1; for other categories entry 2 keeps whatever visibility it already has.
        if (CATEGORY == 0 | CATEGORY == 3 | CATEGORY == 5 | CATEGORY == 6 | CATEGORY == 8)  { menu.getItem(0).setVisible(false);
        }else{
            menu.getItem(0).setVisible(true);
        }
        if (CATEGORY == 6 | CATEGORY == 8)  { menu.getItem(1).setVisible(false);
        }else{ menu.getItem(1).setVisible(true); }
        if (CATEGORY == 7)  { menu.getItem(2).setVisible(true);
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_tags) {

            // tags_titles and tags_links are read by the same index, so the two arrays must keep
            // the same order and length. The picked tag replaces both the list and the screen
            // title.
            new MaterialDialog.Builder(this)
                    .title(R.string.items_menu_tags)
                    .items(R.array.tags_titles)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            ItemsList.this.setTitle(text);
                            String link = getResources().getStringArray(R.array.tags_links)[which];
                            uri = Domen.GET(ItemsList.this) + link;
                            ROOT_URI = uri;
                            arr = new ArrayList<>();
                            isNew = true;
                            PAGE = 1;
                            preLast = 0;
                            GetIt();
                        }
                    })
                    .show();
		}
		// Sorting
		if (id == R.id.action_sorting) {
            new MaterialDialog.Builder(this)
                    .title(R.string.menu_sorting)
                    .items(R.array.items_sorting)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Reads the sort key in force before the change, and the list reloads
                            // only when the new key differs. Set runs before GetIt because GetIt
                            // sends the stored values as form fields.
                            String recent = Sorting.Get(ItemsList.this).get(0);
                            switch (which){
                                case 0: // Date
                                    Sorting.Set(ItemsList.this, "date");
                                    if (! recent.equals("date")) {
                                        arr = new ArrayList<>();
                                        // Sorting restarts from page 1 of the same list rather
                                        // than changing the category or tag.
                                        uri = ROOT_URI;
                                        isNew = true;
                                        preLast = 0;
                                        PAGE = 1;
                                        GetIt();
                                    }
                                    break;
                                case 1: // Rating
                                    Sorting.Set(ItemsList.this, "rating");
                                    if (! recent.equals("rating")) {
                                        arr = new ArrayList<>();
                                        uri = ROOT_URI;
                                        isNew = true;
                                        preLast = 0;
                                        PAGE = 1;
                                        GetIt();
                                    }
                                    break;
                                case 2: // Popular
                                    Sorting.Set(ItemsList.this, "news_read");
                                    if (! recent.equals("news_read")) {
                                        arr = new ArrayList<>();
                                        uri = ROOT_URI;
                                        isNew = true;
                                        preLast = 0;
                                        PAGE = 1;
                                        GetIt();
                                    }
                                    break;
                                case 3: // Comments
                                    Sorting.Set(ItemsList.this, "comm_num");
                                    if (! recent.equals("comm_num")) {
                                        arr = new ArrayList<>();
                                        uri = ROOT_URI;
                                        isNew = true;
                                        preLast = 0;
                                        PAGE = 1;
                                        GetIt();
                                    }
                                    break;
                                case 4: // Name
                                    Sorting.Set(ItemsList.this, "title");
                                    if (! recent.equals("title")) {
                                        arr = new ArrayList<>();
                                        uri = ROOT_URI;
                                        isNew = true;
                                        preLast = 0;
                                        PAGE = 1;
                                        GetIt();
                                    }
                                    break;
                            }
                        }
                    })
                    .show();
        }
        // Genres
        if (id == R.id.action_genres) {
            // Films
            if (CATEGORY == 1) {
                // Only categories 1, 2 and 4 have genre dialogs; for any other category this
                // action does nothing.
                new MaterialDialog.Builder(this)
                        .title(R.string.menu_genres)
                        .items(R.array.film_genres)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Each genre title array is paired by index with its links array,
                                // as with the tags.
                                uri = Domen.GET(ItemsList.this) + getResources().getStringArray(R.array.films_genres_links)[which];
                                ROOT_URI = uri;
                                arr = new ArrayList<>();
                                items_uri = new ArrayList<>();
                                PAGE = 1;
                                GetIt();
                                isNew = true;
                                preLast = 0;
                            }
                        })
                        .show();
            }
            // Serials
            if (CATEGORY == 2) {
                new MaterialDialog.Builder(this)
                        .title(R.string.menu_genres)
                        .items(R.array.serial_genres)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                uri = Domen.GET(ItemsList.this) + getResources().getStringArray(R.array.serials_genres_links)[which];
                                ROOT_URI = uri;
                                arr = new ArrayList<>();
                                items_uri = new ArrayList<>();
                                PAGE = 1;
                                GetIt();
                                isNew = true;
                                preLast = 0;
                            }
                        })
                        .show();
            }
            // Anime
            if (CATEGORY == 4) {
                new MaterialDialog.Builder(this)
                        .title(R.string.menu_genres)
                        .items(R.array.anime_genres)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                uri = Domen.GET(ItemsList.this) + getResources().getStringArray(R.array.anime_genres_links)[which];
                                ROOT_URI = uri;
                                arr = new ArrayList<>();
                                items_uri = new ArrayList<>();
                                PAGE = 1;
                                GetIt();
                                isNew = true;
                                preLast = 0;
                            }
                        })
                        .show();
            }
        }
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen rather than starting a parent activity.
        finish();
        return true;
    }

    // Error layout
    public void on_refresh_clicked(View v){
        // Retries the last request as it stands: uri, PAGE and isNew keep their values, so a
        // failed later page is fetched again and appended.
        items_error_1.setVisibility(View.GONE);
        items_loading.setVisibility(View.VISIBLE);
        GetIt();
    }

    public void on_item_list_click(View v){
    }

    /**
     * Anchor for the end-of-list Snackbar. It is assigned in onCreate and read only in a response
     * callback that runs on the UI thread after onCreate has returned.
     */
    RelativeLayout items_list_main_layout;

    /**
     * Walks the HTML block by block. Each item runs from a main-sliders-popup marker up to the
     * next main-sliders-title marker, and the scan resumes at that title marker until no popup
     * marker is left.
     */
    private void Parse(String res){
        while (res.contains("main-sliders-popup"))
        {
            // Title
            int begin = res.indexOf("main-sliders-popup");
            String res1 = res.substring(begin);
            // A block with no title marker gives -1 here and substring throws; the catch in
            // GetIt's callback turns that into the error layout.
            begin = res1.indexOf("main-sliders-title");
            String res2 = res1.substring(begin);
            res1 = res1.substring(0, begin);

            // Link
            begin = res1.indexOf("main-sliders-bg");
            String tmp = res1.substring(begin);
            begin = tmp.indexOf("http://");
            tmp = tmp.substring(begin);
            int len = tmp.indexOf("\"");
            tmp = tmp.substring(0, len);

            res = res2;

            // Each item is added to both lists together or not at all, which keeps their indexes
            // aligned. With the CAMRip setting on, blocks containing the bold CAMRip label are
            // dropped.
            if (Settings.CAMRIP_SETTINGS.get(this) == true) {
                if (!res1.contains("<b>CAMRip</b>")) {
                    items_uri.add(tmp);
                    arr.add(res1);
                }
            }else{
                items_uri.add(tmp);
                arr.add(res1);
            }
        }
        // arr holds every page loaded so far, so the adapter gets all rows, not only this
        // response's rows.
        String[] t = new String[arr.size()];
        String[] Data = arr.toArray(t);

        // Keep scroll position
        Parcelable state = lst.onSaveInstanceState();

        // The scroll state is saved before setAdapter resets the list to the top, and it is
        // restored only when a page was appended.
        adapter = new Items(ItemsList.this, Data);
        lst.setAdapter(adapter);

        if (isNew == false){
            lst.onRestoreInstanceState(state);
        }

    }

    /**
     * Starts an asynchronous load of uri and returns at once; the callback then fills the list
     * through Parse, or shows the error layout or the end-of-list message.
     */
    public void GetIt(){

        Log.e(" uri",uri);

        if (isNew == true) {items_uri = new ArrayList<>();}
        // Page 1 takes the old rows off the screen, so no scroll at their end asks for page 2
        // before page 1 is in.
        if (PAGE == 1) lst.setAdapter(null);
        items_loading.setVisibility(View.VISIBLE);

        MemoryCache.checkCache(this);

        // The form carries the two stored sort values, index 0 as the key and index 1 as the
        // direction, under fixed field names.
        RequestBody allRequestBodyExample =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("dlenewssortby", Sorting.Get(this).get(0))
                        .addFormDataPart("dledirection", Sorting.Get(this).get(1))
                        .addFormDataPart("set_new_sort", "dle_sort_cat")
                        .addFormDataPart("set_direction_sort", "dle_direction_cat")
                        .build();

        // post replaces the method and empty body given to method, so the multipart form is what
        // is sent.
        Request request = new Request.Builder()
                .url(uri)
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(allRequestBodyExample)
                .build();
        // OkHttp runs these callbacks on a worker thread, so every view change goes through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items_loading.setVisibility(View.GONE);
                        items_error_1.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    String read = null;
                    // The body is read here, off the UI thread, because string() does blocking
                    // I/O. A read failure leaves body null; Parse then throws inside the try
                    // below, which shows the error layout.
                    try { read = response.body().string(); } catch (IOException e) {}
                    final String body = read;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                items_loading.setVisibility(View.GONE);
                                Parse(body);
                            }catch (Exception e) {
                                items_error_1.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }else {
                    // Any non-2xx status is shown as the end of the list. The body is closed
                    // because it is never read.
                    response.body().close();
                    // No more data
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items_loading.setVisibility(View.GONE);
                            Snackbar snackbar = Snackbar.make(items_list_main_layout, R.string.end_of_list, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
                }
            }
        });
    }

}
