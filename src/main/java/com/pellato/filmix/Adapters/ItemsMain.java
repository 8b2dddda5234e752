/*
 * Binds each HTML fragment of a string array to a list row, filling poster, title, ratings,
 * quality, genres, year, translation and actors by finding markers with indexOf and cutting with
 * substring. A row is inflated only when no recycled view is passed in, and its child views are
 * cached in a ViewHolder set as the tag. After the badge and season text are reset, the blocks run
 * in a fixed order, and each block from the ratings onward that matches moves the working string
 * past its value, so fields are found only in that order. Site-relative poster paths are completed
 * with Domain.Get, and the genre and actor cells are turned into plain text with Html.fromHtml.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellato.filmix.Helpers.Domain;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The String array is both the adapter's item list and, kept in Data, the source of each
 * position's raw markup.
 */
public class ItemsMain extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    /**
     * Cache of one row's child views, attached with setTag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView items_actors;
        public TextView items_donw;
        public TextView items_up;
        public ImageView items_img;
        public TextView items_title;
        public TextView items_quality;
        public TextView items_genres;
        public TextView items_translate;
        public LinearLayout items_status;
        /**
         * Badge background captured once at inflation and put back on each bind before the count
         * markers may recolour it.
         */
        public Drawable items_status_bg;
        public TextView items_serial_status;
        public TextView items_serial;
        public TextView items_year;
    }

    public ItemsMain(Activity context, String[] Data) {
        super(context, R.layout.adapter_filmix_items, Data);
        this.context = context;
        this.Data = Data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        //Инициализация ViewHolder
        ViewHolder viewHolder = null;

        // Inflation and lookup happen only for a fresh row; a non-null view already carries its
        // holder in the tag.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_filmix_items, null, true);
            viewHolder = new ViewHolder();
            viewHolder.items_actors = (TextView) rowView.findViewById(R.id.item_actors);
            viewHolder.items_translate = (TextView) rowView.findViewById(R.id.item_translate);
            viewHolder.items_year = (TextView) rowView.findViewById(R.id.item_year);
            viewHolder.items_genres = (TextView) rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = (TextView) rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = (TextView) rowView.findViewById(R.id.item_qualty);
            viewHolder.items_donw = (TextView) rowView.findViewById(R.id.filmix_items_list_down);
            viewHolder.items_up = (TextView) rowView.findViewById(R.id.filmix_items_list_up);
            viewHolder.items_img = (ImageView) rowView.findViewById(R.id.item_poster);
            viewHolder.items_serial = (TextView) rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_serial_status = (TextView) rowView.findViewById(R.id.item_serial_status);
            viewHolder.items_status = (LinearLayout) rowView.findViewById(R.id.items_serial_status);
            // Saved before any bind has touched the badge, so it always holds the layout's own
            // background.
            viewHolder.items_status_bg = viewHolder.items_status.getBackground();
            rowView.setTag(viewHolder);
        } else {
            //восстановление
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String Str = Data[position];
        // The badge text, badge background and season text are written below only when their
        // markers match, so they are reset first to drop the previous item's values on a recycled
        // row.
        viewHolder.items_serial.setText("");
        viewHolder.items_status.setBackgroundDrawable(viewHolder.items_status_bg);
        viewHolder.items_serial_status.setText("");

        try {
            // 26 is the length of the green span marker, so the substring begins at the count; the
            // red block after it writes the same views, so a red count and background win when
            // both exist.
            int include_start = Str.indexOf("<span class=\"count green\">");
            if (include_start > 0) {
                include_start = include_start + 26;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                val = val.substring(0, include_end);
                val = val.trim();
                viewHolder.items_serial.setText(val);
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            }
        } catch (Exception e){ }
        try {
            int include_start = Str.indexOf("<span class=\"count red\">");
            if (include_start > 0) {
                include_start = include_start + 24;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                val = val.substring(0, include_end);
                val = val.trim();
                viewHolder.items_serial.setText(val);
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            }
        } catch (Exception e){ }
        try {
            // Season info goes to its own view with the season word shortened to "S", so "3 сезон"
            // shows as "3 S". These first blocks scan the whole fragment and leave Str as it was.
            int include_start = Str.indexOf("<span class=\"added-info\">");
            if (include_start > 0) {
                include_start = include_start + 25;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                val = val.substring(0, include_end).trim().replace("Сезон", "S").replace("СЕЗОН", "S").replace("сезон", "S");
                viewHolder.items_serial_status.setText(val);
            }
        } catch (Exception e){ }
        try {
            Str.indexOf("<span class=\"ico\">Закрыт</span>");
        } catch (Exception e){ }
        try {
            Str.indexOf("<span class=\"ico\">В эфире</span>");
        } catch (Exception e){ }
        try {
            // 17 is the length of either rating marker. A match sets Str to the text from the
            // value's closing "<", so the negative rating and all later fields are searched after
            // it; with no match the zero string is shown.
            int include_start = Str.indexOf("rateinf ratePos\">");
            if (include_start > 0) {
                include_start = include_start + 17;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end);
                viewHolder.items_up.setText(val);
            } else {
                viewHolder.items_up.setText(R.string.zero);
            }
        } catch (Exception e){ }
        try {
            int include_start = Str.indexOf("rateinf rateNeg\">");
            if (include_start > 0) {
                include_start = include_start + 17;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end);
                viewHolder.items_donw.setText(val);
            } else {
                viewHolder.items_donw.setText(R.string.zero);
            }
        } catch (Exception e){ }
        try {
            // The URL between <img src=" and the next quote gets the Domain.Get string in front
            // when it starts with "/", then Picasso loads it with null_poster as the error image;
            // a match at index 0 is accepted here.
            int include_start = Str.indexOf("<img src=\"");
            if (include_start >= 0) {
                String val = Str.substring(include_start + 10);
                int include_end = val.indexOf("\"");
                Str = val.substring(include_end);
                val = val.substring(0, include_end);
                if (val.startsWith("/")){
                    val = Domain.Get(context) + val;
                }
                // The image setting is read on every bind, and Str has already moved past the URL
                // whichever branch runs.
                if (Settings.DISABLE_IMAGES.get(context)) {
                    viewHolder.items_img.setVisibility(View.GONE);
                }else{
                    viewHolder.items_img.setVisibility(View.VISIBLE);
                    Picasso.with(context)
                            .load(val)
                            .error(R.drawable.null_poster)
                            .into(viewHolder.items_img);
                }
            }
        } catch (Exception e){ }
        try {
            // The quality text loses its resolution digits, so "WEB-DL 720" becomes "WEB-DL" after
            // the final trim; with no marker the non_rip string is shown.
            int include_start = Str.indexOf("<div class=\"quality\">");
            if (include_start > 0) {
                include_start = include_start + 21;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end);
                val = val.trim();
                val = val.replace("360", "");
                val = val.replace("480", "");
                val = val.replace("720", "");
                val = val.replace("1080", "");
                val = val.replace("1440", "");
                val = val.replace("2160", "").trim();
                viewHolder.items_quality.setText(val);
            } else {
                viewHolder.items_quality.setText(R.string.non_rip);
            }
        } catch (Exception e){ }
        try {
            // Each of these blocks first makes its view visible and hides it only when the marker
            // is missing, so a view hidden for a previous item on a recycled row is shown again.
            viewHolder.items_title.setVisibility(View.VISIBLE);
            int include_start = Str.indexOf("class=\"btn-tooltip\">");
            if (include_start > 0) {
                include_start = include_start + 20;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end).trim();
                viewHolder.items_title.setText(val);
            } else {
                viewHolder.items_title.setVisibility(View.GONE);
            }
        } catch (Exception e){ }
        try {
            viewHolder.items_genres.setVisibility(View.VISIBLE);
            // The genre cell is taken up to "</div>" rather than the next "<", so nested links
            // stay in the slice, and Html.fromHtml reduces it to text: <a href="x">Drama</a>, <a
            // href="y">Comedy</a> gives "Drama, Comedy". A missing "</div>" makes substring throw
            // and leaves the view as it was.
            int include_start = Str.indexOf("Жанр:</span><span class=\"item-content\">");
            if (include_start > 0) {
                include_start = include_start + 39;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("</div>");
                Str = val.substring(include_end);
                val = Html.fromHtml(val.substring(0, include_end).trim()).toString();
                viewHolder.items_genres.setText(val);
            } else {
                // Without the genre label, the alternativeHeadline content value, starting 40
                // characters after its marker and ending at the next quote, fills the genre view;
                // this branch leaves Str unchanged.
                int ext_gac = Str.indexOf("itemprop=\"alternativeHeadline\" content=\"");
                if (ext_gac > 0) {
                    String Genres = Str.substring(ext_gac + 40);
                    int ext_gce = Genres.indexOf("\"");
                    Genres = Genres.substring(0, ext_gce);
                    viewHolder.items_genres.setText(Genres.trim());
                } else {
                    viewHolder.items_genres.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){ }
        try {
            viewHolder.items_year.setVisibility(View.VISIBLE);
            // The 27-character marker ends before the tag closes, so the text between the next ">"
            // and "<" is the year, shown after the "Год: " prefix.
            int include_start = Str.indexOf("<a itemprop=\"copyrightYear\"");
            if (include_start > 0) {
                include_start = include_start + 27;
                String val = Str.substring(include_start); // +27
                int include_end = val.indexOf(">");
                String year = val.substring(include_end + 1);
                int year_end = year.indexOf("<");
                Str = year.substring(year_end);
                String data = "Год: " + year.substring(0, year_end);
                viewHolder.items_year.setText(data);
            } else {
                viewHolder.items_year.setVisibility(View.GONE);
            }
        } catch (Exception e){ }
        try {
            viewHolder.items_translate.setVisibility(View.VISIBLE);
            // Translation text is read from after the 42-character labelled-cell marker up to the
            // next "<" and trimmed.
            int include_start = Str.indexOf("Перевод:</span><span class=\"item-content\">");
            if (include_start > 0) {
                include_start = include_start + 42;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end).trim();
                viewHolder.items_translate.setText(val);
            } else {
                viewHolder.items_translate.setVisibility(View.GONE);
            }
        } catch (Exception e){ }
        try {
            // 42 is again the label-plus-span length. The whole cell up to "</div>" is shown as
            // the plain text that Html.fromHtml renders. Without the label the actors view is
            // cleared.
            int include_start = Str.indexOf("В ролях:</span><span class=\"item-content\">");

            if (include_start > 0) {
                include_start = include_start + 42;
                String val = Str.substring(include_start);
                // A missing "</div>" gives -1 here, the substring throws, and the catch leaves the
                // actors view unchanged.
                int include_end = val.indexOf("</div>");
                Str = val.substring(include_end);
                val = Html.fromHtml(val.substring(0, include_end)).toString();
                viewHolder.items_actors.setText(val);
            } else {
                viewHolder.items_actors.setText("");
            }
        } catch (Exception e){ }

        return rowView;
    }
}
