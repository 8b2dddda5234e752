/*
 * Settings screen for the theme, the domain-check toggle, the update-check toggle and the download
 * service. Each control is loaded from stored settings in onCreate and writes back through its
 * listener as soon as it changes. The theme is applied before super.onCreate. After the first
 * callback, a theme selection stores the choice, relaunches the app's launch activity in a new
 * task and ends the process. The field HC is shared between onCreate and the theme listener, so
 * the spinner's first selection callback does not trigger that relaunch. onStart runs
 * MemoryCache.checkCache each time the screen becomes visible.
 */
package net.pellato.Views.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Downloaders;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_1 extends AppCompatActivity {

    SwitchCompat new_ver;
    Spinner THEMES;
    Spinner downloader;

    /**
     * Starts false and becomes true at the end of the theme listener's first run, so only later
     * selections store a theme and restart.
     */
    boolean HC = false;

    private PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so the inflated views use
        // that style; a stored value containing neither word leaves the theme declared for the
        // activity.
        if (Settings.Theme.GetTheme(this).contains("White"))
        {
            setTheme(R.style.AppTheme);

        }else if (Settings.Theme.GetTheme(this).contains("Dark"))
        {
            setTheme(R.style.AppDarkTheme_actionBar);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_1);
        setTitle(R.string.settings);
        // Index 0 of settings_list is this screen's subtitle; the other settings screens use
        // indexes 1 and 2.
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[0]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.check_domain_btn);
        // The listener is attached before setChecked, so restoring a stored true flips the switch
        // and writes the same value back; a stored false leaves it unchecked without a callback.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.DOMAIN_CHECK.set(settings_1.this, b);
            }
        });
        switchCompat.setChecked(Settings.DOMAIN_CHECK.get(this));

        new_ver = (SwitchCompat) findViewById(R.id.new_updater_button);
        if (new_ver != null) {
            new_ver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b == true) {
                        NewVersionSettings.Write(settings_1.this, true);
                    } else {
                        NewVersionSettings.Write(settings_1.this, false);
                    }
                }
            });
        }
        new_ver.setChecked(NewVersionSettings.Read(this));
        THEMES = (Spinner) findViewById(R.id.new_s_themes);
        THEMES.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first call comes from the initial selection and must not restart the app
                if (HC){
                    // Position 0 stores White and position 1 stores Dark, the same mapping used to
                    // restore the selection below; any other position stores nothing.
                    switch (i)
                    {
                        case 0:
                            Settings.Theme.SetTheme(settings_1.this, "White");
                            new MaterialDialog.Builder(settings_1.this).title(R.string.restrart).content(R.string.restart_for_set).neutralText(R.string.ok_button).show();
                            // NEW_TASK with CLEAR_TASK starts the launch activity on an emptied
                            // back stack, and System.exit then ends this process, so the app
                            // starts again reading the new theme.
                            Intent i1 = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                            i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i1);
                            finish();
                            System.exit(0);
                            break;
                        case 1:
                            Settings.Theme.SetTheme(settings_1.this, "Dark");
                            new MaterialDialog.Builder(settings_1.this).title(R.string.restrart).content(R.string.restart_for_set).neutralText(R.string.ok_button).show();
                            Intent j1 = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                            j1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(j1);
                            finish();
                            System.exit(0);
                            break;
                    }
                }
                HC = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The selection is set after the listener is attached; the callback this produces is the
        // first one, which HC absorbs.
        if (Settings.Theme.GetTheme(this).contains("White"))
        {
            THEMES.setSelection(0);
        }else if (Settings.Theme.GetTheme(this).contains("Dark"))
        {
            THEMES.setSelection(1);
        }

        //    Настройки загрузчика приложений

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Downloaders.Services(this));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter's positions follow the list from Downloaders.Services, so GetSelectedService
        // has to return an index into that same list.
        downloader = (Spinner) findViewById(R.id.new_downloaders);
        downloader.setAdapter(dataAdapter);
        downloader.setSelection(Downloaders.GetSelectedService(this));
        downloader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The list is fetched again and indexed by position, which relies on Services
                // returning the same order the adapter was built with.
                String service = Downloaders.Services(settings_1.this).get(arg2);
                Settings.DOWNLOADER_SERVICE.set(settings_1.this, service);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }


    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, including returning to this screen from another one, not only on
        // first creation.
        MemoryCache.checkCache(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes the screen; every value here was already saved by its listener.
        finish();
        return true;
    }

}
