/*
 * Supplies search-suggestion rows for a ListView from an array of JSON strings, using the same
 * layout and binding rules as the RecyclerView adapter. Each row shows the entry's "title" with
 * the first case-insensitive match of the constraint colored, its "cat" field rendered as HTML,
 * and its "img" loaded by Picasso, or a fixed icon when Settings.DISABLE_IMAGES is true. Rows are
 * reused through a ViewHolder stored in each view's tag.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

// Suggestions (List view)
public class Suggestions extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private String[] data;
    private Context context;
    private CharSequence mConstraint;


    public Suggestions(Context context, String[] objects, CharSequence mConstraint) {
        // The array is also handed to ArrayAdapter, whose count drives the ListView, while getView
        // reads the same entries from the data field.
        super(context, R.layout.search_suggestions_adapter, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = objects;
        this.mConstraint = mConstraint;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;
        // A new row is inflated and its views looked up once; later reuse reads the holder back
        // from the tag, which is why setTag must run before the row is returned.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.search_suggestions_adapter, null, true);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.search_title);
            viewHolder.subtitle = (TextView) rowView.findViewById(R.id.search_subtitle);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.search_icon_1);
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        String temp = data[position];
        try
        {
            JSONObject result = new JSONObject(temp);
            String title = result.getString("title");
            String title_lower = title.toLowerCase(Locale.getDefault());
            String query = TextUtils.isEmpty(mConstraint) ? "" : mConstraint.toString().toLowerCase(Locale.getDefault());
            // Only a non-empty query found in the lowercased title is highlighted. The query is
            // lowercased too, so the match ignores case.
            if (!TextUtils.isEmpty(mConstraint) && title_lower.contains(query)) {
                SpannableString wordToSpan = new SpannableString(title);
                // Span bounds come from the lowercased title; for title "Dark City" and query
                // "city", indexOf gives 5, so characters 5 to 9 are colored.
                wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_title_color)), title_lower.indexOf(query), title_lower.indexOf(query) + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.title.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.title.setText(title);
            }
            viewHolder.subtitle.setText(Html.fromHtml(result.getString("cat")));
            if(Settings.DISABLE_IMAGES.get(context))
            {
                viewHolder.image.setImageResource(R.drawable.ic_search);
            }
            else
            {
                Picasso.with(context).load(result.getString("img"))
                        .error(R.drawable.ic_search)
                        .into(viewHolder.image);
            }
        }
        catch (Exception ignored)
        {

        }
        return rowView;
    }


    /**
     * Holds the looked-up views of one row and is stored as that row's tag.
     */
    static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView image;
    }

}
