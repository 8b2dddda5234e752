/*
 * Keeps the torrent count and the per-site domains in one private SharedPreferences file named
 * "Global". Each Get returns a built-in default until the matching Set stores a value. Set uses
 * commit, which writes to disk synchronously on the calling thread, and its success result is
 * ignored. Set stores domains exactly as given, with no checking.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {


    /**
     * A torrent count that defaults to 10 when nothing has been stored.
     */
    public static class Count {



        public static Integer Get(Context context){

            SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            return pref.getInt("Torrents_Count", 10);

        }


        /**
         * The count is unboxed for putInt, so a null Integer throws a NullPointerException before
         * anything is written.
         */
        public static void Set(Context context, Integer count){
            SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();

            ed.putInt("Torrents_Count", count);
            ed.commit();
        }

    }



    /**
     * The defaults differ in form: the Torrentino default ends with a slash and the others do not,
     * so code that appends paths must allow for both.
     */
    public static class Domains {

        public static class Rutor {
            public static String Get(Context context) {

                SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                // Used only when "rutor_domain" has never been set.
                return pref.getString("rutor_domain", "http://rutor.is");


            }
            public static void Set(Context context, String domain) {
                SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();

                ed.putString("rutor_domain", domain);
                ed.commit();
            }
        }

        public static class Fast {
            public static String Get(Context context) {

                SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                // Used only when "fast_domain" has never been set.
                return pref.getString("fast_domain", "http://fast-torrent.ru");


            }
            public static void Set(Context context, String domain) {
                SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();

                ed.putString("fast_domain", domain);
                ed.commit();
            }
        }


        public static class Torrentino {
            public static String Get(Context context) {

                SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                // Used only when "torrentino_domain" has never been set.
                return pref.getString("torrentino_domain", "https://ww4.torrentino.net/");


            }
            public static void Set(Context context, String domain) {
                SharedPreferences pref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();

                ed.putString("torrentino_domain", domain);
                ed.commit();
            }
        }

    }


}
