/*
 * Finds and plays a film trailer from one of three sources chosen by Settings.TRAILERS_SOURCE: 0
 * plays the last entry of a Filmix JSON array, 1 queries Kinopoisk, and 2 searches YouTube and
 * then resolves the video through a second web service. The network paths use Ion callbacks that
 * first dismiss their progress dialog and then either hand a URL to VideoLauncher or show a
 * not-found toast. The Kinopoisk path may call itself once: a search by name yields an id, and a
 * second call fetches the trailer for that id. Context must be an Activity because every success
 * path casts it.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Trailer {

    public static void Show(final Context context, final String name, String kp, final String filmix_js) {

        // Values other than 0, 1 and 2 show nothing; kp is only used by the Kinopoisk source.
        switch (Settings.TRAILERS_SOURCE.get(context)) {
            case 0: {
                Filmix(name, filmix_js, context);
                break;
            }
            case 1: {
                KP(name, kp, context);
                break;
            }
            case 2: {
                Youtube(name, context);
                break;
            }
        }

    }

    private static void KP(final String name, String kp, final Context context) {
        final MaterialDialog md = new MaterialDialog.Builder(context)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .content(R.string.searching_in_kp)
                .cancelable(true)
                .show();
        // A known id goes straight to the trailers endpoint; a null id triggers a name search
        // whose result re-enters this method with the found id.
        if (kp != null) {
            Ion.with(context).load("https://widgets.kinopoisk.ru/discovery/api/trailers?params=" + kp).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    try {
                        // Dismissal errors are only logged, so the result still gets handled.
                        if (md.isShowing())
                            md.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    if (e == null) {
                        try {
                            JSONObject js = new JSONObject(result.getResult());
                            // The reply is read as an object whose first key maps to the trailer
                            // entry, and that entry's "id" fills the trailer URL. Any parse error
                            // or a non-Activity context ends in the catch and a not-found toast.
                            js = js.getJSONObject(js.names().getString(0));
                            String url = String.format("https://www.kinopoisk.ru/gettrailer.php?quality=hd&trailer_id=%s", js.getString("id"));
                            VideoLauncher.Launch((Activity) context, url, String.format("%s - трейлер", name), null, "0");
                        } catch (Exception ej) {
                            Log.e("kp_trailer", ej.getMessage() + "/");
                            Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Ion.with(context).load(String.format("https://www.kinopoisk.ru/index.php?kp_query=%s&what=", URLEncoder.encode(name))).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    try {
                        if (md.isShowing())
                            md.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    if (e == null) {
                        String res = result.getResult();
                        try {
                            // The scrape finds the most_wanted block, skips past data-id=" (9
                            // characters) and cuts at the next quote, so ...data-id="326"...
                            // yields "326". A missing block gives index -1, and substring then
                            // throws, landing in the catch.
                            int _inx = res.indexOf("<div class=\"element most_wanted\">");
                            String result_ = res.substring(_inx);
                            _inx = result_.indexOf("data-id=\"");
                            result_ = result_.substring(_inx + 9);
                            _inx = result_.indexOf("\"");
                            result_ = result_.substring(0, _inx);
                            // The recursive call opens its own progress dialog and follows the
                            // known-id branch.
                            KP(name, result_, context);
                        } catch (Exception e1) {
                            Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private static void Youtube(final String name, final Context context) {
        final MaterialDialog md = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.searching_on_youtube).cancelable(true)
                .show();

        String key = "YOUR_YOUTUBE_API_KEY";
        // The query appends the words трейлер официальный to the name and is URL-encoded with the
        // platform default charset.
        String query = URLEncoder.encode(String.format("%s трейлер официальный", name));
        // maxResults=1 and part=id limit the reply to the id of the top match.
        String youtube_url = String.format("https://content.googleapis.com/youtube/v3/search?maxResults=1&part=id&q=%s&key=%s", query, key);

        // noCache makes each search go to the network instead of Ion's cache.
        Ion.with(context)
                .load(youtube_url)
                .noCache()
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            if (md.isShowing())
                                md.dismiss();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        if (e == null) {
                            String res = result.getResult();
                            try {
                                JSONObject r = new JSONObject(res);
                                // The video id is read from items[0].id.videoId; an empty items
                                // array throws JSONException and shows the not-found toast.
                                String id = r.getJSONArray("items").getJSONObject(0).getJSONObject("id").getString("videoId");
                                YtAsFile(id, context, name);
                            } catch (Exception ee) {
                                Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private static void YtAsFile(String yid, final Context context, final String name) {
        final MaterialDialog md = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.getting_file_from_yt)
                .cancelable(true)
                .show();

        // link_only=1 is requested, and the whole response body is passed unparsed to
        // VideoLauncher as the file URL; only a request error shows the toast.
        Ion.with(context)
                .load(String.format("https://rus.lostcut.net/youtube/g.php?v=%s&link_only=1", yid))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            if (md.isShowing())
                                md.dismiss();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (e == null) {
                            VideoLauncher.Launch((Activity) context, result.getResult(),
                                    name + " - трейлер",
                                    null,
                                    "0"
                            );
                        } else {
                            Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private static void Filmix(String name, String filmix_js, Context context) {
        try {
            // Takes the last element's "uri", so an array of three entries uses index 2. An empty
            // array asks for index -1, and that case, a null string or bad JSON all end in the
            // not-found toast.
            JSONArray s = new JSONArray(filmix_js);
            String file_url = s.getJSONObject(s.length() - 1).getString("uri");
            VideoLauncher.Launch((Activity) context, file_url, name + " - трейлер", null, "0");
        } catch (Exception ee) {
            Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
    }
}
