package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base address of the site the first UI reads, with scheme and no trailing slash, e.g.
 * "https://kinokong.cc". Callers append paths such as "/serial/" to it.
 */
public class Domen {

    public static String GET(Context Context)
    {
        SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
        return sharedPref.getString("default_kinokong_domain","https://kinokong.cc");
    }
}
