/*
 * Shows the settings menu: a list whose first four rows each open a separate settings screen, plus
 * menu actions that export, import or wipe the preferences named "Global". Export writes the whole
 * preference map with Java serialization to a fixed file under external storage. Import reads that
 * file back through openBackup, which only resolves listed classes, and copies each supported
 * value into a cleared editor. After a successful import or a reset, the app starts its launch
 * activity in a new task and ends the process. The theme is chosen from a stored string before the
 * activity is created.
 */
package net.pellato.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.pellato.Views.Settings.settings_1;
import net.pellato.Views.Settings.settings_2;
import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.Settings.settings_4;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class new_settings extends AppCompatActivity {

    /**
     * Class names that resolveClass accepts. Every class descriptor in the stream is checked,
     * superclasses included, so Number must be listed for Integer, Long and Float to load. HashMap
     * and HashSet allow the map itself and any set values.
     */
    private static final List<String> BACKUP_CLASSES = Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Float", "java.lang.Integer", "java.lang.Long");

    /**
     * Opens the backup file as an object stream that rejects any class name outside BACKUP_CLASSES
     * with InvalidClassException. The caller owns the returned stream and must close it.
     */
    private static ObjectInputStream openBackup(File src) throws IOException {
        final FileInputStream in = new FileInputStream(src);
        try {
        // The constructor reads the stream header, so a missing or short header throws here. The
        // catch then closes the file before rethrowing, so it is not left open.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!BACKUP_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in backup");
                return super.resolveClass(desc);
            }
        };
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the inflated views. A value
        // containing neither word keeps the default theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_settings);
        setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView lst = (ListView) findViewById(R.id.new_settings_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position maps straight to a screen, so the order of R.array.settings_list must
                // match: row 0 opens settings_1, row 3 opens settings_4, and any later row does
                // nothing.
                switch (i) {
                    case 0: {
                        Intent intent = new Intent(new_settings.this, settings_1.class);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(new_settings.this, settings_2.class);
                        startActivity(intent);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(new_settings.this, settings_3.class);
                        startActivity(intent);
                        break;
                    }
                    case 3: {
                        Intent intent = new Intent(new_settings.this, settings_4.class);
                        startActivity(intent);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
        ArrayAdapter<String> adopter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.settings_list));
        lst.setAdapter(adopter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action is checked in its own if, and the method always returns super's result,
        // including for these three items.
        int id = item.getItemId();
        if(id == R.id.export_settings){
            saveSettings();
        }
        if(id == R.id.import_settings){
            new MaterialDialog.Builder(this)
                    .content(R.string.settings_import_text)
                    .neutralText(R.string.yes)
                    .negativeText(R.string.no)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only a successful import restarts the app. On failure the dialog
                            // closes and the app keeps running with its current preferences.
                            if(loadSettings()){
                                Intent i1 = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i1);
                                finish();
                                // Ending the process after starting the launch intent makes the
                                // relaunched app start in a fresh process, which reads the
                                // restored preferences instead of values already held in memory.
                                System.exit(0);
                            }
                        }
                    })
                    .show();
        }
        if(id == R.id.reset_settings){
            new MaterialDialog.Builder(this)
                    .content(R.string.new_settings_clear_all_settings)
                    .neutralText(R.string.yes)
                    .negativeText(R.string.no)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                           // Clears every key in the "Global" preferences, then relaunches the
                           // same way as the import path.
                           SharedPreferences pref = getSharedPreferences("Global", Context.MODE_PRIVATE);
                           SharedPreferences.Editor SharedPreferencesEditor = pref.edit();
                           SharedPreferencesEditor.clear();
                           SharedPreferencesEditor.apply();
                           Intent i1 = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                           i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                           startActivity(i1);
                           finish();
                           System.exit(0);
                       }
                   })
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean saveSettings(){
        boolean res = false;
        ObjectOutputStream outStream = null;
        File sdCard = Environment.getExternalStorageDirectory();
        // The backup always goes to the fixed path PellaTo/Backup/PellaTo_Backup.khd under
        // external storage, replacing any earlier backup. The same path is what loadSettings
        // reads.
        File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Backup");
        dir.mkdirs();
        File dst = new File(dir, "PellaTo_Backup.khd");
        try {
            outStream = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref = getSharedPreferences("Global", Context.MODE_PRIVATE);
            // The whole preference map is written as one object, so loadSettings reads back
            // exactly one object.
            outStream.writeObject(pref.getAll());
            Toast.makeText(this, "Файл для восстановление настроек успешно создан. " +
                    "Файл находится по пути PellaTo/Backup/PellaTo_Backup.khd",
                    Toast.LENGTH_SHORT).show();
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Flush and close run whether or not the write succeeded. If the file could not be
            // opened, outStream stays null and this step is skipped.
            if (outStream != null)
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return res;
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen, returning to whatever started it.
        finish();
        return true;
    }

    /**
     * Returns true only when the file exists and the map is read and committed. A missing file
     * shows a toast and returns false, and any read error or rejected class is caught and also
     * returns false.
     */
    private boolean loadSettings(){
        boolean res = false;
        ObjectInputStream inStream = null;
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Backup");
        File src = new File(dir, "PellaTo_Backup.khd");
        if(src.exists()) {
            try {
                inStream = openBackup(src);
                SharedPreferences.Editor pref = getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
                // Clearing first makes the backup replace the current preferences rather than
                // merge with them. Nothing reaches storage until commit, so a failure below leaves
                // the stored preferences unchanged.
                pref.clear();
                // An InvalidClassException from openBackup's class filter surfaces here and is
                // caught as an IOException.
                Map<String, ?> entries = (Map<String, ?>) inStream.readObject();
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    Object v = entry.getValue();
                    String key = entry.getKey();

                    // Each value is restored with the typed putter matching its boxed class, e.g.
                    // an Integer 3 becomes putInt(key, 3). Values of any other class, such as a
                    // HashSet, match no branch and are not restored.
                    if (v instanceof Boolean)
                        pref.putBoolean(key, ((Boolean) v).booleanValue());
                    else if (v instanceof Float)
                        pref.putFloat(key, ((Float) v).floatValue());
                    else if (v instanceof Integer)
                        pref.putInt(key, ((Integer) v).intValue());
                    else if (v instanceof Long)
                        pref.putLong(key, ((Long) v).longValue());
                    else if (v instanceof String)
                        pref.putString(key, ((String) v));
                }
                // commit writes synchronously, so the data is stored before the caller restarts
                // the process.
                pref.commit();
                res = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inStream != null)
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        } else {
            Toast.makeText(this, "Файл для восстановление настроек не найдено. " +
                    "Проверьте существует ли файл PellaTo/Backup/PellaTo_Backup.khd",
                    Toast.LENGTH_LONG).show();
        }
        return res;
    }

}
