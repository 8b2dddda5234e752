/*
 * Parses each top-list entry, a fragment of markup, into a link, a title, an HD/SD label and a
 * count. Four separate try blocks run in order on a shrinking string. Each success moves link_lay
 * past what it read. A failed step leaves link_lay unchanged, so the next step searches the same
 * text and the other fields still get a chance.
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

public class Top_items extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] Data;

    public Top_items(Activity context, String[] Data) {
        super(context, R.layout.adapter_top, Data);
        this.context = context;
        this.Data = Data;
    }

    static class ViewHolder {
        public TextView items_hd;
        /**
         * Holds the label text the layout had when the row was inflated, so a recycled row that
         * was set to SD can be restored.
         */
        public CharSequence items_hd_default;
        public TextView items_title;
        public TextView items_count;
        public LinearLayout items_uri;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_top, null, true);
            viewHolder = new ViewHolder();
            viewHolder.items_count = rowView.findViewById(R.id.top_items_count);
            viewHolder.items_hd = rowView.findViewById(R.id.top_item_hd);
            viewHolder.items_hd_default = viewHolder.items_hd.getText();
            viewHolder.items_title = rowView.findViewById(R.id.top_item_title);
            viewHolder.items_uri = rowView.findViewById(R.id.top_item_url);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String link_lay = Data[position];

        try
        {
            // Ссылка
            int pos_url = link_lay.indexOf("'");
            // The link is the trimmed text before the first single quote; the rest, starting at
            // that quote, goes on to the title step.
            String link = link_lay.substring(pos_url);
            link_lay = link_lay.substring(0, pos_url);
            viewHolder.items_uri.setContentDescription(link_lay.trim());
            link_lay = link;
        }catch (Exception exception){}

        try
        {
            // Название
            link_lay = link_lay.substring(2);
            int pos_tex = link_lay.indexOf("<");
            String tex = link_lay.substring(pos_tex);
            link_lay = link_lay.substring(0, pos_tex);
            viewHolder.items_title.setText(link_lay.trim());
            link_lay = tex;
        }catch (Exception exception){}

        try
        {
            // ХД
            if(!link_lay.contains("icon_720.png")){
                viewHolder.items_hd.setText("SD");
            } else {
                viewHolder.items_hd.setText(viewHolder.items_hd_default);
            }
        }catch (Exception exception){}

        try
        {
            // The count is the text after the seven-character marker #CCC;'> up to the next '<',
            // trimmed.
            int pos_coun = link_lay.indexOf("#CCC;'>");
            String coun = link_lay.substring(pos_coun);
            coun = coun.substring(7);
            int coun_pos = coun.indexOf("<");
            coun = coun.substring(0, coun_pos);
            viewHolder.items_count.setText(coun.trim());
        }catch (Exception exception){}
        return rowView;
    }

}
