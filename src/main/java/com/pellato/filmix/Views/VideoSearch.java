/*
 * Searches several video sources for one fixed title and year and shows the combined results in a
 * list. onCreate starts three searches through Next: Kinopoisk(), Kodik() and Kinokiwi().
 * Kinopoisk() scrapes a numeric id into KPID and, only on success, starts Moonwalk() and HDGo(),
 * which look videos up by that id. Each search callback appends display records to MOVIES and
 * matching link records to URLS, then calls UpdateListView, which rebuilds the adapter from
 * MOVIES. A click reads URLS at the clicked position, so the two static lists are shared state
 * that every source appends to in pairs.
 */
package com.pellato.filmix.Views;

import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pellato.filmix.Adapters.VideoSources;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;

public class VideoSearch extends AppCompatActivity {

    /**
     * Fixed search title; Kinopoisk(), Kodik() and Kinokiwi() all build their queries from it.
     */
    private static String QUERY = "Revolution";
    /**
     * Fixed search year, sent with the title and also compared against the year Kinokiwi() gets
     * back.
     */
    private static String YEAR = "2012";

    /**
     * Id scraped by Kinopoisk(); stays null until that request succeeds, and Moonwalk() and HDGo()
     * append it to their request URLs.
     */
    private static String KPID;
    /**
     * Display records, each a JSON string with service, title, quality and translator, which
     * UpdateListView hands to the adapter in order.
     */
    private static ArrayList<String> MOVIES;

    /**
     * Link records, each a JSON string with service and url, appended right after the matching
     * MOVIES entry so index i in both lists describes the same result.
     */
    private static ArrayList<String> URLS;

    /**
     * Template whose literal "%q" and "%y" markers are replaced by hand in Kinopoisk(); the
     * "%5B"/"%5D" parts are already URL-encoded brackets and are left untouched.
     */
    private static String KP_API = "https://www.kinopoisk.ru/s/type/film/find/%q/m_act%5Byear%5D/%y/";
    private static String MOONWALK_SEARCH_API = "http://moonwalk.cc/api/videos.json?api_token=YOUR_MOONWALK_TOKEN&kinopoisk_id=";
    private static String HDGO_SEARCH_API = "http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id=";
    /**
     * Format string with two %s slots, filled with the encoded title and the year by String.format
     * in Kodik().
     */
    private static String KODIK_SEARCH_API = "https://kodikapi.com/search?token=YOUR_KODIK_TOKEN&strict=true&title=%s&year=%s";
    /**
     * Search term is appended directly, so the caller must encode it first.
     */
    private static String KINOKIWI_SEARCH_API = "http://www.kinokiwi.com/services/films/search_slr.php?term=";

