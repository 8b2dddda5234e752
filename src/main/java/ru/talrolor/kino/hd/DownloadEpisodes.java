/*
 * Lets the user pick a season or episode from the JSON playlist at the "uri" extra and start its
 * download. onCreate runs Start: doInBackground reads the whole address as UTF-8 text, or returns
 * "err". onPostExecute trims and patches that text, parses it with Gson into root, and fills the
 * list with either seasons or episodes. One click listener serves both views. An item whose text
 * starts with "http" is a file, passed to Download.Film.Get, possibly after a quality choice. Any
 * other item is a season and swaps in its episodes, read from root.
 */
package ru.talrolor.kino.hd;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import ru.talrolor.kino.hd.Helpers.Arrays;
import ru.talrolor.kino.hd.Helpers.Download;
import ru.talrolor.kino.hd.Helpers.FileExt;
import ru.talrolor.kino.hd.Helpers.Settings.Quality;
import ru.talrolor.kino.hd.Helpers.Settings.Theme;

public class DownloadEpisodes extends AppCompatActivity {

    Gson json = new Gson();
    /**
     * Assigned in onPostExecute and read later by the click listener when a season is opened, so
     * it must be parsed before any season click.
     */
    Arrays.RootObject root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if( Theme.GetTheme(this).contains("White") ) {
            setTheme(R.style.AppTheme);
        } else if(Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_episodes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MemoryCache.checkCache(this);

        // Assumes the intent carries extras with the playlist address; without them this throws.
        new Start().execute(getIntent().getExtras().getString("uri"));
    }

    @Override
    public boolean onSupportNavigateUp ()
    {
        finish();
        return true;
    }

    class Start extends AsyncTask<String, Void, String> {

        ProgressDialog prg;
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the download starts; onPostExecute dismisses it first
            // thing, whatever the outcome.
            prg = ProgressDialog.show(DownloadEpisodes.this, null, getBaseContext().getResources().getString(R.string.downloading));
        }

