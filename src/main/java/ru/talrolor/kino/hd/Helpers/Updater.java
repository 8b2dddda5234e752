/*
 * Checks a remote JSON version number and, when it is newer than the installed app's version, asks
 * the user whether to update. Run makes an asynchronous OkHttp request on one shared static
 * client, reads the body on the callback thread, then compares versions and shows the dialog on
 * the UI thread. Accepting the dialog first checks the storage permission, then opens UpdaterView.
 * downloadUpdate sends FILE_URL to DownloadManager and registers a receiver that checks the
 * finished APK's signature before starting the package installer.
 */
package ru.talrolor.kino.hd.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.MainPage;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.UpdaterView;

public class Updater {
    public static void AddUser()
    {
    }
    /**
     * This is a non-static inner class, so building one needs an enclosing Updater instance.
     */
    public class UpdaterVK {
        public UpdaterVK(){}
        public List<Responses> responses;
    }
    /**
     * Also an inner class, holding two plain string fields.
     */
    public class Responses{
        public Responses()
        {

        }
        public String site;
        public String status;
    }
    /**
     * All members are static, so Update is used without creating an instance.
     */
    public static class Update {
        /**
         * Every Run call shares this one client and its connection pool.
         */
        private static final OkHttpClient client = new OkHttpClient();

        /**
         * The page must stay registered until the download finishes, because the receiver below
         * unregisters itself from it and then finishes it.
         */
        private static void downloadUpdate(final MainPage page)
        {

            // The target is fixed, for example "<public Downloads>/app-release.apk", so each
            // download reuses the same path.
            String DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            String enduser = "app-release.apk";
            final String FILE = DIR+enduser;
            final Uri uri = Uri.parse("file://" + FILE);
            final File file = new File(FILE);
            // Removing a leftover copy from an earlier run keeps the receiver from checking an old
            // APK at this path.
            if(file.exists())
            {
                try
                {
                    Log.e("fiels",file.toString()+"/");
                    // File.delete reports most failures by returning false, so only exceptions
                    // such as SecurityException reach the log below.
                    file.delete();
                }
                catch (Exception ex)
                {
                    Log.e("file",ex.getMessage()+"/");
                }
            }

            Log.e("FILE",FILE_URL);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(FILE_URL));
            request.setDescription(page.getString(R.string.update_is_downloading));
            request.setTitle(page.getString(R.string.app_name));
            request.setDestinationUri(uri);

            final DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);

            //set BroadcastReceiver to install app when .apk is downloaded
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                // This runs when a download-complete broadcast arrives. It checks the APK, then
                // launches the installer.
                public void onReceive(Context ctxt, Intent intent) {
                    // On a mismatch the APK is deleted and the receiver removed, so no installer
                    // opens and no later broadcast triggers this again.
                    if (!isSignedLikeInstalled(page, file)) {
                        Log.e("file", "downloaded package does not match the installed application");
                        file.delete();
                        page.unregisterReceiver(this);
                        return;
                    }
                    // The intent has no data yet. Here it only serves to find which activities
                    // handle ACTION_VIEW, so they can be granted access.
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    List<ResolveInfo> resInfoList =
                            page.getPackageManager()
                                    .queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);

