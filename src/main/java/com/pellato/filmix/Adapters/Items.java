/*
 * Binds each entry of a string array, one HTML fragment per list row, to an inflated row layout by
 * cutting field values out of the markup with indexOf and substring. getView inflates a row only
 * when no recycled view is passed in, caches its child views in a ViewHolder stored as the view
 * tag, resets the status badge, then runs a fixed sequence of extraction blocks. From the ratings
 * onward, each block that matches replaces the working string with the text after its value, so
 * each later marker is searched only past the previous one and the fields are found only in this
 * order. Each block catches its own exceptions, so one malformed field leaves its view as it was
 * without stopping the rest.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The array goes to ArrayAdapter as its items and is also kept in Data, so getView can read the
 * raw markup for each position.
 */
public class Items extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    public Items(Activity context, String[] Data) {
        super(context, R.layout.adapter_filmix_items, Data);
        this.context = context;
        this.Data = Data;
    }

    /**
     * Child views found once per inflated row, so a recycled row is rebound without new
     * findViewById calls.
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
         * The status badge background as inflated, kept so each bind can restore it before the
         * green or red count markers swap in a coloured drawable.
         */
        public Drawable items_status_bg;
        public TextView items_serial_status;
        public TextView items_serial;
        public TextView items_year;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        //Инициализация ViewHolder
        ViewHolder viewHolder = null;

        // A null view means the list has no row to recycle; only then is the layout inflated and
        // its children looked up.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null root the attach flag has no effect, so the row comes back unattached for
            // the list to place.
            rowView = inflater.inflate(R.layout.adapter_filmix_items, null, true);

            viewHolder = new ViewHolder();
            //Получение ссылок на контекст и сохранение в viewHolder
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
            viewHolder.items_status = (LinearLayout) rowView.findViewById(R.id.items_serial_status);
            // Read right after inflation while the badge still has its layout default, so later
            // recolourings never end up in the saved drawable.
            viewHolder.items_status_bg = viewHolder.items_status.getBackground();
            viewHolder.items_serial_status = (TextView) rowView.findViewById(R.id.item_serial_status);
            //сохранение
            rowView.setTag(viewHolder);
        } else {
            //восстановление
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String Str = Data[position];
        // A recycled row still shows the previous item's badge text, badge background and season
        // text, and the blocks below write these only when their markers match, so they are reset
        // first.
        viewHolder.items_serial.setText("");
        viewHolder.items_status.setBackgroundDrawable(viewHolder.items_status_bg);
        viewHolder.items_serial_status.setText("");

        try {
            // Each offset added after a match equals the length of its marker, here 26, so the
            // substring starts at the value. For "<span class=\"count green\">+3 </span>" the text
            // up to the next "<" is "+3 ", trimmed to "+3". If no "<" follows, substring(0, -1)
            // throws and the catch leaves the badge as it was.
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
            // Runs after the green block and writes the same two views, so when both markers are
            // present the red count and red background win; 24 is the red marker's length.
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
            // The added-info text goes to the separate season view, with the word for season in
            // its three spellings cut to "S", so "5 Сезон" becomes "5 S". These first three blocks
            // search the whole fragment and leave Str unchanged.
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
            // When the positive rating matches, Str becomes the text starting at the value's
            // closing "<", so the negative rating and every later field are searched after it. The
            // value is shown untrimmed, and a missing marker shows the zero string resource.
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
            // 17 is the length of both rating markers; this block narrows Str the same way when it
            // matches.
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
            // This block accepts a match at index 0; the URL runs from after the 10-character <img
            // src=" up to the next double quote and is given to Picasso unchanged, with
            // null_poster shown if loading fails.
            int include_start = Str.indexOf("<img src=\"");
            if (include_start >= 0) {
                String val = Str.substring(include_start + 10);
                int include_end = val.indexOf("\"");
                Str = val.substring(include_end);
                val = val.substring(0, include_end);
                // Str has already been moved past the URL, so hiding the poster when images are
                // disabled does not disturb the fields parsed after it.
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
            // Resolution numbers are removed from the quality label and the rest trimmed again, so
            // "HDRip 1080" becomes "HDRip " and then "HDRip"; with no quality marker the non_rip
            // string is shown.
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
            // The title view is shown again when a title is found, because a recycled row may have
            // had it hidden for an item without one.
            int include_start = Str.indexOf("class=\"btn-tooltip\">");
            if (include_start > 0) {
                include_start = include_start + 20;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end).trim();
                viewHolder.items_title.setVisibility(View.VISIBLE);
                viewHolder.items_title.setText(val);
            } else {
                viewHolder.items_title.setVisibility(View.GONE);
            }
        } catch (Exception e){ }
        try {
            // Genres come from the labelled genre cell, 39 characters being the label-plus-span
            // length. Without that label, the alternativeHeadline content attribute, cut at its
            // closing quote after the 40-character marker, fills the same view; only the label
            // branch narrows Str.
            int include_start = Str.indexOf("Жанр:</span><span class=\"item-content\">");
            if (include_start > 0) {
                include_start = include_start + 39;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end).trim();
                viewHolder.items_genres.setVisibility(View.VISIBLE);
                viewHolder.items_genres.setText(val);
            } else {
                int ext_gac = Str.indexOf("itemprop=\"alternativeHeadline\" content=\"");
                if (ext_gac > 0) {
                    String Genres = Str.substring(ext_gac + 40);
                    int ext_gce = Genres.indexOf("\"");
                    Genres = Genres.substring(0, ext_gce);
                    viewHolder.items_genres.setVisibility(View.VISIBLE);
                    viewHolder.items_genres.setText(Genres.trim());
                } else {
                    viewHolder.items_genres.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){ }
        try {
            int include_start = Str.indexOf("<a itemprop=\"copyrightYear\"");
            if (include_start > 0) {
                include_start = include_start + 27;
                String val = Str.substring(include_start); // +27
                int include_end = val.indexOf(">");
                String year = val.substring(include_end + 1);
                int year_end = year.indexOf("<");
                Str = year.substring(year_end);
                String data = "Год: " + year.substring(0, year_end);
                viewHolder.items_year.setVisibility(View.VISIBLE);
                viewHolder.items_year.setText(data);
            } else {
                viewHolder.items_year.setVisibility(View.GONE);
            }
        } catch (Exception e){ }
        try {
            // Translation follows the labelled-cell pattern with a 42-character marker and is
            // trimmed before display.
            int include_start = Str.indexOf("Перевод:</span><span class=\"item-content\">");
            if (include_start > 0) {
                include_start = include_start + 42;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end).trim();
                viewHolder.items_translate.setVisibility(View.VISIBLE);
                viewHolder.items_translate.setText(val);
            } else {
                viewHolder.items_translate.setVisibility(View.GONE);
            }
        } catch (Exception e){ }
        try {
            // Collects every remaining actor link in order. Each pass moves Str past the name it
            // just read, so the loop ends once no marker is left; names "A" and "B" give "A, B, "
            // with the trailing separator kept. If a name has no "<" after it, the throw skips
            // setText and the view keeps its text.
            String actors = "";
            while (Str.contains("itemprop=\"actor\">")) {
                int include_start = Str.indexOf("itemprop=\"actor\">");
                String val = Str.substring(include_start + 17); // +17
                int include_end = val.indexOf("<");
                Str = val.substring(include_end);
                val = val.substring(0, include_end).trim();
                actors = actors + val + ", ";
            }
            viewHolder.items_actors.setText(actors);
        } catch (Exception e){ }

        return rowView;
    }
}
