/*
 * Shows episodes from three parallel arrays: a visibility code, a caption that may contain <br>
 * breaks, and a file URL per position. getView splits each caption at its first <br> into a title
 * and an optional detail line. It shows the full file URL as text and sets the viewed marker's
 * visibility straight from the array. The file array is what ArrayAdapter counts, so the other two
 * must be at least as long.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.talrolor.kino.hd.R;

public class Episode extends ArrayAdapter<String>{
    private final Activity context;

    private final String[] file;
    private final String[] caption;
    /**
     * Each value is passed unchanged to setVisibility, so it must be one of View.VISIBLE,
     * View.INVISIBLE or View.GONE.
     */
    private final Integer[] viewed;

    public Episode(Activity context, Integer[] viewed, String[] caption, String[] file) {
        super(context, R.layout.activity_episodes, file);
        this.context = context;
        this.caption = caption;
        this.file = file;
        this.viewed = viewed;
    }

    /**
     * Stores views of a list item.
     */
    static class ViewHolder {
        public TextView episode_caption;
        public TextView file_uri;
        public TextView episode_data;
        public ImageView viewed;
    }

    /**
     *  Called when rendering the list.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // The layout given to super is used only by ArrayAdapter's own getView, which this
            // override replaces, so rows always come from adapter_episodes.
            rowView = inflater.inflate(R.layout.adapter_episodes, null, true);
            viewHolder = new ViewHolder();
            viewHolder.episode_caption = rowView.findViewById(R.id.episode_caption);
            viewHolder.file_uri = rowView.findViewById(R.id.file_url);
            viewHolder.episode_data = rowView.findViewById(R.id.episode_data);
            viewHolder.viewed = rowView.findViewById(R.id.episode_viewed);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String tmp_episode = caption[position];
        // For 'Episode 3<br>720p<br>Eng' the title is 'Episode 3'. The text after the first <br>
        // is '720p<br>Eng', and replacing the remaining breaks gives the detail line '720p | Eng'.
        if(tmp_episode.contains("<br>")){
            int brpos = tmp_episode.indexOf("<br>");
            String tmp_caption_data = tmp_episode.substring(brpos).substring(4);
            tmp_episode = tmp_episode.substring(0, brpos);

            tmp_caption_data = tmp_caption_data.trim();
            tmp_caption_data = tmp_caption_data.replace("<br>", " | ");
            tmp_caption_data = tmp_caption_data.trim();
            viewHolder.episode_data.setText(tmp_caption_data);
            viewHolder.episode_data.setVisibility(View.VISIBLE);
        } else {
            // The detail line is hidden rather than emptied, so a recycled row that showed details
            // does not keep showing them.
            viewHolder.episode_data.setVisibility(View.GONE);
        }
        String file_id = file[position].substring(file[position].lastIndexOf("/"));
        String file_id_f = file_id.substring(1);
        viewHolder.viewed.setVisibility(viewed[position]);

        viewHolder.episode_caption.setText(tmp_episode);
        viewHolder.file_uri.setText(file[position]);
        return rowView;
    }

    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
