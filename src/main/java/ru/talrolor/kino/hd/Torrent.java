/*
 * Lists the torrents passed in the intent, and a tap on one downloads its .torrent file. The
 * download is named after the title and the id taken from the row's link.
 */
package ru.talrolor.kino.hd;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.fedorvlasov.lazylist.MemoryCache;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Torrents_Adapter;
import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Download;

public class Torrent extends AppCompatActivity {
    String TorrentName;
    ArrayList<String> TORRENTS = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White"))  setTheme(R.style.AppTheme);
        else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torrent);
        // The intent has to carry a "torrents" string list and a "name".
        TORRENTS = getIntent().getExtras().getStringArrayList("torrents");
        TorrentName = getIntent().getExtras().getString("name");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.t_title);
        String total[] = new String[TORRENTS.size()];
        total = TORRENTS.toArray(total);
        Torrents_Adapter torrent = new Torrents_Adapter(this, total);
        ListView lst = (ListView) findViewById(R.id.torrents_list);
        lst.setAdapter(torrent);
         MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Скачивание торрента (интернет-запрос)
    public void on_torrent_click(View v) {
        String url = v.getContentDescription().toString();
        // For a description ending in "get=123", the cut at "get=" plus the four dropped
        // characters leaves "123". A description without "get=" makes substring(-1) throw.
        int i = url.indexOf("get=");
        url = url.substring(i);
        url = url.substring(4);
        String fileName = TorrentName + "." + url + ".torrent";
        // The file is saved as name.id.torrent, e.g. Film.123.torrent, from the site's download
        // endpoint for that id.
        Download.Torrent.Get(this, Uri.parse(Domen.GET(this) + "/engine/download.php?id=" + url), fileName);
    }
}
