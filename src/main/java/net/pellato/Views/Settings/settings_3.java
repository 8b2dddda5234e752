/*
 * Settings screen for playback: the external player, the default video source, the quality, the
 * trailer service and the player used for casting. Each spinner is restored from stored settings
 * and saves when the user selects an entry. The player names come from PlayerHelper and are kept
 * in the static PLAYERS list, so the listener can turn a position back into a name. The cast list
 * is read again from Cast.Get whenever it is needed. Video source, quality and trailer service are
 * stored in different forms: the entry text, the selected item id as a string, and the raw
 * position.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fedorvlasov.lazylist.MemoryCache;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_3 extends AppCompatActivity {

    Spinner PLS;
    Spinner qualitys;
    Spinner TRAILERS;

    Spinner VC;
    Spinner cast_player;

    /**
     * Static, so each onCreate replaces it and the value is shared by every instance of this
     * screen.
     */
    private static ArrayList<String> PLAYERS;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White"))
        {
            setTheme(R.style.AppTheme);

        }else if (Settings.Theme.GetTheme(this).contains("Dark"))
        {
            setTheme(R.style.AppDarkTheme_actionBar);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_3);
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[2]);
        setTitle(R.string.settings);


        // Панель видеоплееров
        PLAYERS = new ArrayList<>();
        // The adapter and the listener share this list, so a position from the spinner indexes the
        // same name shown at it.
        PLAYERS = PlayerHelper.GetPlayers(this);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PLAYERS);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        PLS = (Spinner) findViewById(R.id.new_s_player);
        PLS.setAdapter(dataAdapter);
        // GetSelectedItem receives the same list, so the stored player is looked up among exactly
        // the shown entries.
        PLS.setSelection(PlayerHelper.GetSelectedItem(PLAYERS, this));
        PLS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                String player = PLAYERS.get(arg2);
                Settings.Player.Set(settings_3.this, player);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Панель видео источников

        VC = (Spinner) findViewById(R.id.new_s_sources);
        // Maps each stored source name to its spinner position. These positions have to line up
        // with new_video_sources, because the listener stores that array's entry at the chosen
        // index. An unknown name leaves the selection unchanged.
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(this)){
            case "Filmix (рекомендуем)":
                VC.setSelection(1);
                break;
            case "Kodik":
                VC.setSelection(3);
                break;
            case "Moonwalk":
                VC.setSelection(4);
                break;
            case "HDGo":
                VC.setSelection(2);
                break;
            case "Onlainfilm":
                VC.setSelection(5);
                break;
            case "Zona":
                VC.setSelection(6);
                break;
            case "Всегда спрашивать":
                VC.setSelection(0);
                break;
        }
        VC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String videosource = getResources().getStringArray(R.array.new_video_sources)[i];
                Settings.VIDEO_SOURCES_DEFAULT.set(settings_3.this, videosource);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //    Панель качеств видео

        qualitys = (Spinner) findViewById(R.id.new_qualtys);
        // The quality is stored as decimal text and parsed back into a position; for example, a
        // stored "2" selects the third entry.
        qualitys.setSelection(Integer.parseInt(Settings.Quality.GetQuality(this)));

        qualitys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The selected item id is written as decimal text, which is the form GetQuality
                // returns and parseInt reads above.
                String integer = Long.toString(qualitys.getSelectedItemId());
                Settings.Quality.SetQuality(settings_3.this, integer);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Сервис трейлеров

        TRAILERS = (Spinner) findViewById(R.id.new_trailer_service);

        // The trailer service is kept as its position and is read and written as an int.
        TRAILERS.setSelection(Settings.TRAILERS_SOURCE.get(this));
        TRAILERS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Settings.TRAILERS_SOURCE.set(settings_3.this, arg2);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Выбор плеера для трансляции

        cast_player = (Spinner) findViewById(R.id.new_cast_player);
        // With no cast players, the spinner shows one placeholder entry and gets no listener, so
        // nothing is stored from it.
        if (Cast.Get(this).size() < 1)
        {
            String[] cast_def = {getString(R.string.cast_player_not_choosed)};
            ArrayAdapter<String> cast_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cast_def);
            cast_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cast_player.setAdapter(cast_adapter);
        }else {

            final ArrayAdapter<String> cast_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Cast.Get(this));
            cast_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cast_player.setAdapter(cast_adapter);
            // "no" means no default is stored. Otherwise the loop selects the entry equal to the
            // stored name, and if several entries match, the last one wins.
            if (!Settings.DEFAULT_CAST_PLAYER.get(this).equals("no")) {
                for (int i = 0; i < Cast.Get(this).size(); i++) {
                    if (Settings.DEFAULT_CAST_PLAYER.get(this).equals(Cast.Get(this).get(i))) {
                        cast_player.setSelection(i);
                    }
                }
            }
        }

        if (Cast.Get(this).size() > 0) {
            // Attached only when players exist. Cast.Get is called again on each selection, so the
            // name is read from the list as it is at that moment.
            cast_player.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String player_name = Cast.Get(settings_3.this).get(i);
                    Settings.DEFAULT_CAST_PLAYER.set(settings_3.this, player_name);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

    }
    @Override
    public void onStart(){
        super.onStart();
        // Runs every time the screen becomes visible, not only after onCreate.
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes the screen, since every spinner already saved its value on selection.
        finish();
        return true;
    }

}