                    // Each matching package gets read and write access to the file URI before the
                    // installer is launched.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        page.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri uris = uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uris = FileProvider.getUriForFile(
                                page,
                                page.getApplicationContext().getPackageName() + ".provider",
                                file);
                    }
                    // This MIME type routes the intent to the package installer.
                    install.setDataAndType(uris,
                            "application/vnd.android.package-archive");
                    page.startActivity(install);

                    // The receiver must be removed before finish, because registering it tied its
                    // lifetime to this activity.
                    page.unregisterReceiver(this);
                    page.finish();
                }
            };
            //register receiver for when .apk download is compete
            page.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        /**
         * This holds the APK address that downloadUpdate passes to DownloadManager. It must be set
         * before that method runs.
         */
        private static String FILE_URL;
        /**
         * This returns true only when the archive parses, carries at least one signature and has
         * this app's package name, and its signatures equal the installed ones. Any exception
         * counts as false.
         */
        private static boolean isSignedLikeInstalled(Context c, File apk) {
            try {
                PackageManager pm = c.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || !c.getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
                // Arrays.equals compares element by element, so the count and order of signatures
                // must also match.
                return Arrays.equals(archive.signatures, installed.signatures);
            } catch (Exception ex) {
                return false;
            }
        }
        /**
         * On API 23 and up, a missing grant triggers an asynchronous request with code 1 and
         * returns false at once. The user's answer comes later through the activity, so the caller
         * has to try again. Below 23 the permission is granted at install time, so this returns
         * true.
         */
        private static boolean haveStoragePermission(Context c) {

            final Activity page = (Activity)c;
            boolean result = true;
            if (Build.VERSION.SDK_INT >= 23) {
                if (page.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission","You have permission");
                } else {
                    Log.e("Permission error","You have asked for permission");
                    ActivityCompat.requestPermissions(page, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    //you dont have permission
                    result = false;
                }
            } else {
                //you already have the permission, just go ahead.
                Log.i("Permission","You already have the permission");
            }
            return result;
        }



        /**
         * The context must be an Activity, otherwise the cast throws ClassCastException. The
         * method returns at once and any dialog appears later.
         */
        public static void Run(Context c)
        {
            final Activity page = (Activity)c;

            Request request = new Request.Builder()
                    .url("https://raw.githubusercontent.com/sample-dev/sample-repo/master/api/version.json")
                    .build();
            // OkHttp runs these callbacks on a background thread, not the UI thread.
            client.newCall(request).enqueue(new Callback() {
                // Network failures are ignored, so the user sees no dialog or message.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // This sets the statistics flag on any response, successful or not.
                    if(!Settings.statistics_user_info.Get(page))
                    {
                         Settings.statistics_user_info.Set(page,true);

                    }
                    if (response.isSuccessful()) {
                        try {
                            // read the body here, network reads are not allowed on the UI thread
                            final String body = response.body().string();

                            // Dialogs and package lookups touch the UI, so this work is posted to
                            // the main thread.
                            page.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PackageInfo pInfo = page.getPackageManager().getPackageInfo(page.getPackageName(), 0);
                                        String version = pInfo.versionName;

                                        // Dots are removed and the rest read as one integer. For
                                        // example "1.2.3" becomes 123, and a JSON body {"v":124}
                                        // then counts as newer. A versionName that is not numeric
                                        // throws, and the catch below handles it.
                                        version = version.replace(".", "");
                                        int VER = Integer.parseInt(version);
                                        int value = new JSONObject(body).getInt("v");
                                        // The dialog appears only when the user setting allows it
                                        // and the remote number is strictly greater. An equal
                                        // number gives no prompt.
                                        if (NewVersionSettings.Read(page) && VER < value) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(page);
                                            builder.setTitle(R.string.update_title);

                                            builder.setMessage(R.string.updater_is_availabe);
                                            builder.setPositiveButton(R.string.updater_ok_button, new DialogInterface.OnClickListener() {


                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    // Without the permission, only the system request is
                                                    // shown, and the user must accept the dialog again
                                                    // on a later check.
                                                    if(haveStoragePermission(page))
                                                    {
                                                        Intent intent = new Intent(page, UpdaterView.class);
                                                        page.startActivity(intent);
                                                    }
                                                }
                                            });
                                            // A null listener means the negative button just
                                            // dismisses the dialog.
                                            builder.setNegativeButton(R.string.updater_no_button, null);
                                            builder.setCancelable(true);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();

                                        }
                                    } catch (final Exception ex) {
                                        // Failures in package lookup, number parsing or JSON
                                        // parsing end up here, so no dialog is shown.
                                        Log.e("EX", ex.getMessage() + "// updater error");
                                    }
                                }
                            });
                        } catch (final Exception ex) {
                        }
                    } else {
                        // Closing the unsuccessful response releases its connection back to the
                        // shared client.
                        response.close();
                    }
                }

            });
        }
    }
}