    ListView lst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_search);
        // Lifts the StrictMode thread policy, so disk and network access on the main thread is not
        // flagged for this process.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        lst = (ListView) findViewById(R.id.video_sources_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into URLS because the list rows are built from MOVIES in
                // the same order.
                String item_url = URLS.get(position);
                try
                {
                    // Each URLS entry is a JSON string; a malformed entry or a missing
                    // "service"/"url" key throws and falls to the toast below.
                    JSONObject data = new JSONObject(item_url);
                    String service_name = data.getString("service");
                    String url = data.getString("url");
                    // Only logs the chosen service and link; nothing is opened here.
                    Log.e(service_name, url);
                } catch (Exception ex) {Toast.makeText(VideoSearch.this, R.string.video_sources_url_get_error, Toast.LENGTH_SHORT).show();}
            }
        });

        // Both lists are recreated before any request starts, so callbacks from this launch append
        // to empty lists.
        MOVIES = new ArrayList<>();
        URLS = new ArrayList<>();

        // Kinopoisk() must run first among the id-based sources, because it is the only place
        // Moonwalk() and HDGo() are started, after KPID is known.
        Next("kp");
        // Kodik() and Kinokiwi() search by title and year and do not depend on KPID, so they run
        // in parallel with Kinopoisk().
        Next("kodik");
        Next("kinokiwi");
    }

    @Override
    protected void onDestroy() {
        // Cancels pending Ion requests started with this activity, so their callbacks do not
        // update the list after the activity is gone.
        Ion.getDefault(VideoSearch.this).cancelAll(VideoSearch.this);
        super.onDestroy();
    }

    /**
     * Dispatches a source name to its search method; an unrecognised name matches no case and does
     * nothing.
     */
    private void Next(String target)
    {
        switch (target)
        {
            case "kp":
                Kinopoisk();
                break;
            case "moonwalk":
                Moonwalk();
                break;
            case "hdgo":
                HDGo();
                break;
            case "kodik":
                Kodik();
                break;
            case "kinokiwi":
                Kinokiwi();
                break;
        }
    }

    private void Kinopoisk()
    {
        // After both markers are replaced, the URL path ends in
        // "/find/Revolution/m_act%5Byear%5D/2012/" for the default values; Uri.encode turns spaces
        // in the title into "%20".
        Ion.with(VideoSearch.this)
                .load(KP_API.replace("%q", Uri.encode(QUERY)).replace("%y", YEAR))
                .noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", "https://www.kinopoisk.ru/s/")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(VideoSearch.this)).userAgent(AnyHelper.RNDUserAgent(VideoSearch.this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A network failure and a page without a parsable id both end with the
                        // same "NOT_FOUND" log, and then neither id-based source runs.
                        if (e == null)
                        {
                            try {
                                String result_cut = result.getResult();
                                // Takes only the first data-id attribute on the page as the match.
                                int start = result_cut.indexOf("data-id=\"");
                                // The marker data-id=" is 9 characters long, so adding 9 skips
                                // past the opening quote; for data-id="12345" the rest begins with
                                // 12345".
                                result_cut = result_cut.substring(start + 9);
                                int end = result_cut.indexOf("\"");
                                // Cuts at the next quote, leaving just the value, for example
                                // "12345".
                                result_cut = result_cut.substring(0, end);
                                KPID = result_cut.trim();
                                // Both id-based searches start only here, once KPID has been
                                // assigned.
                                Next("moonwalk");
                                Next("hdgo");
                            }catch (Exception ex)
                            {
                                Log.e("KPID", "NOT_FOUND");
                            }
                        }
                        else
                        {
                            Log.e("KPID", "NOT_FOUND");
                        }
                    }
                });
    }

    private void Moonwalk()
    {
        // The lookup URL is the API prefix with KPID appended as the id value.
        Ion.with(VideoSearch.this)
                .load("GET", String.format("%s%s", MOONWALK_SEARCH_API, KPID))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null)
                        {
                            String result_json = result.getResult();
                            try {
                                JSONArray data = new JSONArray(result_json);
                                // The first element decides whether the whole response is treated
                                // as a serial or as a list of films; an empty array throws here
                                // and is logged below.
                                JSONObject itemg = data.getJSONObject(0);
                                if (itemg.getString("type").equals("serial"))
                                {
                                    // Если сериал - выбираем первый источник
                                    JSONObject item = new JSONObject();
                                    item.put("service", "Moonwalk");
                                    // Title layout follows which optional fields exist: with
                                    // title_ru "X", title_en "Y" and year 2012 it becomes "X / Y
                                    // (2012)"; without title_en it is "X (2012)", and without year
                                    // the " (2012)" part is dropped.
                                    if (itemg.isNull("title_en"))
                                    {
                                        if (itemg.isNull("year"))
                                        {
                                            item.put("title", itemg.getString("title_ru"));
                                        }
                                        else
                                        {
                                            item.put("title", String.format("%s (%s)", itemg.getString("title_ru"), itemg.getString("year")));
                                        }
                                    }
                                    else
                                    {
                                        if (itemg.isNull("year"))
                                        {
                                            item.put("title", String.format("%s / %s", itemg.getString("title_ru"), itemg.getString("title_en")));
                                        }
                                        else
                                        {
                                            item.put("title", String.format("%s / %s (%s)", itemg.getString("title_ru"), itemg.getString("title_en"), itemg.getString("year")));
                                        }
                                    }

                                    // Missing source_type becomes an empty quality string, so
                                    // every record carries the same four keys for the adapter.
                                    if (!itemg.isNull("source_type"))
                                    {
                                        item.put("quality", itemg.getString("source_type"));
                                    }
                                    else
                                    {
                                        item.put("quality", "");
                                    }
                                    if (itemg.isNull("translator"))
                                    {
                                        item.put("translator", "");
                                    } else
                                    {
                                        // The ", ..." suffix marks that only one entry of the
                                        // serial is shown while the response may hold more
                                        // translations.
                                        item.put("translator", String.format("%s, ...", itemg.getString("translator")));
                                    }
                                    MOVIES.add(item.toString());

                                    // Serial mode adds exactly one display/link pair, taken from
                                    // the first array element.
                                    JSONObject iteml = new JSONObject();
                                    iteml.put("service", "moonwalk");
                                    iteml.put("url", itemg.getString("iframe_url"));
                                    URLS.add(iteml.toString());
                                    UpdateListView();
                                }
                                else
                                {
                                    // Если не сериал:
                                    for (int i=0; i<data.length(); i++)
                                    {
                                        JSONObject item_json = data.getJSONObject(i);
                                        JSONObject item = new JSONObject();
                                        item.put("service", "Moonwalk");
                                        if (item_json.isNull("title_en"))
                                        {
                                            if (item_json.isNull("year"))
                                            {
                                                item.put("title", item_json.getString("title_ru"));
                                            }
                                            else
                                            {
                                                item.put("title", String.format("%s (%s)", item_json.getString("title_ru"), item_json.getString("year")));
                                            }
                                        }
                                        else
                                        {
                                            if (item_json.isNull("year"))
                                            {
                                                item.put("title", String.format("%s / %s", item_json.getString("title_ru"), item_json.getString("title_en")));
                                            }
                                            else
                                            {
                                                item.put("title", String.format("%s / %s (%s)", item_json.getString("title_ru"), item_json.getString("title_en"), item_json.getString("year")));
                                            }
                                        }

                                        if (!item_json.isNull("source_type"))
                                        {
                                            item.put("quality", item_json.getString("source_type"));
                                        }
                                        else
                                        {
                                            item.put("quality", "");
                                        }
                                        if (item_json.isNull("translator"))
                                        {
                                            item.put("translator", "");
                                        } else
                                        {
                                            item.put("translator", item_json.getString("translator"));
                                        }
                                        MOVIES.add(item.toString());

                                        // The display record has already gone into MOVIES, so the
                                        // variable is reused for the matching link record.
                                        item = new JSONObject();
                                        item.put("service", "moonwalk");
                                        item.put("url", item_json.getString("iframe_url"));
                                        URLS.add(item.toString());
                                    }
                                    // The list is refreshed once, after all elements are added.
                                    UpdateListView();
                                }

                            }catch (Exception ex)
                            {
                                // JSON errors are only logged; pairs already appended before the
                                // error stay in the lists.
                                Log.e("moonwalk_error", ex.getMessage() + " ;");
                            }
                        }
                        else
                        {
                            Log.e("moonwalk_error", e.getMessage() + " ;");
                        }
                    }
                });
    }

    private void HDGo()
    {
        // KPID is null when Kinopoisk() never set it, and the request is skipped instead of
        // sending an id-less lookup.
        if (KPID != null)
        {
            Ion.with(VideoSearch.this)
                    .load(HDGO_SEARCH_API + KPID)
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null)
                            {
                                String result_json = result.getResult();
                                try {
                                    JSONArray data = new JSONArray(result_json);
                                    for (int i=0; i<data.length(); i++)
                                    {
                                        JSONObject itemg = data.getJSONObject(i);
                                        JSONObject item = new JSONObject();
                                        item.put("service", "HDGo");
                                        // HDGo titles are used as given, with no year or
                                        // second-language parts added.
                                        item.put("title", String.format("%s", itemg.getString("title")));
                                        // Absent quality and translator become empty strings so
                                        // the record shape matches the other sources.
                                        if (itemg.isNull("quality"))
                                        {
                                            item.put("quality", "");
                                        }
                                        else
                                        {
                                            item.put("quality", itemg.getString("quality"));
                                        }
                                        if (itemg.isNull("translator"))
                                        {
                                            item.put("translator", "");
                                        } else
                                        {
                                            item.put("translator", itemg.getString("translator"));
                                        }
                                        MOVIES.add(item.toString());

                                        // The link record uses a lower-case service name, which is
                                        // what the click handler logs, while the display record
                                        // keeps the capitalised one.
                                        JSONObject iteml = new JSONObject();
                                        iteml.put("service", "hdgo");
                                        iteml.put("url", itemg.getString("iframe_url"));
                                        URLS.add(iteml.toString());
                                    }
                                    // One refresh after the whole array is processed.
                                    UpdateListView();

                                }catch (Exception ex)
                                {
                                    Log.e("hdgo_search_err", ex.getMessage() + " / skipping;");
                                }
                            }
                            else
                            {
                                Log.e("hdgo_search_err", e.getMessage() + " / skipping;");
                            }
                        }
                    });
        }
        else
        {
            Log.e("hdgo_search_err", "KPID is empty, skipping;");
        }
    }

    private void Kodik()
    {
        Ion.with(VideoSearch.this)
                .load("GET", String.format(KODIK_SEARCH_API, Uri.encode(QUERY), YEAR))
                .noCache()
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("cache-control", "max-age=0")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(VideoSearch.this))
                .addHeader(":authority", "kodikapi.com")
                .addHeader(":method", "GET")
                .addHeader(":path", Uri.parse(String.format(KODIK_SEARCH_API, QUERY, YEAR)).getPath())
                .addHeader(":scheme", "https")
                .addHeader("accept-encoding", "gzip, deflate, br")
                .asString(Charset.forName("windows-1251"))
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception ex, Response<String> result) {
                        if (ex == null)
                        {
                            String result_data = result.getResult();
                            try
                            {
                                // Encoding back to windows-1251 gives the original bytes again, as
                                // long as every character maps back, and those bytes are then read
                                // as UTF-8 before the JSON is parsed.
                                String resp = new String(result_data.getBytes("windows-1251"), "UTF-8");
                                JSONObject resp_object = new JSONObject(resp);
                                // Only the "results" array is read; a response without it throws
                                // and is logged as "Any error".
                                JSONArray result_data_json = resp_object.getJSONArray("results");

                                for (int i=0; i<result_data_json.length(); i++)
                                {
                                    JSONObject data = result_data_json.getJSONObject(i);
                                    JSONObject item = new JSONObject();
                                    item.put("service", "Kodik");

                                    // Titles follow the same three-way layout as Moonwalk(), with
                                    // title_orig as the second name, for example "X / Y (2012)".
                                    if (data.isNull("title_orig"))
                                    {
                                        if (data.isNull("year"))
                                        {
                                            item.put("title", data.getString("title"));
                                        }
                                        else
                                        {
                                            item.put("title", String.format("%s (%s)", data.getString("title"), data.getString("year")));
                                        }
                                    }
                                    else
                                    {
                                        if (data.isNull("year"))
                                        {
                                            item.put("title", String.format("%s / %s", data.getString("title"), data.getString("title_orig")));
                                        }
                                        else
                                        {
                                            item.put("title", String.format("%s / %s (%s)", data.getString("title"), data.getString("title_orig"), data.getString("year")));
                                        }
                                    }

                                    if (!data.isNull("quality"))
                                    {
                                        item.put("quality", data.getString("quality"));
                                    } else
                                    {
                                        item.put("quality", "");
                                    }
                                    // A non-null translation is an object, and only its "title"
                                    // field is shown.
                                    if (data.isNull("translation"))
                                    {
                                        item.put("translator", "");
                                    } else
                                    {
                                        item.put("translator", String.format("%s", data.getJSONObject("translation").getString("title")));
                                    }
                                    MOVIES.add(item.toString());

                                    item = new JSONObject();
                                    item.put("service", "kodik");
                                    // Kodik results carry their playable address under "link"
                                    // rather than "iframe_url".
                                    item.put("url", data.getString("link"));
                                    URLS.add(item.toString());

                                    // Unlike the other sources, the list is rebuilt after every
                                    // result inside the loop, so rows appear one by one.
                                    UpdateListView();
                                }
                            }
                            catch (Exception ex1)
                            {
                                Log.e("kodik_search_err", "Any error: " + ex1.getMessage());
                            }
                        }
                        else
                        {
                            Log.e("kodik_search_err", "Network error: " + ex.getMessage());
                        }
                    }
                });
    }

    private void Kinokiwi()
    {
        // Request goes through a proxy in front of kinokiwi
        String search_url = KINOKIWI_SEARCH_API + Uri.encode(String.format("%s %s", QUERY, YEAR));
        // Swaps the site prefix for the proxy prefix, so the whole original URL ends up after
        // "proxy.php?" as the query part.
        search_url = search_url.replace("http://www.kinokiwi.com/",
                "http://proxy.example/proxy.php?" + "http://www.kinokiwi.com/");
        Ion.with(VideoSearch.this)
                .load(search_url)
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception ex, Response<String> result) {
                        if (ex == null)
                        {
                            try
                            {
                                String json_res = result.getResult();
                                Log.e("res", json_res);
                                // Drops any text before the first "[" so only the JSON array is
                                // parsed; if there is no "[" at all, substring(-1) throws and the
                                // error is logged as a parse failure.
                                if (!json_res.startsWith("["))
                                {
                                    json_res = json_res.substring(json_res.indexOf("["));
                                }

                                JSONArray result_json = new JSONArray(json_res);
                                if (result_json.length() > 0)
                                {
                                    // Only the first suggestion is considered, and no further
                                    // entries are checked.
                                    JSONObject data = result_json.getJSONObject(0);
                                    String item_url = data.getString("id");
                                    String item_year = data.getString("year");
                                    String item_info = data.getString("value");
                                    // The first suggestion is accepted only when its year is
                                    // exactly YEAR, so a "2013" match for a "2012" search is
                                    // logged as year_error and nothing is added.
                                    if (item_year.equals(YEAR))
                                    {
                                        JSONObject item = new JSONObject();
                                        item.put("service", "Kinokiwi");
                                        item.put("title", String.format("%s (%s)", item_info, item_year));
                                        // Kinokiwi gives no translator or quality, so "-" is shown
                                        // in place of the empty strings the other sources use.
                                        item.put("translator", "-");
                                        item.put("quality", "-");
                                        MOVIES.add(item.toString());

                                        JSONObject iteml = new JSONObject();
                                        iteml.put("service", "kinokiwi");
                                        // The suggestion's "id" field is stored as the url for
                                        // this result.
                                        iteml.put("url", item_url);
                                        URLS.add(iteml.toString());

                                        UpdateListView();
                                    }
                                    else
                                    {
                                        Log.e("kinokiwi_search", "year_error");
                                    }
                                }
                                else
                                {
                                    Log.e("kinokiwi_search", "empty_json");
                                }
                            }
                            catch (Exception ex1)
                            {
                                Log.e("kinokiwi_search", "err_while_parse_json: " + ex1.getMessage());
                            }
                        }
                        else
                        {
                            Log.e("kinokiwi_search", "err_while_download_json: " + ex.getMessage());
                        }
                    }
                });
    }

    /**
     * Builds a new adapter from a snapshot of MOVIES on each call, so the rows always show every
     * record appended so far, in append order.
     */
    private void UpdateListView()
    {
        String[] movies_created = new String[MOVIES.size()];
        movies_created = MOVIES.toArray(movies_created);
        VideoSources sources = new VideoSources(VideoSearch.this, movies_created);
        // These notifications go to an adapter no list is attached to yet; the rows change through
        // setAdapter below.
        sources.notifyDataSetChanged();
        sources.notifyDataSetInvalidated();
        lst.setAdapter(sources);
    }
}
