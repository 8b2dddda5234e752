/*
 * List adapter whose entries are JSON strings, one per favourite. getView inflates a row only when
 * no recycled one is given and caches its child views in a ViewHolder stored as the row's tag. It
 * then fills the row from the entry's name, desc, genres and poster keys. When the disable-images
 * setting is on, the poster is hidden instead of loaded.
 */
package net.pellato.Adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Favs  extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] Data;


    public Favs(Activity context, String[] Data) {
        super(context, R.layout.adapter_items, Data);
        this.context = context;
        this.Data=Data;

    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView=view;
        ViewHolder vh=null;


        // New rows are inflated once and tagged with their holder; recycled rows skip the
        // findViewById lookups by reading the tag back.
        if(rowView==null){
            LayoutInflater layoutInflater= context.getLayoutInflater();
            rowView=layoutInflater.inflate(R.layout.adapter_items,null,true);
            vh=new ViewHolder();
            vh.items_desc=(TextView) rowView.findViewById(R.id.item_description);
            vh.items_genres=(TextView) rowView.findViewById(R.id.item_genres);
            vh.items_title=(TextView) rowView.findViewById(R.id.item_title);
            vh.items_quality = (TextView) rowView.findViewById(R.id.item_qualty);
            vh.items_img=(ImageView) rowView.findViewById(R.id.item_poster);
            vh.items_uri = (LinearLayout) rowView.findViewById(R.id.item_link);
            rowView.setTag(vh);
        }else{
            vh=(ViewHolder) rowView.getTag();
        }

        String item=Data[position];


        try{

            // A missing key or invalid JSON throws, and the empty catch keeps the row. Fields set
            // before the failure show the new entry; fields after it keep whatever the recycled
            // row held.
            JSONObject uo=new JSONObject(item);
            vh.items_title.setText(uo.getString("name"));
            // desc is parsed as HTML, so markup in it is rendered rather than shown as text.
            vh.items_desc.setText(Html.fromHtml(uo.getString("desc")));
            vh.items_genres.setText(uo.getString("genres"));
            if(Settings.DISABLE_IMAGES.get(context)){
                vh.items_img.setVisibility(View.GONE);
            }else{
                // Picasso loads the poster into the reused ImageView, and null_poster is shown if
                // the load fails.
                Picasso.with(this.context)
                        .load(uo.getString("poster"))
                        .error(R.drawable.null_poster)
                        .into(vh.items_img);
            }

            // Favourite entries carry no quality value, so the label is always emptied.
            vh.items_quality.setText("");
        }catch (Exception en){}



        return rowView;
    }


    static class ViewHolder{
        public ImageView items_img;
        public TextView items_title;
        public TextView items_desc;
        public TextView items_genres;
        public TextView items_quality;
        public LinearLayout items_uri;

    }
}
