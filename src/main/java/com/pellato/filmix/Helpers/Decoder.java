package com.pellato.filmix.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Decoder {
    public static String Decode(String data) {
        String url_begins_with = data.substring(1);
        String str_ = "";
        for (int i = 0; i < url_begins_with.length (); i+=3) {
            str_ += "\\u0" + url_begins_with.substring (i, i+3);
        }
        String json_ = "{\"res\":\"" + str_ + "\"}";
        try
        {
            JSONObject jsonObject = new JSONObject (json_);
            json_ = jsonObject.getString ("res");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        // Without a "[" lastIndexOf gives -1 and substring throws; entries are always added in
        // 360, 480, 720 order, whatever order the list uses.
        String t_a = json_.substring (json_.lastIndexOf ("["));
        String url_ = json_.substring (0, json_.lastIndexOf ("["));
        try
        {
            JSONObject jsonObject = new JSONObject ();
            JSONArray sources = new JSONArray ();
            if (t_a.contains ("360")) {
                jsonObject = new JSONObject ();
                jsonObject.put ("uri", (url_ + "360.mp4"));
                jsonObject.put ("title", "360p (Низкая)");
                sources.put (jsonObject);
            }
            if (t_a.contains ("480")) {
                jsonObject = new JSONObject ();
                jsonObject.put ("uri", (url_ + "480.mp4"));
                jsonObject.put ("title", "480p (Средняя)");
                sources.put (jsonObject);
            }
            if (t_a.contains ("720")) {
                jsonObject = new JSONObject ();
                jsonObject.put ("uri", (url_ + "720.mp4"));
                jsonObject.put ("title", "720p (Высокая)");
                sources.put (jsonObject);
            }
            json_ = sources.toString ();
        }
        catch (Exception ignored) {}
        return json_;
    }
}
