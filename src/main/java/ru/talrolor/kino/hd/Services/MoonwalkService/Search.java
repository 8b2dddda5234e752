package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Arrays;

public class Search
{
    private static final OkHttpClient client = new OkHttpClient();
    private static Arrays.MoonwalkSearch.Founded founded = null;

    public static Arrays.MoonwalkSearch.Founded GetMoonwalk(String FilmName)
    {
        Request request = new Request.Builder()
                .url("http://visearch.info/get-film?title=" + Uri.encode(FilmName))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        // The body can only be read once
                        String body = response.body().string();
                        Log.e("RESULT", body);

                        Gson gson = new Gson();
                        founded = gson.fromJson(body, Arrays.MoonwalkSearch.Founded.class);
                    } catch (Exception ex) {

                    }
                }
            }
        });
        return founded;
    }
}
