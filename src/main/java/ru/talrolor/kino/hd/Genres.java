/*
 * Downloads the page at the address from Domen.GET as windows-1251, cuts out the genre menu block
 * for the "type" extra and collects each link's href and text into parallel lists for the Genres
 * adapter. The prg field is shared by the task's pre and post steps. Tapping a row opens ItemsList
 * with the URI stored as that view's content description.
 */
package ru.talrolor.kino.hd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Domen;

public class Genres extends AppCompatActivity {

	String TYPE;
	/**
	 * Shown in onPreExecute and dismissed first thing in onPostExecute.
	 */
	ProgressDialog prg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
		else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_genres);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only "films", "serials" and "anime" select a menu block; with any other value nothing is
		// collected and removing the first entry below throws on the empty list.
		TYPE = getIntent().getExtras().getString("type");

		AdView mAdView = (AdView) findViewById(R.id.genres_ads);
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		new Start().execute(Domen.GET(this));

	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	public void on_genres_item_click(View v) {
		String uri = v.getContentDescription().toString();
		Intent request = new Intent(this, ItemsList.class);
		request.putExtra("uri", uri);
		startActivity(request);
	}

	class Start extends AsyncTask<String, Void, String> {

		private Exception exception;

		@Override
		protected void onPreExecute() {
			prg = ProgressDialog.show(Genres.this, null, getBaseContext().getResources().getString(R.string.downloading));
		}

		@Override
		protected String doInBackground(String... urls) {

			try {
				URL url = new URL(urls[0]);
				// The page is decoded as windows-1251 rather than UTF-8.
				InputStreamReader reader = new InputStreamReader(url.openStream(), "windows-1251");
				BufferedReader streamReader = new BufferedReader(reader);
				StringBuilder stringBuilder = new StringBuilder();
				String inputStr;
				try {
					while ((inputStr = streamReader.readLine()) != null) stringBuilder.append(inputStr + "\n");
				} finally {
					reader.close();
					streamReader.close();
				}
				return stringBuilder.toString();
			} catch (Exception e) {
				this.exception = e;
				return "err";
			}
		}

		@Override
		protected void onPostExecute(String res) {
			prg.dismiss();
			if (res.equals("err")) {
				Toast.makeText(Genres.this, R.string.download_error_text, Toast.LENGTH_SHORT).show();
			} else {
				ArrayList<String> caption = new ArrayList<String>();
				ArrayList<String> uri = new ArrayList<String>();
				String rest = "";

				if (TYPE.equals("films")) {
					setTitle(R.string.title_genres_films);
					// The block runs from the section's own anchor to the first "</span>" after
					// it; if the anchor is missing the error toast is shown and nothing is listed.
					int start = res.indexOf("<a href=\"/films/\">");
					if (start < 0) { Toast.makeText(Genres.this, R.string.download_error_text, Toast.LENGTH_SHORT).show(); return; }
					rest = res.substring(start);
					int end = rest.indexOf("</span>");
					rest = rest.substring(0, end);
				} else if (TYPE.equals("serials")) {
					setTitle(R.string.title_genres_serials);
					int start = res.indexOf("<a href=\"/serial/\">");
					if (start < 0) { Toast.makeText(Genres.this, R.string.download_error_text, Toast.LENGTH_SHORT).show(); return; }
					rest = res.substring(start);
					int end = rest.indexOf("</span>");
					rest = rest.substring(0, end);
				} else if (TYPE.equals("anime")) {
					setTitle(R.string.title_genres_anime);
					int start = res.indexOf("<a href=\"/anime/\">");
					if (start < 0) { Toast.makeText(Genres.this, R.string.download_error_text, Toast.LENGTH_SHORT).show(); return; }
					rest = res.substring(start);
					int end = rest.indexOf("</span>");
					rest = rest.substring(0, end);
				}

				while (rest.contains("<a href=")) {
					int i = rest.indexOf("<a href=");
					// Dropping 9 characters removes <a href=" so, for <a
					// href="/films/drama/">Drama</a>, href becomes "/films/drama/", g skips the
					// closing quote and bracket to give "Drama", and rest resumes at "</a>".
					String href = rest.substring(i).substring(9);

					int i2 = href.indexOf("\"");
					String g = href.substring(i2).substring(2);
					href = href.substring(0, i2);

					// Links containing "podborka.html" are left out of both lists, keeping
					// captions and URIs aligned by index.
					if (href.contains("podborka.html") == false) uri.add(href);

					int i3 = g.indexOf("</a>");
					rest = g.substring(i3);
					g = g.substring(0, i3);
					if (href.contains("podborka.html") == false) caption.add(g);
				}

				// The first link is the section anchor the block starts at, such as "/films/", not
				// a genre, so it is removed from both lists.
				caption.remove(0);
				uri.remove(0);

				String[] cap = new String[caption.size()];
				String[] cap1 = caption.toArray(cap);
				String[] url = new String[uri.size()];
				String[] url1 = uri.toArray(url);

				ru.talrolor.kino.hd.Adapters.Genres adapter = new ru.talrolor.kino.hd.Adapters.Genres(Genres.this, cap1, url1);
				ListView lst = (ListView) findViewById(R.id.genres_list_view);
				lst.setAdapter(adapter);
			}
		}
	}
}
