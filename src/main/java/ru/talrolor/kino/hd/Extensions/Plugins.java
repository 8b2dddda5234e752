/*
 * Lists installed plugins, lets the user uninstall one, and offers to add the MW plugin either
 * through the app store or by downloading and installing its package directly. onCreate fills
 * plguins_list from Launchers.checkMW, binds it to the list, and shows the empty view or the add
 * button depending on whether the plugin is present. Store and uninstall screens are opened with
 * startActivityForResult, so onActivityResult repeats the same check to refresh the list and
 * button. The direct path runs Download, which writes the package into app storage and hands it to
 * Install, which launches the system installer and closes this screen.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Screen state: the list view, the labels it shows, the placeholder shown when nothing is
 * installed, and the add button; the click listener reads plguins_list by position, so the list
 * and its adapter must stay in step.
 */
public class Plugins extends AppCompatActivity {
    ListView lst;
    ArrayList<String> plguins_list;
    RelativeLayout empty;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that inflated views and the
        // action bar pick it up; a theme value containing neither marker keeps the manifest
        // default.
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);

        //ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.plugins);

        //Arraylists
        plguins_list = new ArrayList<>();

        //Widgets
        empty = (RelativeLayout) findViewById(R.id.plugins_empty);
        lst = (ListView) findViewById(R.id.plugins_list_view);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The match is on the displayed text, so a tap does nothing unless the label
                    // loaded from R.string.plugin_mw is exactly this literal in the active locale.
                    switch (plguins_list.get(position))
                    {
                        case "Плагин MW" : {
                            // Asks the system to uninstall the plugin package; when that screen
                            // returns, onActivityResult rebuilds the list and shows the add button
                            // again if the package is gone.
                            Intent delIntent = new Intent(Intent.ACTION_DELETE);
                            delIntent.setData(Uri.parse("package:ru.veldetra.lib.mw"));
                            startActivityForResult(delIntent, 0);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, such as no activity handling the delete intent, is only
                    // printed, and the tap has no visible effect.
                    e.printStackTrace();
                }
            }
        });

        MemoryCache.checkCache(this);

        //Check plugins and add about...
        if(Launchers.checkMW(this))
        {
            plguins_list.add(getString(R.string.plugin_mw));
        }

        // With one label the adapter is bound and the placeholder hidden; with none no adapter is
        // set, so an earlier adapter would stay bound.
        if(plguins_list.size() > 0)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Plugins.this, android.R.layout.simple_list_item_1, plguins_list);
            empty.setVisibility(View.GONE);
            lst.setAdapter(adapter);
        }
        else
        {
            empty.setVisibility(View.VISIBLE);
        }

        //FAB
        fab = (FloatingActionButton)findViewById(R.id.fab);

        // The add button is offered only while the plugin is missing, which keeps the user from
        // adding it twice.
        if(Launchers.checkMW(Plugins.this))
        {
            fab.setVisibility(View.GONE);
        }
        else
        {
            fab.setVisibility(View.VISIBLE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(Plugins.this)
                        .title(R.string.plugins_add_dialog_title)
                        .items(R.array.plugins)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Only the first entry of R.array.plugins is acted on; any other
                                // choice closes the dialog with no effect.
                                switch (which)
                                {
                                    case 0 : {
                                        new MaterialDialog.Builder(Plugins.this)
                                                .title(R.string.plugins_services_dialog_title)
                                                .items(R.array.plugin_download_services)
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                        // Entry 0 of the services list opens the store page
                                                        // for the plugin; every other entry takes the direct
                                                        // download path.
                                                        if(which == 0) {
                                                            try {
                                                                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")), 0);
                                                            } catch (ActivityNotFoundException e) {
                                                                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")), 0);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            //Download
                                                            Download();
                                                        }
                                                    }
                                                })
                                                .show();
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
    }

    private void Download()
    {
        // A determinate progress dialog with a maximum of 100, so onProgress must report
        // percentages.
        final MaterialDialog md = new MaterialDialog.Builder(Plugins.this)
                .content(R.string.downloading)
                .progress(false, 100)
                .show();

        // Without permission the dialog is closed and nothing is downloaded; the user has to start
        // the download again after granting it.
        if(haveStoragePermission()) {
            // The app's own files: another app could swap a package left in shared storage before it is installed
            File directory = new File(getFilesDir(), "Update");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            final File file = new File(directory, "mw.apk");
            // Any file left from an earlier download is removed first, so the installer never sees
            // a partial or stale package.
            if (file.exists()) {
                file.delete();
            }

            Ion.with(this)
                    .load("https://files.example/apk/mw.apk")
                    .noCache()
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(final long downloaded, final long total) {
                            // Integer percentage, for example 512 bytes of 2048 gives 100 * 512 /
                            // 2048 = 25; the multiply happens first, so small fractions are not
                            // truncated to 0.
                            final long pr = 100 * downloaded / total;
                            Plugins.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Converts the long to an int through its decimal text; values
                                    // are at most 100 in normal progress, so they fit.
                                    md.setProgress(Integer.parseInt(Long.toString(pr)));
                                }
                            });
                        }
                    })
                    .write(file)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(final Exception e, final File file) {
                            // Ion may call back off the main thread, and dialogs, toasts and
                            // starting activities must run on it.
                            Plugins.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    md.dismiss();
                                    if (e != null) {
                                        Toast.makeText(Plugins.this, R.string.mw_plugin_load_error, Toast.LENGTH_LONG).show();
                                    } else {
                                        // The file passed here is the one Ion wrote, the same path
                                        // as the outer file.
                                        Install(file);
                                    }
                                }
                            });
                        }
                    });
        }
        else {
            md.dismiss();
            Toast.makeText(Plugins.this, R.string.try_fs_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned; on 23 and up a
     * missing grant shows a hint, asks for it with request code 1 and returns false straight away
     * without waiting for the answer.
     */
    private boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                Toast.makeText(Plugins.this, R.string.try_file_system_permission, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { return true; }
    }

    /**
     * Builds a view intent for the package, grants URI access to every app that can handle a plain
     * view intent, then starts the installer and closes this screen.
     */
    private void Install(File file) {
        Uri fileUri = Uri.parse("file://" + file.toString());
        Intent install = new Intent(Intent.ACTION_VIEW);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // CLEAR_TOP is set first with setFlags, which replaces all flags, so the grant flags must
        // be added after it.
        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Uri apkURI = fileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            // Wrap the file in a content:// URI using the FileProvider
            apkURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        } else {
            //Otherwise, set the URI to a direct file:// URI to trigger the install through the package installer,
            //which reads it as another app: readable by all, writable by this app alone.
            file.getParentFile().setExecutable(true, false);
            file.setReadable(true, false);
        }
        install.setDataAndType(apkURI, "application/vnd.android.package-archive");
        startActivity(install);
        // The screen closes after the installer starts, so the list reflects the new plugin only
        // when this screen is opened again.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Runs for every request code, after uninstalling or returning from the store page, and
     * repeats the plugin check from onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Check plugins and add about...
        plguins_list = new ArrayList<>();
        if(Launchers.checkMW(this))
        {
            plguins_list.add(getString(R.string.plugin_mw));
        }

        if(plguins_list.size() > 0)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Plugins.this, android.R.layout.simple_list_item_1, plguins_list);
            empty.setVisibility(View.GONE);
            lst.setAdapter(adapter);
        }
        else
        {
            empty.setVisibility(View.VISIBLE);
        }

        if(Launchers.checkMW(Plugins.this))
        {
            fab.setVisibility(View.GONE);
        }
        else
        {
            fab.setVisibility(View.VISIBLE);
        }
    }
}
