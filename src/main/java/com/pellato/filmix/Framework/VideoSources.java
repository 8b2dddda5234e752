/*
 * Searches several video services for one title and shows each source found as a row in a dialog,
 * then opens the chosen source's player screen. Search fills the shared static state, shows the
 * dialog and starts the searches. Filmix adds its row at once; Kodik, Kinokiwi, Onlainfilm and
 * Zona each send one asynchronous request. Moonwalk and HDGo need KPID, so they run only after the
 * Kodik callback or the Kinopoisk fallback has set it. Each callback appends paired display and
 * launch entries to MOVIES and URLS and calls UpdateListView. UpdateListView sorts the rows and
 * hides the progress bar once STATE shows no pending request.
 */
package com.pellato.filmix.Framework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.pellato.filmix.Helpers.Text;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.Zona;

/**
 * All state is static, so there is one search dialog at a time. A second call to Search replaces
 * ctx, group, lst, dialog and both lists, and callbacks still pending from the earlier search then
 * write into the new lists.
 */
public class VideoSources
{
    /**
     * Shown by Search with group as its custom view. The row click handler dismisses it after a
     * source has been launched.
     */
    static private MaterialDialog dialog;
    static private Context ctx;
    /**
     * The inflated dialog layout. Loading and UpdateListView look up the progress bar and title
     * views inside it, so it must be set before any searcher runs.
     */
    static private View group;
    static private ListView lst;
    /**
     * QUERY is the search text for Kodik, Kinopoisk, Kinokiwi and Zona. R_QUERY goes into
     * Onlainfilm's POST body and the launch intents. YEAR is compared as a string in Kinokiwi and
     * parsed as an int in Zona. KPID is filled from the Kodik result or the Kinopoisk page.
     */
    static private String QUERY = "Revolution",YEAR = "2012", KPID = null, ZONA_TYPE, ITEM_TYPE,FILMIX_URI,R_QUERY;;
    /**
     * Names of the requests in flight, joined into one string. For example, after Search it holds
     * "kodikkinokiwionlainfilmzona", and each callback deletes its own name with replace. The
     * dialog counts as finished when STATE is empty.
     */
    static private String STATE = "";
    /**
     * Moonwalk appends KPID directly to the end of this string.
     */
    static private final String MOONWALK_SEARCH_API = "http://moonwalk.cc/api/videos.json?api_token=YOUR_MOONWALK_TOKEN&kinopoisk_id=";
    static private final String HDGO_SEARCH_API = "http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id=";
    /**
     * Filled by String.format: the first %s is the encoded title and the second is the year.
     */
    static private final String KODIK_SEARCH_API = "https://kodikapi.com/search?token=YOUR_KODIK_TOKEN&strict=true&title=%s&year=%s";
    static private final String KINOKIWI_SEARCH_API = "http://www.kinokiwi.com/services/films/search_slr.php?term=";
    /**
     * The %s is replaced by the domain returned from Domain.Onlainfilm.
     */
    static private final String ONLAINFILM_SEARCH_API = "%s/load/";
    /**
     * %d and %q are plain markers for String.replace, not format specifiers. They become the
     * domain and the encoded query.
     */
    static private final String ZONA_API = "%d/ajax/suggest/%q";
    /**
     * %q and %y are swapped in with replace. Because String.format is not used, the encoded
     * brackets %5B and %5D stay in the URL as literal text.
     */
    static private final String KP_API = "https://www.kinopoisk.ru/s/type/film/find/%q/m_act%5Byear%5D/%y/";
    /**
     * Set when the Kinopoisk lookup starts. Kodik checks it so that Kinopoisk runs at most once
     * per Search.
     */
    static private boolean KP_STATE = false;
    /**
     * These are parallel lists. MOVIES holds the display rows and URLS holds the launch data, added
     * in pairs. Each entry starts with a tag and "]"; the display tags order the rows.
     */
    static private ArrayList<String> MOVIES,URLS;
    /**
     * The launch entries in the same order as the adapter rows, rebuilt by UpdateListView. The
     * click handler indexes it with the row position.
     */
    static private String URL_LIST[];

