/*
 * Finds the Kinopoisk id for a film name and hands the results to a Profile through its fields.
 * GetID searches Google limited to kinopoisk.ru and cuts the id from the first result link; on
 * success it stores KPID, starts MWHelper.GetURI and calls WorkKP. Every failure path of GetID
 * calls GetFR, which asks another service for JSON and sets MOONWALK_URI and KPID, or KPID "0",
 * before calling WorkKP. Both methods return sender at once, and this class never changes it from
 * empty; the callbacks run on OkHttp's thread.
 */
package ru.talrolor.kino.hd.Extensions;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Profile;

public class KinoPoisk {

    /**
     * Each lookup replaces this shared client with a new one that has 10-second timeouts; a call
     * already started keeps the client it was made on.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static String sender = "";

    public static String GetID(final Profile profile, final String FilmName) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        client = builder.build();
        // The %20 supplies the space before the site: filter that limits results to kinopoisk.ru.
        Request request = new Request.Builder().url("https://www.google.ru/search?as_q=" + FilmName + "%20site:kinopoisk.ru")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(profile))
                .addHeader("upgrade-insecure-requests", "1").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                GetFR(profile, FilmName);
                Log.e("fail", ioe.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String res = response.body().string();
                        if (res.contains("<h2 class=\"hd\">Результаты поиска</h2>")) {
                            res = res.substring(res.indexOf("<h2 class=\"hd\">Результаты поиска</h2>"));
                            res = res.substring(res.indexOf("https://www.kinopoisk.ru/"));
                            res = res.substring(0, res.indexOf("\""));
                            res = res.substring(0, res.length() - 1);
                            res = res.replace("https://www.kinopoisk.ru/", "");
                            if (!res.endsWith("/"))
                                res += "/";
                            Log.e("asdaqwd", res);
                            res = res.substring(res.indexOf("/") + 1);
                            res = res.substring(0, res.indexOf("/"));
                            Log.e("kpid", res);
                            profile.KPID = res;
                            // GetURI fills MOONWALK_URI asynchronously, so WorkKP may run before
                            // that field is set.
                            MWHelper.GetURI(profile, res);
                            profile.WorkKP();
                        } else {
                            // Without the results heading the fallback lookup is used.
                            GetFR(profile, FilmName);
                        }
                    } catch (Exception ex) {
                        GetFR(profile, FilmName);
                        Log.e("catch", ex.getMessage());
                    }
                } else {
                    response.close();
                    GetFR(profile, FilmName);
                    Log.e("else", "???");
                }
            }
        });
        return sender;
    }

    /**
     * Fallback lookup; KPID "0" tells WorkKP nothing was found. A parse exception also sets KPID
     * to "0" and calls WorkKP.
     */
    public static String GetFR(final Profile profile, final String FilmName) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        client = builder.build();
        String uri = "http://visearch.info/get-film?title=";
        Request request = new Request.Builder().url(uri + FilmName)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(profile.getBaseContext())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                profile.KPID = "0";
                profile.WorkKP();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        Gson json = new Gson();
                        Arrays.MoonwalkSearch.Founded MW = json.fromJson(response.body().string(), Arrays.MoonwalkSearch.Founded.class);
                        // A found result supplies both MOONWALK_URI and KPID from the same record.
                        if (MW.founded == true) {
                            profile.MOONWALK_URI = MW.result.iframe_url;
                            profile.KPID = MW.result.kinopoisk_id;
                            profile.WorkKP();
                        } else {
                            profile.KPID = "0";
                            profile.WorkKP();
                        }
                    } catch (Exception e) {
                        profile.KPID = "0";
                        profile.WorkKP();
                    }
                } else {
                    // The body is closed before "0" is reported, to release the connection.
                    response.close();
                    profile.KPID = "0";
                    profile.WorkKP();
                }
            }
        });
        return sender;
    }


}
