/*
 * Chooses how a film is downloaded. Services lists the system downloader plus whichever of six
 * external download apps are installed. Download reads the stored downloader name from Settings
 * and either sends the URL to that app through an explicit intent or queues it in the system
 * DownloadManager. GetSelectedService maps the stored name back to its position in the Services
 * list. Every external-app path falls back to the system DownloadManager when the app is missing
 * or starting it throws, so the Services labels and the Download case labels must stay identical
 * strings.
 */
package com.pellato.filmix.Helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Downloaders {

    // Список поддерживаемых дователей
    public static ArrayList<String> Services(Context context) {
        ArrayList<String> _return = new ArrayList<>();

        // The system entry is added unconditionally and first, so it is always at index 0
        // regardless of which apps are installed.
        _return.add("Системный");
        PackageManager pm = context.getPackageManager();
        // Each probe relies on getPackageInfo throwing NameNotFoundException for an absent
        // package; the catch swallows it and that label is left out. Block order fixes list order,
        // so an app's index shifts with what else is installed.
        try {
            PackageInfo info = pm.getPackageInfo("com.dv.get", 0);
            if (info != null) {
                _return.add("DVGet");
            }
        } catch (Exception ignore) {
        }

        try {
            PackageInfo info = pm.getPackageInfo("com.dv.get.old", 0);
            if (info != null) {
                _return.add("DVGet Holo");
            }
        } catch (Exception ignore) {
        }
        try {
            PackageInfo info = pm.getPackageInfo("com.dv.get.pro", 0);
            if (info != null) {
                _return.add("DVGet Pro");
            }
        } catch (Exception ignore) {
        }


        try {
            PackageInfo info = pm.getPackageInfo("com.dv.adm", 0);
            if (info != null) {
                _return.add("ADM");
            }
        } catch (Exception ignore) {
        }
        try {
            PackageInfo info = pm.getPackageInfo("com.dv.adm.old", 0);
            if (info != null) {
                _return.add("ADM Holo");
            }
        } catch (Exception ignore) {
        }
        try {
            PackageInfo info = pm.getPackageInfo("com.dv.adm.pay", 0);
            if (info != null) {
                _return.add("ADM Pro");
            }
        } catch (Exception ignore) {
        }

        // For example, with only com.dv.adm installed the result is [Системный, ADM], which puts
        // ADM at index 1 rather than the 4 it has when every app is present.
        return _return;

    }

    /**
     * Starts a download of URL, saved under a name derived from FILM_NAME, using the downloader
     * chosen in Settings.
     */
    public static void Download(Context context, String URL, String FILM_NAME) {

        // The name is passed through Text.cyrilicToLatin and then gets an .mp4 suffix unless it
        // already ends with one. The check is case-sensitive, so "Film" becomes "Film.mp4" while
        // "Film.MP4" becomes "Film.MP4.mp4".
        FILM_NAME = Text.cyrilicToLatin(FILM_NAME);
        FILM_NAME += FILM_NAME.endsWith(".mp4") ? "" : ".mp4";

        // One intent serves whichever external-app case runs; the system case never uses it.
        Intent down = new Intent(Intent.ACTION_VIEW);

        // The stored value is matched against the exact labels produced by Services; a value
        // matching no case starts nothing, since there is no default branch.
        switch (Settings.DOWNLOADER_SERVICE.get(context)) {
            case "Системный": {
                StartSystemService(context, URL, FILM_NAME);
                break;
            }
            case "DVGet": {
                try {
                    // If the app is not installed, Check is false and the system downloader runs.
                    // The same fallback runs in the catch when building or starting the intent throws.
                    if (Package.Check(context, "com.dv.get")) {
                        down.setPackage("com.dv.get");
                        // The explicit component is the AEditor activity inside the chosen
                        // package. The URL goes in EXTRA_TEXT, and the same file name is put under
                        // three different extra keys.
                        down.setClassName("com.dv.get", "com.dv.get.AEditor");
                        down.putExtra(Intent.EXTRA_TEXT, URL);
                        down.putExtra("com.android.extra.filename", FILM_NAME);
                        down.putExtra("filename", FILM_NAME);
                        down.putExtra(Intent.EXTRA_TITLE, FILM_NAME);
                        context.startActivity(down);
                    } else {
                        StartSystemService(context, URL, FILM_NAME);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, FILM_NAME);
                }
                break;
            }
            // The remaining cases repeat the DVGet steps with their own package name, including
            // both fallbacks to the system downloader.
            case "DVGet Holo": {
                try {
                    if (Package.Check(context, "com.dv.get.old")) {
                        down.setPackage("com.dv.get.old");
                        down.setClassName("com.dv.get.old", "com.dv.get.old.AEditor");
                        down.putExtra(Intent.EXTRA_TEXT, URL);
                        down.putExtra("com.android.extra.filename", FILM_NAME);
                        down.putExtra("filename", FILM_NAME);
                        down.putExtra(Intent.EXTRA_TITLE, FILM_NAME);
                        context.startActivity(down);
                    } else {
                        StartSystemService(context, URL, FILM_NAME);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, FILM_NAME);
                }
                break;
            }
            case "DVGet Pro": {
                try {
                    if (Package.Check(context, "com.dv.get.pro")) {
                        down.setPackage("com.dv.get.pro");
                        down.setClassName("com.dv.get.pro", "com.dv.get.pro.AEditor");
                        down.putExtra(Intent.EXTRA_TEXT, URL);
                        down.putExtra("com.android.extra.filename", FILM_NAME);
                        down.putExtra("filename", FILM_NAME);
                        down.putExtra(Intent.EXTRA_TITLE, FILM_NAME);
                        context.startActivity(down);
                    } else {
                        StartSystemService(context, URL, FILM_NAME);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, FILM_NAME);
                }
                break;
            }
            case "ADM": {
                try {
                    if (Package.Check(context, "com.dv.adm")) {
                        down.setPackage("com.dv.adm");
                        down.setClassName("com.dv.adm", "com.dv.adm.AEditor");
                        down.putExtra(Intent.EXTRA_TEXT, URL);
                        down.putExtra("com.android.extra.filename", FILM_NAME);
                        down.putExtra("filename", FILM_NAME);
                        down.putExtra(Intent.EXTRA_TITLE, FILM_NAME);
                        context.startActivity(down);
                    } else {
                        StartSystemService(context, URL, FILM_NAME);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, FILM_NAME);
                }
                break;
            }
            case "ADM Holo": {
                try {
                    if (Package.Check(context, "com.dv.adm.old")) {
                        down.setPackage("com.dv.adm.old");
                        down.setClassName("com.dv.adm.old", "com.dv.adm.old.AEditor");
                        down.putExtra(Intent.EXTRA_TEXT, URL);
                        down.putExtra("com.android.extra.filename", FILM_NAME);
                        down.putExtra("filename", FILM_NAME);
                        down.putExtra(Intent.EXTRA_TITLE, FILM_NAME);
                        context.startActivity(down);
                    } else {
                        StartSystemService(context, URL, FILM_NAME);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, FILM_NAME);
                }
                break;
            }
            case "ADM Pro": {
                try {
                    if (Package.Check(context, "com.dv.adm.pay")) {
                        down.setPackage("com.dv.adm.pay");
                        down.setClassName("com.dv.adm.pay", "com.dv.adm.pay.AEditor");
                        down.putExtra(Intent.EXTRA_TEXT, URL);
                        down.putExtra("com.android.extra.filename", FILM_NAME);
                        down.putExtra("filename", FILM_NAME);
                        down.putExtra(Intent.EXTRA_TITLE, FILM_NAME);
                        context.startActivity(down);
                    } else {
                        StartSystemService(context, URL, FILM_NAME);
                    }
                } catch (Exception e) {
                    StartSystemService(context, URL, FILM_NAME);
                }
                break;
            }
        }

    }

    /**
     * Queues the file in the system DownloadManager and shows a toast on the first download-complete
     * broadcast the receiver gets, then unregisters it.
     */
    private static void StartSystemService(final Context context, String Url, String file) {
        // DownloadManager.Request accepts only http and https URIs and throws
        // IllegalArgumentException for any other scheme.
        Uri uri = Uri.parse(Url);
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Unregistering goes through the captured outer context because that is the
                // context the receiver was registered on; ctxt is only used for the toast.
                context.unregisterReceiver(this);
                Toast toast = Toast.makeText(ctxt, R.string.f_load_completed, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
        // Registration happens before enqueue, so a completion broadcast cannot arrive while no
        // receiver is listening.
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(file);
        request.setDescription(context.getString(R.string.film_downloading));
        // The file lands in the public Downloads directory under the converted name, e.g.
        // Downloads/Film.mp4.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
        request.setVisibleInDownloadsUi(true);
        // The two flags are OR-ed, so either mobile data or Wi-Fi may carry the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        downloadManager.enqueue(request);
    }

    /**
     * Returns the position of the stored downloader name in the current Services list, or -1 when
     * that name is absent, e.g. a stored "ADM" after ADM was uninstalled. Any exception while
     * building the list or reading the setting yields 1.
     */
    public static Integer GetSelectedService(Context c) {
        Integer _settings;
        try {
            final ArrayList<String> DOWNLOADERS = Services(c);
            _settings = DOWNLOADERS.indexOf(Settings.DOWNLOADER_SERVICE.get(c));
        } catch (Exception e) {
            _settings = 1;
        }
        return _settings;
    }

}
