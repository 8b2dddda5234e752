/*
 * Shows one of three locally stored lists, chosen by the "t" extra: Datas.Favs, Datas.History or
 * Datas.Orders, each read as one string. GetIt splits that string into entries and packs each
 * entry's id, name, link and image into a JSON string for the OffFavs adapter. It also records the
 * link in items_uri, so a tapped row opens Profile with it.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fedorvlasov.lazylist.MemoryCache;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Adapters.OffFavs;
import ru.talrolor.kino.hd.Helpers.Datas;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Profile;
import ru.talrolor.kino.hd.R;

public class Offline_Favourites extends AppCompatActivity {
    private ArrayList<String> items_uri;
    private RelativeLayout missing;
    private ListView lst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline__favourites);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        missing = (RelativeLayout) findViewById(R.id.off_favourites_not_found);
        lst = (ListView) findViewById(R.id.off_favourites_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sel = items_uri.get(position);

                Intent intent = new Intent(Offline_Favourites.this, Profile.class);
                intent.putExtra("uri", sel);
                startActivity(intent);
            }
        });

        items_uri = new ArrayList<>();
        MemoryCache.checkCache(this);
        // A value other than "f", "h" or "o" matches no case, so no title is set and nothing is
        // loaded or shown.
        String type = getIntent().getExtras().getString("t");
        assert type != null;
        switch (type) {
            case "f":
                setTitle(R.string.f_my_favs);
                GetIt("f");
                break;
            case "h":
                setTitle(R.string.viewed);
                GetIt("h");
                break;
            case "o":
                setTitle(R.string.next_films);
                GetIt("o");
                break;
        }
    }

    public void GetIt(String t) {
        // Any exception in reading or parsing is swallowed. If it happens mid-loop, no adapter is
        // set, and the not-found panel stays hidden because it was already hidden.
        try {
            String DATAS = "";
            switch (t) {
                case "f":
                    DATAS = Datas.Favs.read();
                    break;
                case "h":
                    DATAS = Datas.History.read();
                    break;
                case "o":
                    DATAS = Datas.Orders.read();
                    break;
            }
            // Only an empty store shows the not-found panel. Text with no "<item>" in it hides the
            // panel and gives an empty list.
            if (DATAS.length() > 0) {
                missing.setVisibility(View.GONE);
                ArrayList<String> array = new ArrayList<>();
                JSONObject object;
                // Each stored entry holds id, name, link and image between fixed tags
                while (DATAS.contains("<item>")) {
                    object = new JSONObject();
                    // i + 9 skips the six-character "<item>" and three characters more. Each i + 7
                    // skips a four-character closing tag and three characters more. Each field
                    // then runs from there to "</i>", "</n>", "</l>" and "</s>" in turn.
                    int i = DATAS.indexOf("<item>");
                    String d = DATAS.substring(i + 9);
                    int i1 = d.indexOf("</i>");
                    String d1 = d.substring(i1 + 7);
                    d = d.substring(0, i1);
                    object.put("id", d);
                    int i2 = d1.indexOf("</n>");
                    String d2 = d1.substring(i2 + 7);
                    d1 = d1.substring(0, i2);
                    object.put("name", d1);
                    int i3 = d2.indexOf("</l>");
                    String d3 = d2.substring(i3 + 7);
                    d2 = d2.substring(0, i3);
                    object.put("link", d2);
                    items_uri.add(d2);
                    int i4 = d3.indexOf("</s>");
                    // The rest keeps "</s>" at its start. The next pass searches for "<item>" from
                    // there, and the loop ends when none is left.
                    String d4 = d3.substring(i4);
                    d3 = d3.substring(0, i4);
                    object.put("image", d3);
                    DATAS = d4;
                    // array and items_uri grow together, so row positions match the links used in
                    // the click handler.
                    array.add(object.toString());
                }
                String[] data = new String[array.size()];
                String[] data1 = array.toArray(data);
                OffFavs offFavs = new OffFavs(this, data1);
                lst.setAdapter(offFavs);
            } else {
                missing.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }
}
