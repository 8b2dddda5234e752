/*
 * Starts two screens from ru.veldetra.lib packages, a player for an iframe URL and a torrent
 * search, and reports whether those packages are installed. Both launchers turn the theme setting
 * into a boolean passed as extra "t".
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import ru.veldetra.lib.torrents.gui.Search;

public class Launchers {

    public static void Moonwalk(Context c, String iframe_url, String FilmName)
    {
        // true means light. A theme name containing "White" gives true, one containing "Dark" but
        // not "White" gives false, and any other name keeps the default true.
        Boolean isWhie = true;

        if (Settings.Theme.GetTheme(c).contains("White")) {
            isWhie = true;
        } else if (Settings.Theme.GetTheme(c).contains("Dark")) {
            isWhie = false;
        }
        // The explicit component means only the ru.veldetra.lib.mw activity receives this. The short
        // extra keys "u", "t" and "n" are the contract with it.
        Intent mwlnch = new Intent(Intent.ACTION_VIEW);
        mwlnch.setPackage("ru.veldetra.lib.mw");
        mwlnch.setComponent(new ComponentName("ru.veldetra.lib.mw", "ru.veldetra.lib.mw.gui.Moonwalk"));
        mwlnch.putExtra("u", iframe_url);
        mwlnch.putExtra("t", isWhie);
        mwlnch.putExtra("n", FilmName);
        c.startActivity(mwlnch);
    }

    /**
     * getPackageInfo throws when the package is not installed, and the catch turns that into
     * false, so the null test is only a second guard.
     */
    public static boolean checkMW(Context c)
    {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo("ru.veldetra.lib.mw", 0);
            if(pi != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        } catch (Exception ex)
        {
            return false;
        }
    }

    public static void Torrent(Context c, String quary, String Type)
    {
        Boolean isWhie = true;

        if (Settings.Theme.GetTheme(c).contains("White")) {
            isWhie = true;
        } else if (Settings.Theme.GetTheme(c).contains("Dark")) {
            isWhie = false;
        }
        // Unlike Moonwalk, this intent names the Search class directly. The query, theme flag and
        // search type go in the extras "q", "t" and "type".
        Intent search = new Intent(c, Search.class);
        search.putExtra("q", quary);
        search.putExtra("t", isWhie);
        search.putExtra("type", Type);
        c.startActivity(search);
    }

    public static boolean checkTorrent(Context c)
    {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo("ru.veldetra.lib.torrents", 0);
            if(pi != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        } catch (Exception ex)
        {
            return false;
        }
    }
}