    /**
     * Entry point. Stores the query data, builds and shows the dialog, then starts every searcher
     * that does not need KPID.
     */
    public static void Search(Context context,String query,String year,String rQuery,String itemType,String uri)
    {
        // Clears results from any earlier search so that Moonwalk and HDGo see only a KPID found
        // during this search.
        ZONA_TYPE = null;
        KPID = null;

        ctx = context;
        QUERY = query;
        YEAR = year;
        R_QUERY = rQuery;
        ITEM_TYPE = itemType;
        FILMIX_URI = uri;
        KP_STATE = false;

        // New, empty lists for this search. URL_LIST starts with length zero until the first
        // UpdateListView call.
        MOVIES = new ArrayList<>();
        URLS = new ArrayList<>();
        URL_LIST = new String[]{};

        // The layout is inflated with no parent because the dialog later attaches it as its custom
        // view.
        final LayoutInflater finalInflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        group = finalInflater.inflate(R.layout.activity_video_search, null);
        lst = (ListView) group.findViewById(R.id.video_sources_list);
        // Turns a clicked row into a launch. The row's launch JSON names the service and the URL,
        // and the service picks the screen to open.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    // Row i of the adapter is read straight from URL_LIST[i], which UpdateListView
                    // keeps in the rows' order. The string still carries its tag prefix when it is
                    // handed to the helper.
                    String sel = Text.Beutifier.JSON(URL_LIST[i]);
                    // A parse failure or a missing key lands in the empty catch below. In that
                    // case the click does nothing and the dialog stays open.
                    JSONObject item = new JSONObject(sel);
                    String service = item.getString("service");
                    String url = item.getString("url");

                    // Matches the lower-case service names from the URL entries, not the
                    // capitalised names in the display entries. An unknown name launches nothing
                    // but still closes the dialog.
                    switch (service)
                    {
                        case "filmix":
                        {
                            Intent intent = new Intent(ctx, Filmix.class);
                            intent.putExtra("live",true);
                            intent.putExtra("u",url);
                            intent.putExtra("t",R_QUERY);
                            ctx.startActivity(intent);

                            break;
                        }

                        case "kodik":
                        {
                            Intent intent = new Intent(ctx, Kodik.class);
                            intent.putExtra("live",true);
                            intent.putExtra("u",url);
                            intent.putExtra("t",R_QUERY);
                            ctx.startActivity(intent);

                            break;
                        }

                        case "kinokiwi":
                        {
                            Intent intent = new Intent(ctx, Kinokiwi.class);
                            intent.putExtra("live",true);
                            intent.putExtra("u",url);
                            intent.putExtra("t",R_QUERY);
                            ctx.startActivity(intent);

                            break;
                        }

                        case "onlainfilm":
                        {
                            Intent intent = new Intent(ctx, Onlainfilm.class);
                            intent.putExtra("live",true);
                            intent.putExtra("u",url);
                            // Unlike the other services, Onlainfilm receives the query text under
                            // the extra "ru" instead of "t".
                            intent.putExtra("ru",R_QUERY);
                            ctx.startActivity(intent);

                            break;
                        }
                        case "zona":
                        {
                            Intent intent = new Intent(ctx, Zona.class);
                            intent.putExtra("live",true);
                            intent.putExtra("u",url);
                            // The boolean "type" exists only in Zona entries, where it holds the
                            // result's serial flag. getBoolean throws for any other entry.
                            intent.putExtra("type",item.getBoolean("type"));
                            intent.putExtra("t",R_QUERY);
                            ctx.startActivity(intent);

                            break;
                        }

                        case "hdgo":
                        {
                            Intent intent = new Intent(ctx, HDGO.class);
                            intent.putExtra("live",true);
                            intent.putExtra("u",url);
                            intent.putExtra("t",R_QUERY);
                            ctx.startActivity(intent);

                            break;
                        }

                        case "moonwalk":
                        {
                            // When Launchers.checkMW is false, a yes/no dialog is shown in its
                            // place, and the search dialog is still dismissed below.
                            if(Launchers.checkMW(ctx)) Launchers.Moonwalk(ctx,url,R_QUERY);
                            else
                            {
                                new MaterialDialog.Builder(ctx)
                                        .title(R.string.profile_plugin_not_exist)
                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                        .positiveText(R.string.profile_yes_btn)
                                        .negativeText(R.string.profile_no_btn)
                                        .onAny(new MaterialDialog.SingleButtonCallback()
                                        {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                            {
                                                // Only the positive button opens the Plugins screen.
                                                // The negative button just closes the prompt.
                                                if (which == DialogAction.POSITIVE)
                                                {
                                                    Intent pintent = new Intent(ctx, Plugins.class);
                                                    ctx.startActivity(pintent);
                                                }
                                            }
                                        })
                                        .show();

                            }

                            break;
                        }
                    }

                    // Reached only when no exception was thrown, so a failed launch leaves the
                    // source list open.
                    if (dialog.isShowing()) dialog.dismiss();

                }
                catch (Exception ignored){}
            }
        });
        // The dialog is shown before the searchers start, so rows and progress changes appear in a
        // visible view.
        dialog = new MaterialDialog.Builder(ctx)
                .customView(group,false)
                .show();
        // Filmix runs synchronously and adds its row first. The other four return at once and fill
        // rows from their callbacks in whatever order the responses arrive.
        Filmix();
        Kodik();
        Kinokiwi();
        Onlainfilm();
        Zona();
    }

    /**
     * Adds the Filmix row from FILMIX_URI without a network request, so it calls neither Loading
     * nor touches STATE.
     */
    private static void Filmix()
    {
        try
        {
            JSONObject item = new JSONObject();
            item.put("service","Filmix");
            item.put("quality","");
            item.put("translator","");

            // The check compares the untagged JSON text, while the stored entries start with
            // "filmix]".
            if (!MOVIES.contains(item.toString()))
            {
                MOVIES.add("filmix]"+item.toString());

                item = new JSONObject();
                item.put("service","filmix");
                item.put("url",FILMIX_URI);
                URLS.add("filmix]"+item.toString());

                // If STATE is empty at this point, this call hides the progress bar, and the
                // Loading call inside Kodik shows it again right after.
                UpdateListView();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fallback source for KPID: it fetches the search results page for QUERY and YEAR and takes
     * the first data-id attribute from the HTML.
     */
    private static void Kinopoisk()
    {
        // Set before the request is sent, so a second Kodik failure path cannot start another
        // lookup while this one is pending.
        KP_STATE = true;
        Ion.with(ctx)
                .load(KP_API.replace("%q",Uri.encode(QUERY)).replace("%y",YEAR))
                .noCache()
                .addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer","https://www.kinopoisk.ru/s/")
                .addHeader("Upgrade-Insecure-Requests","1")
                .addHeader("User-Agent",AnyHelper.RNDUserAgent(ctx)).userAgent(AnyHelper.RNDUserAgent(ctx))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<String> result)
                    {
                        if (e == null)
                        {
                            try {
                                String res = result.getResult();
                                // A page that contains this marker is treated as a captcha page
                                // and is not parsed.
                                if (!res.contains("icon_alert_yes"))
                                {
                                    int i = res.indexOf("data-id=\"");
                                    // A match at index 0 counts as not found. Otherwise the 9
                                    // characters of `data-id="` are skipped and the text up to the
                                    // next quote becomes KPID. For example, `data-id="123"` gives
                                    // "123".
                                    if (i > 0) {
                                        res = res.substring(i + 9);
                                        i = res.indexOf("\"");
                                        KPID = res.substring(0,i).trim();
                                        Moonwalk();
                                        HDGo();
                                    } else {
                                        // When the page has no id, a KPID already set during this
                                        // search is still used, so Moonwalk and HDGo run anyway.
                                        // The same fallback is repeated for captcha, parse errors
                                        // and network errors.
                                        if (KPID!=null && KPID.length() > 0) {
                                            Moonwalk();
                                            HDGo();
                                        }
                                        Log.e("kp_search", "item_not_found");
                                    }
                                }
                                else
                                {
                                    if (KPID!=null && KPID.length() > 0) {
                                        Moonwalk();
                                        HDGo();
                                    }

                                    Log.e("kp_search","captcha_error");
                                }
                            } catch (Exception ex)
                            {
                                if (KPID!=null && KPID.length() > 0) {
                                    Moonwalk();
                                    HDGo();
                                }
                                Log.e("KPID","NOT_FOUND");
                            }
                        }
                        else
                        {
                            if (KPID!=null && KPID.length() > 0) {
                                Moonwalk();
                                HDGo();
                            }
                            Log.e("KPID","NOT_FOUND");
                        }
                    }
                });
    }

    /**
     * Looks up KPID and adds either one serial row or one row for each entry, with its quality and
     * translator.
     */
    private static void Moonwalk()
    {
        Loading();
        // Registered before the request so that UpdateListView keeps the progress bar visible
        // until this callback has run.
        STATE += "moonwalk";
        Ion.with(ctx)
                .load("GET", String.format("%s%s", MOONWALK_SEARCH_API, KPID))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {

                        // The name is removed before the error checks, so a failed request still
                        // counts as finished.
                        STATE = STATE.replace("moonwalk", "");

                        if (e == null) {
                            String res = result.getResult();
                            try {
                                JSONArray array = new JSONArray(res);

                                // An empty array throws here, and the catch below logs it, so no
                                // row is added.
                                JSONObject item = array.getJSONObject(0);

                                // When the first entry is a serial, only that entry's iframe_url
                                // is kept, with empty quality and translator.
                                if (item.getString("type").equals("serial"))
                                {
                                    JSONObject srs = new JSONObject();
                                    srs.put("service", "Moonwalk");
                                    srs.put("quality", "");
                                    srs.put("translator", "");

                                    if (!MOVIES.contains(srs.toString()))
                                    {
                                        MOVIES.add("mw]" + srs.toString());

                                        srs = new JSONObject();
                                        srs.put("service", "moonwalk");
                                        srs.put("url", item.getString("iframe_url"));

                                        URLS.add("mw]" + srs.toString());

                                        UpdateListView();
                                    }
                                }
                                else
                                {
                                    // Each entry becomes a row whose display JSON holds its
                                    // source_type as quality and its translator. A null field
                                    // becomes "".
                                    for (int i = 0; i < array.length(); i++) {
                                        item = array.getJSONObject(i);

                                        JSONObject srs = new JSONObject();
                                        srs.put("service", "Moonwalk");
                                        if (!item.isNull("source_type")) srs.put("quality", item.getString("source_type"));
                                        else srs.put("quality", "");

                                        if (item.isNull("translator")) {
                                            srs.put("translator", "");
                                        } else {
                                            srs.put("translator", item.getString("translator"));
                                        }

                                        if (!MOVIES.contains(srs.toString())) {
                                            MOVIES.add("mw]" + srs.toString());

                                            srs = new JSONObject();
                                            srs.put("service", "moonwalk");
                                            srs.put("url", item.getString("iframe_url"));

                                            // The URL tag includes the index, but the sorting only
                                            // reads MOVIES, so the URL tag does not change row
                                            // order.
                                            URLS.add("mw" + i + "]" + srs.toString());
                                        }
                                    }

                                    // Called once after the loop, so all Moonwalk rows appear
                                    // together.
                                    UpdateListView();
                                }
                            } catch (Exception ex) {
                                Log.e("moonwalk_error", ex.getMessage() + " ;");
                            }
                        } else {
                            Log.e("moonwalk_error", e.getMessage() + " ;");
                        }
                    }
                });

    }

    /**
     * Looks up KPID and adds one row for each result, with its quality and translator.
     */
    private static void HDGo() {
        Loading();
        STATE += "HDGO";
        // With no KPID no request is sent, and the method only logs.
        if(KPID!=null) {
            Ion.with(ctx)
                    .load(HDGO_SEARCH_API + KPID)
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            STATE = STATE.replace("HDGO", "");

                            if (e == null) {
                                String res = result.getResult();
                                try {
                                    JSONArray array = new JSONArray(res);

                                    // A null quality or translator is stored as "". Each row's URL
                                    // is the entry's iframe_url.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject item = array.getJSONObject(i);

                                        JSONObject srs = new JSONObject();
                                        srs.put("service", "HDGo");

                                        if (item.isNull("quality")) {
                                            srs.put("quality", "");
                                        } else {
                                            srs.put("quality", item.getString("quality"));
                                        }

                                        if (item.isNull("translator")) {
                                            srs.put("translator", "");
                                        } else {
                                            srs.put("translator", item.getString("translator"));
                                        }

                                        if (!MOVIES.contains(srs.toString())) {
                                            // The index follows the "hdgo]" tag, so in the sort
                                            // HDGo rows order by this number before their JSON
                                            // text.
                                            MOVIES.add("hdgo]" + i + srs.toString());

                                            srs = new JSONObject();
                                            srs.put("service", "hdgo");
                                            srs.put("url", item.getString("iframe_url"));

                                            URLS.add("hdgo" + i + "]" + srs.toString());
                                        }
                                    }

                                    UpdateListView();
                                } catch (Exception ex) {
                                    Log.e("hdgo_search_err", ex.getMessage() + " / skipping;");
                                }
                            } else {
                                Log.e("hdgo_search_err", e.getMessage() + " / skipping;");
                            }
                        }
                    });

        }
        else Log.e("hdgo_search_err","KPID is empty, skipping;");
    }

    /**
     * Searches by encoded title and year. A kinopoisk_id on the first result starts Moonwalk and
     * HDGo; otherwise Kinopoisk is tried. Then it adds either one serial row or one row for each
     * result.
     */
    private static void Kodik() {
        Loading();
        STATE += "kodik";
        Ion.with(ctx)
                .load("GET",String.format(KODIK_SEARCH_API, Uri.encode(QUERY),YEAR))
                .noCache()
                .addHeader("accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("cache-control","max-age=0")
                .addHeader("upgrade-insecure-requests","1")
                .addHeader("user-agent",AnyHelper.RNDUserAgent(ctx))
                .addHeader(":authority","kodikapi.com")
                .addHeader(":method","GET")
                .addHeader(":path", Uri.parse(String.format(KODIK_SEARCH_API, QUERY,YEAR)).getPath())
                .addHeader(":scheme","https")
                .addHeader("accept-encoding","gzip, deflate, br")
                .asString(Charset.forName("windows-1251"))
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        STATE = STATE.replace("kodik", "");
                        if (e == null) {
                            String res = result.getResult();
                            try {

                                // Encoding the text back to windows-1251 recovers the body bytes
                                // for the bytes that charset maps, and decoding them as UTF-8
                                // restores the text.
                                String n = new String(res.getBytes("windows-1251"), "UTF-8");
                                JSONArray array = new JSONObject(n).getJSONArray("results");
                                JSONObject item = array.getJSONObject(0);

                                // A kinopoisk_id on the first result is enough to start Moonwalk
                                // and HDGo, and the Kinopoisk page is then not fetched.
                                if(!item.isNull("kinopoisk_id"))
                                {
                                    KPID = item.getString("kinopoisk_id");
                                    Moonwalk();
                                    HDGo();
                                } else {
                                    // The KP_STATE check is the only guard, so Kinopoisk runs at
                                    // most once per Search even though it is called from three
                                    // paths here.
                                    if (!KP_STATE) Kinopoisk();
                                }

                                // Only the first result's link is checked. If it is a serial link,
                                // that single link becomes one row.
                                if (item.getString("link").contains("/serial/")) {
                                    JSONObject srs = new JSONObject();
                                    srs.put("service", "Kodik");
                                    srs.put("quality", "");
                                    srs.put("translator", "");

                                    MOVIES.add("kodik]" + srs.toString());

                                    srs = new JSONObject();
                                    srs.put("service", "kodik");
                                    srs.put("url", item.getString("link"));

                                    URLS.add("kodik]" + srs.toString());

                                    UpdateListView();
                                } else {
                                    // Every result gets a row, with no contains check.
                                    // UpdateListView runs after each one, so the list grows one
                                    // row at a time.
                                    for (int i = 0; i < array.length(); i++) {
                                        item = array.getJSONObject(i);

                                        JSONObject srs = new JSONObject();
                                        srs.put("service", "Kodik");
                                        if (!item.isNull("quality"))
                                            srs.put("quality", item.getString("quality"));
                                        else srs.put("quality", "");

                                        if (item.isNull("translation")) {
                                            srs.put("translator", "");
                                        } else {
                                            // The translator shown is the title field of the
                                            // nested translation object.
                                            srs.put("translator", String.format("%s", item.getJSONObject("translation").getString("title")));
                                        }

                                        MOVIES.add("kodik]" + srs.toString());

                                        srs = new JSONObject();
                                        srs.put("service", "kodik");
                                        srs.put("url", item.getString("link"));

                                        URLS.add("kodik" + i + "]" + srs.toString());

                                        UpdateListView();
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("kodik_search_err","Any error: "+ex.getMessage());
                                // Parse errors, including an empty results array, also fall back
                                // to the Kinopoisk lookup.
                                if (!KP_STATE) Kinopoisk();
                            }
                        } else {
                            Log.e("kodik_search_err","Network error: "+e.getMessage());
                            if (!KP_STATE) Kinopoisk();
                        }
                    }
                });

    }

    /**
     * Kinokiwi is searched with the title and the year, encoded together. The request URL is
     * rewritten so that it goes through the host prefix in the replace call.
     */
    private static void Kinokiwi()
    {
        // Registered as pending before the request. The callback removes "kinokiwi" from STATE on
        // every outcome.
        Loading();
        STATE += "kinokiwi";
        // Title and year are joined with a space before encoding, so "Revolution" and "2012"
        // become "Revolution%202012".
        String _KINOKIWI_SEARCH_API = (KINOKIWI_SEARCH_API+Uri.encode(String.format("%s %s",QUERY,YEAR))).replace("http://www.kinokiwi.com/","http://proxy.example/proxy.php?http://www.kinokiwi.com/");
        Ion.with(ctx)
                .load(_KINOKIWI_SEARCH_API)
                .noCache()
                .addHeader("Accept-Encoding","identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<String> result)
                    {
                        STATE = STATE.replace("kinokiwi","");
                        if(e==null)
                        {
                            try
                            {
                                String res = result.getResult();
                                // Text before the first "[" is dropped. If there is no "[" at all,
                                // indexOf returns -1 and substring throws, which is logged as a
                                // parse error.
                                if(!res.startsWith("[")) res = res.substring(res.indexOf("["));
                                JSONArray array = new JSONArray(res);
                                if(array.length() > 0)
                                {
                                    JSONObject item = array.getJSONObject(0);
                                    String id = item.getString("id");
                                    String year = item.getString("year");
                                    // Only the first result is considered, and only when its year
                                    // string equals YEAR exactly. Otherwise nothing is added.
                                    if(year.equals(YEAR))
                                    {
                                        JSONObject srs = new JSONObject();

                                        srs.put("service","Kinokiwi");
                                        srs.put("translator","");
                                        srs.put("quality","");

                                        MOVIES.add("kinokiwi]"+srs.toString());

                                        srs = new JSONObject();

                                        srs.put("service","kinokiwi");
                                        // For this service the launch "url" is the result's id,
                                        // not an address.
                                        srs.put("url",id);

                                        URLS.add("kinokiwi]"+srs.toString());

                                        UpdateListView();
                                    }
                                    else Log.e("kinokiwi_search","year_error");
                                }
                                else Log.e("kinokiwi_search","empty_json");
                            }
                            catch (Exception ex)
                            {
                                Log.e("kinokiwi_search","err_while_parse_json: "+ex.getMessage());
                            }
                        }
                        else Log.e("kinokiwi_search","err_while_download_json: "+e.getMessage());
                    }
                });
    }

    /**
     * Posts R_QUERY as a search form and takes the first film link from the returned HTML as the
     * one Onlainfilm row.
     */
    private static void Onlainfilm()
    {
        Loading();
        STATE += "onlainfilm";
        // With "%s/load/", a domain D gives the URL D + "/load/". The same domain is sent as
        // Origin and the full URL as Referer.
        String _ONLAINFILM_SEARCH_API = String.format(ONLAINFILM_SEARCH_API,Domain.Onlainfilm(ctx));
        // Called before the request is built, so the search runs after the helper has done its
        // work on the shared Ion instance.
        IonReset.RemoveCookies(ctx);
        Ion.with(ctx)
                .load("POST",_ONLAINFILM_SEARCH_API)
                .noCache()
                .addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control","max-age=0")
                .addHeader("Origin",Domain.Onlainfilm(ctx))
                .addHeader("Referer", _ONLAINFILM_SEARCH_API)
                .addHeader("Upgrade-Insecure-Requests","1")
                .userAgent(AnyHelper.RNDUserAgent(ctx))
                .setBodyParameter("query",R_QUERY)
                .setBodyParameter("a","2")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<String> result)
                    {
                        STATE = STATE.replace("onlainfilm","");
                        if(e==null)
                        {
                            try
                            {
                                String res = result.getResult();

                                // A missing block and a block at index 0 are both logged as not
                                // found.
                                int i = res.indexOf("<div class=\"film-view\">");
                                if (i > 0) {
                                    res = res.substring(i);
                                    i = res.indexOf("<a href=\"");
                                    // Skips the 9 characters of `<a href="`, then the link ends at
                                    // the next quote. For example, `<a href="/x/1">` gives "/x/1".
                                    String url = res.substring(i + 9);
                                    i = url.indexOf("\"");
                                    url = url.substring(0, i);

                                    JSONObject srs = new JSONObject();

                                    srs.put("service", "Onlainfilm");
                                    srs.put("quality", "");
                                    srs.put("translator", "");

                                    if (!MOVIES.contains(srs.toString())) {
                                        MOVIES.add("onlainfilm]" + srs.toString());

                                        srs = new JSONObject();

                                        srs.put("service", "onlainfilm");
                                        srs.put("url", url);

                                        URLS.add("onlaifilm]" + srs.toString());

                                        UpdateListView();
                                    }
                                }
                                else Log.e("onlainfilm_err","query_not_found");
                            }
                            catch (Exception ex)
                            {
                                Log.e("onlainfilm_err","exc: "+ex.getMessage());
                            }
                        }
                        else Log.e("onlainfilm_err","net_error_"+e.getMessage());
                    }
                });
    }

    /**
     * Fetches search suggestions and adds a row for the first item whose year equals YEAR and
     * whose serial flag matches ITEM_TYPE.
     */
    private static void Zona()
    {
        Loading();
        STATE += "zona";
        // Both markers are swapped with replace, and the query is URI-encoded before it is
        // inserted.
        String _ZONA_API = ZONA_API.replace("%d",Domain.Zona(ctx)).replace("%q",Uri.encode(QUERY));
        // ITEM_TYPE "S" means a serial is wanted, and any other value means a film. This method
        // throws if ITEM_TYPE is null.
        final boolean finalIsSerial = ITEM_TYPE.equals("S");
        Ion.with(ctx).load(_ZONA_API)
                .addHeader("Accept","application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
                .addHeader("X-Requested-With","XMLHttpRequest")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<String> result)
                    {
                        STATE = STATE.replace("zona","");
                        if (e==null)
                        {
                            String res = result.getResult();
                            try
                            {
                                JSONArray array = new JSONObject(res).getJSONArray("items");

                                if(array.length() > 0)
                                {
                                    for(int i=0;array.length()>i;i++)
                                    {
                                        JSONObject item = array.getJSONObject(i);
                                        boolean serial = item.getBoolean("serial");
                                        int year = item.getInt("year");
                                        String name_id = item.getString("name_id");

                                        // A non-numeric YEAR makes parseInt throw, and the catch
                                        // below logs it as a JSON error, so no Zona row is added.
                                        if(Integer.parseInt(YEAR)==year && serial == finalIsSerial)
                                        {
                                            // stop the loop after the first match
                                            i = array.length();

                                            JSONObject srs = new JSONObject();

                                            srs.put("service","Zona");
                                            srs.put("quality","");
                                            srs.put("translator","");

                                            if(!MOVIES.contains(srs.toString()))
                                            {
                                                MOVIES.add("zona]"+srs.toString());

                                                srs = new JSONObject();

                                                srs.put("service","zona");
                                                srs.put("url",name_id);
                                                // The serial flag travels with the launch entry so
                                                // that the click handler can pass it to the Zona
                                                // screen.
                                                srs.put("type",item.getBoolean("serial"));

                                                URLS.add("zona]"+srs.toString());

                                                UpdateListView();
                                            }
                                        }
                                    }

                                }
                                else Log.e("zona_search","not_founded, empty_array");
                            }
                            catch (Exception ex)
                            {
                                Log.e("zona_search","json_error, "+ex.getMessage());
                            }
                        }
                        else Log.e("zona_search","net_err: "+e.getMessage());
                    }
                });
    }

    /**
     * Rebuilds the dialog list from MOVIES and URLS after each change. It is called from the
     * callbacks, so it always redraws the whole list.
     */
    private static void UpdateListView()
    {
        // The display entries are sorted in natural string order, grouped by their tag prefixes,
        // then by the JSON text that follows. Each URL entry moves with the display entry that was
        // added with it, so row i opens its own source.
        Integer[] order = new Integer[MOVIES.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // For example, the tags sort as filmix, hdgo, kinokiwi, kodik, mw, onlainfilm, zona,
        // because the comparison is character by character and 'i' comes before 'o'.
        Arrays.sort(order, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return MOVIES.get(a).compareTo(MOVIES.get(b));
            }
        });
        String[] movies = new String[order.length];
        // URL_LIST is replaced rather than extended, so a click made after this call indexes the
        // new order.
        URL_LIST = new String[order.length];
        for (int i = 0; i < order.length; i++) {
            movies[i] = MOVIES.get(order[i]);
            URL_LIST[i] = URLS.get(order[i]);
        }

        // A new adapter is built on every call and handed the tagged display strings.
        com.pellato.filmix.Adapters.VideoSources videoSources = new com.pellato.filmix.Adapters.VideoSources(ctx,movies);
        videoSources.notifyDataSetChanged();
        videoSources.notifyDataSetInvalidated();
        lst.setAdapter(videoSources);
        // The progress bar is hidden and the title changed only when every registered request has
        // removed its name from STATE.
        if(STATE.length()==0)
        {
            ((MaterialProgressBar) group.findViewById(R.id.video_search_progress)).setVisibility(View.GONE);
            ((TextView)group.findViewById(R.id.video_search_dialog_title)).setText(R.string.change_source);
        }
    }

    /**
     * Called by each searcher before its request, so the progress bar and the searching title
     * reappear even if an earlier UpdateListView had hidden them.
     */
    private static void Loading()
    {
        ((MaterialProgressBar) group.findViewById(R.id.video_search_progress)).setVisibility(View.VISIBLE);
        ((TextView)group.findViewById(R.id.video_search_dialog_title)).setText(R.string.search_sources);
    }
}
