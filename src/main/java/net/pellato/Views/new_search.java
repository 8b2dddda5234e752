/*
 * Searches the site for a typed query and shows the results as a list or a grid, loading further
 * pages as the user scrolls. onCreate wires both views and the tabs, then asks for the query.
 * Search checks the query and resets paging, GetIt fetches uri with Ion, and Parse cuts each
 * result block out of the page. Results accumulate in ITEMS_ARRAY, the block HTML given to both
 * adapters, and in ITEMS_URI, the link opened on tap; the two are reset and appended together, so
 * a tapped position maps to its link. The flags isNew, haveNext and preLast, shared by both scroll
 * listeners, decide whether a fetch starts over or appends the next page.
 */
package net.pellato.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import net.pellato.Adapters.Items;
import net.pellato.Adapters.ItemsGrid;
import net.pellato.Helpers.Domain;

import okhttp3.OkHttpClient;

import ru.talrolor.kino.hd.Helpers.CP1251;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class new_search extends AppCompatActivity {
    /**
     * Built once and shown for every fetch; the request callback dismisses it.
     */
    MaterialDialog ld;
    TabLayout tabs;
    /**
     * Parallel lists: index n of ITEMS_URI is the link of the result whose HTML is at index n of
     * ITEMS_ARRAY.
     */
    private ArrayList<String> ITEMS_ARRAY, ITEMS_URI;
    RelativeLayout search_results;
    ListView lst;
    GridView grd;
    String Query;
    /**
     * Page n is requested as ROOT_URI+Query+"/page/"+n+"/", the query encoded as the site's
     * windows-1251 (CP1251.GET). For example, Query "matrix" with PAGE 3 ends in "matrix/page/3/".
     */
    int PAGE = 1;
    private final OkHttpClient client = new OkHttpClient();
    String ROOT_URI;
    RelativeLayout rll;
    /**
     * lastItem at the last end-of-list check; repeated onScroll calls at the same end position
     * therefore don't fetch the same page twice.
     */
    int preLast;
    /**
     * Set by Parse from the page's next-page marker and false until the first page is parsed, so
     * scrolling before any results loads nothing.
     */
    boolean haveNext = false;
    /**
     * True for a new search, which clears the result lists in GetIt; false for a next-page fetch,
     * which appends and restores the scroll position in Parse.
     */
    boolean isNew = true;
    String uri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_search);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();


        // build() rather than show() keeps the dialog ready but hidden until GetIt or a scroll
        // listener shows it.
        ld = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.searching_activated)
                .build();

        ITEMS_ARRAY = new ArrayList<String>();
        ITEMS_URI = new ArrayList<String>();

        rll = (RelativeLayout) findViewById(R.id.new_search_results_not_found_material);
        search_results = (RelativeLayout) findViewById(R.id.new_search_results);
        lst = (ListView) findViewById(R.id.new_search_results_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes ITEMS_URI directly, which matches the adapter because both
                // are built from the same list order.
                String selected = ITEMS_URI.get(position);
                Intent intent = new Intent(new_search.this, new_profile.class);
                intent.putExtra("u", selected);
                startActivity(intent);
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch(view.getId()) {
                    case R.id.new_search_results_list_view:
                        // With 20 rows loaded, firstVisibleItem 14 and visibleItemCount 6 give
                        // lastItem 20, equal to totalItemCount, so the end has been reached.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        // Load the next page once the end of the list is reached
                        if(lastItem == totalItemCount) {
                            // After this check preLast becomes 20, so later scroll events with the
                            // same numbers are ignored until the next page makes the list longer.
                            if(preLast!=lastItem)
                            {
                                if(haveNext){
                                    isNew = false;
                                    ld.show();
                                    PAGE++;
                                    uri = ROOT_URI+CP1251.GET(Query)+"/page/"+PAGE+"/";
                                    GetIt();
                                }
                                // preLast is updated even without a next page, so the end of the
                                // last page is checked only once.
                                preLast = lastItem;
                            }
                        }
                        break;
                }

            }
        });
        grd = (GridView) findViewById(R.id.grid_search_view);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String url = ITEMS_URI.get(i);
                Intent intent = new Intent(new_search.this, new_profile.class);
                intent.putExtra("u", url);
                startActivity(intent);
            }
        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                switch(absListView.getId()) {
                    case R.id.grid_search_view:
                        // Same end-of-grid test as the list listener, with i the first visible
                        // item, i1 the visible count and i2 the total; preLast and PAGE are shared
                        // with that listener.
                        final int lastItem = i + i1;
                        if(lastItem == i2) {
                            if(preLast!=lastItem)
                            {
                                if(haveNext){
                                    isNew = false;
                                    ld.show();
                                    PAGE++;
                                    uri = ROOT_URI+CP1251.GET(Query)+"/page/"+PAGE+"/";
                                    GetIt();
                                }
                                preLast = lastItem;
                            }
                        }
                        break;
                }
            }
        });
        // The setting value "Таблица" shows the list and "Сетка" the grid; any other value leaves
        // both views as the layout declares them.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Таблица":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        tabs = (TabLayout) findViewById(R.id.new_material_search_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only tab 0 shows the results; the other three hide them and show a toast, and no
                // search runs for them.
                int p = tab.getPosition();
                switch (p) {
                    case 0:
                        search_results.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по актерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по режиссерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по КиноПоиск будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // new_main's search menu opens this screen without a query, so the screen asks for one
        // and searches the site's search pages with it.
        new MaterialDialog.Builder(this)
                .title(R.string.search)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The input is trimmed before the length check, so surrounding spaces
                        // don't count toward the minimum.
                        Query = input.toString().trim();
                        ROOT_URI = Domain.Get() + "/search/";
                        Search();
                    }
                })
                .show();
    }
    private void Search() {
        // At least three characters are needed: "abc" searches, while "ab" only shows a toast and
        // leaves the previous results.
        if(Query.length()<=2){
            Toast.makeText(this, R.string.minimun_query_error, Toast.LENGTH_SHORT).show();
        } else {
            // A new search resets paging, and its first page uses the bare search address with no
            // /page/ suffix.
            preLast = 0;
            PAGE = 1;
            uri = ROOT_URI+CP1251.GET(Query);
            isNew = true;
            GetIt();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
    private void GetIt() {
        // Only a new search replaces the lists; a next-page fetch keeps them, so Parse appends.
        if(isNew) {
            ITEMS_URI = new ArrayList<>();
            ITEMS_ARRAY = new ArrayList<>();
        }
        ld.show();
        Ion.with(this)
                .load(uri)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e == null) {
                            Parse(result.getResult());
                        } else {
                            // On a failed request the not-found view is shown and the lists are
                            // left as they were.
                            rll.setVisibility(View.VISIBLE);
                        }
                        // Dismissed in both branches, after Parse has finished.
                        ld.dismiss();
                    }
                });
    }
    private void Parse(String res) {
        // The site's error page shows the not-found view and leaves haveNext and the lists
        // unchanged.
        if(res.contains("<p class=\"title-block\">Внимание! Обнаружена ошибка</p>")) {
            rll.setVisibility(View.VISIBLE);
        } else {
            rll.setVisibility(View.GONE);
            // haveNext decides whether the next scroll to the end fetches page PAGE+1.
            if(res.contains("<div class=\"next\">")) {
                haveNext = true;
            } else {
                haveNext = false;
            }
            try {
                // Each result runs from its poster block to the following clearfix block
                while (res.contains("<div class=\"poster\">")) {
                    int i = res.indexOf("<div class=\"poster\">");
                    String d = res.substring(i);
                    // d keeps only the block up to the clearfix and res moves to that clearfix, so
                    // the next indexOf finds the following poster; a block with no clearfix gives
                    // -1, substring throws, and the catch ends parsing for this page.
                    int i1 = d.indexOf("<div class=\"clearfix\">");
                    String d1 = d.substring(i1);
                    d = d.substring(0, i1);
                    res = d1;
                    int i2 = d.indexOf("<a href=\"");
                    // 9 is the length of <a href=", so d2 is the block's first link up to its
                    // closing quote.
                    String d2 = d.substring(i2+9);
                    int i3 = d2.indexOf("\"");
                    d2 = d2.substring(0, i3);
                    // With the CAMRip setting on, blocks tagged CAMRip are left out of both lists
                    // together.
                    if(Settings.CAMRIP_SETTINGS.get(this)) {
                        if(!d.contains("<span class=\"li link-cat\">CAMRip</span>")) {
                            ITEMS_ARRAY.add(d);
                            ITEMS_URI.add(d2);
                        }
                    } else {
                        ITEMS_ARRAY.add(d);
                        ITEMS_URI.add(d2);
                    }
                }

                // Both adapters get the whole accumulated array, not just this page.
                String[] Data = new String[ITEMS_ARRAY.size()];
                String[] Data1 = ITEMS_ARRAY.toArray(Data);

                // Scroll states are saved before the adapters are replaced and restored only when
                // appending, so the user stays where the next page was loaded.
                Parcelable state = lst.onSaveInstanceState();
                Parcelable state1 = grd.onSaveInstanceState();

                Items adapter = new Items(this, Data1);
                ItemsGrid grd_adapter = new ItemsGrid(this, Data1);

                grd.setAdapter(grd_adapter);
                lst.setAdapter(adapter);

                if(!isNew) {
                    lst.onRestoreInstanceState(state);
                    grd.onRestoreInstanceState(state1);
                }
            } catch (Exception e) {
                // Only the first stack frame is logged; results added before the failure stay in
                // the lists, but the adapters are not rebuilt for this page.
                Log.e("EX", e.getStackTrace()[0].toString());
            }
        }
    }

}
