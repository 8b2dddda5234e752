/*
 * Fills review rows from a string array in which each entry is a JSON object read through the keys
 * date, text, title, user, count and ava. getView inflates a row only when none is recycled,
 * caches its views in a ViewHolder kept as the tag, clears the text views, then parses the entry
 * and sets each field in turn. The avatar is loaded with Picasso through CircleTransform unless
 * images are disabled; on any exception a pending avatar load is cancelled and the noavatar
 * drawable is shown.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.filmix.Helpers.CircleTransform;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The array is given to ArrayAdapter as its items and kept in data to fetch each row's JSON by
 * position.
 */
public class Reviews extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] data;

    static class ViewHolder {
        public TextView title;
        public TextView date;
        public TextView text;
        public TextView user;
        public TextView count;
        public ImageView ava;
    }

    public Reviews(Activity context, String[] data) {
        super(context, R.layout.adapter_reviews, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        //Инициализация ViewHolder
        ViewHolder viewHolder = null;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_reviews, null, true);

            viewHolder = new ViewHolder();
            //Получение ссылок на контекст и сохранение в viewHolder
            viewHolder.user = (TextView) rowView.findViewById(R.id.review_user_name);
            viewHolder.date = (TextView) rowView.findViewById(R.id.review_date);
            viewHolder.text = (TextView) rowView.findViewById(R.id.review_text);
            viewHolder.title = (TextView) rowView.findViewById(R.id.review_title);
            viewHolder.count = (TextView) rowView.findViewById(R.id.user_reviews_count);
            viewHolder.ava = (ImageView) rowView.findViewById(R.id.review_user_avatar);
            //сохранение
            rowView.setTag(viewHolder);
        } else {
            //восстановление
            viewHolder = (ViewHolder) rowView.getTag();
        }
        String JSON = data[position];
        // getString throws on a missing key, so the fields after the first missing one are left
        // empty. The error is only logged.
        viewHolder.date.setText("");
        viewHolder.text.setText("");
        viewHolder.title.setText("");
        viewHolder.user.setText("");
        viewHolder.count.setText("");
        try {
            // An entry that is not valid JSON throws here, before any field is set, so every text
            // view stays cleared and the placeholder avatar is shown.
            JSONObject Json = new JSONObject(JSON);
            viewHolder.date.setText(Json.getString("date"));
            // The review body is rendered with Html.fromHtml, so its markup appears as styled text
            // rather than raw tags.
            viewHolder.text.setText(Html.fromHtml(Json.getString("text")));
            viewHolder.title.setText(Json.getString("title"));
            viewHolder.user.setText(Json.getString("user"));
            viewHolder.count.setText(Json.getString("count"));
            // With images disabled the avatar is hidden and no request is made.
            if (Settings.DISABLE_IMAGES.get(context)) {
                viewHolder.ava.setVisibility(View.GONE);
            } else {
                Picasso.with(context)
                        .load(Json.getString("ava"))
                        .transform(new CircleTransform())
                        .error(R.drawable.noavatar)
                        .into(viewHolder.ava);
            }
        }catch (Exception ex){
            // Cancelling drops any load still pending for this recycled view, so a late result
            // cannot replace the placeholder set on the next line.
            Picasso.with(context).cancelRequest(viewHolder.ava);
            viewHolder.ava.setImageResource(R.drawable.noavatar);
            Log.e("adapter", ex.getMessage());
        }

        return rowView;
    }
}
