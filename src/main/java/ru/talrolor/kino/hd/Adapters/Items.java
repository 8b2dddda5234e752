/*
 * Turns each entry, an HTML fragment for one catalogue item, into a row with genres, description,
 * quality, poster and title. The item link is kept as the content description of the row's layout.
 * getView walks the fragment left to right, and each step cuts the string at a marker so the next
 * search starts after it. The markers must appear in this order: <em>, </em>, <noindex>,
 * </noindex>, </span>, an http link, src=", then the title. A missing marker makes indexOf return
 * -1, and the next substring then throws, because nothing here catches it.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.R;

public class Items extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] Data;

    public Items(Activity context, String[] Data) {
        super(context,R.layout.adapter_items, Data);
        this.context = context;
        this.Data = Data;
    }

    static class ViewHolder {

        public TextView items_title;
        public TextView items_desc;
        public TextView items_genres;
        public TextView items_quality;
        public ImageView items_img;
        public LinearLayout items_uri;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_items, null, true);
            viewHolder = new ViewHolder();
            viewHolder.items_desc = rowView.findViewById(R.id.item_description);
            viewHolder.items_genres = rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = rowView.findViewById(R.id.item_qualty);
            viewHolder.items_img = rowView.findViewById(R.id.item_poster);
            viewHolder.items_uri = rowView.findViewById(R.id.item_link);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String link_lay = Data[position];
        // Genres are the text from <em> up to </em>, with every tag removed by the <[^>]+> pattern
        // and the result trimmed.
        int genrespos = link_lay.indexOf("<em>");
        String genres = link_lay.substring(genrespos);
        int genrespos_end = genres.indexOf("</em>");
        String desc = genres.substring(genrespos_end);
        genres = genres.substring(0, genrespos_end);
        genres = genres.replaceAll("<[^>]+>", "");
        genres = genres.trim();
        viewHolder.items_genres.setText(genres);

        // Описание
        int descpos = desc.indexOf("<noindex>");
        String descr = desc.substring(descpos);
        // Skips the nine characters of '<noindex>' so the description starts at its content and
        // ends before '</noindex>'.
        descr = descr.substring(9);
        int desp_end = descr.indexOf("</noindex>");
        String quality = descr.substring(desp_end);
        descr = descr.substring(0, desp_end);
        descr = descr.trim();
        viewHolder.items_desc.setText(descr);

        int quality_end = quality.indexOf("</span>");
        String link = quality.substring(quality_end);
        // Quality is the text from </noindex> up to </span>, with tags and the '*PROPER*' marker
        // removed.
        quality = quality.substring(0, quality_end).replaceAll("<[^>]+>", "").replace("*PROPER*", "");
        quality = quality.trim();
        // If nothing is left after stripping, the label falls back to NRIP.
        if(quality.equals("")) quality="NRIP";
        viewHolder.items_quality.setText(quality);

        // Ссылка
        int urlpos = link.indexOf("<a href=\"http://");
        String url = link.substring(urlpos).substring(9);

        int urlpos_end = url.indexOf("\"");
        String url_f = url.substring(urlpos_end);
        url = url.substring(0, urlpos_end);
        url = url.trim();
        viewHolder.items_uri.setContentDescription(url);

        // Картинка
        int imgpos_g = url_f.indexOf("src=\"");
        url_f = url_f.substring(imgpos_g);
        // Drops the five characters of 'src="'; the image path runs to the next double quote.
        url_f = url_f.substring(5);
        int img_end = url_f.indexOf("\"");
        String img_last = url_f.substring(img_end);
        url_f = url_f.substring(0, img_end);
        String image = url_f;
        // Root-relative image paths are joined to Domen.GET(context); absolute ones are loaded as
        // they are, with null_poster on error.
        if(image.startsWith("/")){
            image = Domen.GET(context)+image;
        }
        Picasso.with(context).load(image).error(R.drawable.null_poster).into(viewHolder.items_img);

        // Название
        int tdpos = img_last.indexOf("\">");
        String tdname = img_last.substring(tdpos);
        img_last = img_last.substring(0, tdpos);
        // img_last begins at the quote that closes the src value. The title is what lies after its
        // first seven characters and before the '">' found above, trimmed.
        img_last = img_last.substring(7);
        img_last = img_last.trim();
        viewHolder.items_title.setText(img_last);
        return rowView;
    }
}
