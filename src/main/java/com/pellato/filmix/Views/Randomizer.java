/*
 * Lets the user pick a year range, a country, a genre and a type, asks the site's random_movie.php
 * endpoint for one title, and opens that title in ProfileFilmix. onCreate fills three spinners and
 * two year boxes. Their listeners write the static COUNTRY, GENRE and TYPE strings and the
 * MIN_YEAR and MAX_YEAR fields. on_random_clicked is wired from the layout: it clamps the years,
 * joins the fields into one filter string and hands it to Randomize. Randomize posts the filter
 * and scans the returned HTML for the title link. CountryArray and GenresArray must run after
 * their code lists get a leading empty entry, so that spinner positions match code indexes.
 */
package com.pellato.filmix.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Assets;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Randomizer extends AppCompatActivity {
    EditText min,max;
    /**
     * These hold the parsed year boxes. Zero stands for empty or unparsable text, and
     * on_random_clicked replaces it with a default.
     */
    private int MIN_YEAR,MAX_YEAR;
    /**
     * These pieces are appended unchanged to the request filter. Position 0 of each spinner sets
     * an empty string, which adds nothing. AJAX_POST_URI is rebuilt from the current domain on
     * every onCreate.
     */
    private static String COUNTRY,GENRE,TYPE,AJAX_POST_URI;
    /**
     * These are request codes indexed like the spinner items: entry i is the code for the label at
     * position i. Entry 0 is empty and pairs with the not-selected label.
     */
    private static ArrayList<String> GENRES,COUNTRYS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views use it.
        // A setting containing neither White nor Dark keeps the manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White"))
            setTheme(R.style.AppTheme);
        else if(Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_randomizer);
        this.setTitle(getString(R.string.randomizer_title));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AJAX_POST_URI = Domain.Get(this) + "/engine/ajax/random_movie.php";
        final Button btn = (Button) findViewById(R.id.randomizer_btn);

        // The list must exist before CountryArray runs, because CountryArray appends to it. Its
        // empty first entry pairs with the not-selected label at adapter position 0.
        COUNTRYS = new ArrayList<>();
        COUNTRYS.add("");
        ArrayAdapter<String> cadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, CountryArray());
        cadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner countrys =(Spinner) findViewById(R.id.randomizer_countrys_spinner);
        countrys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is looked up directly in COUNTRYS. This works because CountryArray
                // adds to COUNTRYS and to the label list in the same loop step, so both lists stay
                // the same length and order.
                COUNTRY = COUNTRYS.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        countrys.setAdapter(cadapter);

        GENRES = new ArrayList<>();
        GENRES.add("");
        ArrayAdapter<String> gadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, GenresArray());
        gadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner genres =(Spinner) findViewById(R.id.randomizer_genres_spinner);
        genres.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Genre positions map into GENRES the same way, kept aligned by GenresArray.
                GENRE = GENRES.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        genres.setAdapter(gadapter);

        Spinner spinner = (Spinner) findViewById(R.id.randomizer_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 clears TYPE and restores the plain title. Positions 1 and 2 set a
                // suffix and change both the activity title and the button text.
                switch (i) {
                    case 0:
                        Randomizer.this.setTitle(getString(R.string.randomizer_title));
                        btn.setText(R.string.randomizer_title);
                        TYPE = "";
                        break;
                    case 1:
                        Randomizer.this.setTitle(getString(R.string.randomizer_title_1));
                        btn.setText(R.string.randomizer_title_1);
                        TYPE = "-m7";
                        break;
                    case 2:
                        Randomizer.this.setTitle(getString(R.string.randomizer_title_2));
                        btn.setText(R.string.randomizer_title_2);
                        TYPE = "-m14";
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        min = (EditText) findViewById(R.id.min_year_edittext);
        min.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // If the text does not parse, for example an empty field, MIN_YEAR falls
                    // back to zero, so the default applies when the button is pressed.
                    MIN_YEAR = Integer.parseInt(min.getText().toString());
                }
                catch (Exception ignored){
                    MIN_YEAR = 0;
                }
            }
        });
        min.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // This runs only when focus leaves the box. A year before 1902 or after 2018 is
                // replaced by the matching bound text, and that setText also fires the
                // TextWatcher, which updates MIN_YEAR. Both checks test the original number, so at
                // most one applies. Unparsable text, such as an empty box, is left alone.
                if(!b){
                    try {
                        int int_min = Integer.parseInt(min.getText().toString());
                        if(int_min < 1902)
                            min.setText(R.string.randomizer_min_year);
                        if(int_min > 2018)
                            min.setText(R.string.randomizer_max_year);
                    }catch (Exception ignored){}
                }
            }
        });

        max = (EditText) findViewById(R.id.max_year_edittext);
        max.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Same rule as MIN_YEAR: text that does not parse sets it back to zero.
                    MAX_YEAR = Integer.parseInt(max.getText().toString());
                }
                catch (Exception ignored){
                    MAX_YEAR = 0;
                }
            }
        });
        max.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    try {
                        // The maximum box gets the same bounds check on focus loss.
                        int int_max = Integer.parseInt(max.getText().toString());
                        if(int_max < 1902)
                            max.setText(R.string.randomizer_min_year);
                        if(int_max > 2018)
                            max.setText(R.string.randomizer_max_year);
                    }catch (Exception ignored){}
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    /**
     * Builds the genre labels from the JSON object returned by Assets.Genres. Each value becomes a
     * label, and each key, with every "f" replaced by "-g", goes to GENRES; for example, key "f3"
     * gives code "-g3". On a parse error the message is logged and both lists keep whatever was
     * added so far, including the not-selected entry.
     */
    private ArrayList<String> GenresArray(){
        ArrayList<String> array = new ArrayList<>();
        array.add(getString(R.string.randomizer_spinner_not_selected_genres));
        try{
            JSONObject JSON = new JSONObject(Assets.Genres(this));
            for(int i=0;i<JSON.names().length();i++){
                String name = JSON.names().getString(i);
                String value = JSON.getString(name);
                array.add(value);
                GENRES.add(name.replace("f","-g"));
            }
        }catch (Exception e){
            Log.e("ex",e.getMessage());
        }
        return array;
    }
    /**
     * Works like GenresArray but for countries, replacing "f" with "-c"; for example, key "f12"
     * gives code "-c12".
     */
    private ArrayList<String> CountryArray(){
        ArrayList<String> array = new ArrayList<>();
        array.add(getString(R.string.randomizer_spinner_not_selected));
        try{
            JSONObject JSON = new JSONObject(Assets.Countries(this));
            for(int i=0;i<JSON.names().length();i++){
                String name = JSON.names().getString(i);
                String value = JSON.getString(name);
                array.add(value);
                COUNTRYS.add(name.replace("f","-c"));
            }
        }catch (Exception e){
            Log.e("ex",e.getMessage());
        }
        return array;
    }
    @SuppressWarnings("unused")
    public void on_random_clicked(View view) {
        // An empty maximum (zero) becomes 2018, and values above 2018 or below 1902 are pulled to
        // the nearer bound. setText shows the bound and re-runs the TextWatcher.
        if(MAX_YEAR > 2018) {
            MAX_YEAR = 2018;
            max.setText(R.string.randomizer_max_year);
        }
        else if(MAX_YEAR == 0) {
            MAX_YEAR = 2018;
            max.setText(R.string.randomizer_max_year);
        }
        else if(MAX_YEAR < 1902) {
            MAX_YEAR = 1902;
            max.setText(R.string.randomizer_min_year);
        }
        // The minimum gets the same bounds, but an empty box defaults to 1902 rather than 2018.
        // Two empty boxes therefore give the full range, 1902 to 2018.
        if(MIN_YEAR > 2018) {
            MIN_YEAR = 2018;
            min.setText(R.string.randomizer_max_year);
        }
        else if(MIN_YEAR == 0) {
            MIN_YEAR = 1902;
            min.setText(R.string.randomizer_min_year);
        }
        else if(MIN_YEAR < 1902) {
            MIN_YEAR = 1902;
            min.setText(R.string.randomizer_min_year);
        }
        // Crossed bounds, such as 2010 to 2000, only show a toast, and no request is sent.
        if(MIN_YEAR > MAX_YEAR){
            Toast.makeText(this,R.string.randomizer_min_error,Toast.LENGTH_SHORT).show();
        }
        else {
            // The only separator is the semicolon between the two years. With 1990 to 2000 and
            // nothing else selected, the filter is "y1990;2000". A chosen country, genre or type
            // code is appended directly after it, for example "y1990;2000-c12".
            String filter = "y"+ MIN_YEAR+";"+ MAX_YEAR+COUNTRY+GENRE+TYPE;

            Randomize(filter);
        }
    }

    private void Randomize(String filter) {

        // Each click shows a new indeterminate progress dialog before the request starts.
        final MaterialDialog md =new MaterialDialog.Builder(this).progressIndeterminateStyle(true).progress(true,0).show();
        Ion.with(this)
                .load("POST",AJAX_POST_URI)
                .addHeader("Accept","*/*")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection","keep-alive")
                .addHeader("Content-Type","application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(AJAX_POST_URI).getHost())
                .addHeader("Origin",Uri.parse(AJAX_POST_URI).getScheme()+"://"+Uri.parse(AJAX_POST_URI).getHost())
                .addHeader("Referer",Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With","XMLHttpRequest")
                .setBodyParameter("filter",filter)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e==null)
                        {
                            try {
                                final String res = result.getResult();
                                // An empty data-id attribute in the reply is taken to mean that no
                                // title matched the filter.
                                if (res.contains("data-id=\"\">"))
                                    Toast.makeText(Randomizer.this, R.string.randomizer_not_found_err_1, Toast.LENGTH_SHORT).show();
                                else
                                {

                                    /*
                                    * Обрабатываем ajax ответ
                                    * */
                                    int url_i = res.indexOf("itemprop=\"url\" href=\"");
                                    String url;
                                    if(url_i > 0) {
                                        // 21 is the length of the itemprop="url" href=" marker, so
                                        // url starts at the link and is cut at the next quote. The
                                        // link is passed to ProfileFilmix under the extra "u".
                                        url = res.substring(url_i + 21);
                                        int s_i = url.indexOf("\"");
                                        url = url.substring(0, s_i);
                                        Intent intent = new Intent(Randomizer.this, ProfileFilmix.class);
                                        intent.putExtra("u", url);
                                        startActivity(intent);
                                    }
                                    else
                                        Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();

                                }
                            }
                            catch (Exception ex){
                                // Any error while reading the reply, such as a null result or a
                                // missing closing quote, ends in the same not-found toast.
                                Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {

                            Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                        }

                        // The dialog is dismissed after every branch, so it closes whether the
                        // request failed, found nothing or opened a title.
                        md.dismiss();
                    }
                });
    }
    @Override
    public boolean onSupportNavigateUp(){
        // Up navigation closes the activity, and returning true marks the event as handled.
        finish();
        return true;
    }
}
