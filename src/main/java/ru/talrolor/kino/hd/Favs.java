/*
 * Lists saved favourites: each onResume reads the "favourites" file from app storage and scans its
 * text by string search for "name", "uri" and "date" values, building three parallel arrays for
 * the Favs adapter. A read result starting with "err", or a scan that finds no names, shows the
 * empty-state layout. Tapping an entry opens Profile with the URI taken from the clicked view's
 * content description.
 */
package ru.talrolor.kino.hd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Storage;

public class Favs extends AppCompatActivity {

	/**
	 * Overwritten by every updateList call and then cut down as the scan consumes it.
	 */
	private static String FAVS = "0x000000";
	RelativeLayout relativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
		else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favs);
		this.setTitle(getString(R.string.favs));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AdView mAdView = (AdView) findViewById(R.id.favs_ads);
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		relativeLayout = (RelativeLayout) findViewById(R.id.favs_empty);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume shows changes made in other screens when the user returns.
		updateList();
	}

	private void updateList() {
		File path = getFilesDir();
		File file = new File(path, "favourites");
		FAVS = Storage.ReadFile(this, file);

		if (FAVS.startsWith("err")) {
			relativeLayout.setVisibility(View.VISIBLE);
		} else {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> dates = new ArrayList<String>();
			ArrayList<String> uris = new ArrayList<String>();

			// Each value sits after its key and an opening quote and ends at the next quote: for
			// "name":"Foo","uri":"/f","date":"d", dropping 8 characters leaves Foo", giving name
			// "Foo", then uri "/f" and date "d".
			while (FAVS.contains("\"name\":")) {
				String next = "";
				try {
					int i = FAVS.indexOf("\"name\":");
					String d = FAVS.substring(i).substring(8);
					i = d.indexOf("\"");
					next = d.substring(i);
					d = d.substring(0, i);
					names.add(d);
				} catch (Exception ex) {
				}
				// If the name step failed, next is still empty, indexOf gives -1 and substring
				// throws, so the uri is skipped.
				try {
					int i = next.indexOf("\"uri\":");
					String d = next.substring(i).substring(7);
					i = d.indexOf("\"");
					next = d.substring(i);
					d = d.substring(0, i);
					uris.add(d);
				} catch (Exception ex) {
				}
				try {
					int i = next.indexOf("\"date\":");
					String d = next.substring(i).substring(8);
					i = d.indexOf("\"");
					next = d.substring(i);
					d = d.substring(0, i);
					// The text advances only once a date is read; a missing date breaks out, since
					// otherwise the loop would rescan the same name forever.
					FAVS = next;
					dates.add(d);
				} catch (Exception ex) {
					break;
				}
			}

			String[] _names = new String[names.size()];
			String[] _names1 = names.toArray(_names);
			String[] _uris = new String[uris.size()];
			String[] _uris1 = uris.toArray(_uris);
			String[] _dates = new String[dates.size()];
			String[] _dates1 = dates.toArray(_dates);

			relativeLayout.setVisibility(_names1.length == 0 ? View.VISIBLE : View.GONE);

			ru.talrolor.kino.hd.Adapters.Favs adapter = new ru.talrolor.kino.hd.Adapters.Favs(this, _names1, _dates1, _uris1);
			ListView list = (ListView) findViewById(R.id.favs_list);
			list.setAdapter(adapter);
		}
	}

	public void on_fav_click(View v) {
		String uri = v.getContentDescription().toString();

		Intent intent = new Intent(this, Profile.class);
		intent.putExtra("uri", uri);
		startActivity(intent);
	}
}
