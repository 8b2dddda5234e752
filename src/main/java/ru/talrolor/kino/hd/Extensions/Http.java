/*
 * Fetches the site's current news count and shows it in the main page's counter. The request goes
 * to hotnum.php on the domain from Domen.GET with a random User-Agent. The reply is searched for
 * the num":" field, and the value is posted to the UI thread, where the counter is set and made
 * visible. Network, HTTP and parse errors are all ignored, leaving the counter as it was.
 */
package ru.talrolor.kino.hd.Extensions;

import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.MainPage;
import ru.talrolor.kino.hd.R;

public class Http {

    public static class NewsCount {
        /**
         * One static client serves every call.
         */
        private static OkHttpClient client = new OkHttpClient();

        public static void Get(final MainPage mainpage) {
            Request request = new Request.Builder().url(Domen.GET(mainpage) + "/engine/ajax/hotnum.php")
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(mainpage.getBaseContext())).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ioe) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        try {
                            final TextView txt = (TextView) mainpage.findViewById(R.id.news_count_view);
                            String res = response.body().string();
                            // For a body {"num":"12"}, the cut starts at num":", skipping six
                            // characters leaves 12"}, and the text up to the quote gives "12". A
                            // missing field makes indexOf return -1, so substring throws and the
                            // catch drops the update.
                            res = res.substring(res.indexOf("num\":\""));
                            res = res.substring(6);
                            final String num = res.substring(0, res.indexOf("\"")).trim();
                            // The view is changed on the UI thread; OkHttp calls back on its own.
                            mainpage.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt.setText(num);
                                    txt.setVisibility(View.VISIBLE);
                                }
                            });
                        }catch (Exception e){}
                    } else {
                        response.close();
                    }
                }
            });
        }
    }

}
