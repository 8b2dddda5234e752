/*
 * Lists the signed-in user's remote items page by page. onCreate reads the path from the "u"
 * extra, and GetIt fetches Domen.GET plus that path with the login cookie on OkHttp's thread.
 * Parse then runs back on the UI thread, cuts each item block out of the HTML and rebuilds the
 * list adapter. Rows and their links accumulate in arr and items_uri across pages, so index N in
 * both lists names the same row. Reaching the bottom bumps PAGE and calls GetIt again. A failed
 * request shows the retry panel, and a non-success reply is shown as end of list.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Adapters.Items;
import ru.talrolor.kino.hd.Helpers.Auth;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Profile;
import ru.talrolor.kino.hd.R;

public class Favourites extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();
    private static boolean isNew = false;
    private ArrayList<String> items_uri;
    private ArrayList<String> arr;
    RelativeLayout fav_items_list_main_layout;
    /**
     * Page of the latest request. Page 1 uses the bare root path, and later pages append
     * "/page/N/".
     */
    int PAGE = 1;
    ListView lst;
    LinearLayout loading;
    RelativeLayout error_1;
    private static String URI;
    private String ROOT_URI;
    private RelativeLayout missing;
    /**
     * Item count at which the last page load was triggered. It stops repeated onScroll calls at
     * the same bottom from each starting a load.
     */
    private int preLast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        URI = getIntent().getExtras().getString("u");
        ROOT_URI = URI;

        setTitle(getIntent().getExtras().getString("t"));

        fav_items_list_main_layout = (RelativeLayout) findViewById(R.id.fav_items_list_main_layout);
        loading = (LinearLayout) findViewById(R.id.favourites_loading);
        error_1 = (RelativeLayout) findViewById(R.id.favourites_error_1);
        missing = (RelativeLayout) findViewById(R.id.favourites_not_found);
        lst = (ListView) findViewById(R.id.favourites_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items_uri directly, which works because Parse adds to
                // items_uri and arr in step.
                String sel = items_uri.get(position);
                Intent intent = new Intent(Favourites.this, Profile.class);
                intent.putExtra("uri", sel);
                startActivity(intent);
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.favourites_list_view:
                        // Trace: with 20 rows, firstVisibleItem 12 and 8 visible, lastItem is 20,
                        // which equals the total, so PAGE goes to 2 and URI becomes ROOT_URI +
                        // "/page/2/". The first onScroll on an empty list gives 0 == 0, but
                        // preLast is also 0, so nothing loads.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        // Load the next page once the end of the list is reached
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) {
                                isNew = false;
                                loading.setVisibility(View.VISIBLE);
                                PAGE = PAGE + 1;
                                URI = ROOT_URI + "/page/" + PAGE + "/";
                                try {
                                    GetIt();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                preLast = lastItem;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        arr = new ArrayList<>();
        items_uri = new ArrayList<>();
        MemoryCache.checkCache(this);
        // The first load runs only after both lists exist, since Parse appends to them.
        try {
            GetIt();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void GetIt() throws Exception {
        loading.setVisibility(View.VISIBLE);
        final Request request = new Request.Builder()
                .url(Domen.GET(this) + URI)
                .addHeader("Cookie", "dle_user_id=" + Auth.UserID(this) + "; dle_password=" + Auth.UserPASS(this) + ";")
                .build();
        // OkHttp runs the call on its own thread, so each callback below moves to the UI thread
        // before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                Favourites.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error_1.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here on the network thread, because string() does blocking
                    // I/O and can be consumed only once. Only the finished text crosses to the UI
                    // thread.
                    final String body = response.body().string();
                    Favourites.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(body);
                                loading.setVisibility(View.GONE);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    // Any non-2xx reply ends in the end-of-list message, and the rows already
                    // shown stay.
                    Favourites.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                            Snackbar snackbar = Snackbar.make(fav_items_list_main_layout, R.string.end_of_list, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
                }
            }
        });
    }

    private void Parse(String res) {
        String d;
        String d1;
        String d2;
        String d3;
        String d4;
        int i;
        int i1;
        int i2;
        int i3;
        int i4;
        while (res.contains("main-sliders-popup")) {
            i = res.indexOf("main-sliders-popup");
            d = res.substring(i);
            i1 = d.indexOf("main-sliders-title");
            d1 = d.substring(i1);
            d = d.substring(0, i1);
            i2 = d.indexOf("main-sliders-bg");
            d2 = d.substring(i2);
            i3 = d2.indexOf("http://");
            d3 = d2.substring(i3);
            i4 = d3.indexOf("\"");
            d4 = d3.substring(0, i4);
            items_uri.add(d4);
            arr.add(d);
            res = d1;
        }

        String[] Data = new String[arr.size()];
        String[] Data1 = arr.toArray(Data);
        // Emptiness is judged on all rows gathered so far. Once earlier pages had rows, a later
        // empty page does not bring the not-found panel back.
        if (Data1.length == 0) {
            missing.setVisibility(View.VISIBLE);
        } else {
            missing.setVisibility(View.GONE);
        }
        // The adapter is replaced with the full row set each time. Saving the list state first and
        // restoring it keeps the scroll position when a further page arrives.
        Parcelable state = lst.onSaveInstanceState();
        Items adapter = new Items(Favourites.this, Data1);
        lst.setAdapter(adapter);
        if (!isNew)
            lst.onRestoreInstanceState(state);
    }

    /**
     * Hides the error panel and repeats the request for the current URI, so a failed later page is
     * retried at its own page number.
     */
    public void on_refresh_clicked(View view) {
        error_1.setVisibility(View.GONE);
        try {
            GetIt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
