/*
 * Shows the app's About screen: the installed version name, links that open web pages through
 * WebLauncher, a share chooser, and screens for support and donations. Two buttons fetch remote
 * data. The plans button loads a JSON plan note with Ion and shows it in a dialog. The update
 * button fetches a JSON version number with OkHttp, compares it with the installed version, and
 * may offer to open UpdaterView. Each request first shows an indeterminate progress dialog, and
 * its callback closes it.
 */
package com.pellato.filmix.Views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.WebLauncher;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.UpdaterView;

/**
 * The public on_*_click(View) methods have the signature Android requires for onClick handlers
 * declared in a layout.
 */
public class About extends AppCompatActivity {
    /**
     * This one OkHttp client serves every update check started from this activity instance.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * The installed version name, read in onCreate. It stays null if the package lookup fails.
     */
    private String APP_VERSION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so the chosen style applies
        // to the inflated views. A theme value containing neither White nor Dark keeps the
        // activity's default theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        }
        else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Flag 0 asks for the basic package info only, which already includes versionName.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
            TextView v = (TextView) findViewById(R.id.app_version);
            // The version resource is used as a format string, so its placeholder receives the
            // name, for example 1.2.3.
            v.setText(String.format(getString(R.string.version), APP_VERSION));

        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version label keeps its layout text and the
            // trace is printed.
            e.printStackTrace();
        }

        setTitle(R.string.about);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // finish closes the screen, and the super call still returns the framework's result.
        finish();
        return super.onSupportNavigateUp();
    }
    public void on_plans_click(View v){
        Plans();

    }
    /**
     * Downloads the plans JSON with noCache, so each click sees the current file. A true status
     * shows the version and plan in a dialog. A false status shows a no-new-plans toast. A network
     * or JSON error shows the not-downloaded toast.
     */
    private void Plans(){
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.downloading_plans)
                .show();
        Ion
                .with(this)
                .load("https://updates.example/api/plans.json")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // e is null only when the request succeeded, so only then does result hold
                        // the body string.
                        if(e == null){
                            String res  = result.getResult();
                            try {
                                JSONObject object = new JSONObject(res);
                                // getBoolean and getString throw on missing or mistyped keys, and
                                // the catch below turns that into the not-downloaded toast.
                                boolean status = object.getBoolean("status");
                                if(status) {
                                    String version = object.getString("version");
                                    String plan = object.getString("plan");
                                    // The title uses replace rather than format, so every literal
                                    // %s in the resource becomes the version string. For example,
                                    // version 7 puts 7 wherever %s appears.
                                    new MaterialDialog.Builder(About.this)
                                            .title(getResources().getString(R.string.version_of_plan).replace("%s", version))
                                            .content(plan)
                                            .negativeText(R.string.ok_button).show();
                                }
                                else {
                                    Toast.makeText(About.this, R.string.we_are_not_have_new_plans, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception exx){
                                Toast.makeText(About.this, R.string.plans_not_downloaded, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(About.this, R.string.plans_not_downloaded, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both the success and error branches, so the progress dialog
                        // closes on every path through the callback.
                        md.dismiss();
                    }
                });
    }
    public void on_4pda_click(View v){
        WebLauncher.Open(this, "http://4pda.ru/forum/index.php?showtopic=787648");
    }
    /**
     * ACTION_SEND with type text/plain lets any app that accepts plain text receive the subject
     * and body. The chooser lets the user pick one of them.
     */
    public void on_share_click(View v){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.share_app_text);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
    }
    public void on_web_click(View v){
        WebLauncher.Open(this, "http://app-site.example");

    }
    public void on_update_click(View v){
        // Compares the server's version number with the installed one. The request is enqueued, so
        // OkHttp calls back off the main thread, and every UI change below is posted back with
        // runOnUiThread.
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .content(R.string.checking_for_updates)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();
        // Captured as a plain Activity so the nested anonymous callbacks can reach it.
        final Activity about = this;
        Request request = new Request.Builder()
                .url("https://updates.example/api/version.json")
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                // A failed request only closes the progress dialog; no message is shown to the
                // user.
                about.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isShowing keeps the dismiss call from acting on a dialog that is already
                        // closed.
                        if(md.isShowing()){ md.dismiss();}
                    }
                });

            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                about.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(md.isShowing()){ md.dismiss();}
                    }
                });
                // Sets statistics_user_info to true the first time any response arrives, whether
                // or not the response succeeded.
                if (!Settings.statistics_user_info.Get(about)){
                    Settings.statistics_user_info.Set(about, true);
                }
                if (response.isSuccessful()) {
                    try{
                        // string() reads the whole body. Doing it here keeps network I/O off the
                        // main thread, and the Runnable only receives the finished text.
                        final String body = response.body().string();
                        about.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // Versions are compared as integers with the dots removed
                                    final int VER = Integer.parseInt(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName.replace(".", ""));
                                    // For example, installed 1.2.3 becomes 123. A body of
                                    // {"v":124} gives 124, so 123 < 124 and the update dialog
                                    // opens. A value of 123 or less shows the no-updates toast
                                    // instead.
                                    final int value = new JSONObject(body).getInt("v");
                                    // When NewVersionSettings.Read returns false, neither the
                                    // dialog nor the toast is shown.
                                    if (NewVersionSettings.Read(about)) {
                                        if (VER < value) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(about);
                                            builder.setTitle(R.string.update_title);
                                            builder.setMessage(R.string.updater_is_availabe);
                                            builder.setPositiveButton(R.string.updater_ok_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    // UpdaterView opens only if storage permission is
                                                    // already granted. Otherwise the tap just closes the
                                                    // dialog.
                                                    if (Storage.haveStoragePermission(about)) {
                                                        final Intent intent = new Intent(about, UpdaterView.class);
                                                        about.startActivity(intent);
                                                    }
                                                }
                                            });

                                            // A null listener makes the No button simply dismiss
                                            // the dialog.
                                            builder.setNegativeButton(R.string.updater_no_button, null);
                                            builder.setCancelable(true);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                        else {
                                            Toast.makeText(about, R.string.not_updates, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                catch (Exception ex){
                                    // Version parsing, JSON and package errors are only logged
                                    // under the EX tag, so the user sees nothing.
                                    Log.e("EX", ex.getMessage()+"// updater error");
                                }
                            }
                        });
                    }
                    catch (Exception ex){

                    }
                }
                else {
                    // The body of an unsuccessful response is closed without being read, which
                    // releases the connection.
                    response.body().close();
                }
            }
        });
    }
    public void on_history_click(View view) {
        // History and FAQ pages are opened through WebLauncher on the app's site, like the other
        // link buttons.
        WebLauncher.Open(this, "http://app-site.example/whats_new");
    }
    public void on_faq_click(View view) {
        WebLauncher.Open(this, "http://app-site.example/faq");

    }

    public void on_email_click(View view) {
        // Opens the Support screen. The Intent carries no extras.
        Intent intent = new Intent(this, Support.class);
        startActivity(intent);
    }

    public void on_donate_click(View view) {
        // Opens the Donate screen with a plain Intent and no extras.
        final Intent intent = new Intent(this, Donate.class);
        startActivity(intent);
    }
}
