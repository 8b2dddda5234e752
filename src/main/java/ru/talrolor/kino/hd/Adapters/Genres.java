/*
 * Lists genres from parallel caption and URI arrays. Each caption mixes a name with a bolded,
 * bracketed number, and getView splits the two into a name line and an info line. The info line
 * ends with the R.string.elements text. Each row's URI is stored as the content description of its
 * genres_uri layout, and the row count follows the URI array.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talrolor.kino.hd.R;

public class Genres  extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] caption;
    private final String[] uri;

    public Genres(Activity context, String[] caption, String[] uri) {
        super(context, R.layout.adapter_genres, uri);
        this.context = context;
        this.caption = caption;
        this.uri = uri;
    }

    /**
     * Stores views of a list item.
     */
    static class ViewHolder {
        public TextView genres_caption;
        public LinearLayout genres_uri;
        public TextView  genres_info;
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
            rowView = inflater.inflate(R.layout.adapter_genres, null, true);
            viewHolder = new ViewHolder();
            viewHolder.genres_caption = rowView.findViewById(R.id.genres_caption);
            viewHolder.genres_info = rowView.findViewById(R.id.genres_info);
            viewHolder.genres_uri = rowView.findViewById(R.id.genres_uri);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String tmp_genre = caption[position];
        // For 'Drama <b>(12)</b>' the text before the first '<' gives the name 'Drama'. The rest
        // loses <b>, </b> and both brackets to leave '12', which is shown as '12 ' followed by the
        // elements text. The caption must contain '<': otherwise indexOf returns -1 and substring
        // throws.
        int end_pos = tmp_genre.indexOf("<");
        String tmp_new = tmp_genre.substring(end_pos);
        tmp_genre = tmp_genre.substring(0, end_pos);
        tmp_genre = tmp_genre.trim();
        tmp_new = tmp_new.replace("<b>", "");
        tmp_new = tmp_new.replace("</b>", "");
        tmp_new = tmp_new.replace("(", "");
        tmp_new = tmp_new.replace(")", "");
        // The resource string is fetched through the activity's base context on every bind.
        tmp_new = tmp_new.trim() + " "+context.getBaseContext().getResources().getString(R.string.elements);

        viewHolder.genres_caption.setText(tmp_genre);
        viewHolder.genres_info.setText(tmp_new);
        viewHolder.genres_uri.setContentDescription(uri[position]);
        return rowView;
    }
}
