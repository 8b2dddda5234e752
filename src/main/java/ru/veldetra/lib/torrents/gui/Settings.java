/*
 * Settings screen whose theme follows the "theme" extra. Its one SeekBar shows and stores the
 * per-source row cap that Search reads as torrentLimit, saving only when the user lets go of the
 * thumb.
 */
package ru.veldetra.lib.torrents.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;

import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.Helpers.Prefs;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry extras, and the theme is set before super.onCreate so the inflated
        // views use it.
        if (getIntent().getExtras().getBoolean("theme")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_torrent);

        setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SeekBar seekBar = (SeekBar)findViewById(R.id.torrents_count_selector);
        // Starts the bar at the stored cap.
        seekBar.setProgress(Prefs.Count.Get(this));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only on release rather than on every change; Search reads the value only
                // in onCreate, so it applies from the next search.
                int v = seekBar.getProgress();
                Prefs.Count.Set(Settings.this, v);
            }
        });
    }
    @Override
    public boolean onSupportNavigateUp(){
        // The Up arrow behaves like Back.
        super.onBackPressed();
        return true;
    }
}
