/*
 * Renders video-source rows for a ListView from an array of JSON strings. Each entry is first
 * passed through Text.Beutifier.JSON, then parsed for "quality", "service" and "translator". The
 * quality is reduced to its letters, a known translator prefix is replaced by a short label, and
 * the service text is shown followed by a parenthesised translator and quality suffix. Views are
 * reused through a ViewHolder kept in each row's tag.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellato.filmix.Helpers.Text;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class VideoSources extends ArrayAdapter<String>
{
    private LayoutInflater inflater;
    private String[] data;
    private Context context;

    public VideoSources(Context context, String[] objects) {
        super(context, R.layout.adapter_video_sources, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = objects;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;
        // First use of a row inflates it and caches its views in the tag; reuse skips the lookups.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_video_sources, null, true);
            viewHolder = new ViewHolder();
            viewHolder.quality = (TextView) rowView.findViewById(R.id.video_source_quality);
            viewHolder.service = (TextView) rowView.findViewById(R.id.video_source_source);
            viewHolder.translator = (TextView) rowView.findViewById(R.id.video_source_translator);
            viewHolder.subtitle = (LinearLayout) rowView.findViewById(R.id.video_source_subtitles);
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String temp = Text.Beutifier.JSON(data[position]);

        try
        {
            JSONObject result = new JSONObject(temp);
            String quality = result.getString("quality");
            String service = result.getString("service").trim();
            String translator = result.getString("translator").trim();
            // Digits, spaces and punctuation are removed, then "pp" collapses to "p"; for example
            // "BD-Rip" becomes "BDRip".
            quality = quality.replaceAll("[^A-Za-z]","").replace("pp", "p");

            // The checks run in order on the lowercased value, and the first matching Russian
            // prefix wins; a translator matching none of them is kept as trimmed.
            if(translator.toLowerCase().startsWith("дуб"))
            {
                translator = "ДУБ.";
            }
            else if (translator.toLowerCase().startsWith("ориг"))
            {
                translator = "ОРИГ.";
            }
            else if (translator.toLowerCase().startsWith("мног"))
            {
                translator = "МНОГ.";
            }
            else if (translator.toLowerCase().startsWith("люб"))
            {
                translator = "ЛЮБИТЕЛЬ.";
            }
            else if (translator.toLowerCase().startsWith("укр"))
            {
                translator = "УКР.";
            }
            else if (translator.toLowerCase().startsWith("зак"))
            {
                translator = "ЗАКАДР.";
            }
            else if (translator.toLowerCase().startsWith("проф"))
            {
                translator = "ПРОФ.";
            }
            else if (translator.toLowerCase().startsWith("двух"))
            {
                translator = "ДВУХГОЛОС.";
            }
            else if (translator.toLowerCase().startsWith("одно"))
            {
                translator = "ОДНОГОЛОС.";
            }
            String quality_translation = "";

            // Both values give " (T Q)", only a quality gives " (Q)", and neither gives an empty
            // string; a translator alone leaves " (T" open, which the next check closes.
            if(translator.length () > 0)
            {
                quality_translation += " (" + translator;
                if(quality.length () > 0)
                {
                    quality_translation += " " + quality + ")";
                }
            }
            else if(quality.length () > 0)
            {
                quality_translation += " (" + quality + ")";
            }
            if(quality_translation.length () > 0)
            {
                // For service "S" and translator "Studio" with no quality, the suffix becomes "
                // (Studio)" and the service line reads "S (Studio)".
                if(!quality_translation.endsWith (")"))
                {
                    quality_translation += ")";
                }
            }




            // Translator and quality also go to their own views, so they appear both there and in
            // the combined service line.
            viewHolder.translator.setText(translator);
            viewHolder.service.setText(service + quality_translation);
            viewHolder.quality.setText(quality);
        }
        catch (Exception ex)
        {
            // A failed parse is only logged, and the row is returned with whatever its views
            // already held.
            Log.e("ex", ex.getMessage());
        }

        return rowView;
    }


    /**
     * Views of one row, kept in its tag.
     */
    static class ViewHolder {
        public TextView quality;
        public TextView translator;
        public TextView service;
        public LinearLayout subtitle;
    }


}
