/*
 * Shows the project-support screen. Four click handlers open external payment pages, one hands the
 * screen to Reward.Show, and a switch saves a setting and relaunches the app. The switch stays
 * hidden until the Settings.Launched counter passes 9. While the switch is hidden, each opening of
 * this screen adds one to that counter, and so does each payment click.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import ru.talrolor.kino.hd.Extensions.Reward;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Donate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView inflate the layout, or
        // the views would be built with the default theme. A stored value containing neither word
        // leaves that default.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.help_to_project));

        SwitchCompat donateBtn = (SwitchCompat) findViewById(R.id.switch1);
        donateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on acts; turning it off does nothing. After saving, the
                // app's own launch intent is started with CLEAR_TOP, which clears the activities
                // above the launcher one so it shows again.
                if (isChecked) {
                    Settings.DonateBtn.set(Donate.this);
                    // Restart the app so the setting takes effect
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });

        // Example: with the counter at 9 the switch stays hidden and the counter becomes 10, so
        // the next visit shows it. From then on, visiting no longer increments the counter.
        if (Settings.Launched.get(this) > 9)
            donateBtn.setVisibility(View.VISIBLE);
        else {
            donateBtn.setVisibility(View.GONE);
            int r = Settings.Launched.get(this);
            r = r + 1;
            Settings.Launched.set(this, r);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each payment handler opens its address with ACTION_VIEW and type text/html. It then adds one
     * to the same launch counter that onCreate checks, so payment clicks also bring the switch
     * forward.
     */
    public void on_yandex_click(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("http://wallet.example/to/000000000000000");
        intent.setDataAndType(data, "text/html");
        startActivity(intent);
        int r = Settings.Launched.get(this);
        r = r + 1;
        Settings.Launched.set(this, r);
    }

    public void on_qiwi_click(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("https://wallet.example/qiwi/00000000-0000-0000-0000-000000000000");
        intent.setDataAndType(data, "text/html");
        startActivity(intent);
        int r = Settings.Launched.get(this);
        r = r + 1;
        Settings.Launched.set(this, r);
    }

    public void on_pp_click(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("https://wallet.example/paypal/donor");
        intent.setDataAndType(data, "text/html");
        startActivity(intent);
        int r = Settings.Launched.get(this);
        r = r + 1;
        Settings.Launched.set(this, r);
    }

    public void on_web_money_click(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("https://wallet.example/webmoney/project-support/donate");
        intent.setDataAndType(data, "text/html");
        startActivity(intent);
        int r = Settings.Launched.get(this);
        r = r + 1;
        Settings.Launched.set(this, r);
    }

    public void on_ads_click(View v) {
        Reward.Show(this);
    }
}
