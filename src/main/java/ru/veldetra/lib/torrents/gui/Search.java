/*
 * Takes a query and a type from the launching intent, fetches search result pages over HTTP, cuts
 * result rows out of the HTML by plain string search, and shows them in one list. Control moves
 * through SERVER: onCreate sets the first URI and SERVER to "RUTOR" and calls Get, whose response
 * goes to Parse, which dispatches on SERVER to a per-source scraper; each scraper then points URI
 * and SERVER at a next step and calls Get or GetY, so rows from successive sources pile up in the
 * shared lists. TORRENTS_ARRAY holds the row JSON the adapter shows, and TORRENTS_URIS holds, at
 * the same index, the JSON with the torrent and magnet links read when a row is tapped, so both
 * lists must keep the same length and order. A failed or unsuccessful request moves on to the
 * YOHOHO step, and an empty list after that step ends the activity.
 */
package ru.veldetra.lib.torrents.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.Adapters.Torrents;
import ru.veldetra.lib.torrents.Helpers.Domains;
import ru.veldetra.lib.torrents.Helpers.Download;
import ru.veldetra.lib.torrents.Helpers.Json;
import ru.veldetra.lib.torrents.Helpers.Launcher;
import ru.veldetra.lib.torrents.Helpers.Prefs;

public class Search extends AppCompatActivity {

    /**
     * "M" or "S" from the intent; it picks the search path and the TORRENTINO search type. Being
     * static, it is shared by every instance of the activity.
     */
    private static String TYPE;
    /**
     * A single client shared by all instances and all requests made by Get.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static String URI;
    /**
     * JSON strings for the visible rows; the adapter is rebuilt from the whole list after each
     * source, so rows from earlier sources stay on screen.
     */
    private ArrayList<String> TORRENTS_ARRAY = new ArrayList<String>();
    private ListView lst;
    private MaterialDialog loading;
    private static String SERVER;
    /**
     * While true, the next FAST response is treated as a search page whose first result link is
     * followed; once false, the response is parsed for rows.
     */
    private static boolean FAST_SEARCH = true;
    /**
     * Same two-phase switch for TORRENTINO: true means a search page, false means a result page
     * with rows.
     */
    private static boolean TORRENTINO_SEARCH = true;
    /**
     * Per-source row cap from Prefs. It is compared with == after each row is added, so 0 never
     * matches and leaves a source uncapped.
     */
    private static int torrentLimit;
    private static String QUERY;
    /**
     * Remembers the light/dark choice so it can be passed on to Settings as the "theme" extra.
     */
    private static Boolean THEME;
    /**
     * Parallel to TORRENTS_ARRAY: entry n holds the links for visible row n.
     */
    private ArrayList<String> TORRENTS_URIS = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry extras. The theme has to be set before super.onCreate so the
        // inflated views use it.
        if (getIntent().getExtras().getBoolean("t")) {
            setTheme(R.style.AppTheme);
            THEME = true;
        } else {
            setTheme(R.style.AppDarkTheme_actionBar);
            THEME = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_torrent);

