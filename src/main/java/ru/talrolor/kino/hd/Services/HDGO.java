package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class HDGO extends AppCompatActivity
{
    private static String FID;
    private static String CHECKED_SEASON;
    private static String ID = "0";

    private OkHttpClient client = new OkHttpClient();
    ListView listView;

    private static boolean hasEpisodes = false;
    private static boolean EF = false;
    private boolean first;
    private static ArrayList<String> S_U = new ArrayList<>();
    private static String ITEMS_TYPE = "s";
    private static ArrayList<String> E_U = new ArrayList<>();
    private static String LAST_SEASON;
    private static String HDGO_URI;
    private static String KPID;
    private static String TITLE;
    private static String HDGO_ROOT;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdgo2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These fields are static and outlive the activity, so the list state is reset on each
        // launch.
        first = true;
        S_U = new ArrayList<>();
        ITEMS_TYPE = "s";
        hasEpisodes = false;
        loadingView = (RelativeLayout) findViewById(R.id.hdgo_loading);
        loadingView.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.hdgo_2_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                switch (ITEMS_TYPE)
                {
                    case "s": //seasons
                        CHECKED_SEASON = Integer.toString(position);
                        // Seasons are addressed by position: row 0 requests "?season=1". The
                        // response arrives through runOnUiThread after this handler returns, so
                        // ITEMS_TYPE is already "e" when it is parsed.
                        HDGO_URI = HDGO_ROOT + "?season=" + (position + 1);
                        Get();
                        LAST_SEASON = "" + (position + 1);
                        ITEMS_TYPE = "e";
                        hasEpisodes = true;
                        break;
                    case "e": //episodes
                        // Episodes use the option value, not the row position.
                        HDGO_URI = HDGO_ROOT + "?season=" + LAST_SEASON + "&e=" + E_U.get(position);
                        Get();
                        EF = true;
                        PLAYER_NAME = TITLE + " (" + LAST_SEASON + "x" + (position + 1) + ")";
                        // Both parts are zero-based. With FID "123", season "2" and row 4, this
                        // gives "h_123s1e4".
                        ID = "h_" + FID + "s" + (Integer.parseInt(LAST_SEASON) - 1) + "e" + position;
                        // Marks the episode as watched. ParseEpisode then prefixes its label with
                        // the eye string.
                        Sql.Seasons.set("h_" + FID, CHECKED_SEASON, Integer.toString(position));
                        break;
                }
            }
        });
        HDGO_URI = getIntent().getExtras().getString("hdgo");
        HDGO_ROOT = HDGO_URI;
        try
        {
            if (HDGO_URI.endsWith("/"))
            {
                String t = HDGO_URI.substring(0, HDGO_URI.length() - 1);
                FID = t.substring(t.lastIndexOf("/") + 1);
                ID = "h_" + FID;
            }
            else
            {
                FID = HDGO_URI.substring(HDGO_URI.lastIndexOf("/") + 1);
                ID = "h_" + FID;
            }
        }
        catch (Exception ignored){}

        TITLE = getIntent().getExtras().getString("t");
        PLAYER_NAME = TITLE;
        setTitle(TITLE);
        Get();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // In the episode list, up shows the season list again from S_U without a network request.
        if (!hasEpisodes)
        {
            super.onBackPressed();
        }
        else
        {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, S_U);
            listView.setAdapter(adopter);
            ITEMS_TYPE = "s";
            EF = false;
            hasEpisodes = false;
        }
        return true;
    }

    RelativeLayout loadingView;

    @Override
    public void onBackPressed()
    {
        if (!hasEpisodes)
        {
            super.onBackPressed();
        }
        else
        {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, S_U);
            listView.setAdapter(adopter);
            ITEMS_TYPE = "s";
            EF = false;
            hasEpisodes = false;
        }
    }

    public void Get()
    {
        loadingView.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(HDGO_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("Host", Uri.parse(HDGO_URI).getHost())
                .addHeader("Referer", "https://hdgo.cx/")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Compress", "null")
                .build();

        MemoryCache.checkCache(this);
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        // HDGO.super.onBackPressed bypasses this class's override, so the activity
                        // closes even while an episode list is shown, instead of returning to the
                        // season list.
                        HDGO.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                if (response.isSuccessful())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                String res = response.body().string();
                                Log.e("result", res);
                                // The first response is only a wrapper page. Its iframe target is
                                // fetched next, and only responses after that are parsed as player
                                // pages.
                                if (first) //reverse redirect
                                {
                                    first = false;
                                    Reverse(res);
                                }
                                else
                                {
                                    // The "media: [" format is checked before the single-link
                                    // `file:"` format. A page with neither closes the activity.
                                    if (res.contains("media: ["))
                                    {
                                        Parse(res);
                                    }
                                    else
                                    {
                                        if (res.contains("file:\""))
                                        {
                                            ParseOld(res);
                                        }
                                        else
                                        {
                                            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
                                            HDGO.super.onBackPressed();
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("err", e.getMessage());
                            }
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(HDGO.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            HDGO.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    private void ParseOld(String res) //older page format with a direct file link
    {
        try
        {
            int index = res.indexOf("file:\"");
            String url = res.substring(index + 6);
            int end = url.indexOf(".mp4");
            url = url.substring(0, end) + ".mp4";

            VideoLauncher.Launch(this, url, PLAYER_NAME, null, ID);
            // The activity closes once the player is launched, because this format is a single
            // file.
            super.onBackPressed();
        }
        catch (Exception e)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    private void Reverse(String string)
    {
        try
        {
            // 19 is the length of the `<body><iframe src="` marker, so the substring starts at the
            // iframe URL itself.
            int index = string.indexOf("<body><iframe src=\"");
            String url = string.substring(index + 19);
            int end = url.indexOf("\"");
            url = url.substring(0, end);
            // A protocol-relative src such as "//host/path" gets "https:" so OkHttp accepts it.
            if (url.startsWith("//"))
            {
                url = "https:" + url;
            }
            HDGO_URI = url.trim();
            // The root is reset to the iframe URL because the season and episode query strings are
            // appended to it later.
            HDGO_ROOT = HDGO_URI;
            Get();
            Log.e("uri", HDGO_ROOT);
        }
        catch (Exception e)
        {
            Log.e("catch", e.getMessage());
        }
    }

    private void Parse(String string)
    {
        // An episode page still contains the season select, so EF forces playback instead of
        // listing it again. The flag is cleared after one use.
        if (EF)
        {
            ShowVideo(string);
            EF = false;
        }
        else
        {
            // A season select means a series. Without one, the page is a single video.
            if (string.contains("id=\"season\""))
            {
                if (ITEMS_TYPE.equals("s"))
                {
                    ParseSeasons(string);
                }
                else
                {
                    ParseEpisode(string);
                }
            }
            else
            {
                ShowVideo(string);
            }
        }
    }

    private void ParseEpisode(String string)
    {
        E_U = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int start = string.indexOf("id=\"episode\"");
        String section = string.substring(start);
        int end = section.indexOf("</select>");
        section = section.substring(0, end);
        int position = 0;

        while (section.contains("value=\""))
        {
            int index = section.indexOf("value=\"");
            String value = section.substring(index + 7);
            int quote = value.indexOf("\"");
            // quote + 2 skips the closing quote and the `>` after it. `value="3">Episode
            // 3</option>` gives value "3" and label "Episode 3".
            String label = value.substring(quote + 2);
            value = value.substring(0, quote);
            E_U.add(value);
            int lt = label.indexOf("<");
            // The section moves on to the `<` after the label, so each pass consumes one option
            // and the loop ends when none remain.
            section = label.substring(lt);
            label = label.substring(0, lt);
            // Shares its key with the write in the episode click handler: "h_" + FID, zero-based
            // season position, zero-based episode position.
            if (Sql.Seasons.get("h_" + FID, CHECKED_SEASON, Integer.toString(position)))
            {
                label = getResources().getString(R.string.eye) + " " + label;
            }
            labels.add(label);
            position++;
        }

        loadingView.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adopter);
    }

    private void ParseSeasons(String string)
    {
        S_U = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int start = string.indexOf("id=\"season\"");
        String section = string.substring(start);
        int end = section.indexOf("</select>");
        section = section.substring(0, end);
        // The option value is discarded. Seasons are requested by list position + 1, and S_U keeps
        // the labels for rebuilding the list on back.
        while (section.contains("value=\""))
        {
            int index = section.indexOf("value=\"");
            String value = section.substring(index + 7);
            int quote = value.indexOf("\"");
            String label = value.substring(quote + 2);
            value = value.substring(0, quote);
            int lt = label.indexOf("<");
            section = label.substring(lt);
            label = label.substring(0, lt);

            labels.add(label);
            S_U.add(label);
        }

        loadingView.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choos_season));
        ArrayAdapter<String> adopter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adopter);
    }

    private void ShowVideo(String string)
    {
        loadingView.setVisibility(View.GONE);
        try
        {
            int start = string.indexOf("media: [");
            String section = string.substring(start);
            // The URL list ends at the first "]", and each URL is delimited by single quotes.
            int end = section.indexOf("]");
            section = section.substring(0, end);
            final ArrayList<String> titles = new ArrayList<>();
            final ArrayList<String> urls = new ArrayList<>();

            while (section.contains("http"))
            {
                int index = section.indexOf("http");
                String url = section.substring(index);
                int quote = url.indexOf("'");
                section = url.substring(quote);
                url = url.substring(0, quote);
                urls.add(url);
                // Quality is read from the second path segment after "/video/". For example,
                // ".../video/abc/3/f.mp4" gives "3", which maps to 720p. Any other value gives an
                // empty title.
                int videoIndex = url.indexOf("/video/");
                String afterVideo = url.substring(videoIndex + 7);
                int slash = afterVideo.indexOf("/");
                String afterSlash = afterVideo.substring(slash + 1);
                int nextSlash = afterSlash.indexOf("/");
                afterSlash = afterSlash.substring(0, nextSlash);
                String quality = "";
                switch (afterSlash)
                {
                    case "1":
                        quality = getString(R.string._360p);
                        break;
                    case "2":
                        quality = getString(R.string._480p);
                        break;
                    case "3":
                        quality = getString(R.string._720p);
                        break;
                    case "4":
                        quality = getString(R.string._1080p);
                        break;
                }
                titles.add(quality);
            }

            // "0" asks the user, "1" takes the first URL and "2" the last. An empty list makes
            // urls.get throw, which the catch below turns into a toast and close.
            switch (Settings.Quality.GetQuality(this))
            {
                case "0":
                    new MaterialDialog.Builder(this)
                            .items(titles)
                            .title(R.string.mw_choose_quality)
                            .cancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // Cancelling closes the activity only for a single video. In
                                    // an episode list, the list stays.
                                    if (!hasEpisodes)
                                        HDGO.super.onBackPressed();
                                }
                            })
                            .itemsCallback(new MaterialDialog.ListCallback()
                            {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    String selected;
                                    selected = urls.get(which);
                                    Get302(selected);
                                }
                            })
                            .show();
                    break;
                case "1":
                    String selected = urls.get(0);
                    Get302(selected);
                    break;
                case "2":
                    String selected1 = urls.get(urls.size() - 1);
                    Get302(selected1);
                    break;
            }
        }
        catch (Exception e)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    private void Get302(String selected)
    {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content(R.string.getting_links)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        try
        {
            HttpURLConnection con;
            con = (HttpURLConnection) new URL(selected).openConnection();
            // Redirects are not followed, so a 302 Location target goes straight to the player.
            // Any other status plays the original URL.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
            con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
            con.setRequestProperty("Connection", "keep-alive");
            con.setRequestProperty("Host", Uri.parse(selected).getHost());
            con.setRequestProperty("Range", "bytes=0-");
            con.setRequestProperty("Referer", Uri.parse(selected).getScheme() + Uri.parse(selected).getHost());
            con.connect();


            if (con.getResponseCode() == 302)
            {
                String location = con.getHeaderField("Location");
                VideoLauncher.Launch(HDGO.this, location, PLAYER_NAME, null, ID);
            }
            else
            {
                VideoLauncher.Launch(HDGO.this, selected, PLAYER_NAME, null, ID);
            }
            dialog.dismiss();
            con.disconnect();
        }
        catch (Exception ex)
        {
            Toast.makeText(HDGO.this, R.string.error_while_getting_file, Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
            Log.e("ex", ex.getMessage());
            dialog.dismiss();
        }
    }

    private static String PLAYER_NAME;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        VideoLauncher.activityResult(requestCode, resultCode, data, ID);
        // After the player returns, a single video closes the activity, while a series stays on
        // its episode list.
        if (!hasEpisodes)
        {
            finish();
        }
    }
}
