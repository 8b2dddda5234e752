/*
 * Grid version of the HTML listing adapter: the same string searches fill only a poster, a title
 * and a quality label in the grid layout. Rows are inflated once and reused through a ViewHolder
 * tag, and each field is parsed in its own try block.
 */
package net.pellato.Adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.R;

public class ItemsGrid  extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] Data;


    public ItemsGrid(Activity context, String[] Data) {
        super(context, R.layout.adapter_grid_items_lsit, Data);
        this.context = context;
        this.Data=Data;

    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView=view;
        ViewHolder vh=null;


        if(rowView==null){
            LayoutInflater layoutInflater= context.getLayoutInflater();
            rowView=layoutInflater.inflate(R.layout.adapter_grid_items_lsit,null,true);
            vh=new ViewHolder();
            vh.grd_items_img=(ImageView) rowView.findViewById(R.id.grid_items_image);
            vh.grd_items_quality=(TextView) rowView.findViewById(R.id.grid_items_quality);
            vh.grd_items_title=(TextView) rowView.findViewById(R.id.grid_items_title);
            rowView.setTag(vh);
        }else{
            vh=(ViewHolder) rowView.getTag();
        }

        String item=Data[position];

        // Постер

        try{
            // 10 is the length of <img src=" and the URL ends at the next double quote.
            int t=item.indexOf("<img src=\""); //ищем позицию начала узла
            String temp=item.substring(t+10); // убираем все до
            t=temp.indexOf("\""); //ищем позицию конца узла после которой нам не нужен текст
            temp=temp.substring(0,t); //убираем все после
            Picasso  //загружаем в ImageView
                    .with(this.context)
                    .load(Uri.parse(temp))
                    .error(R.drawable.null_poster)
                    .into(vh.grd_items_img);
        }catch (Exception ec){}


        //Название
        vh.grd_items_title.setText("");
        // The title is cleared above before parsing, so a failed parse leaves it empty rather than
        // showing a recycled row's text.
        try{
            int t=item.indexOf("class=\"title\">");
            String temp=item.substring(t);
            t=temp.indexOf("<span>");
            temp=temp.substring(t+6);
            t=temp.indexOf("</span>");
            temp=temp.substring(0,t).trim().replace("\n","").replaceAll("[\\s]{2,}"," ");
            vh.grd_items_title.setText(temp);
        }catch (Exception ec){}

        //Качество
        vh.grd_items_quality.setText("");
        try{
            // 13 is the length of li link-cat">, and the quality text runs up to the next tag.
            int t=item.indexOf("li link-cat\">");
            // With no quality marker the row is returned early with the label already emptied;
            // since this is the last step, the result matches finishing normally.
            if(t<0) return rowView;
            String temp=item.substring(t+13);
            t=temp.indexOf("<");
            temp=temp.substring(0,t);
            vh.grd_items_quality.setText(temp);
        }catch (Exception ec){}



        return rowView;
    }


    static class ViewHolder{
        public ImageView grd_items_img;
        public TextView grd_items_title;
        public TextView grd_items_quality;
    }
}
