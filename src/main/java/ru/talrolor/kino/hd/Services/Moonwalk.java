package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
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

import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Moonwalk extends AppCompatActivity {

    private String MOONWALK_URI = "http://moonwalk.cc/serial/938e8f0e85508cfcf0ec315b33896f14/iframe";

    private final OkHttpClient client = new OkHttpClient();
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
    private String MOON_HASH,ContentType = "film",MOON_TYPE,HOST,ROOT_URI,T_MOON;
    private String FilmName;

    private ListView lst;
    private RelativeLayout loading;

    private boolean isSeason = false;
    private boolean isEpisode = false;
    private boolean hasEpisodes = false;

    private Arrays.Moonwalk.Mainfest mainfest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White"))
        {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moonwalk);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AdView mAdView = (AdView) findViewById(R.id.moonwalk_ads);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        loading = findViewById(R.id.moonwalk_loading);
        lst = findViewById(R.id.moonwalk_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isSeason)
                {
                    String SEASON = sv_array.get(position);
                    MOONWALK_URI = T_MOON + "?season=" + SEASON + "&episode=1";
                    GetWalk();
                    Season = false;
                    Episode = true;
                }
                if (isEpisode)
                {
                    String EPISODE = ev_array.get(position);
                    if (MOONWALK_URI.contains("episode=")) {
                        MOONWALK_URI = MOONWALK_URI.replaceAll("episode=\\d+", "episode=" + EPISODE);
                    } else {
                        MOONWALK_URI = MOONWALK_URI + (MOONWALK_URI.contains("?") ? "&" : "?") + "episode=" + EPISODE;
                    }
                    GetWalk();
                    Episode = false;
                    Changed = true;
                }
            }
        });
        MOONWALK_URI = getIntent().getExtras().getString("u");
        try {
            String path = MOONWALK_URI.substring(7);
            int slash = path.indexOf("/");
            path = path.substring(slash);
            path = path.substring(1);
            int nextslash = path.indexOf("/");
            path = path.substring(0, nextslash);
            MOON_TYPE = path;
        }
        catch (Exception e) {
            MOON_TYPE = "video";
        }
        ROOT_URI = "http://" + Uri.parse(MOONWALK_URI).getAuthority() + "/";
        HOST = Uri.parse(MOONWALK_URI).getHost();
        T_MOON = MOONWALK_URI;
        setTitle(getIntent().getExtras().getString("t"));
        FilmName = getIntent().getExtras().getString("t");
        GetWalk();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        if(!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, st_array);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            Season = true;
            Episode = false;
            Changed = false;
            hasEpisodes = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if(!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, st_array);
            lst.setAdapter(adopter);
            isSeason = true;
            isEpisode = false;
            Season = true;
            Episode = false;
            Changed = false;
            hasEpisodes = false;
        }
        return true;
    }

    public void GetWalk()
    {
        loading.setVisibility(View.VISIBLE);
        final Request request = new Request.Builder().url(MOONWALK_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Host", HOST)
                .addHeader("Referer", MOONWALK_URI)
                .addHeader("Cache-Control", "no-cache")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Moonwalk.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    }
                    catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(body);
                            }
                            catch (Exception e) {
                                Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Moonwalk.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Moonwalk.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    public void Parse(String res)
    {
        loading.setVisibility(View.GONE);
        array = new ArrayList<>();
        try {
            int start = res.indexOf("video_token: '");
            String value = res.substring(start);
            value = value.substring(14);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            value = value.trim();
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("vtoken",e.getMessage());
        }
        try {
            int start = res.indexOf("content_type: '");
            String value = res.substring(start);
            value = value.substring(15);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            value = value.trim();
            ContentType = value;
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("contenttype",e.getMessage());
        }
        try {
            int start = res.indexOf("mw_pid: ");
            String value = res.substring(start);
            value = value.substring(8);
            int end = value.indexOf(",");
            value = value.substring(0, end);
            value = value.trim();
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("pid",e.getMessage());
        }
        try {
            int start = res.indexOf("p_domain_id: ");
            String value = res.substring(start);
            value = value.substring(13);
            int end = value.indexOf(",");
            value = value.substring(0, end);
            value = value.trim();
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("domainid",e.getMessage());
        }
        try {
            int start = res.indexOf("var mw_key = '");
            String value = res.substring(start);
            value = value.substring(14);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            value = value.trim();
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("mwkey",e.getMessage());
        }
        try {
            int start = res.indexOf("var window_surl = '");
            String value = res.substring(start);
            value = value.substring(19);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            value = value.trim();
            array.add(ROOT_URI + value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("surl",e.getMessage());
        }
        try {
            int start = res.indexOf("}, 300);") - 75;
            String value = res.substring(start);
            int semicolon = value.indexOf(";");
            value = value.substring(0, semicolon);
            value = value.trim();
            int qoute = value.indexOf("'");
            String HASH = value.substring(0, qoute);
            HASH = HASH.trim();
            value = value.substring(qoute);
            value = value.substring(6);
            int qoutes = value.indexOf("'");
            value = value.substring(0, qoutes);
            MOON_HASH = HASH;
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("runner",e.getMessage());
        }
        try {
            int start = res.indexOf("X-Frame-Commit': '");
            String value = res.substring(start);
            value = value.substring(18);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            array.add(value);
        }
        catch (Exception e) {
            array.add("082c49b780b3324222004f21c8bf2039");
        }
        try {
            int start = res.indexOf("csrf-token\" content=\"");
            String value = res.substring(start);
            value = value.substring(21);
            int end = value.indexOf("\"");
            value = value.substring(0, end);
            value = value.trim();
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("csft",e.getMessage());
        }
        try {
            int start = res.indexOf("referer: ");
            String value = res.substring(start);
            value = value.substring(10);
            int end = value.indexOf("',");
            value = value.substring(0, end);
            value = value.trim();
            array.add(value);
        }
        catch (Exception e) {
            array.add("");
            Log.e("referer",e.getMessage());
        }
        try {
            int start = res.indexOf("insertVideo('");
            String value = res.substring(start);
            value = value.substring(13);
            int end = value.indexOf("'");
            value = value.substring(0, end);
            value = value.trim();
            FilmName = value;
            if(FilmName.contains("/"))
            {
                int q = FilmName.lastIndexOf("/");
                FilmName = FilmName.substring(q);
                FilmName = FilmName.substring(1);
            }
        } catch (Exception e) {

        }
        if (Translator)
        {
            if (res.contains("id=\"translator\""))
            {
                tv_array = new ArrayList<>();
                tt_array = new ArrayList<>();
                int start = res.indexOf("id=\"translator\"");
                String value = res.substring(start);
                int end = value.indexOf("</select>");
                value = value.substring(0 , end);
                value = value.replace("selected=\"selected\" ","");
                while (value.contains("<option value=\""))
                {
                    start = value.indexOf("<option value=\"");
                    value = value.substring(start);
                    value = value.substring(15);
                    end = value.indexOf("\"");
                    String text = value.substring(end);
                    text = text.substring(2);
                    value = value.substring(0 , end);
                    value = value.trim();
                    tv_array.add(value);
                    end = text.indexOf("<");
                    String next = text.substring(end);
                    text = text.substring(0 , end);
                    text = text.trim();
                    tt_array.add(text);
                    value = next;
                }
                setTitle(getString(R.string.mw_choose_voice));
                new MaterialDialog.Builder(this)
                        .title(R.string.mw_choose_voice)
                        .negativeText(R.string.mw_cancel)
                        .items(tt_array)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                String HASH = tv_array.get(which);
                                MOONWALK_URI = ROOT_URI + ContentType + "/" + HASH + "/iframe";
                                T_MOON = MOONWALK_URI;
                                GetWalk();
                                Translator = false;
                                Season = true;
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Moonwalk.super.onBackPressed();
                            }
                        })
                        .cancelable(false)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Moonwalk.super.onBackPressed();
                            }
                        })
                        .cancelable(false)
                        .show();
            } else {
                Translator = false;
                Season = true;
            }
        }
        if (MOON_TYPE.equals("serial")) {
            if(Season) {
                if (res.contains("id=\"season\"")) {
                    sv_array = new ArrayList<>();
                    st_array = new ArrayList<>();
                    int start = res.indexOf("id=\"season\"");
                    String value = res.substring(start);
                    int end = value.indexOf("</select>");
                    value = value.substring(0 , end);
                    value = value.replace("selected=\"selected\" ","");
                    while (value.contains("<option value="))
                    {
                        start = value.indexOf("<option value=");
                        value = value.substring(start);
                        value = value.substring(15);
                        end = value.indexOf("\"");
                        String text = value.substring(end);
                        text = text.substring(2);
                        value = value.substring(0 , end);
                        value = value.trim();
                        sv_array.add(value);
                        end = text.indexOf("<");
                        String next = text.substring(end);
                        text = text.substring(0 , end);
                        text = text.trim();
                        st_array.add(text);
                        value = next;
                    }
                    setTitle(getString(R.string.mw_choos_season));
                    ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, st_array);
                    lst.setAdapter(adopter);
                    isSeason = true;
                    isEpisode = false;
                } else {
                    Episode = true;
                }
            }
            if (Episode)
            {
                if (res.contains("id=\"episode\""))
                {
                    ev_array = new ArrayList<>();
                    et_array = new ArrayList<>();
                    int start = res.indexOf("id=\"episode\"");
                    String value = res.substring(start);
                    int end = value.indexOf("</select>");
                    value = value.substring(0 , end);
                    value = value.replace("selected=\"selected\" ","");
                    while (value.contains("<option value=\""))
                    {
                        start = value.indexOf("<option value=\"");
                        value = value.substring(start);
                        value = value.substring(15);
                        end = value.indexOf("\"");
                        String text = value.substring(end);
                        text = text.substring(2);
                        value = value.substring(0 , end);
                        value = value.trim();
                        ev_array.add(value);
                        end = text.indexOf("<");
                        String next = text.substring(end);
                        text = text.substring(0 , end);
                        et_array.add(text);
                        value = next;
                    }
                    setTitle(getString(R.string.mw_choose_episode));
                    ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, et_array);
                    lst.setAdapter(adopter);
                    isSeason = false;
                    isEpisode = true;
                    hasEpisodes = true;
                }
            }
            if (Changed)
            {
                PostIt();
            }
        } else if (!Translator) {
            PostIt();
        }
    }

    public void PostIt()
    {
        loading.setVisibility(View.VISIBLE);
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("video_token", array.get(0))
                .addFormDataPart("content_type", array.get(1))
                .addFormDataPart("mw_key", array.get(4))
                .addFormDataPart("mw_pid", array.get(2))
                .addFormDataPart("p_domain_id", array.get(3))
                .addFormDataPart("ad_attr", "0")
                .addFormDataPart("debug", "false")
                .addFormDataPart(MOON_HASH, array.get(6))
                .build();
        final Request request = new Request.Builder().url(array.get(5))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Origin", "http://" + HOST)
                .addHeader("X-CSRF-Token", array.get(8))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Host", HOST)
                .addHeader("Referer", array.get(9))
                .addHeader("X-Frame-Commit", array.get(7))
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Moonwalk.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    }
                    catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                M3U8(body);
                            }
                            catch (Exception e) {
                                Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Moonwalk.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Moonwalk.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    public void M3U8(String res)
    {
        loading.setVisibility(View.GONE);
        Gson gson = new Gson();
        mainfest = gson.fromJson(res,Arrays.Moonwalk.Mainfest.class);
        FindIt(mainfest.mans.manifest_m3u8);
    }

    public void FindIt(String url)
    {
        loading.setVisibility(View.VISIBLE);
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        Moonwalk.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    }
                    catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Files(body);
                            }
                            catch (Exception e) {
                                Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                Moonwalk.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            Moonwalk.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    public void Files(String res)
    {
        loading.setVisibility(View.GONE);
        if (res.contains("#EXT-X-STREAM-INF:RESOLUTION="))
        {
            qv_array = new ArrayList<>();
            qt_array = new ArrayList<>();
            while (res.contains("#EXT-X-STREAM-INF:RESOLUTION="))
            {
                int start = res.indexOf("#EXT-X-STREAM-INF:RESOLUTION=");
                String value = res.substring(start);
                value = value.substring(29);
                int end = value.indexOf(",");
                String next = value.substring(end);
                value = value.substring(0 , end);
                if (value.startsWith("64")) {
                    qt_array.add("360p");
                } else if (value.startsWith("85")) {
                    qt_array.add("480p");
                } else if (value.startsWith("128")) {
                    qt_array.add("720p (HD)");
                } else if (value.startsWith("192")) {
                    qt_array.add("1080p (HD)");
                } else {
                    qt_array.add(value);
                }
                start = next.indexOf("http");
                next = next.substring(start);
                end = next.indexOf(".m3u8");
                String othernexts = next.substring(end);
                value = next.substring(0 , end);
                value = value + ".m3u8";
                qv_array.add(value);
                res = othernexts;
            }

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.mw_choose_quality)
                    .items(qt_array)
                    .negativeText(R.string.mw_cancel)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            String QUALITY = qv_array.get(which);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(QUALITY), "video/*");
                            intent.putExtra(Intent.EXTRA_SUBJECT,FilmName);
                            intent.putExtra(Intent.EXTRA_TITLE,FilmName);
                            intent.putExtra(Intent.EXTRA_TEXT,FilmName);
                            intent.putExtra("title",FilmName);
                            intent.putExtra("filename",FilmName);
                            intent.putExtra("file",FilmName);
                            intent.putExtra("name",FilmName);
                            startActivity(intent);
                            if(!hasEpisodes) {
                                Moonwalk.super.onBackPressed();
                            }
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                           if(!hasEpisodes) {
                               Moonwalk.super.onBackPressed();
                           }
                        }
                    })
                    .cancelable(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(!hasEpisodes) {
                                Moonwalk.super.onBackPressed();
                            }
                        }
                    }).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Moonwalk.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                    Moonwalk.super.onBackPressed();
                }
            });
        }
    }
}
