/*
 * Hands file downloads either to the platform DownloadManager or to an installed external download
 * app. Torrent.Get builds a DownloadManager request that saves under the given name in the public
 * Downloads folder, and enqueues it only when storage permission is held. Film.Get branches on the
 * string from Settings.DownloadMaster.GetDownloader: "0" enqueues a similar request, while "1" and
 * "2" open an external app's ".AEditor" screen with the URL. Downloaders.Check looks up which
 * package variant of each external app is installed. When none is, it sets the downloader back to
 * "0", so Film.Get's repeated call can take the DownloadManager branch.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import ru.talrolor.kino.hd.R;

public class Download {
    public static class Torrent
    {
        public static void Get(final Context context, final Uri uri, final String name)
        {
            // The receiver handles the first download-complete broadcast it receives, whichever
            // download that broadcast reports, then unregisters itself so it fires only once.
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                    context.unregisterReceiver(this);
                    Toast.makeText(ctxt, R.string.t_load_completed, Toast.LENGTH_SHORT).show();
                }
            };
            // Registration happens before enqueue, so a completion broadcast cannot arrive before
            // the receiver is listening.
            context.registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            DownloadManager dm = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The Referer header is set to the file's own URI.
            request.addRequestHeader("Referer", uri.toString());
            request.setTitle(name);
            request.setDescription(context.getString(R.string.torrent_downloading));
            // name serves both as the notification title and as the file name inside the shared
            // Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            request.setVisibleInDownloadsUi(true);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);



            // haveStoragePermission casts context to Activity, so this must be called with an
            // Activity. When permission is missing it has already raised the system request, and
            // this call gives up instead of waiting, so the download must be started again after
            // the user grants it.
            if(Storage.haveStoragePermission(context))
            {
                dm.enqueue(request);
            }
            else
            {
                // The receiver registered above is removed because no download was enqueued for
                // it.
                context.unregisterReceiver(onComplete);
                Toast.makeText(context, R.string.add_write_permisson_toast, Toast.LENGTH_SHORT).show();
            }


        }
    }

    public static class Film
    {
         public static void Get(final Context context, final String url)
         {
                final PackageManager pm = context.getPackageManager();
                String name = url.substring(url.lastIndexOf("/")).substring(1);

                // The three setting checks are separate ifs, not else-if, and any value other than
                // "0", "1" or "2" starts nothing.
                if(Settings.DownloadMaster.GetDownloader(context).equals("0"))
                {
                    Uri uri = Uri.parse(url);

                    BroadcastReceiver onComplete = new BroadcastReceiver() {
                        public void onReceive(Context ctxt, Intent intent) {
                            context.unregisterReceiver(this);
                            Toast.makeText(ctxt, R.string.f_load_completed, Toast.LENGTH_SHORT).show();
                        }
                    };
                    context.registerReceiver(onComplete,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    DownloadManager dm = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setTitle(name);
                    request.setDescription(context.getString(R.string.film_downloading));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    request.setVisibleInDownloadsUi(true);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                    dm.enqueue(request);
                }

                if(Settings.DownloadMaster.GetDownloader(context).equals("1"))
                {
                    // Check.DVGet returns "" when no variant is installed, so length()>1 separates
                    // a found package name from that empty result.
                    if(Downloaders.Check.DVGet(context).length()>1)
                    {

                        Intent DVGet = pm.getLaunchIntentForPackage(Downloaders.Check.DVGet(context));
                        // The launch intent is retargeted to the package's ".AEditor" activity,
                        // and the URL travels in EXTRA_TEXT.
                        DVGet.setClassName(Downloaders.Check.DVGet(context), Downloaders.Check.DVGet(context) + ".AEditor");
                        DVGet.putExtra(Intent.EXTRA_TEXT, url);
                        context.startActivity(DVGet);

                    }
                    else
                    {
                        // When nothing was found, Check.DVGet has just written "0" through
                        // SetDownloader, so this repeated call reads the setting again and can
                        // take the DownloadManager branch. The outer call then goes on to the "2"
                        // check.
                        Get(context,url);
                    }
                }

                if(Settings.DownloadMaster.GetDownloader(context).equals("2"))
                {
                    if(Downloaders.Check.ADM(context).length()>1)
                    {

                        Intent ADM = pm.getLaunchIntentForPackage(Downloaders.Check.ADM(context));
                        ADM.setClassName(Downloaders.Check.ADM(context), Downloaders.Check.ADM(context) + ".AEditor");
                        ADM.putExtra(Intent.EXTRA_TEXT, url);
                        context.startActivity(ADM);

                    }
                    else
                    {
                        // Same fallback as the "1" branch, relying on Check.ADM's reset of the
                        // setting to "0".
                        Get(context,url);
                    }
                }
         }
    }

    public static class Downloaders
    {
        public static class Check
        {
            /**
             * Tries three package names in order and returns the first one that has a launch
             * intent. If none is installed, it resets the downloader setting to "0" and returns
             * "", so calling it can change that setting.
             */
            public static String ADM(final Context context)
            {
                String PackageName = "";
                final PackageManager pm = context.getPackageManager();
                Intent ADM = pm.getLaunchIntentForPackage("com.dv.adm");
                if (ADM != null) {
                    PackageName = "com.dv.adm";
                }
                else if(pm.getLaunchIntentForPackage("com.dv.adm.old") != null)
                {
                    PackageName = "com.dv.adm.old";
                }
                else if(pm.getLaunchIntentForPackage("com.dv.adm.pay") != null)
                {
                    PackageName = "com.dv.adm.pay";
                }
                else
                {
                    Settings.DownloadMaster.SetDownloader(context, "0");
                }
                return PackageName;
            }
            public static String DVGet(final Context context)
            {
                String PackageName = "";
                final PackageManager pm = context.getPackageManager();
                Intent DVGet = pm.getLaunchIntentForPackage("com.dv.get");
                if (DVGet != null) {
                    PackageName = "com.dv.get";
                }
                else if(pm.getLaunchIntentForPackage("com.dv.get.old") != null)
                {
                    PackageName = "com.dv.get.old";
                }
                else if(pm.getLaunchIntentForPackage("com.dv.get.pro") != null)
                {
                    PackageName = "com.dv.get.pro";
                }
                else
                {
                    Settings.DownloadMaster.SetDownloader(context, "0");
                }
                return PackageName;
            }
        }

    }

}
