package com.pellato.filmix.Helpers;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JSON lists shipped in the app's assets. Each is an object of the site's filter codes and their
 * labels, e.g. {"f5":"Комедия"}.
 */
public class Assets {

    public static String Genres(Context context) {
        return Read(context, "genres.json");
    }

    public static String Countries(Context context) {
        return Read(context, "countries.json");
    }

    /**
     * Reads a whole asset as UTF-8 text, or gives "{}" when it cannot be read.
     */
    private static String Read(Context context, String name) {
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("Assets", name + ": " + e.getMessage());
            return "{}";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
