/*
 * Supplies the base address for each torrent site, reading RUTOR from the Settings default and
 * FAST and TORRENTINO from the saved Prefs values.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;

import ru.talrolor.kino.hd.Helpers.Settings;

public class Domains {

    public static String RUTOR(Context context){
        return Settings.DEFAULT_RUTOR_DOMAIN.get(context);
    }

    public static String FAST(Context context){
        return Prefs.Domains.Fast.Get(context);
    }

    public static String TORRENTINO(Context context){
        return Prefs.Domains.Torrentino.Get(context);
    }

}
