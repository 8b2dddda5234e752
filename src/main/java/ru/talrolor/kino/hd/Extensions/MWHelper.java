/*
 * Looks up the video API's iframe link for a Kinopoisk id and stores it in profile.MOONWALK_URI.
 * An HTTP error, an empty result or a parse failure sets the field to "", while a network failure
 * leaves it unchanged. Nothing signals that the lookup has finished.
 */
package ru.talrolor.kino.hd.Extensions;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Profile;

public class MWHelper {
    private static OkHttpClient client = new OkHttpClient();
    private static Gson json = new Gson();

    public static void GetURI(final Profile profile, String KPID){
        Request request = new Request.Builder().url("http://moonwalk.cc/api/videos.json?kinopoisk_id=" + KPID + "&api_token=YOUR_API_TOKEN").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) { }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // The reply is a bare JSON array, so it is wrapped as {"res":[...]} for
                        // Gson to map into MWResult's list. Only the first entry is used, and an
                        // empty list makes get(0) throw into the catch.
                        String res = "{\"res\":" + response.body().string() + "}";
                        Arrays.MWSearch.MWResult mwResult = json.fromJson(res, Arrays.MWSearch.MWResult.class);
                        profile.MOONWALK_URI = mwResult.res.get(0).iframe_url;
                    }catch (Exception e){ profile.MOONWALK_URI = ""; }
                }else { profile.MOONWALK_URI = ""; response.close(); }
            }
        });
    }
}
