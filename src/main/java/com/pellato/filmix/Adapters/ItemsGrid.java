/*
 * Binds each HTML fragment in a string array to a grid cell with poster, quality label, title and
 * status badge, cutting values out of the markup with indexOf and substring. Cells are inflated
 * only when none is recycled, with their child views cached in a ViewHolder kept as the view tag.
 * The badge text and background saved at inflation are restored on every bind, then marker blocks
 * run in a fixed order; the image, quality and title blocks each move the working string past what
 * they read, so those three are found only in that order. Every block swallows its own exceptions.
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

import com.pellato.filmix.Helpers.Domain;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The array is both ArrayAdapter's item list and, through Data, the markup read for each position.
 */
public class ItemsGrid extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    static class ViewHolder {
        public TextView grd_items_quality;
        public TextView grd_items_title;
        public ImageView grd_items_img;
        public LinearLayout items_status;
        public TextView items_serial;
        /**
         * Badge background as inflated, restored on each bind before the count and status markers
         * may recolour it.
         */
        public Drawable items_status_bg;
        /**
         * Badge text as inflated from the layout, put back on every bind because the blocks below
         * overwrite it only when a marker matches.
         */
        public CharSequence items_serial_text;
    }

    public ItemsGrid(Activity context, String[] Data) {
        super(context, R.layout.adapter_grid_filmix_items_lsit, Data);
        this.context = context;
        this.Data = Data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        //Инициализация ViewHolder
        ViewHolder viewHolder = null;

        // Only a fresh cell is inflated and searched for its children; a recycled one already
        // carries its holder in the tag.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_grid_filmix_items_lsit, null, true);

            viewHolder = new ViewHolder();
            //Получение ссылок на контекст и сохранение в viewHolder
            viewHolder.grd_items_img = (ImageView) rowView.findViewById(R.id.grid_items_image);
            viewHolder.grd_items_quality = (TextView) rowView.findViewById(R.id.grid_items_quality);
            viewHolder.grd_items_title = (TextView) rowView.findViewById(R.id.grid_items_title);
            viewHolder.items_serial = (TextView) rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_status = (LinearLayout) rowView.findViewById(R.id.items_serial_status);
            viewHolder.items_status_bg = viewHolder.items_status.getBackground();
            viewHolder.items_serial_text = viewHolder.items_serial.getText();
            //сохранение
            rowView.setTag(viewHolder);
        } else {
            //восстановление
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String Str = Data[position];
        // Restoring both defaults first keeps a recycled cell from showing the previous item's
        // count or colour.
        viewHolder.items_status.setBackgroundDrawable(viewHolder.items_status_bg);
        viewHolder.items_serial.setText(viewHolder.items_serial_text);

        try {
            // 26 is the green marker's length, so the substring starts at the count, which runs up
            // to the next "<" and becomes the badge text with a green background; the red block
            // after it writes the same views and wins when both exist.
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
            // The added-info text goes into the same badge text view, so when present it replaces
            // any count written above while the count colour stays.
            int include_start = Str.indexOf("<span class=\"added-info\">");
            if (include_start > 0) {
                include_start = include_start + 25;
                String val = Str.substring(include_start);
                int include_end = val.indexOf("<");
                val = val.substring(0, include_end).trim();
                viewHolder.items_serial.setText(val);
            }
        } catch (Exception e){ }
        try {
            // The two icon markers only recolour the badge, red for the closed one and green for
            // the on-air one; the on-air check runs last, so it decides the colour when both
            // appear.
            int include_start = Str.indexOf("<span class=\"ico\">Закрыт</span>");
            if (include_start > 0) {
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            }
        } catch (Exception e){ }
        try {
            int include_start = Str.indexOf("<span class=\"ico\">В эфире</span>");
            if (include_start > 0) {
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            }
        } catch (Exception e){ }
        try {
            int include_start = Str.indexOf("<img src=\"");
            // Paths starting with "/" get the string from Domain.Get prepended, so "/p/1.jpg"
            // becomes that prefix followed by "/p/1.jpg"; other URLs are loaded as found. Str
            // already points at the closing quote before the image setting is checked.
            if (include_start >= 0) {
                String val = Str.substring(include_start + 10);
                int include_end = val.indexOf("\"");
                Str = val.substring(include_end);
                val = val.substring(0, include_end);
                if (val.startsWith("/")){
                    val = Domain.Get(context) + val;
                }

                if (Settings.DISABLE_IMAGES.get(context)) {
                    viewHolder.grd_items_img.setVisibility(View.GONE);
                } else {
                    viewHolder.grd_items_img.setVisibility(View.VISIBLE);
                    Picasso.with(context)
                            .load(val)
                            .error(R.drawable.null_poster)
                            .into(viewHolder.grd_items_img);
                }
            }
        } catch (Exception e){ }
        try {
            // Resolution digits are stripped from the label, so "WEB 720" ends as "WEB"; this
            // block sets nothing when the marker is missing.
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
                viewHolder.grd_items_quality.setText(val);
            }
        } catch (Exception e){ }
        try {
            int include_start = Str.indexOf("class=\"btn-tooltip\">");
            // A missing title clears the title text and returns the cell at once; as this is the
            // last block, the early return skips nothing else.
            if (include_start < 0) {
                viewHolder.grd_items_title.setText("");
                return rowView;
            }
            String val = Str.substring(include_start + 20);
            int include_end = val.indexOf("<");
            Str = val.substring(include_end);
            val = val.substring(0, include_end).trim();
            viewHolder.grd_items_title.setText(val);
        } catch (Exception e){ }

        return rowView;
    }
}
