/*
 * Lists the entries stored in the app's "history" file: each onResume reads it, and when the read
 * does not start with "err" the text is scanned for "name", "uri" and "date" values that fill
 * three parallel arrays for the History adapter. The empty-state layout shows on a read error or
 * when no names were found. Tapping an entry opens Profile with the URI held in the tapped view's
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

public class History extends AppCompatActivity {

	/**
	 * Replaced by each updateList call and consumed from the front as entries are parsed.
	 */
	private static String HISTORY = "0x000000";
	RelativeLayout relativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
		else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		this.setTitle(getString(R.string.history));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AdView mAdView = (AdView) findViewById(R.id.history_ads);
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		relativeLayout = (RelativeLayout) findViewById(R.id.history_empty);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so entries added while another screen was open appear on return.
		updateList();
	}

	private void updateList() {
		File path = getFilesDir();
		File file = new File(path, "history");
		HISTORY = Storage.ReadFile(this, file);

		if (HISTORY.startsWith("err")) {
			relativeLayout.setVisibility(View.VISIBLE);
		} else {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> dates = new ArrayList<String>();
			ArrayList<String> uris = new ArrayList<String>();

			while (HISTORY.contains("\"name\":")) {
				String next = "";
				try {
					int i = HISTORY.indexOf("\"name\":");
					// Dropping 8 characters skips "name":" so the value runs to the next quote;
					// e.g. "name":"Foo","uri":"/f" yields "Foo". The uri step uses 7 for "uri":"
					// and the date step 8 for "date":".
					String d = HISTORY.substring(i).substring(8);
					i = d.indexOf("\"");
					next = d.substring(i);
					d = d.substring(0, i);
					names.add(d);
				} catch (Exception ex) {
				}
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
					// The remaining text is kept only after a date is read; without a date the
					// loop breaks, as the same name would otherwise be found again forever.
					HISTORY = next;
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

			ru.talrolor.kino.hd.Adapters.History adapter = new ru.talrolor.kino.hd.Adapters.History(this, _names1, _dates1, _uris1);
			ListView list = (ListView) findViewById(R.id.history_list);
			list.setAdapter(adapter);
		}
	}

	public void on_history_click(View v) {
		String uri = v.getContentDescription().toString();

		Intent intent = new Intent(this, Profile.class);
		intent.putExtra("uri", uri);
		startActivity(intent);
	}
}
