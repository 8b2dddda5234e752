/*
 * Builds the list of player names offered for selection and finds the stored choice in it.
 * GetPlayers always starts with the ask-every-time entry and adds the built-in player only on
 * armeabi-v7a. It then adds one name for each installed third-party package, in a fixed order.
 * GetSelectedItem returns the position of Settings.Player.Get within such a list, and
 * MXPLAYER_PACKAGE supplies the package to look up for the first external entry.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

public class PlayerHelper {
    public static ArrayList<String> GetPlayers(final Context c)
    {

        ArrayList<String> Players = new ArrayList<>();
        try {
            Players.add("Всегда спрашивать");
            if (ProcessorHelper.isARMV7()) {
                Players.add("Встроенный плеер");
            }
            final PackageManager pm = c.getPackageManager();
            // Each package lookup has its own try because getPackageInfo throws for a missing
            // package. The empty catch leaves that name out and lets the remaining checks run.
            try {


                // When MXPLAYER_PACKAGE finds no variant it returns "0"; looking up "0" throws
                // into the catch below, so no entry is added.
                PackageInfo pi = pm.getPackageInfo(MXPLAYER_PACKAGE(c), 0);
                if (pi != null) {
                    Players.add("MX Player");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("org.videolan.vlc", 0);
                if (pi != null)
                {

                    Players.add("VLC Player");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("net.gtvbox.videoplayer", 0);
                if (pi != null)
                {
                    Players.add("ViMu Player");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("com.kmplayer", 0);
                if (pi != null)
                {
                    Players.add("KMPlayer");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("my.bhul.video.player", 0);
                if (pi != null)
                {
                    Players.add("321 Player");
                }
            } catch (Exception ex) {

            }


            try {

                PackageInfo pi = pm.getPackageInfo("com.bsplayer.bspandroid.free", 0);
                if (pi != null)
                {
                    Players.add("BSPlayer");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("com.clov4r.android.nil.noplug", 0);
                if (pi != null)
                {
                    Players.add("MoboPlayer");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("com.gretech.gomplayerko", 0);
                if (pi != null)
                {
                    Players.add("GOM Player");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("com.google.android.apps.photos", 0);
                if (pi != null)
                {
                    Players.add("Google Фото");
                }
            } catch (Exception ex) {

            }

            try {

                PackageInfo pi = pm.getPackageInfo("com.miui.videoplayer", 0);
                if (pi != null)
                {
                    Players.add("Mi Видео");
                }
            } catch (Exception ex) {

            }

        } catch (Exception e) {
            // The outer catch logs the message, and the method still returns whatever entries were
            // added before the failure.
            Log.e("brrr", e.getMessage());
        }
        return Players;

    }

    /**
     * Both variants are checked independently, so when both are installed the later check wins.
     * Only the pro package gives "com.mxtech.videoplayer.pro", both give
     * "com.mxtech.videoplayer.ad", and neither gives "0".
     */
    public static String MXPLAYER_PACKAGE(Context c) {
        String mxPackageName = "0";
        final PackageManager pm;
        try {
            pm = c.getPackageManager();
            try {

                PackageInfo pi = pm.getPackageInfo("com.mxtech.videoplayer.pro", 0);
                if (pi != null) {
                    mxPackageName = "com.mxtech.videoplayer.pro";
                }
            } catch (Exception ex) {

            }
            try {
                PackageInfo pi = pm.getPackageInfo("com.mxtech.videoplayer.ad", 0);
                if (pi != null) {
                    mxPackageName = "com.mxtech.videoplayer.ad";
                }
            } catch (Exception ex) {

            }
        } catch (Exception e) {
            Log.e("PLEX", e.getMessage());
        }
        return mxPackageName;
    }

    /**
     * The result is a position in arr, so it depends on which players were added. In a list of the
     * ask entry, the built-in entry and one external name, a stored external name gives 2; the
     * same name gives 1 where the built-in entry is missing, and indexOf gives -1 when the stored
     * name is absent.
     */
    public static Integer GetSelectedItem(ArrayList<String> arr, Context c)
    {
        // 1 is returned only if Settings.Player.Get throws; otherwise indexOf's result, including
        // -1, replaces it.
        int sender = 1;
        try {
            sender = arr.indexOf(ru.talrolor.kino.hd.Helpers.Settings.Player.Get(c));
        } catch (Exception e) {

        }
        return sender;
    }
}