        @Override
        protected String doInBackground(String... params) {

            InputStreamReader is = null;
            try {
                URL url = new URL(params[0]);
                is = new InputStreamReader(url.openStream(), "utf-8");


                BufferedReader br = new BufferedReader(is);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so "\n" is added back; onPostExecute
                    // removes them all before parsing.
                    sb.append(line + "\n");
                }

                is.close();
                br.close();
                return sb.toString();
            } catch (Exception e) {
                this.exception = e;

                // Any failure becomes the "err" text, which onPostExecute checks before parsing.
                return "err";
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        private Exception exception;

        protected void onPostExecute(String res) {

            prg.dismiss();

            final ListView lst = (ListView) findViewById(R.id.episodes_list);
            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The branch depends only on this item text: a leading "http" means a playable
                    // file, anything else a season position.
                    String file_id = parent.getItemAtPosition(position).toString();

                    if (file_id.startsWith("http")) { // Множественное качество ? / Одно качество ?
                        // "mp4,http:" marks two addresses joined by a comma. For X.mp4,http:Y, t1
                        // points at the comma, u1 becomes X.mp4 and u2 becomes http:Y.
                        if (file_id.contains("mp4,http:")) { // Множественное !

                            int t1 = file_id.indexOf(",http:");
                            final String u2 = file_id.substring(+t1).substring(1);
                            final String u1 = file_id.substring(0, t1);

                            // Quality "0" asks each time, "1" takes the first (standard) address
                            // and "2" the second (high); any other value starts nothing.
                            if (Quality.GetQuality(DownloadEpisodes.this).equals("0")) // ASK
                            {

                                CharSequence Items[] = {
                                        getBaseContext().getResources().getString(R.string.qualty_default),
                                        getBaseContext().getResources().getString(R.string.high_quality)
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadEpisodes.this);
                                builder.setTitle(R.string.change_quality);
                                // Checked item -1 leaves nothing preselected; tapping an option
                                // both closes the dialog and starts the download.
                                builder.setSingleChoiceItems(Items, -1, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        String tmp = "";
                                        if (item == 0) {
                                            tmp = u1;
                                        }
                                        if (item == 1) {
                                            tmp = u2;
                                        }
                                        dialog.dismiss();

                                        String file_name = tmp.substring(tmp.lastIndexOf("/")).substring(1);
                                        Download.Film.Get(DownloadEpisodes.this, tmp);
                                    }
                                });
                                builder.show();

                            } else if (Quality.GetQuality(DownloadEpisodes.this).equals("1")) // standart
                            {
                                Download.Film.Get(DownloadEpisodes.this, u1);
                            } else if (Quality.GetQuality(DownloadEpisodes.this).equals("2")) // hight
                            {
                                Download.Film.Get(DownloadEpisodes.this, u2);
                            }

                        } else { //oдно качество


                            // A single address may end with a stray comma, which is trimmed:
                            // "X.mp4," becomes "X.mp4".
                            if (file_id.endsWith(",")) {
                                file_id = file_id.substring(0, file_id.length() - 1);
                            }

                            String file_name = file_id.substring(file_id.lastIndexOf("/")).substring(1);
                            Download.Film.Get(DownloadEpisodes.this, file_id);
                        }

                    } else {
                        // A non-address item is taken as the season at the clicked position; its
                        // nested playlist replaces the adapter on the same list, so later clicks
                        // there reach the file branch.
                        setTitle(R.string.change_episode);

                        int episodes_count = root.playlist.get(position).playlist.size();
                        ArrayList<String> episode_list = new ArrayList<String>();
                        ArrayList<String> episode_files = new ArrayList<String>();
                        ArrayList<Integer> episode_viewed = new ArrayList<Integer>();

                        for (int episode = 0; episode < episodes_count; episode++) {
                            episode_list.add(root.playlist.get(position).playlist.get(episode).comment);
                            episode_files.add(root.playlist.get(position).playlist.get(episode).file);

                            // When FileExt.Get returns true for an episode's file, its indicator
                            // is VISIBLE; otherwise it is GONE.
                            if (FileExt.Get(DownloadEpisodes.this, root.playlist.get(position).playlist.get(episode).file)) {
                                episode_viewed.add(View.VISIBLE);
                            } else {
                                episode_viewed.add(View.GONE);
                            }
                        }

                        String[] alist = new String[episode_list.size()];
                        String[] episodes_list = episode_list.toArray(alist);

                        String[] files_list = new String[episode_files.size()];
                        String[] files = episode_files.toArray(files_list);

                        Integer[] aviewed = new Integer[episode_viewed.size()];
                        Integer[] viewed_array = episode_viewed.toArray(aviewed);

                        Episode eps = new Episode(DownloadEpisodes.this, viewed_array, episodes_list, files);
                        lst.setAdapter(eps);
                    }

                }
            });

            boolean is_seasons = false;

            // "err" is the marker from doInBackground for a failed download.
            if (res == "err") {
                Toast.makeText(DownloadEpisodes.this, R.string.download_error_text, Toast.LENGTH_SHORT).show();

            } else {
                // A trailing "]" is cut first, then a trailing "7"; so text ending "7]" loses
                // both, while text ending "]7" loses only the "7".
                if (res.endsWith("]")) {
                    res = res.substring(0, res.length() - 1);

                }
                if (res.endsWith("7")) {
                    res = res.substring(0, res.length() - 1);

                }

                // Removing newlines lets back-to-back objects meet as "}{", and inserting a comma
                // turns them into list elements; carriage returns become spaces.
                res = res.replace("\n", "").replace("}{", "},{");
                res = res.replace("\r", " ");

                JsonReader reader = new JsonReader(new StringReader(res));
                // Lenient mode accepts the loosely formed JSON; a parse exception sets root to
                // null, which the check below reports with a toast.
                reader.setLenient(true);

                try {
                    root = json.fromJson(reader, Arrays.RootObject.class);
                } catch (Exception ex) {
                    root = null;
                }

                if (root == null || root.playlist == null) {
                    Toast.makeText(DownloadEpisodes.this, R.string.download_error_text, Toast.LENGTH_SHORT).show();
                    return;
                }


                try {
                    // Seasons are assumed only when the first entry has a nested playlist with at
                    // least one element; a null or empty nested list throws and keeps the flat
                    // episode view.
                    String t = root.playlist.get(0).playlist.get(0).comment;
                    is_seasons = true; // nested playlists are seasons
                } catch (Exception e) {
                }




                if (is_seasons == false) { // EPISODES

                    setTitle(R.string.change_episode);

                    // In the flat case each top-level entry is one episode: comment is its title
                    // and file its address.
                    int episodes_count = root.playlist.size();
                    ArrayList<String> episode_list = new ArrayList<String>();
                    ArrayList<String> episode_files = new ArrayList<String>();
                    ArrayList<Integer> episode_viewed = new ArrayList<Integer>();

                    for (int episode = 0; episode < episodes_count; episode++) {
                        episode_list.add(root.playlist.get(episode).comment);
                        episode_files.add(root.playlist.get(episode).file);


                        if (FileExt.Get(DownloadEpisodes.this, root.playlist.get(episode).file)) {
                            episode_viewed.add(View.VISIBLE);
                        } else {
                            episode_viewed.add(View.GONE);
                        }

                    }

                    String[] alist = new String[episode_list.size()];
                    String[] episodes_list = episode_list.toArray(alist);

                    String[] files_list = new String[episode_files.size()];
                    String[] files = episode_files.toArray(files_list);

                    Integer[] aviewed = new Integer[episode_viewed.size()];
                    Integer[] viewed_array = episode_viewed.toArray(aviewed);

                    Episode eps = new Episode(DownloadEpisodes.this, viewed_array, episodes_list, files);
                    lst.setAdapter(eps);

                } else { // IS SEASONS

                    setTitle(R.string.change_season);

                    int seasons_count = root.playlist.size();
                    ArrayList<String> seasons_list = new ArrayList<String>();
                    ArrayList<String> seasons_episode_list = new ArrayList<String>();
                    for (int season = 0; season < seasons_count; season++) {

                        // Season labels count from 1, and the second line gives the nested list
                        // size; index 0 with 10 entries shows season 1 with 10 episodes.
                        seasons_list.add(season, (season + 1) + " - Сезон");

                        seasons_episode_list.add(season, Integer.toString(root.playlist.get(season).playlist.size()) + " эпизодов");
                    }

                    String[] alist = new String[seasons_list.size()];
                    String[] seasons = seasons_list.toArray(alist);

                    String[] elist = new String[seasons_episode_list.size()];
                    String[] s_episodes = seasons_episode_list.toArray(elist);

                    // Season items do not start with "http", so a click on one takes the
                    // listener's season branch.
                    Seasons seasons_adp = new Seasons(DownloadEpisodes.this, seasons, s_episodes);
                    lst.setAdapter(seasons_adp);
                }
            }
        }
    }
}
