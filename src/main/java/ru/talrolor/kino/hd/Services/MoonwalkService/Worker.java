package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Profile;
import ru.talrolor.kino.hd.R;

public class Worker
{
    private String MOONWALK_URI = "http://moonwalk.cc/serial/938e8f0e85508cfcf0ec315b33896f14/iframe";
    private Context CONTEXT;
    private final OkHttpClient client = new OkHttpClient();
    private Arrays.Moonwalk.Mainfest mainfest;
    private Profile profile;
    private ArrayList<String> array = new ArrayList<>();
    private ArrayList<String> tv_array = new ArrayList<>();
    private ArrayList<String> tt_array = new ArrayList<>();
    private ArrayList<String> sv_array = new ArrayList<>();
    private ArrayList<String> st_array = new ArrayList<>();
    private ArrayList<String> ev_array = new ArrayList<>();
    private ArrayList<String> et_array = new ArrayList<>();
    private ArrayList<String> qv_array = new ArrayList<>();
    private ArrayList<String> qt_array = new ArrayList<>();
    private boolean Translator = true;
    private boolean Season = false;
    private boolean Episode = false;
    private boolean Changed = false;
    private String ContentType = "film";
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void Start(String MOONWALK_URIS, Context contexts, Profile prf)
    {
        MOONWALK_URI = MOONWALK_URIS;
        CONTEXT = contexts;
        profile = prf;
        GetWalk();
    }

