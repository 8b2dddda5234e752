/*
 * Packs torrent details or a torrent/magnet link pair into JSON strings, falling back to an empty
 * object when building fails.
 */
package ru.veldetra.lib.torrents.Helpers;

import org.json.JSONObject;

public class Json {

    /**
     * A null argument leaves its key out, because org.json's put removes the key for a null value;
     * any exception yields "{}".
     */
    public static String Get (String title, String size, String seeds, String leachers, String server){
        String output = "{}";

        try {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("size", size);
            json.put("seeds", seeds);
            json.put("leachers", leachers);
            json.put("server", server);

            output = json.toString();

        } catch (Exception e){

        }

        return output;
    }


    /**
     * Returns a two-key object, e.g. {"torrent":"t","magnet":"m"}, or "{}" when building it fails.
     */
    public static String Magnet (String torrent, String magnet){
        String output = "{}";

        try {
            JSONObject json = new JSONObject();
            json.put("torrent", torrent);
            json.put("magnet", magnet);

            output = json.toString();

        } catch (Exception e){

        }

        return output;
    }

}
