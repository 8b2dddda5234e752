package ru.talrolor.kino.hd.Extensions;

import org.json.JSONException;
import org.json.JSONObject;

public class Uppod {

    public static String Decode(String EncodedString)
    {
        String sub = EncodedString.substring(1);
        String result = "";

        for(int i=0; i<sub.length(); i+=3)
        {
            // For "x041", sub is "041", giving the escape for U+0041, "A".
            result += "\\u0" + sub.substring(i, i+3);
        }

        String arr = "{\"data\":\"" + result + "\"}";
        try {
            arr = (new JSONObject(arr)).getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arr;
    }
}
