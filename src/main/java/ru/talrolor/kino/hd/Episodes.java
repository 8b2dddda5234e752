/*
 * Downloads a JSON playlist from the "uri" extra on a background task, parses it with Gson into a
 * RootObject, and fills one ListView with either a flat episode list or a season list. A single
 * click listener serves both modes: items whose text starts with "http" launch playback, and any
 * other row is a season whose episodes replace the list. The root field links the parse step to
 * that listener. Playback records the file through FileExt, and that record decides whether the
 * viewed marker shows.
 */
package ru.talrolor.kino.hd;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Episode;
import ru.talrolor.kino.hd.Adapters.Seasons;
import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.FileExt;

public class Episodes extends AppCompatActivity {

	Gson json = new Gson();
	/**
	 * Set in onPostExecute from the parsed playlist and read again by the click listener when a
	 * season row is tapped, so season rows only work after a successful parse.
	 */
	Arrays.RootObject root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so it applies to the layout inflated below; a
		// stored theme containing neither "White" nor "Dark" keeps the manifest theme.
		if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
		else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_episodes);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		MemoryCache.checkCache(this);

		// The launching intent must carry extras, since a null bundle throws here; the "uri" value
		// is the playlist address fetched by Start.
		new Start().execute(getIntent().getExtras().getString("uri"));

	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	class Start extends AsyncTask<String, Void, String> {

		private Exception exception;
		ProgressDialog prg;

		@Override
		protected void onPreExecute() {
			prg = ProgressDialog.show(Episodes.this, null, getBaseContext().getResources().getString(R.string.downloading));
		}

		@Override
		protected String doInBackground(String... urls) {

			// Reads the whole response as UTF-8, one line at a time, appending "\n" after each
			// line; any exception, from a bad URL to a network failure, is logged and turned into
			// the "err" result.
			try {
				URL url = new URL(urls[0]);
				InputStreamReader reader = new InputStreamReader(url.openStream(), "utf-8");
				BufferedReader streamReader = new BufferedReader(reader);
				try {
					StringBuilder stringBuilder = new StringBuilder();
					String inputStr;
					while ((inputStr = streamReader.readLine()) != null) stringBuilder.append(inputStr + "\n");
					return stringBuilder.toString();
				} finally {
					// The finally block closes the readers even after the return above has been
					// taken.
					reader.close();
					streamReader.close();
				}
			} catch (Exception e) {
				Log.e("ex", String.valueOf(e.getMessage()));
				this.exception = e;
				return "err";
			}
		}

		@Override
		protected void onPostExecute(String res) {
			prg.dismiss();
			// The listener is attached before the error check, so it is in place whichever adapter
			// is set below.
			final ListView lst = (ListView) findViewById(R.id.episodes_list);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String file_id = parent.getItemAtPosition(position).toString();
					// Items whose text starts with "http" are playable files; anything else is a
					// season row, whose position indexes root.playlist.
					if (file_id.startsWith("http")) {
						if (file_id.contains("mp4,http:")) {
							final String low_uri = file_id.substring(0, file_id.indexOf(",http:"));
							final String high_uri = file_id.substring(file_id.indexOf(",http:")).substring(1);
							// Quality setting "0" asks each time, "1" always plays low_uri and "2"
							// high_uri; any other value plays nothing.
							if (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Episodes.this).equals("0")) {
								CharSequence[] quality_list = {getBaseContext().getResources().getString(R.string.qualty_default) , getBaseContext().getResources().getString(R.string.high_quality)};
								AlertDialog.Builder u = new AlertDialog.Builder(Episodes.this);
								u.setTitle(R.string.change_quality);
								u.setSingleChoiceItems(quality_list, -1, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int item) {
										String tmp = "";
										if (item == 0) tmp = low_uri;
										if (item == 1) tmp = high_uri;
										dialog.dismiss();
										String url = tmp.substring(tmp.lastIndexOf("/")).substring(1);
										VideoLauncher.Launch(Episodes.this, tmp, getString(R.string.kino_hd), null, "0");
										// Recording the played file lets FileExt.Get report it as
										// viewed the next time an episode list is built.
										FileExt.Set(Episodes.this, tmp);
									}
								});
								u.show();
							} else if (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Episodes.this).equals("1")) {
								VideoLauncher.Launch(Episodes.this, low_uri, getString(R.string.kino_hd), null, "0");
								FileExt.Set(Episodes.this, low_uri);
							} else if (ru.talrolor.kino.hd.Helpers.Settings.Quality.GetQuality(Episodes.this).equals("2")) {
								VideoLauncher.Launch(Episodes.this, high_uri, getString(R.string.kino_hd), null, "0");
								FileExt.Set(Episodes.this, high_uri);
							}
						} else {
							if (file_id.endsWith(",")) file_id = file_id.substring(0, file_id.length() - 1);
							String url = file_id.substring(file_id.lastIndexOf("/")).substring(1);
							VideoLauncher.Launch(Episodes.this, file_id, getString(R.string.kino_hd), null, "0");
							FileExt.Set(Episodes.this, file_id);
						}
					} else {
						setTitle(R.string.change_episode);

						// Builds the tapped season's episodes from its nested playlist, replacing
						// the season adapter on the same ListView.
						int episodes_count = root.playlist.get(position).playlist.size();
						ArrayList<String> episode_list = new ArrayList<String>();
						ArrayList<String> episode_files = new ArrayList<String>();
						ArrayList<Integer> episode_viewed = new ArrayList<Integer>();
						for (int s1 = 0; s1 < episodes_count; s1++) {
							episode_list.add(root.playlist.get(position).playlist.get(s1).comment);
							episode_files.add(root.playlist.get(position).playlist.get(s1).file);
							// Viewed episodes show the marker; the rest hide it.
							if (FileExt.Get(Episodes.this, root.playlist.get(position).playlist.get(s1).file)) {
								episode_viewed.add(View.VISIBLE);
							} else episode_viewed.add(View.GONE);
						}
						String[] el = new String[episode_list.size()];
						String[] el2 = episode_list.toArray(el);
						String[] efl = new String[episode_files.size()];
						String[] efl2 = episode_files.toArray(efl);
						Integer[] viw = new Integer[episode_viewed.size()];
						Integer[] viw2 = episode_viewed.toArray(viw);
						Episode eps = new Episode(Episodes.this, viw2, el2, efl2);
						lst.setAdapter(eps);
					}
				}
			});
			if (res == "err") {
				Toast.makeText(Episodes.this, R.string.download_error_text, Toast.LENGTH_SHORT).show();
			} else {
				String buffer = res;
				if (buffer.endsWith("]")) buffer = buffer.substring(0, buffer.length() - 1);
				if (buffer.endsWith("7")) buffer = buffer.substring(0, buffer.length() - 1);
				// Removing the newlines added while reading joins the body into one line, and
				// back-to-back objects get a separator, e.g. "{a}{b}" becomes "{a},{b}".
				buffer = buffer.replace("\n", "").replace("}{", "},{");
				buffer = buffer.replace("\r", " ");
				JsonReader reader = new JsonReader(new StringReader(buffer));
				reader.setLenient(true);

				try {
					root = json.fromJson(reader, Arrays.RootObject.class);
				} catch (Exception ex) {
					root = null;
				}
				// Any parse error was turned into null above, so both a failed parse and a missing
				// playlist end in the error toast.
				if (root == null || root.playlist == null) {
					Toast.makeText(Episodes.this, R.string.download_error_text, Toast.LENGTH_SHORT).show();
					return;
				}
				boolean isSeason = true;

				// Probes for a nested playlist: if the first item's first child exists, isSeason
				// becomes false and the season view is used; any exception, including an empty or
				// flat playlist, keeps isSeason true, which the branch below shows as a flat
				// episode list.
				try {
					String s = root.playlist.get(0).playlist.get(0).comment;
					isSeason = false;
				} catch (Exception ex) {
				}

				if (isSeason == true) {
					setTitle(R.string.change_episode);

					int episodes_count = root.playlist.size();
					ArrayList<String> episode_list = new ArrayList<String>();
					ArrayList<String> episode_files = new ArrayList<String>();
					ArrayList<Integer> episode_viewed = new ArrayList<Integer>();
					for (int s = 0; s < episodes_count; s++) {
						episode_list.add(root.playlist.get(s).comment);
						episode_files.add(root.playlist.get(s).file);
						if (FileExt.Get(Episodes.this, root.playlist.get(s).file)) {
							episode_viewed.add(View.VISIBLE);
						} else episode_viewed.add(View.GONE);
					}
					String[] el = new String[episode_list.size()];
					String[] el1 = episode_list.toArray(el);
					String[] efl = new String[episode_files.size()];
					String[] efl1 = episode_files.toArray(efl);
					Integer[] viw = new Integer[episode_viewed.size()];
					Integer[] viw1 = episode_viewed.toArray(viw);
					Episode eps = new Episode(Episodes.this, viw1, el1, efl1);
					lst.setAdapter(eps);
				} else {
					setTitle(R.string.change_season);

					int seasons_count = root.playlist.size();
					ArrayList<String> seasons_list = new ArrayList<String>();
					ArrayList<String> seasons_episode_list = new ArrayList<String>();
					for (int s = 0; s < seasons_count; s++) {
						// Seasons are numbered from 1 while positions stay 0-based, e.g. three
						// seasons of 10, 12 and 8 episodes give "1 - Сезон" with "10 эпизодов"
						// through "3 - Сезон" with "8 эпизодов"; row s is the root.playlist index
						// the listener uses.
						seasons_list.add(s, s + 1 + " - Сезон");
						seasons_episode_list.add(s, Integer.toString(root.playlist.get(s).playlist.size()) + " эпизодов");
					}
					String[] sl = new String[seasons_list.size()];
					String[] sl1 = seasons_list.toArray(sl);
					String[] sel = new String[seasons_episode_list.size()];
					String[] sel1 = seasons_episode_list.toArray(sel);
					Seasons seasons_adp = new Seasons(Episodes.this, sl1, sel1);
					lst.setAdapter(seasons_adp);
				}
			}
		}
	}
}
