/*
 * Shows an array of JSON strings as rows of a torrent search list, one row per string. Each row's
 * five text views are found once, when the row is inflated, and kept in a ViewHolder stored as the
 * view's tag, so recycled rows skip the lookups. getView parses the string at the row's position
 * and fills the views from its fields.
 */
package ru.veldetra.lib.torrents.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Torrents extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * The same array given to the superclass; getView indexes it by row position.
     */
    private final String[] Data;

    public Torrents(Activity context, String[] data) {
        super(context, R.layout.adapter_search_torrent, data);
        this.context = context;
        this.Data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder holder;
        // A null view means there is no row to recycle, so a new one is inflated and its views
        // cached.
        if(rowView==null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_search_torrent, null, true);
            holder = new ViewHolder();
            holder.title =  rowView.findViewById(R.id.torrent_title);
            holder.size =  rowView.findViewById(R.id.torrent_size);
            holder.seeds =  rowView.findViewById(R.id.torrent_seeds);
            holder.leachers =  rowView.findViewById(R.id.torrent_leachers);
            holder.server =  rowView.findViewById(R.id.torrent_server);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        String json=Data[position];
        try {
            JSONObject jsons = new JSONObject(json);
            // optString gives "" for a missing key, so an absent field shows empty text.
            holder.leachers.setText(jsons.optString("leachers"));
            holder.seeds.setText(jsons.optString("seeds"));
            holder.size.setText(jsons.optString("size"));
            // Unescapes two HTML entities. Example: "Tom &amp; Jerry&#039;s" becomes "Tom &
            // Jerry's".
            holder.title.setText(jsons.optString("title").replace("&#039;", "'").replace("&amp;", "&"));
            holder.server.setText(jsons.optString("server"));
        }
        catch (Exception ignored){}
        return rowView;
    }

    static class ViewHolder {
         public TextView title,size,leachers,seeds,server;
    }
}
