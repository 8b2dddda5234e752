/*
 * Lists one of the saved profile collections and opens a saved title when it is tapped. The int
 * extra "i" picks which Sql.Profile list supplies the JSON strings: 0, the default, for
 * favourites, 1 for the next list and 2 for history. An optional "t" extra overrides the title.
 * The array goes to the Favs adapter and is also kept in db, so a tap can read that entry's
 * "link"; a null array shows the missing-page view instead of the list.
 */
package net.pellato.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Views.ProfileFilmix;

import net.pellato.Adapters.Favs;
import net.pellato.Helpers.Domain;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class new_favs extends AppCompatActivity {
    /**
     * Indexed by tap position, so it must be the same array the adapter was built from.
     */
    private String[] db;
    ListView lst;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the inflated layout uses it.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_favs);
        if(getIntent().hasExtra("t")) {
            setTitle(getIntent().getExtras().getString("t"));
        } else {
            setTitle(R.string.my_favs);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lst = (ListView) findViewById(R.id.new_favs_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String js = db[i];
                try {
                    // An entry that is not JSON or has no "link" key throws, and the empty catch
                    // makes the tap do nothing.
                    String link = new JSONObject(js).getString("link");
                    // new_profile saves links of its own site (Domain.Get()), ProfileFilmix those of Filmix.
                    Intent intent = new Intent(new_favs.this, link.startsWith(Domain.Get()) ? new_profile.class : ProfileFilmix.class);
                    // The address travels in the "u" extra, the same key new_search uses when it
                    // opens new_profile.
                    intent.putExtra("u", link);
                    startActivity(intent);
                } catch (Exception e) {}

            }
        });
        // Without an "i" extra the favourites list is shown.
        int i = 0;
        if(getIntent().hasExtra("i")) {
            i = getIntent().getExtras().getInt("i");
        }
        // Any other value leaves db null.
        switch (i) {
            case 0:
                db = Sql.Profile.Favourites.json();
                break;
            case 1:
                db = Sql.Profile.NextList.json();
                break;
            case 2:
                db = Sql.Profile.History.json();
                break;
        }
        // A null from the Sql helper and an unknown index both end up in the missing-page branch.
        if(db == null) {
            ((RelativeLayout) findViewById(R.id.new_favs_missing_page)).setVisibility(View.VISIBLE);
        } else {

            ((RelativeLayout) findViewById(R.id.new_favs_missing_page)).setVisibility(View.GONE);
            Favs favs = new Favs(this, db);
            lst.setAdapter(favs);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity.
        finish();
        return true;
    }
}
