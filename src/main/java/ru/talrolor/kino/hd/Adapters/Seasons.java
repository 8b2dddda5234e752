/*
 * Lists seasons from two parallel arrays, a caption and an episode-count string per position, and
 * shows both unchanged. The count array is what ArrayAdapter counts, so caption must be at least
 * as long.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.talrolor.kino.hd.R;

public class Seasons extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] caption;
    private final String[] count;

    public Seasons(Activity context, String[] caption, String[] count) {
        super(context, R.layout.adapter_seasons, count);
        this.context = context;
        this.caption = caption;
        this.count = count;
    }

    /**
     * Stores views of a list item.
     */
    static class ViewHolder {
        public TextView season_caption;
        public TextView season_episode_count;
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
            rowView = inflater.inflate(R.layout.adapter_seasons, null, true);
            viewHolder = new ViewHolder();
            viewHolder.season_caption = rowView.findViewById(R.id.season_caption);
            viewHolder.season_episode_count  = rowView.findViewById(R.id.season_episode_count);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.season_caption.setText(caption[position]);
        // The count is set as text with no parsing, so any string is shown as given.
        viewHolder.season_episode_count.setText(count[position]);
        return rowView;
    }
}
