/*
 * Searches the site for a query that comes in the intent or is typed into the action-bar
 * SearchView, and shows the hits page by page in a ListView. GetIt sends an OkHttp request for
 * uri, and its callbacks post back to the UI thread. Parse then cuts result blocks out of the
 * returned HTML and appends each block to arr and its link to items_uri, keeping the two lists in
 * step. Reaching the list bottom while haveNext is set loads the next page with isNew false, so
 * both lists grow and the scroll position is kept. Search() resets the paging state for a new
 * query, and tapping a row opens Profile with that row's link.
 */
package ru.talrolor.kino.hd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.CP1251;
import ru.talrolor.kino.hd.Helpers.Domen;

public class Search extends AppCompatActivity {
  /**
   * Profile links, one per result row, in the same order as arr, so a row position indexes its
   * link; GetIt replaces the list only when isNew is set.
   */
  private static ArrayList<String> items_uri;
  String Query;
  RelativeLayout search_error_1;
  LinearLayout search_loading;
  /**
   * Number of the result page last requested; page 1 is fetched without a search_start parameter.
   */
  int PAGE = 1;
  String uri;
  String ROOT_URI;
  private final OkHttpClient client = new OkHttpClient();
  private Call currentCall;
  ListView lst;
  /**
   * Set by Parse from the last page; the scroll listener loads another page only while this is
   * true.
   */
  boolean haveNext = false;
  /**
   * True for a query's first page, when GetIt starts a fresh items_uri and Parse leaves the list
   * at the top; false while pages are appended.
   */
  boolean isNew = true;
  /**
   * Row HTML for the adapter, gathered across every loaded page of the current query.
   */
  ArrayList<String> arr;
  /**
   * The lastItem value at which the bottom was last handled, so one bottom triggers at most one
   * load.
   */
  int preLast;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate creates any views; a saved value with neither
    // word keeps the default theme.
    if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White"))  setTheme(R.style.AppTheme);
    else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    setTitle(R.string.search);
    items_uri = new ArrayList<>();
    search_error_1 = (RelativeLayout) findViewById(R.id.search_error_1);
    search_loading = (LinearLayout) findViewById(R.id.search_loading);
    Query = getIntent().getExtras().getString("query");
    uri = Domen.GET(this) + "/?do=search&subaction=search&story=" + CP1251.GET(Query);
    ROOT_URI = Domen.GET(this) + "/?do=search&subaction=search&story=";
    // Parse reads arr and lst, but it only runs from a runnable posted by the OkHttp callback
    // thread, so it runs after onCreate has assigned them below.
    Search();
    arr = new ArrayList<>();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    lst = (ListView) findViewById(R.id.search_list_view);
    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items_uri because the adapter is built from arr, which Parse fills
        // in the same order.
        String selected = items_uri.get(position);
        Intent intent = new Intent(Search.this, Profile.class);
        intent.putExtra("uri", selected);
        startActivity(intent);
      }
    });
    lst.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        switch (view.getId()) {
          case R.id.search_list_view:
            final int lastItem = firstVisibleItem + visibleItemCount;
            // The bottom is reached when the last visible index plus one equals the row count:
            // with 20 rows, first 15 and visible 5 give 20 == 20.
            if (lastItem == totalItemCount) {
              // Scroll events keep reporting the same bottom; after page 2 adds rows the total
              // becomes, say, 40, and only then can a new bottom fire.
              if (preLast != lastItem) {
                if (haveNext) {
                  isNew = false;
                  search_loading.setVisibility(View.VISIBLE);
                  PAGE = PAGE + 1;
                  uri = ROOT_URI + CP1251.GET(Query) + "&search_start=" + PAGE;
                  GetIt();
                }
                // This is recorded even when there is no next page, so the same bottom is not
                // checked again.
                preLast = lastItem;
              }
            }
        }
      }
    });
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  public void Search() {
    setTitle(Query);
    MemoryCache.checkCache(this);
    // A query of two characters or fewer only shows a toast, and no request is sent.
    if (Query.length() <= 2) Toast.makeText(this, R.string.minimun_query_error, Toast.LENGTH_SHORT).show();
    else {
      preLast = 0;
      PAGE = 1;
      uri = ROOT_URI + CP1251.GET(Query);
      isNew = true;
      GetIt();
      ((RelativeLayout) findViewById(R.id.search_not_found_block)).setVisibility(View.GONE);
      // The old rows leave with the old query: their scroll would take the new query's first
      // bottom as seen, and they would stay under a "nothing found".
      ((ListView) findViewById(R.id.search_list_view)).setAdapter(null);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.search_menu, menu);
    MenuItem searchViewItem = menu.findItem(R.id.action_search);
    final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);
    searchViewAndroidActionBar.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        searchViewAndroidActionBar.clearFocus();
        Query = query;
        // The rows of the previous query are dropped before Search starts its first page.
        arr = new ArrayList<String>();
        Search();
        // Returning true marks the submit as handled, so the SearchView skips its default action.
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }

  public void on_searched_item_click(View v) {
    String uri = v.getContentDescription().toString();
    Intent intent = new Intent(Search.this, Profile.class);
    intent.putExtra("uri", uri);
    startActivity(intent);
  }


  public void GetIt() {
    if (isNew) items_uri = new ArrayList<>();
    search_error_1.setVisibility(View.GONE);
    search_loading.setVisibility(View.VISIBLE);
    Request request = new Request.Builder()
        .url(uri)
        .build();
    // Only one request is in flight at a time; a cancelled call still reports onFailure, which the
    // checks below ignore.
    if (currentCall != null) currentCall.cancel();
    currentCall = client.newCall(request);
    currentCall.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(final Call call, IOException ioe) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Results from a call that a newer request has replaced must not touch the views.
            if (call != currentCall) return;
            search_loading.setVisibility(View.GONE);
            search_error_1.setVisibility(View.VISIBLE);
          }
        });
      }

      @Override
      public void onResponse(final Call call, final Response response) throws IOException {
        if (response.isSuccessful()) {
          final String body;
          try {
            // The body is read here on the OkHttp thread because reading it can block on the
            // network.
            body = response.body().string();
          } catch (IOException e) {
            // A body that fails to read is shown like a failed request.
            onFailure(call, e);
            return;
          }
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (call != currentCall) return;
              try {
                search_loading.setVisibility(View.GONE);
                Parse(body);
              } catch (Exception ex) {
                search_loading.setVisibility(View.GONE);
                search_error_1.setVisibility(View.VISIBLE);
              }
            }
          });
        } else {
          // A non-successful status, for example past the last page, is reported as the end of the
          // list.
          response.close();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (call != currentCall) return;
              search_loading.setVisibility(View.GONE);
              Snackbar snackbar = Snackbar.make((RelativeLayout) findViewById(R.id.search_activity), R.string.end_of_list, Snackbar.LENGTH_SHORT);
              snackbar.show();
            }
          });
        }
      }
    });
  }

  private void Parse(String res) {
    // haveNext decides whether a further page will be requested at the bottom.
    if (res.contains("nextlink")) haveNext = true;
    else haveNext = false;
    if (res.contains("По Вашему запросу найдено")) {
      // Each pass takes one block from "main-sliders-bg" up to "main-sliders-title"; rest starts
      // at that title, so the next pass finds the following block.
      while (res.contains("main-sliders-bg")) {
        try {
          String data, link, rest;
          int i = res.indexOf("main-sliders-bg");
          data = res.substring(i);
          i = data.indexOf("main-sliders-title");
          rest = data.substring(i);
          data = data.substring(0, i);
          i = data.indexOf("main-sliders-bg");
          link = data.substring(i);
          i = link.indexOf("http://");
          link = link.substring(i);
          i = link.indexOf("\"");
          link = link.substring(0, i);
          // With the setting on, CAMRip blocks are left out of both lists, which keeps rows and
          // links aligned.
          if (ru.talrolor.kino.hd.Helpers.Settings.CAMRIP_SETTINGS.get(this)) {
            if (!data.contains("<b>CAMRip</b>")) {
              items_uri.add(link);
              arr.add(data);
            }
          } else {
            items_uri.add(link);
            arr.add(data);
          }
          res = rest;
        } catch (Exception ex) {
          break;
        }
      }
      String data[] = new String[arr.size()];
      data = arr.toArray(data);
      ru.talrolor.kino.hd.Adapters.Search adapter = new ru.talrolor.kino.hd.Adapters.Search(this, data);
      // The whole accumulated arr is rebound, so the old scroll state is restored when a page was
      // appended, while a new query starts at the top.
      Parcelable state = lst.onSaveInstanceState();
      lst.setAdapter(adapter);
      if (!isNew) lst.onRestoreInstanceState(state);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((RelativeLayout) findViewById(R.id.search_not_found_block)).setVisibility(View.VISIBLE);
        }
      });
    }
  }

  public void on_search_refreshed(View v) {
    // Repeats the current uri unchanged; after a failed page load, PAGE is already advanced, so
    // this retries the same page.
    GetIt();
  }

  public void on_refresh_clicked(View view) {
    GetIt();
  }
}
