/*
 * Hands a torrent file link or a magnet link to whatever installed app handles it, and shows a
 * toast when none does.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.talrolor.kino.hd.R;

public class Launcher {

    /**
     * Sends an ACTION_VIEW intent for the parsed URI; when no app can open it, startActivity
     * throws and the catch shows the not-found toast.
     */
    public static void Torrent(Context context,String file){

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(file));
            context.startActivity(intent);
        } catch (Exception e){
            Toast.makeText(context, R.string.torrent_app_not_founded, Toast.LENGTH_SHORT).show();
        }



    }


    /**
     * Works the same way as Torrent, sending an ACTION_VIEW intent for the magnet URI.
     */
    public static void Magnet(Context context, String magnet){

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(magnet));
            context.startActivity(intent);
        } catch (Exception e){
            Toast.makeText(context, R.string.torrent_app_not_founded, Toast.LENGTH_SHORT).show();
        }

    }

}
