/*
 * List adapter whose entries are raw HTML fragments of listing cards. getView reuses or inflates a
 * row as in the other adapters, then pulls the poster, title, quality, description and genres out
 * by plain string searching. Each field has its own try block, so a failure in one leaves the
 * others intact.
 */
package net.pellato.Adapters;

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

import ru.talrolor.kino.hd.R;

public class Items  extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] Data;


    public Items(Activity context, String[] Data) {
        super(context, R.layout.adapter_items, Data);
        this.context = context;
        this.Data=Data;

    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView=view;
        ViewHolder vh=null;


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

        // Постер

        try{
            // 10 is the length of <img src=" so, for <img src="/p.jpg" alt="">, temp becomes
            // /p.jpg.
            int t=item.indexOf("<img src=\""); //ищем позицию начала узла
            String temp=item.substring(t+10); // убираем все до
            t=temp.indexOf("\""); //ищем позицию конца узла после которой нам не нужен текст
            temp=temp.substring(0,t); //убираем все после
            Picasso  //загружаем в ImageView
                    .with(this.context)
                    .load(Uri.parse(temp))
                    .error(R.drawable.null_poster)
                    .into(vh.items_img);
        }catch (Exception ec){}


        //Название
        try{
            // Cleared first, so a recycled row never keeps the previous title when this entry
            // fails to parse.
            vh.items_title.setText("");
            // Takes the first <span> after class="title">, up to </span>, then trims it, removes
            // newlines and collapses runs of whitespace: "Film\n   Name" becomes "Film Name".
            int t=item.indexOf("class=\"title\">");
            String temp=item.substring(t);
            t=temp.indexOf("<span>");
            temp=temp.substring(t+6);
            t=temp.indexOf("</span>");
            temp=temp.substring(0,t).trim().replace("\n","").replaceAll("[\\s]{2,}"," ");
            vh.items_title.setText(temp);
        }catch (Exception ec){}

        //Качество
        try{
            vh.items_quality.setText("");
            int t=item.indexOf("li link-cat\">");
            // Throwing when the marker is absent skips the substring work and leaves the quality
            // label empty; 13 is the length of li link-cat">.
            if(t<0) throw new IndexOutOfBoundsException();
            String temp=item.substring(t+13);
            t=temp.indexOf("<");
            temp=temp.substring(0,t);
            vh.items_quality.setText(temp);
        }catch (Exception ec){}

        //Описание
        try{
            vh.items_desc.setText("");
            int t=item.indexOf("class=\"discription\">");
            if(t<0) throw new IndexOutOfBoundsException();
            // Uses the marker's own length as the offset, and the text runs up to the next tag.
            String temp=item.substring(t+"class=\"discription\">".length());
            t=temp.indexOf("<");
            temp=temp.substring(0,t);
            vh.items_desc.setText(temp);
        }catch (Exception ec){}

        //Жанры
        try{
            String temp="";
            String temp_buff_=item;
            // Each pass takes the text after the next rel="nofollow"> up to the following < as one
            // genre. The search then resumes from that <, so each catlink is used once and the
            // loop ends when none remain.
            while(temp_buff_.contains("class=\"catlink\"")){
                int t=temp_buff_.indexOf("class=\"catlink\"");
                String temp_=temp_buff_.substring(t);
                t=temp_.indexOf("rel=\"nofollow\">");
                temp_=temp_.substring(t+"rel=\"nofollow\">".length());
                t=temp_.indexOf("<");
                temp_buff_=temp_.substring(t);
                temp_=temp_.substring(0,t).trim();
                // Joins the genres with commas: links for Drama and Comedy yield "Drama, Comedy".
                if(temp.length()==0){
                    temp=temp_;
                }else{
                    temp=temp+", "+temp_;
                }
            }
            vh.items_genres.setText(temp.trim());

        }catch (Exception ec){
        }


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
