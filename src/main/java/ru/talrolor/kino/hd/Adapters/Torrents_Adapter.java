/*
 * Turns an array of raw HTML fragments into list rows that show a torrent's name and size and hold
 * its link. Each row is inflated once, and its three views are cached in a ViewHolder kept as the
 * view's tag. getView picks a parser by the item's prefix and cuts the fields out by fixed offsets
 * and markers. It puts the link in the content description of the row's LinearLayout instead of
 * showing it.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.R;

public class Torrents_Adapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] total;

    public Torrents_Adapter(Activity context, String[] total) {
        super(context, R.layout.adapter_torrents, total);
        this.context = context;
        this.total = total;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A recycled row already carries its ViewHolder in the tag, so findViewById runs only for
        // newly inflated rows.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_torrents, null, true);
            viewHolder = new ViewHolder();
            viewHolder.torrents_caption = (TextView) view.findViewById(R.id.torrents_caption);
            viewHolder.torrents_size = (TextView) view.findViewById(R.id.torrents_size);
            viewHolder.torrents_src = (LinearLayout) view.findViewById(R.id.torrents_src);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // An item with neither prefix sets no text, so a recycled row keeps the values of the item
        // it last showed.
        if (total[position].startsWith("full-torrent1")) {
            // Format one: the name runs from offset 21 up to the first "<", and the 13 characters
            // from that "<" on are skipped before the size. If "<" is absent, indexOf returns -1
            // and substring throws.
            String data_1 = total[position].substring(21);
            int indexOf_P = data_1.indexOf("<");
            String data_2 = data_1.substring(indexOf_P);
            data_2 = data_2.substring(13);
            data_1 = data_1.substring(0, indexOf_P);

            //получаем имя торрента
            viewHolder.torrents_caption.setText(data_1);

            indexOf_P = data_2.indexOf("<");
            // The link starts 22 characters past the next "<", has its quotes stripped and gets
            // the domain from Domen.GET put in front; the size is the text before that "<".
            String uri = data_2.substring(indexOf_P);
            uri = uri.substring(22);
            uri = Domen.GET(context) + uri.replace("\"", "").trim();
            data_2 = data_2.substring(0, indexOf_P);

            //получаем размер торрента
            viewHolder.torrents_size.setText(data_2.trim());

            //получаем url торрента
            viewHolder.torrents_src.setContentDescription(uri.trim());
        }

        if (total[position].startsWith("full-torrent2")) {
            String data_3 = total[position];
            // Format two: substring(6) skips the six characters of href=" so the link runs up to
            // the next quote.
            int indexOf_P_1 = data_3.indexOf("href");
            data_3 = data_3.substring(indexOf_P_1);
            data_3 = data_3.substring(6);
            indexOf_P_1 = data_3.indexOf("\"");
            String data_4 = data_3.substring(indexOf_P_1);
            String uri_2 = data_3.substring(0, indexOf_P_1);

            //получаем url торрента
            viewHolder.torrents_src.setContentDescription(uri_2.trim());

            String data_5 = data_4;
            // The name follows the 17-character marker <!--/sizestart-->. It is cut at the first
            // "<" only when the rest ends with ">", and two fixed phrases are then removed.
            indexOf_P_1 = data_5.indexOf("<!--/sizestart-->");
            data_5 = data_5.substring(indexOf_P_1);
            data_5 = data_5.substring(17);


            //получаем имя торрента
            if (data_5.endsWith(">")) {
                indexOf_P_1 = data_5.indexOf("<");
                data_5 = data_5.substring(0, indexOf_P_1);
            }
            data_5 = data_5.replace("Скачать", "");
            data_5 = data_5.replace("с торрент", "");
            data_5 = data_5.trim();
            viewHolder.torrents_caption.setText(data_5);

            // This format carries no size, so a fixed string resource fills that field.
            viewHolder.torrents_size.setText(context.getString(R.string.t_size_editable));
        }
        return view;
    }

    static class ViewHolder {
        public TextView torrents_caption;
        public TextView torrents_size;
        public LinearLayout torrents_src;
    }
}