    public void GetWalk()
    {
        Request request = new Request.Builder()
                .url(MOONWALK_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Host", "moonwalk.cc")
                .addHeader("Referer", MOONWALK_URI)
                .build();
        client.newCall(request).enqueue(OnMainThread(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_is_not_working), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        ParseWalk(response.body().string());
                    } catch (Exception e) {
                        Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_is_not_working), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_is_not_working), Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Hands a callback's work to the main thread, where its dialogs and toasts can show; the body
     * is read here first, as the main thread may not use the network.
     */
    private Callback OnMainThread(final Callback callback)
    {
        return new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final Response read;
                try {
                    read = response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().bytes())).build();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onResponse(call, read);
                        } catch (IOException e) {
                            callback.onFailure(call, e);
                        }
                    }
                });
            }
        };
    }

    public void ParseWalk(String result)
    {
        // Player parameters are pulled out of the iframe page text, this page's alone
        array.clear();
        int start, end;
        String front, back;
        try
        {
            start = result.indexOf("video_token: '");
            front = result.substring(start);

            back = front.substring(14);

            end = back.indexOf("'");
            front = back.substring(0, end);

            String token = front.trim();
            array.add(token);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("content_type: '");
            front = result.substring(start);

            back = front.substring(15);

            end = back.indexOf("'");
            front = back.substring(0, end);

            String type = front.trim();

            ContentType = type;

            array.add(type);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("mw_pid: ");
            front = result.substring(start);

            back = front.substring(8);

            end = back.indexOf(",");
            front = back.substring(0, end);

            String id = front.trim();
            array.add(id);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("p_domain_id: ");
            front = result.substring(start);

            back = front.substring(13);

            end = back.indexOf(",");
            front = back.substring(0, end);

            String dom = front.trim();
            array.add(dom);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("var mw_key = '");
            front = result.substring(start);

            back = front.substring(14);

            end = back.indexOf("'");
            front = back.substring(0, end);

            String key = front.trim();
            array.add(key);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("var window_surl = '");
            front = result.substring(start);

            back = front.substring(19);

            end = back.indexOf("'");
            front = back.substring(0, end);

            String key = front.trim();
            array.add("http://moonwalk.cc/" + key);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("var async_method = '");
            front = result.substring(start);

            back = front.substring(20);

            end = back.indexOf("'");
            front = back.substring(0, end);

            String key = front.trim();
            array.add(key);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("X-Format-Token': '");
            front = result.substring(start);

            back = front.substring(18);

            end = back.indexOf("'");
            front = back.substring(0, end);

            String key = front.trim();
            array.add(key);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("csrf-token\" content=\"");
            front = result.substring(start);

            back = front.substring(21);

            end = back.indexOf("\"");
            front = back.substring(0, end);

            String key = front.trim();
            array.add(key);
        }
        catch (Exception e)
        {

        }

        try
        {
            start = result.indexOf("referer: ");
            front = result.substring(start);

            back = front.substring(14);

            end = back.indexOf("',");
            front = back.substring(0, end);

            String key = front.trim();
            front = key.substring(1).trim();
            array.add(front);
        }
        catch (Exception e)
        {

        }

        if (Translator) {

            if (result.contains("id=\"translator\""))
            {
                String p, m, h;
                int s, e;

                s = result.indexOf("id=\"translator\"");
                p = result.substring(s);

                e = p.indexOf("</select>");
                p = p.substring(0, e);
                p = p.replace("selected=\"selected\" ", "");

                while (p.contains("<option value=\""))
                {
                    s = p.indexOf("<option value=\"");
                    p = p.substring(s);
                    h = p.substring(15);
                    e = h.indexOf("\"");
                    m = h.substring(e).substring(2);
                    h = h.substring(0, e).trim();
                    tv_array.add(h);
                    e = m.indexOf("<");
                    p = m.substring(e);
                    h = m.substring(0, e);
                    h = h.trim();
                    tt_array.add(h);
                }

                new MaterialDialog.Builder(CONTEXT)
                        .title("Озвучка")
                        .items(tt_array)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                            {
                                String HASH = tv_array.get(which);
                                MOONWALK_URI = "http://moonwalk.cc/" + ContentType + "/" + HASH + "/iframe";
                                GetWalk();
                                Translator = false;
                                Season = true;
                            }
                        })
                        .show();
            }
            else
            {
                Translator = false;
                Season = true;
            }
        }

        if (array.get(1).equals("serial"))
        {
            if (Season)
            {
                if (result.contains("id=\"season\""))
                {
                    String p, m, h;
                    int s, e;

                    s = result.indexOf("id=\"season\"");
                    p = result.substring(s);

                    e = p.indexOf("</select>");
                    p = p.substring(0, e);
                    p = p.replace("selected=\"selected\" ", "");

                    while (p.contains("<option value="))
                    {
                        s = p.indexOf("<option value=");
                        p = p.substring(s);
                        h = p.substring(15);
                        e = h.indexOf("\"");
                        m = h.substring(e).substring(2);
                        h = h.substring(0, e);
                        h = h.trim();
                        sv_array.add(h);
                        e = m.indexOf("<");
                        p = m.substring(e);
                        h = m.substring(0, e);
                        h = h.trim();
                        st_array.add(h);
                    }

                    new MaterialDialog.Builder(CONTEXT)
                            .title("Сезон")
                            .items(st_array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    String SEASON = sv_array.get(which);
                                    MOONWALK_URI = MOONWALK_URI + "?season=" + SEASON + "&episode=1";
                                    GetWalk();
                                    Season = false;
                                    Episode = true;
                                }
                            })
                            .show();
                }
                else
                {
                    Episode = true;
                }

            }

            if (Episode)
            {
                if (result.contains("id=\"episode\""))
                {
                    String p, m, h;
                    int s, e;

                    s = result.indexOf("id=\"episode\"");
                    p = result.substring(s);

                    e = p.indexOf("</select>");
                    p = p.substring(0, e);
                    p = p.replace("selected=\"selected\" ", "");

                    while (p.contains("<option value=\""))
                    {
                        s = p.indexOf("<option value=\"");
                        p = p.substring(s);
                        h = p.substring(15);
                        e = h.indexOf("\"");
                        m = h.substring(e).substring(2);
                        h = h.substring(0, e).trim();
                        ev_array.add(h);
                        e = m.indexOf("<");
                        p = m.substring(e);
                        h = m.substring(0, e);
                        et_array.add(h);
                    }

                    new MaterialDialog.Builder(CONTEXT)
                            .title("Эпизод")
                            .items(et_array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    String EPISODE = ev_array.get(which);
                                    MOONWALK_URI = MOONWALK_URI.replaceAll("&episode=\\d+", "&episode=" + EPISODE);
                                    GetWalk();
                                    Episode = false;
                                    Changed = true;
                                }
                            })
                            .show();
                }
            }
            if (Changed)
            {
                PostIt();
            }
        }
        else if (Season) // a film's translator step is done (an open translator dialog posts on its choice)
            {
            PostIt();
        }
    }

    public void PostIt()
    {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("video_token", array.get(0))
                .addFormDataPart("content_type", array.get(1))
                .addFormDataPart("mw_key", array.get(4))
                .addFormDataPart("mw_pid", array.get(2))
                .addFormDataPart("p_domain_id", array.get(3))
                .addFormDataPart("ad_attr", "0")
                .addFormDataPart("debug", "false")
                .addFormDataPart("async_method", array.get(6))
                .build();

        Request request = new Request.Builder()
                .url(array.get(5))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", "http://moonwalk.cc")
                .addHeader("X-CSRF-Token", array.get(8))
                .addHeader("X-Format-Token", array.get(7))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Host", "moonwalk.cc")
                .addHeader("Referer", array.get(9))
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(OnMainThread(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        M3U8(response.body().string());
                    } catch (Exception e) {
                        Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    public void M3U8(String result)
    {
        Gson gson = new Gson();
        mainfest = gson.fromJson(result, Arrays.Moonwalk.Mainfest.class);
        FindIt(mainfest.mans.manifest_m3u8);
    }

    public void FindIt(String URL)
    {
        Request request = new Request.Builder()
                .url(URL)
                .build();
        client.newCall(request).enqueue(OnMainThread(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Files(response.body().string());
                    } catch (Exception e) {
                        Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CONTEXT, CONTEXT.getString(R.string.moonwalk_not_getting), Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    public void Files(String result)
    {
        int s, e;
        String p, m, h;

        if (result.contains("#EXT-X-STREAM-INF:RESOLUTION="))
        {
            while(result.contains("#EXT-X-STREAM-INF:RESOLUTION="))
            {
                s = result.indexOf("#EXT-X-STREAM-INF:RESOLUTION=");
                p = result.substring(s);
                m = p.substring(29);
                e = m.indexOf(",");
                p = m.substring(e);
                m = m.substring(0, e);
                // One label for each link, so a choice maps to its own stream
                if (m.startsWith("64"))
                    qt_array.add("360p");
                else if (m.startsWith("85"))
                    qt_array.add("480p");
                else if (m.startsWith("128"))
                    qt_array.add("720p (HD)");
                else if (m.startsWith("192"))
                    qt_array.add("1080p (HD)");
                else
                    qt_array.add(m);
                s = p.indexOf("http");
                p = p.substring(s);
                e = p.indexOf(".m3u8");
                result = p.substring(e);
                p = p.substring(0, e) + ".m3u8";
                qv_array.add(p);
            }

            new MaterialDialog.Builder(CONTEXT)
                    .title("Качество")
                    .items(qt_array)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                        {
                            String QUALITY = qv_array.get(which);
                            Log.e("FILE", QUALITY);
                        }
                    })
                    .show();
        }
    }
}