        // StrictMode is relaxed for this thread, so disk or network access made on it does not
        // throw.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.torrent_search);
        // These flags are static and outlive an earlier instance, so each new search starts both
        // two-phase sources in their first phase again.
        FAST_SEARCH = true;
        TORRENTINO_SEARCH = true;
        // Read only here, so a change made in Settings applies from the next search.
        torrentLimit = Prefs.Count.Get(this);
        lst = (ListView) findViewById(R.id.torrents_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The tap position indexes TORRENTS_URIS, which works only while it stays aligned
                // with the adapter rows.
                String json = TORRENTS_URIS.get(position);
                try {
                    JSONObject obj = new JSONObject(json);
                    final String torrent = obj.getString("torrent");
                    final String magnet = obj.getString("magnet");
                    // FAST rows store the literal text "null" as magnet, so such rows get a
                    // two-item dialog: open the torrent link, or download it.
                    if(magnet.equals("null")) {
                        new MaterialDialog.Builder(Search.this)
                                .items(R.array.type_selection_1)
                                .title(R.string.change_variant)
                                .cancelable(true)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        switch (which) {
                                            case 0:
                                                Launcher.Torrent(Search.this, torrent);
                                                break;
                                            case 1:
                                                Random rnd = new Random();
                                                // Builds a unique file name: for QUERY "Up & Away"
                                                // and host "h", spaces and "&" become "_", giving
                                                // "Up___Away_h_[-42].torrent" when nextInt returns
                                                // -42 (it may be negative).
                                                String FILENAME = QUERY.replace(" ", "_").replace("&", "_") + "_" + Uri.parse(torrent).getHost() + "_["+rnd.nextInt()+"].torrent";
                                                Download.Torrent(torrent, Search.this, FILENAME);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // YOHOHO rows store an empty torrent link, so a tap launches the magnet
                        // directly with no dialog.
                        if (torrent.length() == 0) {
                            Launcher.Magnet(Search.this, magnet);
                        } else {
                            // Rows with both links get three choices, where index 2 launches the
                            // magnet.
                            new MaterialDialog.Builder(Search.this)
                                    .items(R.array.type_selection)
                                    .title(R.string.change_variant)
                                    .cancelable(true)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            switch (which) {
                                                case 0:
                                                    Launcher.Torrent(Search.this, torrent);
                                                    break;
                                                case 1:
                                                    Random rnd = new Random();
                                                    String FILENAME = QUERY.replace(" ", "_").replace("&", "_") + "_" + Uri.parse(torrent).getHost() + "_["+rnd.nextInt()+"].torrent";
                                                    Download.Torrent(torrent, Search.this, FILENAME);
                                                    break;
                                                case 2:
                                                    Launcher.Magnet(Search.this, magnet);
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception e) {}
            }
        });

        // Fresh lists per creation, so rows from an earlier search are not shown.
        TORRENTS_ARRAY = new ArrayList<String>();
        TORRENTS_URIS = new ArrayList<String>();

        // finish() only schedules closing; the rest of onCreate still runs after the toast.
        if (getIntent().hasExtra("q")) {
            QUERY = getIntent().getExtras().getString("q");
        } else {
            Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
            super.finish();
        }
        if (getIntent().hasExtra("type")) {
            TYPE = getIntent().getExtras().getString("type");
        } else {
            Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
            super.finish();
        }
        getSupportActionBar().setSubtitle(QUERY);
        // The query is URL encoded and appended. "M" and "S" differ only in one path segment.
        // Any other type ends the activity.
        if (TYPE.equals("M")) {
            URI = Domains.RUTOR(this) + "/search/0/0/000/2/" + Uri.encode(QUERY);
        } else if (TYPE.equals("S")) {
            URI = Domains.RUTOR(this) + "/search/0/4/000/2/" + Uri.encode(QUERY);
        } else {
            Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
            super.finish();

        }
        // Tells Parse to read the first response with the RUTOR scraper.
        SERVER = "RUTOR";
        // One non-cancelable indeterminate dialog is shared by all steps; each step relabels its
        // content before showing it.
        loading = new MaterialDialog.Builder(this)
                .cancelable(false)
                .content(R.string.searching_on_rutor)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
        // Starts the chain; everything after this runs from network callbacks.
        Get();
    }
    @Override
    public boolean onSupportNavigateUp(){
        // The Up arrow behaves like Back.
        super.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_torrent, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.go_to_settings) {
            Intent intent = new Intent(Search.this, Settings.class);
            // Settings reads this extra to pick the same theme.
            intent.putExtra("theme", THEME);
            Search.this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Final step of the chain: it sets SERVER to "YOHOHO", so Parse routes the response to YOHOHO,
     * which starts no further request.
     */
    private void GetY(){
        loading.setContent(R.string.search_on_yohoho);
        SERVER = "YOHOHO";
        try {
            // URLEncoder uses form encoding, so a space becomes "+", whereas the Uri.encode used
            // for RUTOR gives "%20".
            URI = "https://4h0y.yohoho.cc/?title="+ URLEncoder.encode(QUERY, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        loading.show();
        // Ion delivers the callback on the UI thread, so Parse can touch views directly here,
        // unlike in Get.
        Ion.with(this)
                .load(URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Referer", "https://4h0y.yohoho.cc/")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (null == e) {
                            Parse(result.getResult());
                        } else {
                            // On error the rows already shown stay and the activity stays open;
                            // only the dialog is closed.
                            Log.e("eer",e.getMessage()+"/");
                        }
                        loading.dismiss();
                    }
                });
    }
    /**
     * Sends an asynchronous request to whatever URI currently holds. OkHttp runs the callbacks on
     * a background thread, so every step that touches views or the dialog is posted with
     * runOnUiThread.
     */
    public void Get() {
        loading.show();
        MemoryCache.checkCache(this);
        final Request request = new Request.Builder()
                .url(URI)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure shows a message with the current SERVER label, then falls
                // through to the YOHOHO step.
                Search.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            Toast.makeText(Search.this, SERVER+": К сожалению торренты не найдены", Toast.LENGTH_SHORT).show();
                            loading.dismiss();
                            GetY();
                        } catch (Exception e) {

                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        // The body is read here on the background thread and can only be read
                        // once; a read error is handled exactly like a network failure.
                        body = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    Search.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                // Parsing runs on the UI thread because the scrapers set the
                                // adapter and the dialog. An exception thrown out of a scraper
                                // moves on to YOHOHO.
                                Parse(body);
                            } catch (Exception e) {
                                loading.dismiss();
                                GetY();
                            }
                        }
                    });

                } else {
                    // Closing the unread response releases its connection.
                    response.close();
                    // The dialog and the next search are handed to the UI thread, as in onFailure.
                    Search.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                loading.dismiss();
                                loading.setContent(R.string.search_on_yohoho);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GetY();
                        }
                    });
                }
            }
        });
    }
    /**
     * SERVER decides how to read the response; an unknown label does nothing, leaving the dialog
     * as it is.
     */
    private void Parse(String string){
        switch (SERVER) {
            case "RUTOR":
                RUTOR(string);
                break;
            case "FAST-TORRENT":
                FAST(string);
                break;
            case "TORRENTINO":
                TORRENTINO(string);
                break;
            case "YOHOHO":
                YOHOHO(string);
                break;
            default:
                break;
        }
    }
    /**
     * Each result starts at a "td-btn" span. From there the magnet runs from "magnet:?" to the
     * next single quote, the title starts four characters after that quote and ends at "</span>",
     * and the size starts after the 22-character nowrap style marker and ends at "</div>". Seeds
     * and leechers are "-". Scanning resumes on the text after that "</div>".
     */
    private void YOHOHO(String string){
        try {
            int s = 0;
            // A marker missing later in a block makes indexOf return -1 and substring throw. The
            // catch then keeps the rows added so far, and both list adds come after all the
            // cutting, so the lists stay aligned.
            while (string.contains("<span class=\"td-btn\"")) {
                int i = string.indexOf("<span class=\"td-btn\"");
                String d = string.substring(i);
                int i1 = d.indexOf("magnet:?");
                String d1 = d.substring(i1);
                int i2 = d1.indexOf("'");
                String d2 = d1.substring(i2 + 4);
                d1 = d1.substring(0, i2);
                int i3 = d2.indexOf("</span>");
                String d3 = d2.substring(i3);
                d2 = d2.substring(0, i3);
                int i4 = d3.indexOf("white-space: nowrap;\">");
                String d4 = d3.substring(i4 + 22);
                int i5 = d4.indexOf("</div>");
                String d5 = d4.substring(i5);
                d4 = d4.substring(0, i5).replace("&nbsp;", " ");

                // An empty torrent link makes a tap launch the magnet directly.
                String t_uri = Json.Magnet("", d1);
                TORRENTS_URIS.add(t_uri);
                String json = Json.Get(d2, d4, "-", "-", "YOHOHO");
                TORRENTS_ARRAY.add(json);
                string = d5;
                s++;
                // Emptying the text ends the loop once the cap is reached.
                if (s == torrentLimit) {
                    string = "";
                }
            }
            // The array is sized to the list, so toArray fills it in place; all sources' rows are
            // shown together.
            String[] data = new String[TORRENTS_ARRAY.size()];
            String[] data1 = TORRENTS_ARRAY.toArray(data);
            Torrents torrents = new Torrents(this, data1);
            lst.setAdapter(torrents);
        }catch (Exception ex){
            Log.e("ex",ex.getMessage()+"/");
        }
        loading.dismiss();
        // Checked after the last step, so the activity closes only when no source produced any
        // row.
        if(TORRENTS_ARRAY.size()<1){
            Toast.makeText(this,R.string.torrents_not_found,Toast.LENGTH_SHORT).show();
            super.finish();
        }
    }
    /**
     * Two phases chosen by TORRENTINO_SEARCH. In the search phase a page containing a fixed
     * no-results phrase goes straight to YOHOHO; otherwise the first result link is fetched.
     * SERVER stays "TORRENTINO", so that second response comes back here in the row phase.
     */
    private void TORRENTINO(String string){
        if(TORRENTINO_SEARCH){
            if(string.contains("Увы, по этому запросу ничего не найдено")){
                loading.dismiss();
                SERVER = "YOHOHO";
                try {
                    URI = "https://4h0y.yohoho.cc/?title="+URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            } else {
                int i = string.indexOf("<a target=\"_blank\" href=\"");
                // 25 is the length of the anchor prefix, so d starts at the link itself.
                String d = string.substring(i+25);
                int i1 = d.indexOf("\"");
                d = d.substring(0,i1);
                // Relative links get the TORRENTINO domain in front.
                if(d.startsWith("/")){
                    d = Domains.TORRENTINO(this)+d;
                }
                // The flag must flip before Get so the next response is parsed as rows.
                TORRENTINO_SEARCH = false;
                URI = d;
                Get();
            }
        } else {
            // Rows are delimited by the 33-character quality cell marker. Starting 20 characters
            // into the first marker cuts it, so the loop's first match is the next occurrence.
            if(string.contains("<td class=\"column first quality\">")){
                int s = 0;
                int q = string.indexOf("<td class=\"column first quality\"><span>");
                String d16 = string.substring(q+20);
                while (d16.contains("<td class=\"column first quality\">")){
                    int i = d16.indexOf("<td class=\"column first quality\">");
                    String d = d16.substring(i+33);
                    int i1 = d.indexOf("<span class=\"icon\"></span>");
                    String d1 = d.substring(i1+26);
                    int i2 = d1.indexOf("</");
                    String d2 = d1.substring(i2);
                    // Quality text follows the 26-character icon span and ends at the next "</";
                    // the extra "one" span wrapper is removed.
                    d1 = d1.substring(0,i2).replace("<span class=\"one\">","").trim();
                    int i3 = d2.indexOf("<td class=\"column video\">");
                    String d3 = d2.substring(i3+25);
                    int i4 = d3.indexOf("</");
                    String d4 = d3.substring(i4);
                    d3 = d3.substring(0,i4);
                    int i5 = d4.indexOf("<td class=\"column audio\">");
                    String d5 = d4.substring(i5+25);
                    int i6 = d5.indexOf("</");
                    String d6 = d5.substring(i6);
                    d5 = d5.substring(0,i6);
                    // For QUERY "Up" with quality "HD", video "1080p" and audio "AC3", the title
                    // is "Up | HD | 1080p | AC3".
                    String title = QUERY+" | "+d1+" | "+d3+" | "+d5;
                    int i7 = d6.indexOf("<td class=\"column size\">");
                    String d7 = d6.substring(i7+24);
                    int i8 = d7.indexOf("</");
                    String d8 = d7.substring(i8);
                    d7 = d7.substring(0, i8);
                    int i9 = d8.indexOf("<span class=\"seed\">");
                    String d9 = d8.substring(i9+19);
                    int i10 = d9.indexOf("</");
                    String d10 = d9.substring(i10);
                    d9 = d9.substring(0, i10);
                    int i11 = d10.indexOf("<span class=\"leech\">");
                    String d11 = d10.substring(i11+20);
                    int i12 = d11.indexOf("</");
                    String d12 = d11.substring(i12);
                    d11 = d11.substring(0, i12);
                    int i13 = d12.indexOf("data-torrent=\"");
                    String d13 = d12.substring(i13+14);
                    int i14 = d13.indexOf("\"");
                    String d14 = d13.substring(i14);
                    d13 = d13.substring(0, i14);
                    int i15 = d14.indexOf("data-default=\"");
                    String d15 = d14.substring(i15+14);
                    int i16 = d15.indexOf("\"");
                    // d16 becomes the text after the data-default value, so the next loop pass
                    // searches past this row.
                    d16 = d15.substring(i16);
                    d15 = d15.substring(0, i16);

                    // The data-torrent and data-default values go to Json.Magnet in the same order
                    // RUTOR passes its torrent and magnet links.
                    String t_uri = Json.Magnet(d13, d15);
                    TORRENTS_URIS.add(t_uri);

                    String json = Json.Get(title, d7, d9, d11, "TORRENTINO");
                    TORRENTS_ARRAY.add(json);
                    s++;
                    if(s==torrentLimit){
                        d16 = "";
                    }

                }
                String[] data = new String[TORRENTS_ARRAY.size()];
                String[] data1 = TORRENTS_ARRAY.toArray(data);
                Torrents torrents = new Torrents(this, data1);
                lst.setAdapter(torrents);
                // With or without rows, the TORRENTINO step always continues with YOHOHO.
                loading.dismiss();
                SERVER = "YOHOHO";
                try {
                    URI = "https://4h0y.yohoho.cc/?title="+ URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            } else {
                loading.dismiss();
                SERVER = "YOHOHO";
                try {
                    URI = "https://4h0y.yohoho.cc/?title="+ URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            }
        }
    }
    /**
     * Two phases chosen by FAST_SEARCH. The first follows the first result URL, or switches to
     * TORRENTINO if a fixed removal phrase appears before the closing markers. The second reads
     * rows and then moves on to TORRENTINO.
     */
    private void FAST(String res){
        if(FAST_SEARCH) {
            try {
                int i = res.indexOf("itemprop=\"url\" content=\"");
                String d = res.substring(i+24);
                int i1 = d.indexOf("</em></div></div></div>");
                d = d.substring(0, i1);
                int i2 = d.indexOf("\"");
                String d1 = d.substring(0,i2);
                // d1 is the link up to its first quote, made absolute with the FAST domain.
                URI = Domains.FAST(this)+d1;
                if(d.contains("Торренты удалены по требованию правообладателя")){
                    loading.dismiss();
                    if (TYPE.equals("M")) {
                        // Here QUERY is appended without encoding, unlike the RUTOR and YOHOHO
                        // URLs.
                        URI = Domains.TORRENTINO(this) + "/search?type=movies&search=" + QUERY;
                    } else if (TYPE.equals("S")) {
                        URI = Domains.TORRENTINO(this) + "/search?type=shows&search=" + QUERY;
                    } else {
                        Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
                        super.finish();
                    }
                    SERVER = "TORRENTINO";
                    loading.setContent(R.string.search_on_torrentino);
                    Get();
                } else {
                    // Clearing the flag after Get still comes in time: the response is posted to
                    // the UI thread, which is busy with this call until it returns.
                    Get();
                    FAST_SEARCH = false;
                }
            }catch (Exception e){
            }
        } else {
            int s = 0;
            // Each row starts at a "c2" div. The title is QUERY plus the first bold text, the c3
            // and c5 cell texts become the next two fields, and the next href, prefixed with the
            // FAST domain, is the torrent link.
            while (res.contains("<div class='c2")) {
                int i = res.indexOf("<div class='c2");
                String d = res.substring(i);
                int i1 = d.indexOf("<b>");
                String d1 = d.substring(i1 + 3);
                int i2 = d1.indexOf("</b>");
                String d2 = d1.substring(i2);
                d1 = d1.substring(0, i2);
                String title = QUERY+" | "+d1;
                int i3 = d2.indexOf("<div class='c3'>");
                String d3 = d2.substring(i3 + 16);
                int i4 = d3.indexOf("</");
                String d4 = d3.substring(i4);
                d3 = d3.substring(0, i4);
                int i5 = d4.indexOf("div class='c5'>");
                String d5 = d4.substring(i5 + 15);
                int i6 = d5.indexOf("</");
                String d6 = d5.substring(i6);
                d5 = d5.substring(0, i6);
                int i7 = d6.indexOf("<a href=\"");
                String d7 = d6.substring(i7 + 9);
                int i8 = d7.indexOf("\"");
                String d8 = d7.substring(i8);
                d7 = Domains.FAST(this)+d7.substring(0,i8);
                // The "null" magnet makes the tap dialog offer only open and download.
                String t_uri = Json.Magnet(d7, "null");
                TORRENTS_URIS.add(t_uri);
                TORRENTS_ARRAY.add(Json.Get(title, d3, d5, "-", "FAST-TORRENT"));
                // d8 begins at the closing quote of the link, so scanning resumes after this row.
                res = d8;
                s++;
                if (s == torrentLimit) {
                    res = "";
                }
            }
            String[] data = new String[TORRENTS_ARRAY.size()];
            String[] data1 = TORRENTS_ARRAY.toArray(data);
            Torrents torrents = new Torrents(this, data1);
            lst.setAdapter(torrents);
            loading.dismiss();
            if (TYPE.equals("M")) {
                URI = Domains.TORRENTINO(this) + "/search?type=movies&search=" + QUERY;
            } else if (TYPE.equals("S")) {
                URI = Domains.TORRENTINO(this) + "/search?type=shows&search=" + QUERY;
            } else {
                Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
                super.finish();
            }
            SERVER = "TORRENTINO";
            loading.setContent(R.string.search_on_torrentino);
            Get();
        }
    }
    /**
     * Each row starts at a 25-character download-anchor prefix. Its link, made absolute if
     * relative, and the next "magnet:?" link up to a quote are stored first; then the title, the
     * right-aligned cell and two more cells are cut out, with "&nbsp;" turned into a space in the
     * first cell and removed in the others.
     */
    private void RUTOR(String res){
        try {
            int s = 0;
            while (res.contains("<a class=\"downgif\" href=\"")) {
                int i = res.indexOf("<a class=\"downgif\" href=\"");
                String d = res.substring(i + 25);
                int i1 = d.indexOf("\"");
                String d1 = d.substring(i1);
                d = d.substring(0, i1);

                if(d.startsWith("/")){
                    d = Domains.RUTOR(this)+d;
                }

                int i2 = d1.indexOf("magnet:?");
                String d2 = d1.substring(i2);
                int i3 = d2.indexOf("\"");
                String d3 = d2.substring(i3 + 1);
                d2 = d2.substring(0, i3);
                // The links entry is added before the display fields are parsed, so a failure
                // below can leave TORRENTS_URIS one entry ahead.
                String t_uri = Json.Magnet(d, d2);
                TORRENTS_URIS.add(t_uri);

                int i4 = d3.indexOf("\">");
                String d4 = d3.substring(i4 + 2);
                int i5 = d4.indexOf("<");
                // The 12 characters after the title's closing "<" are skipped before the next cell
                // is searched.
                String d5 = d4.substring(i5 + 12);
                d4 = d4.substring(0, i5);
                int i6 = d5.indexOf("<td align=\"right\">");
                String d6 = d5.substring(i6 + 18);
                int i7 = d6.indexOf("<");
                String d7 = d6.substring(i7);
                d6 = d6.substring(0, i7).replace("&nbsp;", " ");
                int i8 = d7.indexOf("alt=\"S\" />");
                String d8 = d7.substring(i8 + 10);
                int i9 = d8.indexOf("<");
                String d9 = d8.substring(i9);
                d8 = d8.substring(0, i9).replace("&nbsp;", "");
                int i10 = d9.indexOf("class=\"red\">");
                String d10 = d9.substring(i10 + 12);
                int i11 = d10.indexOf("<");
                String d11 = d10.substring(i11);
                d10 = d10.substring(0, i11).replace("&nbsp;", "");
                TORRENTS_ARRAY.add(Json.Get(d4, d6, d8, d10, "RUTOR"));
                res = d11;
                s++;
                if (s == torrentLimit) {
                    res = "";
                }
            }
            String[] data = new String[TORRENTS_ARRAY.size()];
            String[] data1 = TORRENTS_ARRAY.toArray(data);
            Torrents torrents = new Torrents(this, data1);
            lst.setAdapter(torrents);
            if (TYPE.equals("M")) {
                URI = Domains.TORRENTINO(this) + "/search?type=movies&search=" + QUERY;
            } else if (TYPE.equals("S")) {
                URI = Domains.TORRENTINO(this) + "/search?type=shows&search=" + QUERY;
            } else {
                Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
                super.finish();
            }
            // GetY overwrites URI and SERVER, so the search continues on YOHOHO. Any exception in
            // this method drops the remaining rows and continues with YOHOHO.
            GetY();
        }catch (Exception e){
            while (TORRENTS_URIS.size() > TORRENTS_ARRAY.size()) TORRENTS_URIS.remove(TORRENTS_URIS.size() - 1);
            // The loop above removes the links entry of a row whose display fields failed, so both
            // lists are aligned again before the YOHOHO step.
            GetY();
        }
    }
}
