/*
 * Runs a search screen. As text is typed, each change is posted to a suggest API and up to six
 * matches are listed. A keyboard search action or a speech result starts a two-step search.
 * GetSearchSession loads the search page to collect a hidden form field and the Cookie header,
 * then Get posts the search form, and Parse cuts the returned HTML into articles that feed the
 * grid and list adapters plus a parallel list of links. Scrolling either view to its end loads the
 * next page while RES_COUNT stays positive. query, PAGE, isNew, RES_COUNT and preLast are shared
 * by both views and by the request callbacks, and clicking a result or suggestion starts an
 * activity with its link as extra u.
 */
package com.pellato.filmix.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.Items;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Adapters.Suggestions;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.pellato.filmix.Helpers.RecyclerItemClickListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Searcher extends AppCompatActivity {
    /**
     * grd and lst display the same results. The saved list type decides which one is shown, and
     * Parse gives both a new adapter on each parsed page.
     */
    GridView grd;
    ListView lst;
    /**
     * Text of the current search. It goes into the search page path, the Referer header and the
     * story form field, and is kept across pages of the same search.
     */
    private String query;
    /**
     * Cookie header taken from the search page request and sent with each results POST. Because it
     * is static, it carries over into later instances of the activity.
     */
    private static String SEARCH_COOKIE = "";
    /**
     * Starting form field pair, sent until GetSearchSession has parsed one from the search page.
     */
    private static NameValuePair SEARCH_FIELD = new BasicNameValuePair("sdc", "fx");
    /**
     * Raw HTML of each result article, one per entry, kept in step with RESULTS_URI so a grid
     * or list position maps to its link.
     */
    private static ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Result links, kept index-aligned with arrayList and therefore with the adapters' rows, so a
     * click position reads its link here.
     */
    private static ArrayList<String> RESULTS_URI;


    ProgressBar loading;
    ListView suggestions_lst;
    /**
     * True while the next parsed reply should start a new result set. The scroll listeners set it
     * false so the next page is appended, and Submit sets it back to true.
     */
    private boolean isNew = true;
    /**
     * Page number sent as search_start. Submit resets it to 1 and each scroll-triggered load adds
     * one.
     */
    private int PAGE = 1;
    private int preLast = 0;
    /**
     * Results not yet covered by the pages already requested, counted at 15 per page. Paging
     * continues only while it is above zero.
     */
    private int RES_COUNT = 0;
    private OkHttpClient client = new OkHttpClient();
    AutoCompleteTextView mAutoCompleteTextView;
    ImageView logo;
    ImageView mic;
    public static final int SPEECH_REQUEST_CODE = 100;
    RecyclerView suggestions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // the chosen theme. A value containing neither White nor Dark keeps the activity's
        // declared theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searcher);

        grd = (GridView) findViewById(R.id.grid_searcher_filmix_view);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // The position indexes RESULTS_URI, which Parse fills in the same order as
                    // the adapter's items; an out-of-range index is caught and logged.
                    String selected = RESULTS_URI.get(position);
                    Intent i = new Intent(Searcher.this, ProfileFilmix.class);
                    i.putExtra("u", selected);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Infinite scrolling for the grid: once the last visible item reaches totalItemCount, the
        // next page is requested if results remain.
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.grid_searcher_filmix_view:
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            // onScroll keeps firing while the view rests at its end, so preLast
                            // records the end position that already triggered a load; without it
                            // one bottom would start several requests. It is updated even when
                            // nothing remains, so an exhausted search stops re-entering this
                            // branch.
                            if (preLast != lastItem) {
                                if (RES_COUNT > 0) {
                                    isNew = false;
                                    loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    // Worked example: with var res_count=40; Parse leaves
                                    // RES_COUNT at 25. The first bottom sends page 2 and leaves
                                    // 10, and the next sends page 3 and leaves -5, after which no
                                    // further loads start.
                                    RES_COUNT = RES_COUNT - 15;
                                    // isNew is false here, so Parse appends. The search page is
                                    // fetched again so each page is posted with a fresh form field
                                    // and cookie.
                                    GetSearchSession();
                                }
                                preLast = lastItem;
                            }
                        }
                        break;
                }
            }
        });

        lst = (ListView) findViewById(R.id.searcher_filmix_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    String selected = RESULTS_URI.get(position);
                    Intent i = new Intent(Searcher.this, ProfileFilmix.class);
                    i.putExtra("u", selected);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Same paging logic as the grid listener, using the same shared counters, so a page
        // requested from either view counts for both.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.searcher_filmix_list:
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) {
                                if (RES_COUNT > 0) {
                                    isNew = false;
                                    loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    RES_COUNT = RES_COUNT - 15;
                                    GetSearchSession();
                                }
                                preLast = lastItem;
                            }
                        }
                        break;
                }
            }
        });

        suggestions_lst = (ListView) findViewById(R.id.search_listView);
        suggestions_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Hide closes the keyboard and the suggestions list before leaving. LINKS holds
                // the links in the same order as the list's rows, so position picks the matching
                // link, and an empty LINKS is skipped.
                Hide();
                if (LINKS.size() > 0) {
                    String sel = LINKS.get(position);
                    Intent i = new Intent(Searcher.this, ProfileFilmix.class);
                    i.putExtra("u", sel);
                    startActivity(i);
                }
            }
        });
        // RESULTS_URI is static, so it is replaced here to drop links left by an earlier instance
        // before any click can read them.
        RESULTS_URI = new ArrayList<>();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The saved list type picks the visible view: "Список" shows the list and hides the grid,
        // and "Сетка" does the reverse. Any other value leaves the visibility from the layout.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Список": grd.setVisibility(View.GONE); lst.setVisibility(View.VISIBLE); break;
            case "Сетка": grd.setVisibility(View.VISIBLE); lst.setVisibility(View.GONE); break;
        }

        loading = (ProgressBar) findViewById(R.id.searcher_view_loading);
        logo = (ImageView) findViewById(R.id.search_imageView_logo);
        mic = (ImageView) findViewById(R.id.search_imageView_mic);

        suggestions = (RecyclerView) findViewById(R.id.search_recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);

        suggestions.setLayoutManager(llm);
        suggestions.setFocusable(true);

        suggestions.addOnItemTouchListener(
                new RecyclerItemClickListener(this, suggestions, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Same handling as clicks on suggestions_lst, reading LINKS by position.
                        Hide();
                        if (LINKS.size() > 0) {
                            String sel = LINKS.get(position);
                            Intent i = new Intent(Searcher.this, ProfileFilmix.class);
                            i.putExtra("u", sel);
                            startActivity(i);
                        }
                    }
                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                })
        );

        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);

        mAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing shows the clear icon
                // and a deletion shows the mic icon. Every change, deletions included, sends a new
                // suggestion request.
                if (count > 0)
                    mic.setImageResource(R.drawable.clear_btn);
                else mic.setImageResource(R.drawable.mic);
                Suggestions(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits. Returning true consumes it, and other
                // actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Hide();
                    Submit();
                    return true;
                }
                return false;
            }
        });
        mAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
            }
        });
        mAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide turns focusability off, so a tap on the field lands here, and Show makes it
                // focusable again and asks for the keyboard.
                Show();
            }
        });
    }

    public void onBackPressed() {
        // A visible suggestions list is closed first, so while suggestions are showing it takes a
        // second back press to leave.
        if (suggestions_lst.getVisibility() == View.VISIBLE) {
            suggestions_lst.setVisibility(View.GONE);
            Hide();
        } else {
            super.onBackPressed();
        }
    }

    public void onStart() {
        super.onStart();
        // The column count comes from the setting for the current orientation. 0 means AUTO_FIT, a
        // positive value is used as is, and a negative value leaves the grid's current count.
        if (Display.Orientation(this) == Display.PORTRAIT) {
            int GRID_COLUMNS = Settings.GRID_COLUMS.get(this);
            if (GRID_COLUMNS == 0) grd.setNumColumns(GridView.AUTO_FIT); else if (GRID_COLUMNS > 0) grd.setNumColumns(GRID_COLUMNS);
        } else if (Display.Orientation(this) == Display.LANDSCAPE) {
            int GRID_COLUMNS = Settings.GRID_COLUMS_LAND.get(this);
            if (GRID_COLUMNS == 0) grd.setNumColumns(GridView.AUTO_FIT); else if (GRID_COLUMNS > 0) grd.setNumColumns(GRID_COLUMNS);
        }
        MemoryCache.checkCache(this);
    }
    /**
     * Links of the suggestion rows currently shown, in row order. Suggestions replaces this list
     * on each reply, and it is capped at six like the rows.
     */
    ArrayList<String> LINKS = new ArrayList<>();
    /**
     * Posts the current text as search_word to the suggest endpoint and turns the JSON reply into
     * display rows for UpdateSuggestions. The list is hidden while the request runs and shown
     * again when rows arrive. A request error only logs and hides the spinner, leaving the list
     * hidden.
     */
    private void Suggestions(final CharSequence charSequence) {
        loading.setVisibility(View.VISIBLE);
        if (suggestions_lst.getVisibility() == View.VISIBLE)
            suggestions_lst.setVisibility(View.GONE);
        IonReset.RemoveCookies(this);
        Ion.with(this).load("POST", (Domain.Get(this)+"/api/search/suggest")).noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("search_word", charSequence.toString())
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result)  {
                        if(e == null) {
                            String res = result.getResult();
                            try {
                                // The reply is an object whose message array holds one object per
                                // match with title, link, categories, poster, year and
                                // original_name. A missing key throws and drops the rest of the
                                // reply.
                                String rs = new JSONObject(res).getJSONArray("message").toString();
                                JSONArray arr = new JSONArray(rs);
                                ArrayList<String> data = new ArrayList<>();
                                LINKS = new ArrayList<>();
                                for (int i = 0; arr.length() > i; i++) {
                                    JSONObject g = arr.getJSONObject(i);
                                    String d = g.getString("title");
                                    String link = g.getString("link");
                                    // The link is stored before the six-entry cutoff below, so
                                    // LINKS and data grow together and stay index-aligned with the
                                    // rows.
                                    LINKS.add(link);
                                    String cat = g.getString("categories");
                                    String img = g.getString("poster");
                                    String year = g.getString("year");
                                    String oname = g.getString("original_name");
                                    JSONObject dd = new JSONObject();
                                    // An original name adds a middle part: title A, original B and
                                    // year 2001 give "A / B / 2001", while an empty original name
                                    // gives "A / 2001".
                                    if (oname.length() > 0) {
                                        dd.put("title", String.format("%s / %s / %s", d, oname, year));
                                    } else {
                                        dd.put("title", String.format("%s / %s", d, year));
                                    }
                                    dd.put("img", img);
                                    dd.put("cat", cat);
                                    // Each row reaches the adapter as a JSON string with the keys
                                    // title, img and cat.
                                    data.add(dd.toString());
                                    // only the first six suggestions are shown
                                    if (i == 5) {
                                        i = arr.length();
                                    }
                                }
                                String[] DATA = new String[data.size()];
                                DATA = data.toArray(DATA);
                                UpdateSuggestions(charSequence, DATA);
                                loading.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + " / ");
                                loading.setVisibility(View.GONE);
                            }

                        } else {
                            Log.e("err", e.getMessage() + " / ");
                            loading.setVisibility(View.GONE);
                        }
                    }
                });

    }

    /**
     * Closes the keyboard and makes the field unfocusable, so it stops taking focus until Show
     * turns focus back on. It also hides the suggestions list.
     */
    public void Hide() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
        }
        mAutoCompleteTextView.clearFocus();
        mAutoCompleteTextView.setFocusable(false);
        mAutoCompleteTextView.setFocusableInTouchMode(false);
        mAutoCompleteTextView.setCursorVisible(false);
        if (suggestions_lst.getVisibility() == View.VISIBLE)
            suggestions_lst.setVisibility(View.GONE);
    }
    /**
     * Reverses Hide by asking for the keyboard and making the field focusable with a visible
     * cursor. The suggestions list is not reopened here; the next text change does that.
     */
    public void Show() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mAutoCompleteTextView, 0);
        }
        mAutoCompleteTextView.requestFocus();
        mAutoCompleteTextView.setFocusable(true);
        mAutoCompleteTextView.setFocusableInTouchMode(true);
        mAutoCompleteTextView.setCursorVisible(true);
    }

    /**
     * Starts a fresh search for the field's text. PAGE and isNew are used by Get and Parse, which
     * run after the page request completes, so setting them after GetSearchSession starts the
     * request still applies to this search. RES_COUNT is not reset here because Parse recomputes
     * it when isNew is true.
     */
    private void Submit() {
        Hide();
        query = mAutoCompleteTextView.getText().toString();
        GetSearchSession();
        isNew = true;
        PAGE = 1;
        preLast = 0;
    }

    // Loads the search page to pick up the hidden form field and the session cookie, then runs the search
    private void GetSearchSession() {
        loading.setVisibility(View.VISIBLE);
        IonReset.RemoveCookies(this);
        // The query goes into the path encoded, e.g. "quiet harbour" as quiet%20harbour.
        Ion.with(this).load("GET", Domain.Get(this)+"/search/"+Uri.encode(query)).noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            loading.setVisibility(View.GONE);
                            // A failed page load ends the search with the not-found toast, and Get
                            // is not attempted.
                            Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            String res = result.getResult();
                            // Takes the first name and value attributes after the fullsearch form
                            // tag, so name="k" value="v" becomes the pair k=v. If any step throws,
                            // the previous SEARCH_FIELD stays in use.
                            String qe = "<form name=\"fullsearch\" id=\"fullsearch\">";
                            int w = res.indexOf(qe);
                            res = res.substring(w + qe.length());
                            int uu = res.indexOf("name=\"");
                            res = res.substring(uu + 6);
                            char quote = '"';
                            int i = res.indexOf(quote);
                            String o = res.substring(i);
                            String name = res.substring(0, i);
                            int uu1 = o.indexOf("value=\"");
                            res = o.substring(uu1 + 7);
                            int qw = res.indexOf(quote);
                            String value = res.substring(0, qw);
                            SEARCH_FIELD = new BasicNameValuePair(name, value);
                        } catch (Exception ignored) {}
                        try {
                            String headers = result.getHeaders().getHeaders().toString() + ";";
                            // Keeps the Cookie header Ion sent with the page request and only then
                            // posts the search. If reading it throws, Get is not called.
                            SEARCH_COOKIE = result.getRequest().getHeaders().get("Cookie");
                            Get();
                        } catch (Exception ignored) {}
                    }
                });
    }


    private void Search() {
        RequestBody requestBody = new FormBody.Builder()
                .add(SEARCH_FIELD.getName(), SEARCH_FIELD.getValue())
                .add("story", query)
                .add("search_start", Integer.toString(PAGE))
                .add("do", "search")
                .add("subaction", "search")
                .add("years_ot", "1902")
                .add("years_do", "2018")
                .add("kpi_ot", "1")
                .add("kpi_do", "10")
                .add("imdb_ot", "1")
                .add("imdb_do", "10")
                .add("sort_name", "")
                .add("undefined", "asc")
                .add("sort_date", "")
                .add("sort_favorite", "")
                .add("simple", "1")
                .build();
        final Request request = new Request.Builder()
                .url(Domain.Get(this)+"/engine/ajax/sphinx_search.php")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Cookie", SEARCH_COOKIE)
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this)+"/search/"+Uri.encode(query))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String res = response.body().string();
                                Log.e("res", res);
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage() + "/");
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    private void Get() {
        IonReset.RemoveCookies(this);
        // Full search POST for page PAGE, sent with the parsed form field, the cookie from GetSearchSession
        // and fixed filters: years 1902 to 2018, both ratings 1 to 10.
        Ion.with(this).load("POST", Domain.Get(this)+"/engine/ajax/sphinx_search.php").noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Cookie", SEARCH_COOKIE)
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this)+"/search/"+Uri.encode(query))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter(SEARCH_FIELD.getName(), SEARCH_FIELD.getValue())
                .setBodyParameter("story", query)
                .setBodyParameter("search_start", Integer.toString(PAGE))
                .setBodyParameter("do", "search")
                .setBodyParameter("subaction", "search")
                .setBodyParameter("years_ot", "1902")
                .setBodyParameter("years_do", "2018")
                .setBodyParameter("kpi_ot", "1")
                .setBodyParameter("kpi_do", "10")
                .setBodyParameter("imdb_ot", "1")
                .setBodyParameter("imdb_do", "10")
                .setBodyParameter("sort_name", "")
                .setBodyParameter("undefined", "asc")
                .setBodyParameter("sort_date", "")
                .setBodyParameter("sort_favorite", "")
                .setBodyParameter("simple", "1")
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Hide runs before the reply is checked, so the keyboard and suggestions are
                // closed once the search answers.
                Hide();
                if (e == null) {
                    final String res = result.getResult();
                    // When nothing matches, the site replies with an HTML heading that starts with
                    // a fixed not-found text. That prefix is shown as the not-found toast instead
                    // of being parsed.
                    if (res.startsWith("<h3>По вашему запросу ничего не найдено")) {
                        Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                    } else {
                        Parse(res);
                    }
                } else {
                    Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                }
                // The spinner is hidden on each outcome here, including after Parse returns.
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks that the current run of empty replies has already been retried once; any non-empty
     * reply clears it.
     */
    private boolean emptyRetried = false;

    private void Parse(final String response) {
        Hide();
        String res = response;
        // An empty JSON array reply fetches the form field and cookie again and repeats the search
        // with the same PAGE once; a second empty reply in a row shows the not-found message.
        if (res.equals("[]")) {
            if (!emptyRetried) {
                emptyRetried = true;
                GetSearchSession();
            } else {
                emptyRetried = false;
                Toast.makeText(Searcher.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            emptyRetried = false;
            try {
                // A new search drops earlier results and reads the total from the script text var
                // res_count=N;, keeping N minus the 15 results of the first page. For example, var
                // res_count=40; gives 25. Appended pages skip this because the scroll listener
                // already reduced RES_COUNT.
                if (isNew) {
                    arrayList = new ArrayList<>();
                    RESULTS_URI = new ArrayList<>();
                    RES_COUNT = 0;
                    String qq = "var res_count=";
                    int w = res.indexOf(qq);
                    String count = res.substring(w + qq.length());
                    int f = count.indexOf(";");
                    RES_COUNT = Integer.parseInt(count.substring(0, f));
                    RES_COUNT = RES_COUNT - 15;
                }

                // Each pass takes the first article tag, stores its HTML up to the closing tag in
                // arrayList, and cuts res so the next pass searches after it.
                while (res.contains("<article c")) {
                    int i = res.indexOf("<article c");
                    String article = res.substring(i);
                    int o = article.indexOf("</article>");
                    // res restarts at "</article>", which does not contain "<article c", so each
                    // pass moves past the article it just took.
                    res = article.substring(o);
                    article = article.substring(0, o);
                    arrayList.add(article);
                    // The link is the href that follows itemprop="url", whose prefix is 21
                    // characters long, so itemprop="url" href="/a/b" gives /a/b. RESULTS_URI gains
                    // one entry per arrayList entry.
                    int q = article.indexOf("itemprop=\"url\" href=\"");
                    String g = article.substring(q + 21);
                    int w = g.indexOf("\"");
                    String uri = g.substring(0, w);
                    RESULTS_URI.add(uri);
                }

                // Both adapters are rebuilt from the whole accumulated list, earlier pages
                // included, so grid and list hold the same rows and positions keep matching
                // RESULTS_URI.
                String[] arr = new String[arrayList.size()];
                arr = arrayList.toArray(arr);
                // Scroll positions are captured before setAdapter replaces the adapters and moves
                // the views back to the top.
                Parcelable state = lst.onSaveInstanceState();
                Parcelable state1 = grd.onSaveInstanceState();
                ItemsGrid gridAdapter = new ItemsGrid(this, arr);
                Items listAdapter = new Items(this, arr);
                grd.setAdapter(gridAdapter);
                lst.setAdapter(listAdapter);
                // Only appended pages restore the saved position, so the view stays where the user
                // was; a new search starts at the top.
                if (!isNew) {
                    lst.onRestoreInstanceState(state);
                    grd.onRestoreInstanceState(state1);
                }
            } catch (Exception ex) {Log.e("search_error", "search_parse: " + ex.getMessage());}
        }
    }

    public void on_back_clicked(View v) {
        finish();
    }

    /**
     * With text present, this clears the field and reopens the keyboard. With an empty field, it
     * starts voice input if some activity handles speech recognition, otherwise it shows a toast,
     * and in either case it then closes the keyboard.
     */
    public void on_clear_clicked(View v) {
        if (mAutoCompleteTextView.getText().length() > 0) {
            mAutoCompleteTextView.setText("");
            Show();
        } else {
            if (isVoiceSearchAvailable(this))
                setVoiceSearch(this, getString(R.string.speech_title));
            else Toast.makeText(this, R.string.function_not_working, Toast.LENGTH_SHORT).show();
            Hide();
        }
    }

    /**
     * Launches the system speech recognizer for Russian free-form speech with the given prompt,
     * asking for one result. The reply arrives in onActivityResult.
     */
    public static void setVoiceSearch(@NonNull Activity activity, String title) {
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                "ru-RU");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                title);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
                1);
        activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }
    /**
     * Returns true when at least one installed activity answers ACTION_RECOGNIZE_SPEECH, so
     * setVoiceSearch has a target to start.
     */
    public static boolean isVoiceSearchAvailable(@NonNull Context context) {
        PackageManager pmgr = context.getPackageManager();
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> activities = pmgr.queryIntentActivities(
                intent, 0);
        return activities.size() != 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            List<String> results;
            try {
                results = resultData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                query = results.get(0);
                mAutoCompleteTextView.setText(query);
                Hide();
                Submit();
            } catch (Exception ex) {
                Log.e("PELLATO/RECOGNITIONERROR", ex.getMessage() + " / ");
            }
        }
    }



    /**
     * Each reply sets a new adapter, replacing the old rows, and passes the typed text to the
     * adapter along with them. The list is then made visible again after Suggestions hid it.
     */
    private void UpdateSuggestions(CharSequence data, String[] dd) {
        Suggestions adapter = new Suggestions(this, dd, data);
        suggestions_lst.setAdapter(adapter);

        if (suggestions_lst.getVisibility() == View.GONE)
            suggestions_lst.setVisibility(View.VISIBLE);
    }

    /**
     * Moves focus to the search field without calling Show.
     */
    public void on_search_click(View v) {
        mAutoCompleteTextView.requestFocus();
    }
}
