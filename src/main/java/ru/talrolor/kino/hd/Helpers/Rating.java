package ru.talrolor.kino.hd.Helpers;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a rating page off the UI thread, e.g. execute(Domen.GET(ctx) +
 * "/engine/ajax/rating.php?..."), and hands its body to delegate on the UI thread. A failed
 * request hands on null.
 */
public class Rating extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    @Override
    protected String doInBackground(String... urls)
    {
        Request request = new Request.Builder().url(urls[0]).build();
        try {
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                if (!response.isSuccessful())
                    return null;
                return response.body().string();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (delegate != null)
            delegate.processFinish(result);
    }
}
