package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.Arrays;

public class Search
{
    private static final OkHttpClient client = new OkHttpClient();

    /** Asks the lookup and waits for its answer, so call it off the main thread; null when none comes. */
    public static Arrays.MoonwalkSearch.Founded GetMoonwalk(String FilmName)
    {
        Arrays.MoonwalkSearch.Founded founded = null;
        Request request = new Request.Builder()
                .url("http://visearch.info/get-film?title=" + Uri.encode(FilmName))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // The body can only be read once
                String body = response.body().string();
                Log.e("RESULT", body);

                Gson gson = new Gson();
                founded = gson.fromJson(body, Arrays.MoonwalkSearch.Founded.class);
            }
        } catch (Exception ex) {

        }
        return founded;
    }
}
