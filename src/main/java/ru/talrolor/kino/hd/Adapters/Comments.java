/*
 * Binds parallel arrays of avatar URL, user name, date and comment text to list rows, one comment
 * per position. getView reuses a recycled row through the holder kept in its tag. It fills the
 * three text views with trimmed values, then resolves the avatar URL and either hides the avatar
 * or has Picasso load it. Loaded avatars are cropped by CircleTransform, with null_poster shown if
 * loading fails. The disable-images setting is read again on every row bind.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.filmix.Helpers.CircleTransform;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Comments extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] user, text, ava, date;

    /**
     * Only text is handed to ArrayAdapter, so the row count follows text.length; ava, user and
     * date are read at the same position and must be at least as long as text.
     */
    public Comments(Activity context,
                    String[] ava, String[] user,
                    String[] date,
                    String[] text) {
        super(context, R.layout.adapter_comments, text);
        this.context = context;
        this.ava = ava;
        this.user = user;
        this.date = date;
        this.text = text;
    }

    /**
     * Holds the four child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    static class ViewHolder {
        public TextView com_text;
        public TextView com_user;
        public TextView com_date;
        public ImageView com_ava;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final Comments.ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_comments, null, true);
            viewHolder = new Comments.ViewHolder();
            viewHolder.com_user = rowView.findViewById(R.id.comment_user_name);
            viewHolder.com_date = rowView.findViewById(R.id.comment_date);
            viewHolder.com_text = rowView.findViewById(R.id.comment_text);
            viewHolder.com_ava = rowView.findViewById(R.id.comment_user_avatar);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (Comments.ViewHolder) rowView.getTag();
        }

        viewHolder.com_user.setText(user[position].trim());
        viewHolder.com_date.setText(date[position].trim());
        viewHolder.com_text.setText(text[position].trim());
        String ava_url = ava[position].trim();

        if(ava_url.startsWith("//")){
            ava_url = "http:"+ava_url;
            // With images disabled the avatar view is set to GONE and no Picasso request is made;
            // this check repeats in each of the three URL branches.
            if(Settings.DISABLE_IMAGES.get(context)){
                viewHolder.com_ava.setVisibility(View.GONE);
            } else {
                Picasso.with(context).load(ava_url).error(R.drawable.null_poster).transform(new CircleTransform()).into(viewHolder.com_ava);
            }
        } else {
            if(ava_url.startsWith("/")){
                ava_url = Domen.GET(context) + ava_url;
                if(Settings.DISABLE_IMAGES.get(context)){
                    viewHolder.com_ava.setVisibility(View.GONE);
                } else {
                    Picasso.with(context).load(ava_url).error(R.drawable.null_poster).transform(new CircleTransform()).into(viewHolder.com_ava);
                }
            } else {
                if(Settings.DISABLE_IMAGES.get(context)){
                    viewHolder.com_ava.setVisibility(View.GONE);
                } else {
                    Picasso.with(context).load(ava_url).error(R.drawable.null_poster).transform(new CircleTransform()).into(viewHolder.com_ava);
                }
            }
        }
        return rowView;
    }
}
