/*
 * Shows one of three site top lists: by rating, by views or by comments. The list is picked from
 * the action-bar dropdown, and MODE holds the mode now loaded. Each selection runs a Start task,
 * which downloads the page on a background thread and decodes it as windows-1251. onPostExecute
 * then cuts one entry per marked link and binds the entries to the list, or shows the error block
 * when the download failed.
 */
package ru.talrolor.kino.hd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fedorvlasov.lazylist.MemoryCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Top_items;
import ru.talrolor.kino.hd.Helpers.Domen;

public class TopActivity extends AppCompatActivity {
  LinearLayout loading;
  String MODE;
  ProgressDialog prg;
  RelativeLayout error;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White"))  setTheme(R.style.AppTheme);
    else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_top);
    setTitle(R.string.top_title);
    // List navigation puts the three modes into a dropdown in the action bar instead of the title.
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    error = (RelativeLayout) findViewById(R.id.top_error_1);
    loading = (LinearLayout) findViewById(R.id.top_loading);
    String top_val[] = {getString(R.string.top_rating), getString(R.string.top_views), getString(R.string.top_comments)};
    MemoryCache.checkCache(this);
    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, top_val);
    arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    getSupportActionBar().setListNavigationCallbacks(arrayAdapter, new ActionBar.OnNavigationListener() {
      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        switch (itemPosition) {
          case 0:
            // A fetch happens only when the picked entry differs from MODE, so reselecting the
            // shown mode does nothing. If the selection made below for the intent's mode reaches
            // this listener, it is also skipped.
            if (!MODE.endsWith("rating")) {
              new Start().execute(Domen.GET(TopActivity.this) + "/?do=top&mode=rating");
              MODE = "rating";
            }
            break;
          case 1:
            if (!MODE.endsWith("views")) {
              new Start().execute(Domen.GET(TopActivity.this) + "/?do=top&mode=views");
              MODE = "views";
            }
            break;
          case 2:
            if (!MODE.endsWith("comments")) {
              new Start().execute(Domen.GET(TopActivity.this) + "/?do=top&mode=comments");
              MODE = "comments";
            }
            loading.setVisibility(View.VISIBLE);
            break;
        }
        return false;
      }
    });
    // The intent has to carry a "mode" extra of rating, views or comments to preselect the
    // matching dropdown entry.
    MODE = getIntent().getExtras().getString("mode");
    switch (MODE) {
      case "rating":
        getSupportActionBar().setSelectedNavigationItem(0);
        break;
      case "views":
        getSupportActionBar().setSelectedNavigationItem(1);
        break;
      case "comments":
        getSupportActionBar().setSelectedNavigationItem(2);
        break;
    }
    // Loads the intent's mode directly, whatever the dropdown listener did.
    new Start().execute(Domen.GET(this) + "/?do=top&mode=" + MODE);
  }

  class Start extends AsyncTask<String, Void, String> {
    private Exception exception;

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... urls) {
      InputStreamReader is = null;
      try {
        URL url = new URL(urls[0]);
        is = new InputStreamReader(url.openStream(), "windows-1251");
        BufferedReader reader = new BufferedReader(is);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line + "\n");
        }
        is.close();
        reader.close();
        return sb.toString();
      } catch (Exception e) {
        this.exception = e;
        // Any failure returns the "err" marker, which onPostExecute turns into the error block.
        return "err";
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Exception ignored) {
          }
        }
      }
    }

    @Override
    protected void onPostExecute(String res) {
      if (res == "err") {
        loading.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
      } else {
        loading.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        ArrayList<String> top_items = new ArrayList<>();
        while (res.contains("'color:#FFFFFF!important;' href='")) {
          String data;
          int i = res.indexOf("'color:#FFFFFF!important;' href='");
          data = res.substring(i);
          // The marker is 33 characters long, so each entry starts at the href value and runs up
          // to the next "</tr>".
          data = data.substring(33);
          i = data.indexOf("</tr>");
          // The rest of the page starts at that "</tr>", so the next search moves past this entry.
          res = data.substring(i);
          data = data.substring(0, i);
          top_items.add(data);
        }
        String top_items_array[] = new String[top_items.size()];
        top_items_array = top_items.toArray(top_items_array);
        Top_items topAdapter = new Top_items(TopActivity.this, top_items_array);
        ListView lst = (ListView) findViewById(R.id.top_items_listview);
        lst.setAdapter(topAdapter);
      }
    }
  }

  public void on_top_item_click(View v) {
    String uri = v.getContentDescription().toString();
    Intent intent = new Intent(TopActivity.this, Profile.class);
    intent.putExtra("uri", uri);
    startActivity(intent);
  }

  public void on_refresh_clicked(View view) {
    // Retry reloads whatever MODE last requested.
    new Start().execute(Domen.GET(this) + "/?do=top&mode=" + MODE);
  }
}
