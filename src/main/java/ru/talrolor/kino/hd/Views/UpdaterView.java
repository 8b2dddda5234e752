/*
 * Shows the latest version's number, change notes and size, then downloads and hands the update
 * package to the system installer. onCreate fetches a JSON description and fills the screen,
 * storing the download URL and byte size in static fields. Each of the three button handlers
 * downloads the same target file into app-private storage, using a different source, and drives
 * one shared progress panel. On success, Install checks that the package has this app's name and
 * signatures before launching the installer. The static UPDATING flag blocks back and up
 * navigation while a download runs.
 */
package ru.talrolor.kino.hd.Views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class UpdaterView extends AppCompatActivity {

    /**
     * Download link from the "files" key of the version response, read by on_btn_click; it is
     * static, so it keeps its last value across activity instances.
     */
    private static String FILE_URL = "";
    /**
     * Expected package size from "update_size"; every progress callback divides by it instead of
     * the total Ion reports, and 0 means no size is known yet.
     */
    private static long TOTAL_SIZE = 0;
    /**
     * True from a download tap until failure; while set, back and up navigation only show a toast.
     */
    private static boolean UPDATING = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates views; a theme name containing
        // neither "White" nor "Dark" leaves the manifest theme in place.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        }
        else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater_view);

        //ACTION-BAR -- показываем кнопку назад
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.update));

        // Cleared on each launch because the static flag can outlive a previous instance that was
        // closed mid-download.
        UPDATING = false;

        // Cancelling this loading dialog closes the screen, so the user can leave while the
        // version request is still pending.
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .content(R.string.getting_information_from_server)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(true)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                        Toast.makeText(UpdaterView.this, R.string.cancelled_by_user, Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        md.show();

        // noCache forces a fresh version answer on every visit.
        Ion.with(UpdaterView.this)
                .load("http://updates.example/api/khd/version.php?t=1")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        md.dismiss();
                        if(e == null) {
                            try {
                                JSONObject obj = new JSONObject(result.getResult());

                                TextView v_n = (TextView) findViewById(R.id.version_name);
                                String version = obj.getString("version");
                                String n_v = "";
                                // The version must have at least three characters, and each of the
                                // first three becomes one dotted part: "123" gives "1.2.3". Only
                                // JSONException is caught, so a shorter string throws out of this
                                // callback.
                                n_v += version.substring(0, 1) + ".";
                                n_v += version.substring(1, 2) + ".";
                                n_v += version.substring(2, 3);
                                v_n.setText(n_v);

                                TextView w_n = (TextView) findViewById(R.id.whats_new);
                                w_n.setText(obj.getString("whats_new"));

                                // This must be filled in before on_btn_click is tapped, or that
                                // download uses the stale or empty value.
                                FILE_URL = obj.getString("files");

                                TextView v_s = (TextView) findViewById(R.id.version_size);
                                // update_size is read twice: once as a string parsed to long for
                                // display, and once as a long for progress. It must parse as a
                                // decimal long.
                                v_s.setText(humanReadableByteCount(Long.parseLong(obj.getString("update_size")), true));

                                TOTAL_SIZE = obj.getLong("update_size");
                            }
                            catch (JSONException e1) {
                                e1.printStackTrace();
                                Toast.makeText(UpdaterView.this, R.string.server_busy_try_again, Toast.LENGTH_SHORT).show();
                                // Calls the superclass directly to skip this class's override and
                                // close the screen without the UPDATING check.
                                UpdaterView.super.onBackPressed();
                            }
                        } else {
                            Toast.makeText(UpdaterView.this, R.string.server_busy_try_again, Toast.LENGTH_SHORT).show();
                            UpdaterView.super.onBackPressed();
                        }
                    }
                });

    }

    @Override
    public void onBackPressed() {
        if(UPDATING) {
            Toast.makeText(this, R.string.do_not_close_this_page_while_loading_update, Toast.LENGTH_SHORT).show();
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if(UPDATING) {
            Toast.makeText(this, R.string.do_not_close_this_page_while_loading_update, Toast.LENGTH_SHORT).show();
            // Returning false tells the support library the up navigation was not handled.
            return false;
        }
        else {
            finish();
            return true;
        }
    }

    private void Install(File file) {

        // A download that fails the signature check is not installed. The error text is set here,
        // the caller makes it visible, and the buttons return so the user can retry.
        if(!isSignedLikeThisApp(file)) {
            UPDATING = false;
            TextView txt3 = (TextView) findViewById(R.id.installing_text);
            txt3.setText(R.string.error_while_download_upd_file);
            findViewById(R.id.button_panel).setVisibility(View.VISIBLE);
            return;
        }

        // Builds a plain file URI first; below API 24 this is the URI the installer receives.
        Uri uri = Uri.parse("file://" + file.toString());

        Intent install = new Intent(Intent.ACTION_VIEW);

        // Grants read and write on the file URI to every activity that resolves a VIEW intent with
        // no data or type set.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Uri uris = uri;

        // From API 24 a content URI from FileProvider is used instead. getUriForFile throws unless
        // a provider with the authority packageName + ".provider" lists a path covering
        // files/Update.
        if(android.os.Build.VERSION.SDK_INT >= 24) {
            uris = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        } else {
            // The package installer reads the file:// URI as another app: readable by all, writable by this app alone.
            file.getParentFile().setExecutable(true, false);
            file.setReadable(true, false);
        }

        install.setDataAndType(uris, "application/vnd.android.package-archive");
        startActivity(install);

        // The updater closes as soon as the installer activity is started, so a successful path
        // never resets UPDATING here.
        finish();

    }

    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's package name and has a signature array exactly equal, in order, to the installed
     * app's. Any lookup failure yields false.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private boolean haveStoragePermission() {
        // Runtime permission checks apply only from API 23; older versions grant at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("Permission", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                Toast.makeText(this, R.string.try_file_system_permission, Toast.LENGTH_LONG).show();
                // Request code 1 is not otherwise read here. The method returns false at once, so
                // the tap that triggered the request does not start a download; the user has to
                // tap again after granting.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1); //your request code
                return false;
            }
        }
        else { //you dont need to worry about these stuff below api level 23
            Log.i("Permission", "You already have the permission");
            return true;
        }
    }

    /**
     * Starts a download from FILE_URL, as received from the version request. The three click
     * handlers share every step except the source URL.
     */
    public void on_btn_click(View view) {

        // Set before the permission check so navigation is blocked at once; the else branch clears
        // it again.
        UPDATING = true;

        final LinearLayout btn  = (LinearLayout) findViewById(R.id.button_panel);
        final TextView txt1     = (TextView) findViewById(R.id.progress);
        final TextView txt2     = (TextView) findViewById(R.id.progress_2);
        final TextView txt3     = (TextView) findViewById(R.id.installing_text);
        final LinearLayout lns  = (LinearLayout) findViewById(R.id.progress_panel);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        if(haveStoragePermission()) {
            // The app's own files: another app could swap a package left in shared storage before it is installed
            File out = new File(getFilesDir(), "Update");
            if(!out.exists())
                out.mkdirs();

            // Any earlier package is deleted first so Ion writes a fresh file to a fixed name.
            File out1 = new File(out, "app-release.apk");
            if(out1.exists())
                out1.delete();

            lns.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);

            // The progress panel replaces the buttons before the request starts, so the download
            // cannot be triggered twice from the screen.
            Ion.with(this)
                    .load(FILE_URL)
                    .noCache()
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(final long downloaded, long total) {
                            // Integer percent against the server-reported size: 2,500,000 of
                            // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25. With no known
                            // size it stays 0.
                            final long pr =  TOTAL_SIZE > 0 ? downloaded * 100 / TOTAL_SIZE : 0;

                            // Progress is reported off the UI thread, so view updates are posted
                            // back to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    txt2.setText(humanReadableByteCount(downloaded, true) + " из " + humanReadableByteCount(TOTAL_SIZE, true));
                                    txt1.setText(pr + "%");
                                    // The percent is converted from long to int through its
                                    // decimal string.
                                    progressBar.setProgress(Integer.parseInt(Long.toString(pr)));
                                }
                            });
                        }
                    })
                    .write(out1)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(final Exception e, final File file) {

                            // Completion is also routed through runOnUiThread before views are
                            // touched.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the flag is cleared and the buttons come back, so
                                    // another source can be tried.
                                    if(e != null) {
                                        UPDATING = false;
                                        txt3.setText(R.string.error_while_download_upd_file);
                                        txt3.setVisibility(View.VISIBLE);
                                        btn.setVisibility(View.VISIBLE);
                                    } else {
                                        // Install may finish the activity or show a signature
                                        // error; either way the status text is made visible
                                        // afterwards.
                                        Install(file);
                                        txt3.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
        }
        else {
            UPDATING = false;
            Toast.makeText(this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as on_btn_click, but it downloads from a fixed link instead of FILE_URL. Progress
     * still uses TOTAL_SIZE from the version request.
     */
    public void on_btn_g_click(View view) {

        UPDATING = true;

        final LinearLayout btn  = (LinearLayout) findViewById(R.id.button_panel);
        final TextView txt1     = (TextView) findViewById(R.id.progress);
        final TextView txt2     = (TextView) findViewById(R.id.progress_2);
        final TextView txt3     = (TextView) findViewById(R.id.installing_text);
        final LinearLayout lns  = (LinearLayout) findViewById(R.id.progress_panel);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        if(haveStoragePermission()) {
            File out = new File(getFilesDir(), "Update");
            if(!out.exists())
                out.mkdirs();

            File out1 = new File(out, "app-release.apk");
            if(out1.exists())
                out1.delete();

            lns.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);

            Ion.with(this)
                    .load("https://drive.google.com/uc?export=download&confirm=no_antivirus&id=YOUR_FILE_ID")
                    .noCache()
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(final long downloaded, long total) {
                            final long pr =  TOTAL_SIZE > 0 ? downloaded * 100 / TOTAL_SIZE : 0;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    txt2.setText(humanReadableByteCount(downloaded, true) + " из " + humanReadableByteCount(TOTAL_SIZE, true));
                                    txt1.setText(pr + "%");
                                    progressBar.setProgress(Integer.parseInt(Long.toString(pr)));
                                }
                            });
                        }
                    })
                    .write(out1)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(final Exception e, final File file) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(e != null) {
                                        UPDATING = false;
                                        txt3.setText(R.string.error_while_download_upd_file);
                                        txt3.setVisibility(View.VISIBLE);
                                        btn.setVisibility(View.VISIBLE);
                                    } else {
                                        Install(file);
                                        txt3.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
        }
        else {
            UPDATING = false;
            Toast.makeText(this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as on_btn_click, with a third fixed source URL; the file is saved under the same
     * name and checked by Install the same way.
     */
    public void on_btn_h_click(View view) {

        UPDATING = true;

        final LinearLayout btn  = (LinearLayout) findViewById(R.id.button_panel);
        final TextView txt1     = (TextView) findViewById(R.id.progress);
        final TextView txt2     = (TextView) findViewById(R.id.progress_2);
        final TextView txt3     = (TextView) findViewById(R.id.installing_text);
        final LinearLayout lns  = (LinearLayout) findViewById(R.id.progress_panel);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        if(haveStoragePermission()) {
            File out = new File(getFilesDir(), "Update");
            if(!out.exists())
                out.mkdirs();

            File out1 = new File(out, "app-release.apk");
            if(out1.exists())
                out1.delete();

            lns.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);

            Ion.with(this)
                    .load("https://github.com/example-user/pellato/raw/master/apk/app-release.apk")
                    .noCache()
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(final long downloaded, long total) {
                            final long pr =  TOTAL_SIZE > 0 ? downloaded * 100 / TOTAL_SIZE : 0;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    txt2.setText(humanReadableByteCount(downloaded, true) + " из " + humanReadableByteCount(TOTAL_SIZE, true));
                                    txt1.setText(pr + "%");
                                    progressBar.setProgress(Integer.parseInt(Long.toString(pr)));
                                }
                            });
                        }
                    })
                    .write(out1)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(final Exception e, final File file) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(e != null) {
                                        UPDATING = false;
                                        txt3.setText(R.string.error_while_download_upd_file);
                                        txt3.setVisibility(View.VISIBLE);
                                        btn.setVisibility(View.VISIBLE);
                                    } else {
                                        Install(file);
                                        txt3.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
        }
        else {
            UPDATING = false;
            Toast.makeText(this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats a byte count using base 1000 when si is true, otherwise base 1024, with one decimal
     * place.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Counts below one unit are printed as a whole number with only the byte suffix, so 999
        // with si yields "999" plus that suffix.
        if (bytes < unit) return bytes + " \u0411";
        // exp is the floor of log base unit: 1,500,000 with si gives log(1.5e6)/log(1000) ≈ 2.06,
        // so exp is 2. Since Long.MAX_VALUE is below 1000^7, exp stays within 1..6.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Picks the prefix character at exp-1 from a six-character string; in base-1024 mode an
        // "i" is appended.
        String pre = (si ? "\u041a\u041c\u0413\u0422\u041f\u0415" : "\u041a\u041c\u0413\u0422\u041fE").charAt(exp-1) + (si ? "" : "i");
        // The scaled value is 1,500,000 / 1000^2 = 1.5, printed as "1.5" under the default
        // locale's decimal separator, followed by the prefix and the byte suffix.
        return String.format("%.1f %s\u0411", bytes / Math.pow(unit, exp), pre);
    }
}
