/*
 * Settings screen for grid column counts, several on/off switches, the default list type and the
 * default top-bar page. Each control is wired in onCreate in the same order: attach the listener,
 * then restore the stored value, so restoring may pass through the listener and write the same
 * value back. The column fields save on every keystroke. An empty field stores 0, and a stored 0
 * is shown as an empty field, so 0 means not set. Turning notifications on also calls Alarm.Start.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Notification.Alarm;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_2 extends AppCompatActivity {

    TextInputEditText portrait;
    TextInputEditText land;

    private boolean HC = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it.
        if (Settings.Theme.GetTheme(this).contains("White"))
        {
            setTheme(R.style.AppTheme);

        }else if (Settings.Theme.GetTheme(this).contains("Dark"))
        {
            setTheme(R.style.AppDarkTheme_actionBar);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Index 1 of settings_list is this screen's subtitle.
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[1]);
        setTitle(R.string.settings);


        portrait = (TextInputEditText) findViewById(R.id.settings_portrait_grid_columns);
        portrait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke stores the whole field. For example, typing 3 and then 4 stores 3
                // and then 34, and deleting both stores 0.
                if (charSequence.length() > 0)
                {
                    Settings.GRID_COLUMS.set(settings_2.this, Integer.parseInt(charSequence.toString()));
                }else {
                    Settings.GRID_COLUMS.set(settings_2.this, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // setText here fires the watcher above, so restoring a value also stores it again; 0
        // becomes an empty field, which the watcher stores as 0.
        int c1 = Settings.GRID_COLUMS.get(this);
        if (c1 == 0)
        {
            portrait.setText("");
        }else {
            portrait.setText(Integer.toString(c1));
        }

        land = (TextInputEditText) findViewById(R.id.settings_landscape_grid_columns);
        land.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule as the portrait field, stored under the landscape key.
                if (charSequence.length() > 0)
                {
                    Settings.GRID_COLUMS_LAND.set(settings_2.this, Integer.parseInt(charSequence.toString()));
                }else {
                    Settings.GRID_COLUMS_LAND.set(settings_2.this, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        int c = Settings.GRID_COLUMS_LAND.get(this);
        if (c == 0)
        {
            land.setText("");
        }else {
            land.setText(Integer.toString(c));
        }

        //    Тумблер бета-поиска
        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.beta_search_btn);
        // Each switch below follows one pattern: listener first, then setChecked from storage. A
        // stored true therefore triggers the listener once during onCreate, and a stored false
        // does not.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.BETA_SEARCH.set(settings_2.this, b);
            }
        });
        switchCompat.setChecked(Settings.BETA_SEARCH.get(this));

        //     Тумблер камрипов
        SwitchCompat camrip = (SwitchCompat) findViewById(R.id.new_camrip_button);
        camrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.CAMRIP_SETTINGS.set(settings_2.this, b);
            }
        });
        camrip.setChecked(Settings.CAMRIP_SETTINGS.get(this));


        // Выключатель картинок
        SwitchCompat disableimages = (SwitchCompat) findViewById(R.id.disable_images_btn);
        disableimages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The toast also appears when setChecked below restores a stored true, because
                // that flips the switch and calls this listener.
                Settings.DISABLE_IMAGES.set(settings_2.this, b);
                Toast.makeText(settings_2.this, R.string.changes_work_after_restart, Toast.LENGTH_SHORT).show();
            }
        });
        disableimages.setChecked(Settings.DISABLE_IMAGES.get(this));

        //    Тумблер уведомлений
        SwitchCompat notifications = (SwitchCompat) findViewById(R.id.notifications_toggle);
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Switching off only stores false. Alarm.Start runs for every true, including the
                // one produced when setChecked below restores a stored true.
                Settings.NOTIFICATIONS_STATE.set(settings_2.this, b);
                // Turning notifications on starts the episode poll (Alarm -> NotificationReceiver).
                if (b) Alarm.Start(settings_2.this);
            }
        });
        notifications.setChecked(Settings.NOTIFICATIONS_STATE.get(this));

        //    Установка дефолтного типа листов
        Spinner lst_type = (Spinner) findViewById(R.id.new_list_items_type_setting);
        lst_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The stored value is the array entry's text, not its index; the switch below maps
                // the two known strings back to positions 0 and 1.
                String lst_type = getResources().getStringArray(R.array.new_items_list_types_array)[i];
                Settings.DEFAULT_NEW_LIST_TYPE.set(settings_2.this, lst_type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Any other stored string leaves the spinner's selection unchanged.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Список":
                lst_type.setSelection(0);
                break;
            case "Сетка":
                lst_type.setSelection(1);
                break;
        }
        //    Установка дефолтной страницы топбара

        Spinner topbar_page = (Spinner) findViewById(R.id.new_topbar_items_settings);
        topbar_page.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The top-bar page is stored as the raw position, so reordering that spinner's
                // entries changes which page a saved number refers to.
                Settings.DEFAULT_TOPBAR_PAGE.set(settings_2.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        topbar_page.setSelection(Settings.DEFAULT_TOPBAR_PAGE.get(this));


    }
    @Override
    public void onStart(){
        super.onStart();
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
