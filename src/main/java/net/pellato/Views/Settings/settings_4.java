/*
 * Screen for editing five stored domain strings. onCreate fills the text fields from settings.
 * Edits are written back only when leaving through Back or the Up button, and both paths save all
 * five fields the same way. update_all_domains fetches a JSON object over the network, stores its
 * five domain strings and shows them in the fields, keeping a progress dialog open until the
 * request completes.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_4 extends AppCompatActivity {

    TextInputEditText filmix, kodik, zona, onlainfilm, rutor;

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
        setContentView(R.layout.activity_settings_4);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setSubtitle(getString(R.string.settings_domain));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        filmix = (TextInputEditText) findViewById(R.id.filmix_domain);
        kodik = (TextInputEditText) findViewById(R.id.kodik_domain);
        zona = (TextInputEditText) findViewById(R.id.zona_domain);
        onlainfilm = (TextInputEditText) findViewById(R.id.onlainfilm_domain);
        rutor = (TextInputEditText) findViewById(R.id.rutor_domain);

        // Fields are only filled here; typing does not save anything until the user leaves through
        // Back or Up.
        filmix.setText(Settings.DEFAULT_FILMIX_DOMAIN.get(this));
        kodik.setText(Settings.DEFAULT_KODIK_DOMAIN.get(this));
        zona.setText(Settings.DEFAULT_ZONA_DOMAIN.get(this));
        onlainfilm.setText(Settings.DEFAULT_ONLAINFILM_DOMAIN.get(this));
        rutor.setText(Settings.DEFAULT_RUTOR_DOMAIN.get(this));

    }
    @Override
    public void onBackPressed() {
        // All five fields are saved before super.onBackPressed pops the activity.
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        Settings.DEFAULT_ONLAINFILM_DOMAIN.set(this, onlainfilm.getText().toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(this, rutor.getText().toString());
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up repeats the same save, then goes through super.onBackPressed instead of calling
        // finish.
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        Settings.DEFAULT_ONLAINFILM_DOMAIN.set(this, onlainfilm.getText().toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(this, rutor.getText().toString());
        super.onBackPressed();
        return true;
    }

    public void update_all_domains(View view) {
        // Seconds since the epoch are added to the query, so each request has a different URL;
        // noCache also skips any cached response.
        final long timestamp = System.currentTimeMillis() / 1000L;

        // The indeterminate dialog stays on screen until the callback dismisses it, whether
        // parsing succeeds or fails.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content(R.string.getting_info_about_domains)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();
        Ion.with(this)
                .load("https://config.example/api/domains.json?timestamp=" + timestamp)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        // All five keys are read before any is stored, so bad JSON or any missing
                        // key throws before anything is saved and ends in the error toast instead.
                        try {

                    String res = result.getResult();
                    JSONObject object = new JSONObject(res);

                    String FILMIX =  object.getString("filmix");
                    String KODIK =  object.getString("kodik");
                    String ZONA =  object.getString("zona");
                    String ONLAINFILM =  object.getString("onlainfilm");
                    String RUTOR =  object.getString("rutor");

                    Settings.DEFAULT_FILMIX_DOMAIN.set(settings_4.this, FILMIX);
                    Settings.DEFAULT_KODIK_DOMAIN.set(settings_4.this, KODIK);
                    Settings.DEFAULT_ZONA_DOMAIN.set(settings_4.this, ZONA);
                    Settings.DEFAULT_ONLAINFILM_DOMAIN.set(settings_4.this, ONLAINFILM);
                    Settings.DEFAULT_RUTOR_DOMAIN.set(settings_4.this, RUTOR);

                    // The fields are refreshed after storing, so a later Back or Up writes these
                    // same values again.
                    filmix.setText(FILMIX);
                    kodik.setText(KODIK);
                    zona.setText(ZONA);
                    onlainfilm.setText(ONLAINFILM);
                    rutor.setText(RUTOR);

                        }catch (Exception e2)
                        {
                            Toast.makeText(settings_4.this, R.string.domains_not_downloaded_error, Toast.LENGTH_SHORT).show();
                        }
                        // Placed after the try/catch, so the dialog closes whether the update
                        // succeeded or failed.
                        dialog.dismiss();
                    }
                });

    }
}
