package ru.talrolor.kino.hd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fedorvlasov.lazylist.MemoryCache;

import java.util.Arrays;

/**
 * Settings of the first UI. Every change is written to the "Global" preferences at once. The
 * helper class has the same simple name as this screen, so it is always named in full.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_title);
        MemoryCache.checkCache(this);

        // Theme: position 0 is "White", 1 is "Dark". Screens take it when they are next created,
        // this one at once.
        Spinner theme = (Spinner) findViewById(R.id.settings_theme);
        theme.setSelection(ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark") ? 1 : 0);
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String value = (i == 1) ? "Dark" : "White";
                // The spinner reports its first selection too; only a real change is stored.
                if (!value.equals(ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(Settings.this))) {
                    ru.talrolor.kino.hd.Helpers.Settings.Theme.SetTheme(Settings.this, value);
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Search: 0 puts a search field in MainPage's action bar, 1 a button to the search screen.
        Spinner search = (Spinner) findViewById(R.id.settings_search_type);
        int searchType = ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_SEARCH_TYPE.get(this);
        if (searchType == 0 || searchType == 1)
            search.setSelection(searchType);
        search.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ru.talrolor.kino.hd.Helpers.Settings.DEFAULT_SEARCH_TYPE.set(Settings.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Count of new items on MainPage
        SwitchCompat newsCount = (SwitchCompat) findViewById(R.id.settings_news_count);
        newsCount.setChecked(ru.talrolor.kino.hd.Helpers.Settings.NewsCount.Get(this));
        newsCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ru.talrolor.kino.hd.Helpers.Settings.NewsCount.Set(Settings.this, b);
            }
        });

        // Quality: "0" asks, "1" takes the lower and "2" the higher quality.
        Spinner quality = (Spinner) findViewById(R.id.settings_quality);
        try {
            int q = Integer.parseInt(ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(this));
            if (q >= 0 && q < quality.getCount())
                quality.setSelection(q);
        } catch (NumberFormatException ignored) {
        }
        quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ru.talrolor.kino.hd.Helpers.Settings.Quality.SetQuality(Settings.this, Integer.toString(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Downloader for films and episodes: "0" the system's, "1" DVGet and "2" ADM (Download.Film).
        Spinner downloader = (Spinner) findViewById(R.id.settings_downloader);
        try {
            int d = Integer.parseInt(ru.talrolor.kino.hd.Helpers.Settings.DownloadMaster.GetDownloader(this));
            if (d >= 0 && d < downloader.getCount())
                downloader.setSelection(d);
        } catch (NumberFormatException ignored) {
        }
        downloader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ru.talrolor.kino.hd.Helpers.Settings.DownloadMaster.SetDownloader(Settings.this, Integer.toString(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Default video source: the label itself is stored, and Profile switches on these labels.
        final String[] sources = getResources().getStringArray(R.array.settings_video_sources);
        Spinner source = (Spinner) findViewById(R.id.settings_video_source);
        int s = Arrays.asList(sources).indexOf(ru.talrolor.kino.hd.Helpers.Settings.VIDEO_SOURCES_DEFAULT.get(this));
        if (s >= 0)
            source.setSelection(s);
        source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ru.talrolor.kino.hd.Helpers.Settings.VIDEO_SOURCES_DEFAULT.set(Settings.this, sources[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Trailers: 0 opens the YouTube app, 1 the browser (see TrailerHelper).
        Spinner trailer = (Spinner) findViewById(R.id.settings_trailer_with);
        int t = ru.talrolor.kino.hd.Helpers.Settings.TRAILER_WITH_SETTINGS.get(this);
        if (t >= 0 && t < trailer.getCount())
            trailer.setSelection(t);
        trailer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ru.talrolor.kino.hd.Helpers.Settings.TRAILER_WITH_SETTINGS.set(Settings.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Lists and search results leave out CAMRip copies
        SwitchCompat camrip = (SwitchCompat) findViewById(R.id.settings_camrip);
        camrip.setChecked(ru.talrolor.kino.hd.Helpers.Settings.CAMRIP_SETTINGS.get(this));
        camrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ru.talrolor.kino.hd.Helpers.Settings.CAMRIP_SETTINGS.set(Settings.this, b);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
