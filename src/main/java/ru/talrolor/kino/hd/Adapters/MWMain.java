/*
 * Lists entries from parallel caption, date and URI arrays using the favourites row layout. Each
 * row shows the caption and the date prefixed by the R.string.add text. The URI is kept as the
 * content description of the fav_uri layout. The row count comes from the URI array, so caption
 * and date must be at least as long.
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

public class MWMain extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] caption;
    private final String[] uri;
    private final String[] date;

    public MWMain(Activity context, String[] caption, String[] date, String[] uri) {
        // Rows reuse adapter_favs, so the holder reads the same fav_* view ids as the favourites
        // list.
        super(context, R.layout.adapter_favs, uri);
        this.context = context;
        this.caption = caption;
        this.uri = uri;
        this.date = date;
    }

    /**
     * Stores views of a list item.
     */
    static class ViewHolder {
        public TextView fav_title;
        public TextView fav_date;
        public LinearLayout fav_uri;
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
            rowView = inflater.inflate(R.layout.adapter_favs, null, true);
            viewHolder = new ViewHolder();
            viewHolder.fav_title = rowView.findViewById(R.id.fav_title);
            viewHolder.fav_date = rowView.findViewById(R.id.fav_date);
            viewHolder.fav_uri = rowView.findViewById(R.id.fav_uri);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.fav_title.setText(caption[position]);
        // The added-on prefix and the date are joined by one space; the date is shown exactly as
        // passed in.
        viewHolder.fav_date.setText(context.getString(R.string.add)+" "+date[position]);



        // The URI is not displayed; it stays on the row's layout as its content description.
        viewHolder.fav_uri.setContentDescription(uri[position]);

        return rowView;
    }
}
