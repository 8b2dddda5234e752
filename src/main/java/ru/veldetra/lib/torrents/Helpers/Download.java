/*
 * Saves a torrent file from a URL into a fixed folder under the public Downloads directory through
 * the system DownloadManager. Torrent first calls isStoragePermissionGranted and queues the
 * download only when it returns true. A denial asks for permission and ends the call, so the user
 * must trigger the download again after granting it.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v13.app.ActivityCompat;
import android.widget.Toast;

import java.io.File;

import ru.talrolor.kino.hd.R;

public class Download {

    /**
     * Joined to the public Downloads folder both when the folder is created and when the download
     * destination is set, so the two must agree.
     */
    private static final String PATH = "/PellaTo/Torrents";
    private static final String TAG = "123";

    /**
     * Returns true at once below API 23 or when write access is already held; otherwise it starts
     * the permission dialog with request code 1, shows a toast and returns false without waiting
     * for the user's answer.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                Toast.makeText(activity, R.string.accept_request_and_retry, Toast.LENGTH_LONG).show();
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Does nothing when permission is missing. FileName becomes both the notification title and
     * the last part of the saved path, e.g. "a.torrent" goes to
     * Downloads/PellaTo/Torrents/a.torrent.
     */
    public static void Torrent (String URL, Activity activity, String FileName){

        if(isStoragePermissionGranted(activity)) {
            // Must stay the same folder as the destination below, which resolves PATH under the
            // public Downloads folder (Android 10 and later take only a standard folder there).
            File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + PATH);

            // Creates any missing parent folders as well; the boolean result of mkdirs is not
            // checked.
            if (!direct.exists()) {
                direct.mkdirs();
            }

            DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri downloadUri = Uri.parse(URL);
            DownloadManager.Request request = new DownloadManager.Request(
                    downloadUri);

            // Allows Wi-Fi or mobile data but not roaming, so the download waits while the device
            // is roaming.
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(FileName)
                    .setDescription(activity.getString(R.string.downloading_torrent))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, PATH + "/" + FileName);

            // The download id that enqueue returns is dropped, so the download cannot be tracked
            // or cancelled from here later.
            mgr.enqueue(request);
        }

    }

}
