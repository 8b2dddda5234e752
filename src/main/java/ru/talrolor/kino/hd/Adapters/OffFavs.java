/*
 * Shows favourites where each entry is a JSON object string holding 'name' and 'image' keys. Every
 * row bind parses the string again, shows the name as the title and has Picasso load the image URL
 * into the poster view. No error image is set for this load.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class OffFavs extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] caption;

    public OffFavs(Activity context, String[] caption) {
        // The caption array is both the row source for ArrayAdapter and the JSON read in getView.
        super(context, R.layout.adapter_favitems, caption);
        this.context = context;
        this.caption = caption;
    }

    /**
     * Stores views of a list item.
     */
    static class ViewHolder {
        public TextView fav_title;
        public ImageView fav_img;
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
            rowView = inflater.inflate(R.layout.adapter_favitems, null, true);
            viewHolder = new ViewHolder();
            viewHolder.fav_title = rowView.findViewById(R.id.item_title);
            viewHolder.fav_img = rowView.findViewById(R.id.item_poster);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        JSONObject item = null;
        try {
            // Invalid JSON or a missing 'name' prints the exception and returns the row as it was.
            // If only 'image' is missing, the title is already set but no image is requested.
            item = new JSONObject(caption[position]);
            viewHolder.fav_title.setText(item.getString("name"));
            Picasso.with(context).load(item.getString("image")).into(viewHolder.fav_img);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }
}
