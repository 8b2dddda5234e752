package ru.talrolor.kino.hd.Extensions;

import org.json.JSONException;
import org.json.JSONObject;

public class Unicode {

    /**
     * Turns text cut raw out of a JSON document, with its escapes such as "\u0414" still in place,
     * into plain text. Text that is not a valid JSON string body is returned unchanged.
     */
    public static String toUTF(String escaped)
    {
        try {
            return (new JSONObject("{\"data\":\"" + escaped + "\"}")).getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return escaped;
        }
    }
}
