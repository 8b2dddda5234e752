/*
 * Adapts an array of JSON strings into search-suggestion rows for a RecyclerView. Each entry is
 * parsed only when its row is bound. Its "title" is shown with the first case-insensitive match of
 * the constraint colored, "cat" is rendered as HTML in the subtitle, and "img" is loaded by
 * Picasso unless Settings.DISABLE_IMAGES is true, in which case a fixed search icon is shown. The
 * array and constraint are set once in the constructor, so a new query needs a new adapter.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

// Search Suggestions (Recycler view)
public class Searcher extends RecyclerView.Adapter<Searcher.MyViewHolder> {

    private LayoutInflater inflater;
    private String[] data;
    private Context context;
    private CharSequence mConstraint;


    /**
     * Caches the three views looked up by id, so binding a recycled row does no further view
     * lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.search_title);
            subtitle = (TextView) view.findViewById(R.id.search_subtitle);
            image = (ImageView) view.findViewById(R.id.search_icon_1);
        }
    }


    public Searcher(Context context, String[] objects, CharSequence mConstraint) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        data = objects;
        this.mConstraint = mConstraint;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String temp = data[position];
        try
        {
            JSONObject result_ = new JSONObject(temp);
            String title = result_.getString("title");
            String title_lower = title.toLowerCase(Locale.getDefault());
            String query = TextUtils.isEmpty(mConstraint) ? "" : mConstraint.toString().toLowerCase(Locale.getDefault());
            // Highlight only when a non-empty query occurs in the lowercased title. The query is
            // lowercased too, so the check ignores case.
            if (!TextUtils.isEmpty(mConstraint) && title_lower.contains(query)) {
                SpannableString wordToSpan = new SpannableString(title);
                // The span range is found in the lowercased title and applied to the original
                // title; for title "Matrix Reloaded" and query "rel", indexOf gives 7, so
                // characters 7 to 10 ("Rel") are colored.
                wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_title_color)), title_lower.indexOf(query), title_lower.indexOf(query) + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.title.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            } else {
                holder.title.setText(title);
            }
            holder.subtitle.setText(Html.fromHtml(result_.getString("cat")));
            if(Settings.DISABLE_IMAGES.get(context))
            {
                holder.image.setImageResource(R.drawable.ic_search);
            }
            else
            {
                Picasso.with(context).load(result_.getString("img"))
                        .error(R.drawable.ic_search)
                        .into(holder.image);
            }
        }
        catch (Exception ignored)
        {
            // Any parse or missing-key failure clears the row and cancels a pending Picasso load,
            // so a recycled holder shows neither stale text nor a late image from its previous
            // item.
            holder.title.setText("");
            holder.subtitle.setText("");
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.ic_search);
        }
    }

    @Override
    public int getItemCount() {
        // One row per array entry; this class never replaces or resizes the array after
        // construction.
        return data.length;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // the returned view itself.
        View v = inflater.inflate(R.layout.search_suggestions_adapter, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(v);
        return viewHolder;
    }
}
