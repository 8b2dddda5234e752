/*
 * Parses each search result, an HTML fragment, into a link, a poster and a title, starting from
 * the 'main-sliders-bg' marker. All parsing runs inside one try block, so one bad entry cannot
 * stop the list from drawing. Root-relative poster paths are joined to Domen.GET(context) before
 * Picasso loads them, with null_poster shown on error.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.net.Uri;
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

public class Search extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    public Search(Activity context, String[] Data) {
        super(context,R.layout.adapter_search, Data);
        this.context = context;
        this.Data = Data;
    }

    static class ViewHolder {
        public TextView items_title;
        public ImageView items_img;
        public LinearLayout items_uri;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_search, null, true);
            viewHolder = new ViewHolder();
            viewHolder.items_title = rowView.findViewById(R.id.search_title);
            viewHolder.items_img = rowView.findViewById(R.id.search_poster);
            viewHolder.items_uri = rowView.findViewById(R.id.search_link);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String link_lay = Data[position];
        // A missing marker throws at its substring and the exception is dropped. The views then
        // keep whatever earlier steps of this bind, or the recycled row, had set.
        try
        {
            int imgindex = link_lay.indexOf("main-sliders-bg");
            link_lay = link_lay.substring(imgindex);

            // The link is the first text starting with 'http' after the marker, up to the next
            // double quote.
            int urlpos = link_lay.indexOf("http");
            String url = link_lay.substring(urlpos);
            int urlpos_end = url.indexOf("\"");
            String uri = url.substring(0,urlpos_end);
            viewHolder.items_uri.setContentDescription(uri);

            // The src= search runs only on the text after the link's closing quote, so the link
            // itself cannot match it; substring(5) then drops 'src="'.
            int imgpos_g = url.substring(urlpos_end).indexOf("src=");
            url = url.substring(urlpos_end).substring(imgpos_g);
            url = url.substring(5);
            int urlpos_end_g = url.indexOf("\"");

            String image = url.substring(0, urlpos_end_g);
            if(image.startsWith("/")){
                image = Domen.GET(context)+image;
            }
            Picasso.with(context).load(Uri.parse(image)).error(R.drawable.null_poster).into(viewHolder.items_img);

            // The title starts seven characters after the quote that ends the image path and runs
            // to the next double quote.
            url = url.substring(urlpos_end_g).substring(7);
            int imgpos_gn = url.indexOf("\"");
            url = url.substring(0, imgpos_gn);
            viewHolder.items_title.setText(url);
        }
        catch (Exception exception){

        }
        return rowView;
    }
}
