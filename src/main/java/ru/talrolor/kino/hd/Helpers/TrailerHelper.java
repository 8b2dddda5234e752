package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.R;

public class TrailerHelper {

    /**
     * Plays a trailer. url is a YouTube video id ("abc123XYZ_-") or a YouTube link (youtu.be/ID,
     * youtube.com/watch?v=ID, /embed/ID, /v/ID). Settings.TRAILER_WITH_SETTINGS picks the app: 0
     * opens the YouTube app, and the browser when that app is missing; 1 opens the browser. Any
     * other link is taken as a video file and goes to the player through VideoLauncher.
     */
    public static void Launch(Activity activity, String url, String FilmName)
    {
        String id = YoutubeID(url);

        if (id == null) {
            VideoLauncher.Launch(activity, url, FilmName + " - трейлер", null, url);
            return;
        }

        if (Settings.TRAILER_WITH_SETTINGS.get(activity) == 0) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)));
                return;
            } catch (ActivityNotFoundException e) {
                // no YouTube app: the browser below plays it
            }
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The video id in a YouTube link, the value itself when it is a bare id, or null for any other
     * link.
     */
    private static String YoutubeID(String url)
    {
        String value = url.trim();
        String id = null;

        if (!value.contains("/") && !value.contains(":")) {
            id = value;
        } else {
            Uri uri = Uri.parse(value.startsWith("//") ? "https:" + value : value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();

            if (host.equals("youtu.be")) {
                id = uri.getLastPathSegment();
            } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
                String path = uri.getPath() == null ? "" : uri.getPath();
                if (path.startsWith("/watch"))
                    id = uri.getQueryParameter("v");
                else if (path.startsWith("/embed/") || path.startsWith("/v/"))
                    id = uri.getLastPathSegment();
            }
        }

        if (id == null)
            return null;

        // A bare id may still carry a query, e.g. "abc123?t=30".
        int cut = id.indexOf('?');
        if (cut >= 0)
            id = id.substring(0, cut);
        cut = id.indexOf('&');
        if (cut >= 0)
            id = id.substring(0, cut);

        return id.length() > 0 ? id : null;
    }
}
