/*
 * Lists four question titles from string resources and shows the matching answer in a dialog when
 * one is tapped; a floating button opens ContactUs. The screen uses a NoActionBar theme and
 * installs its own toolbar as the action bar. So setTheme must run before the layout, and
 * setSupportActionBar before the title and up button are set.
 */
package com.pellato.filmix.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Domain;

import ru.talrolor.kino.hd.Extensions.ContactUs;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class FAQ extends AppCompatActivity {
    ListView lst;
    /**
     * Static array rebuilt from resources in every onCreate. Its order must match the cases in the
     * click listener's switch.
     */
    private static String[] FAQS;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        }
        else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must become the action bar before getSupportActionBar is called below, since
        // the NoActionBar themes supply none.
        setSupportActionBar(toolbar);
        FAQS = new String[]{ getString(R.string.faq_1_title), getString(R.string.faq_2_title), getString(R.string.faq_3_title), getString(R.string.faq_4_title) };
        setTitle(R.string.faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.faq_ru));
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FAQ.this, ContactUs.class);
                startActivity(i);
            }
        });
        lst = (ListView)findViewById(R.id.faq_lst);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, FAQS);
        lst.setAdapter(adapter);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Built without content; each case sets its answer before showing the dialog.
                final MaterialDialog md = new MaterialDialog.Builder(FAQ.this)
                                                            .title(R.string.faq)
                                                            .negativeText(R.string.ok_button)
                                                            .build();
                // Position i shows faq_(i+1). Only the first answer is a format string, filled
                // with the current domain, so position 0 shows faq_1 with Domain.Get's value in
                // its placeholder.
                switch (i){
                    case 0:
                        md.setContent(String.format(getString(R.string.faq_1), Domain.Get(FAQ.this)));
                        md.show();
                        break;
                    case 1:
                        md.setContent(R.string.faq_2);
                        md.show();
                        break;
                    case 2:
                        md.setContent(R.string.faq_3);
                        md.show();
                        break;
                    case 3:
                        md.setContent(R.string.faq_4);
                        md.show();
                        break;

                }
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returns true after finish, so the up press is handled here and not passed to super.
        return true;
    }
}
