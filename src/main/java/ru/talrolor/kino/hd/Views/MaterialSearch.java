/*
 * Runs a site search. Submitting the SearchView stores the text in Query, and Search checks its
 * length and builds the first-page address from ROOT_URI and CP1251.GET(Query). GetIt fetches that
 * address with OkHttp, and Parse turns the result HTML into rows for the Search adapter. Reaching
 * the bottom asks for the next page only while the last reply held "nextlink"; isNew is then
 * false, so rows are added rather than replaced. items_uri is static and shared by every instance
 * of this screen. Only the first tab shows results; the other three hide them and show a toast.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Adapters.Search;
import ru.talrolor.kino.hd.Helpers.CP1251;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Profile;
import ru.talrolor.kino.hd.R;

public class MaterialSearch extends AppCompatActivity {

    private final OkHttpClient client = new OkHttpClient();
    private static ArrayList<String> items_uri;

    ListView lst;
    ArrayList<String> arr;
    String uri;
    String ROOT_URI;
    String Query;
    MaterialDialog ld;
    RelativeLayout rll;
    TabLayout tabs;
    RelativeLayout search_results;
    int PAGE = 1;
    /**
     * Set by Parse from each reply. It is false until the first reply, so no page load starts
     * before a search has answered.
     */
    boolean haveNext = false;
    /**
     * True for a fresh query: GetIt then starts new lists, and Parse does not restore the scroll
     * position. It is set false for follow-on pages so both lists grow.
     */
    boolean isNew = true;
    int preLast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_search);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();

        rll = (RelativeLayout) findViewById(R.id.search_results_not_found_material);
        search_results = (RelativeLayout) findViewById(R.id.search_results);

        MemoryCache.checkCache(this);

        // One indeterminate progress dialog serves every request. GetIt shows it and each callback
        // path dismisses it.
        ld = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.searching_activated)
                .build();

        items_uri = new ArrayList<>();
        arr = new ArrayList<>();
        // ROOT_URI ends with "story=", so the encoded query is appended right after it. Later
        // pages add "&search_start=N".
        ROOT_URI = Domen.GET(this) + "/?do=search&subaction=search&story=";
        final SearchView search = (SearchView) findViewById(R.id.material_search_view);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus takes the cursor out of the field before the request. Returning
                // true marks the submit as handled.
                search.clearFocus();
                Query = query;
                Search();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the view's default behaviour, so only a submit
                // searches.
                return false;
            }
        });
        lst = (ListView) findViewById(R.id.search_results_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items_uri and arr gain entries together in Parse, so the clicked row's position
                // indexes its link.
                String sel = items_uri.get(position);

                Intent intent = new Intent(MaterialSearch.this, Profile.class);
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
                    case R.id.search_results_list_view:
                        // Trace: page 1 gives 10 rows that all fit, so onScroll reports first 0,
                        // visible 10, total 10, and lastItem 10 differs from preLast 0. With
                        // haveNext true, PAGE becomes 2 and uri ends in "&search_start=2". preLast
                        // becomes 10 even when haveNext is false, so the same bottom is not tested
                        // again.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        // Load the next results page once the end of the list is reached
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) {
                                if (haveNext) {
                                    isNew = false;
                                    ld.show();
                                    PAGE = PAGE + 1;
                                    uri = ROOT_URI + CP1251.GET(Query) + "&search_start=" + PAGE;
                                    GetIt();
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
        tabs = (TabLayout) findViewById(R.id.material_search_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int p = tab.getPosition();
                switch (p) {
                    case 0:
                        search_results.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(MaterialSearch.this, "Поиск по актерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(MaterialSearch.this, "Поиск по режиссерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(MaterialSearch.this, "Поиск по КиноПоиск будет на следующих версиях", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void Search() {
        // The query needs at least three characters. For example, "ab" shows the minimum-length
        // message and sends nothing.
        if (Query.length() <= 2) {
            Toast.makeText(this, R.string.minimun_query_error, Toast.LENGTH_SHORT).show();
        } else {
            // Resetting preLast to 0 and PAGE to 1 lets the new query's first bottom request page
            // 2 again.
            preLast = 0;
            PAGE = 1;
            uri = ROOT_URI + CP1251.GET(Query);
            isNew = true;
            GetIt();
            rll.setVisibility(View.GONE);
            // The old rows leave with the old query: their scroll would take the new query's
            // first bottom as seen, and they would stay under a "nothing found".
            lst.setAdapter(null);
        }
    }

    public void GetIt() {
        // A fresh search drops earlier rows here, before the request, so Parse appends only this
        // query's results.
        if (isNew) {
            items_uri = new ArrayList<>();
            arr = new ArrayList<>();
        }
        ld.show();
        final Request request = new Request.Builder()
                .url(uri)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                MaterialSearch.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ld.dismiss();
                        rll.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        // A read failure is passed to onFailure, so the dialog closes and the
                        // not-found panel shows, just as for a network error.
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    MaterialSearch.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ld.dismiss();
                                // The dialog is dismissed before parsing, so a parse exception,
                                // which is swallowed, cannot leave it open.
                                Parse(body);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    // A non-success status is reported as end of list, and the rows already shown
                    // stay.
                    MaterialSearch.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ld.dismiss();
                            Snackbar snackbar = Snackbar.make((RelativeLayout) findViewById(R.id.material_search_activity), R.string.end_of_list, Snackbar.LENGTH_SHORT);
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

        // haveNext is taken from the whole reply before anything else, so a page without the
        // marker stops further loads on scroll.
        if (res.contains("nextlink")) {
            haveNext = true;
        } else {
            haveNext = false;
        }
        // Rows are read only when the page contains this results phrase. Otherwise the not-found
        // panel shows, including on a later page that lacks the phrase.
        if (res.contains("По Вашему запросу найдено")) {
            while (res.contains("main-sliders-bg")) {
                try {
                    i = res.indexOf("main-sliders-bg");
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
                    // With the CAMRip setting on, blocks containing the bold CAMRip label are
                    // skipped, but res still advances past them.
                    if (Settings.CAMRIP_SETTINGS.get(this)) {
                        if (!d.contains("<b>CAMRip</b>")) {
                            items_uri.add(d4);
                            arr.add(d);
                        }
                    } else {
                        items_uri.add(d4);
                        arr.add(d);
                    }
                    res = d1;
                } catch (Exception ignored) {
                    break;
                }
            }

            String[] Data = new String[arr.size()];
            String[] Data1 = arr.toArray(Data);
            Search adapter = new Search(MaterialSearch.this, Data1);
            // The scroll state is saved before the new adapter replaces the rows and is restored
            // only for follow-on pages. A new query therefore starts at the top, while a further
            // page keeps the reader's place.
            Parcelable state = lst.onSaveInstanceState();
            lst.setAdapter(adapter);
            if (!isNew)
                lst.onRestoreInstanceState(state);
        } else {
            // Parse already runs on the UI thread, where runOnUiThread executes the Runnable at
            // once.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rll.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
