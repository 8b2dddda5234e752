/*
 * Stores the app's settings, account fields, flags and small counters in Android
 * SharedPreferences. Each setting is a stateless nested class with a static getter and a static
 * setter. The getter reads one key with a fixed default, and the setter writes that key and
 * commits it synchronously. Almost every key lives in one private file named "Global", and
 * per-film voice choices live in a separate file. No Java fields hold state: every call reopens
 * the named file through the Context, so a value written by one class's setter is what the next
 * getter reads.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import ru.talrolor.kino.hd.R;

/**
 * Only static members are declared here, so nothing is instantiated. For each nested class, the
 * key string and the default in its getter are the whole contract. Getter and setter must use the
 * same key and value type: reading a key under a different type than it was written with throws
 * ClassCastException.
 */
public class Settings {

    /**
     * Its getter defaults to true, so a fresh install reports the check as on until set(false) is
     * stored. NewsCount is the only other boolean here whose default is true.
     */
    public static class DOMAIN_CHECK  {
        public static boolean get(Context Context)
        {
            // getSharedPreferences hands back the same process-wide instance for a given name, so
            // after the first load this lookup does not reread the file.
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("check_domain_on_start",true);
        }

        public static void set(Context Context,boolean value)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("check_domain_on_start",value);

            // commit() writes to disk on the calling thread and returns a success flag. Neither
            // this setter nor any setter below checks that flag.
            editor.commit();
        }
    }

    /**
     * The landscape count has its own key, apart from GRID_COLUMS, so the two counts are stored
     * and read independently.
     */
    public static class GRID_COLUMS_LAND {

        public static int get(Context Context) {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            // Returns 0 when nothing was stored. Neither side checks the value against a range, so
            // a caller must treat 0 as the unset case itself.
            return sharedPref.getInt("grid_columns_land",0);
        }

        public static void set(Context Context, int counts)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("grid_columns_land",counts);

            editor.commit();
        }
    }

    /**
     * This is the portrait counterpart of GRID_COLUMS_LAND and uses the same 0 default.
     */
    public static class GRID_COLUMS {

        public static int get(Context Context) {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            return sharedPref.getInt("grid_columns",0);
        }

        public static void set(Context Context, int counts)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("grid_columns",counts);

            editor.commit();
        }
    }

    /**
     * The downloader is kept as a display label string, not an index. Its key is separate from the
     * "Downloader" key used by DownloadMaster, so the two never affect each other.
     */
    public static class DOWNLOADER_SERVICE {

        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The default is a fixed Cyrillic label, so a caller comparing the result against it
            // must use exactly the same text.
            return sharedPref.getString("downloader_service","Системный");
        }

        public static void set(Context Context,String name)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("downloader_service",name);

            editor.commit();
        }
    }

    /**
     * This is a plain on/off flag; it stays false until set(true) is committed.
     */
    public static class BETA_SEARCH {
        public static boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("beta_source_search",false);
        }

        public static void set(Context Context, boolean state)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("beta_source_search",state);

            editor.commit();
        }
    }

    /**
     * Another plain flag with a false default. It is stored apart from every other display setting
     * in the same file.
     */
    public static class DISABLE_IMAGES {
        public static boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("disable_images",false);
        }

        public static void set(Context Context, boolean state)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("disable_images",state);

            editor.commit();
        }
    }

    /**
     * The proxy is described by three separate keys: host here, port in PROXY_PORT and the on/off
     * flag in PROXY_STATE. Each setter commits alone, so a read between two set calls can see a
     * new host with the old port.
     */
    public static class PROXY_HOST {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // An empty string is returned when no host was ever stored. Callers must handle that
            // before building an address from it.
            return sharedPref.getString("proxy_host","");
        }

        public static void set(Context Context, String host)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("proxy_host",host);

            editor.commit();
        }
    }

    public static class PROXY_PORT {
        public static int get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The port defaults to 0, and nothing here limits the stored value to the valid port
            // range.
            return sharedPref.getInt("proxy_port",0);
        }

        public static void set(Context Context, int port)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("proxy_port",port);

            editor.commit();
        }
    }

    /**
     * The flag is independent of host and port. Setting it true does not check that a host was
     * stored.
     */
    public static class PROXY_STATE {
        public static boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("proxy_state",false);
        }

        public static void set(Context Context, boolean state)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("proxy_state",state);

            editor.commit();
        }
    }

    /**
     * This int key is distinct from the one used by TRAILER_WITH_SETTINGS; both default to 0.
     */
    public static class TRAILERS_SOURCE {
        public static int get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("trailers_source",0);
        }

        public static void set(Context Context, int value)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("trailers_source",value);

            editor.commit();
        }
    }


    /**
     * This flag is stored apart from the hash, name, login and password strings. Setting it to
     * false clears none of them, so they keep their last values.
     */
    public static class HAS_USER {
        public static boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("filmix_user_has",false);
        }

        public static void set(Context Context, boolean value)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("filmix_user_has",value);

            editor.commit();
        }
    }

    public static class USER_HASH {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
           // A missing value reads as the literal "deleted", and the other user string classes and
           // Account use the same sentinel. It comes back as an ordinary string, so callers must
           // compare against it to detect "no value".
           return sharedPref.getString("filmix_user_hash","deleted");
        }

        public static void set(Context Context,String user_hash)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("filmix_user_hash", user_hash);
            editor.commit();
        }
    }

    public static class USER_NAME {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("filmix_user_name","deleted");
        }

        public static void set(Context Context,String user_name)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("filmix_user_name", user_name);
            editor.commit();
        }
    }

    public static class USER_LOGIN {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The stored key does not match the class name. Changing either string makes values
            // saved under the old key unreadable.
            return sharedPref.getString("filmix_user_id","deleted");
        }

        public static void set(Context Context,String login)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("filmix_user_id", login);
            editor.commit();
        }
    }


    public static class USER_PASS {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("filmix_user_pass","deleted");
        }

        public static void set(Context Context,String password)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("filmix_user_pass", password);
            editor.commit();
        }
    }

    /**
     * Falls back to the same string resource as DEFAULT_FILMIX_DOMAIN, so before either is set
     * both return the same value. The default argument is evaluated on every call, so the resource
     * lookup runs even when a stored value exists.
     */
    public static class LAST_DOMAIN {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("last_domain",Context.getString(R.string.FILMIX_DOMAIN));
        }

        public static void set(Context Context,String last_domain)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("last_domain", last_domain);
            editor.commit();
        }
    }

    /**
     * There is no increment helper. To change the count, a caller reads it with get and writes the
     * new total with set, as two separate operations.
     */
    public static class NOTIFICATIONS_COUNT {
        public static int get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("notifications_count",0);
        }

        public static void set(Context Context,int count)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("notifications_count", count);
            editor.commit();
        }
    }

    /**
     * This on/off flag is independent of NOTIFICATIONS_COUNT. Turning it off leaves the stored
     * count untouched.
     */
    public static class NOTIFICATIONS_STATE {
        public static boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("notifications_enabled", false);
        }

        public static void set(Context Context, boolean notifications_enabled)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("notifications_enabled", notifications_enabled);
            editor.commit();
        }
    }

    /**
     * This is a one-shot boolean that reads false until set(true) is committed. Because the flag
     * lives only under this exact key string, changing the key makes every install read false
     * again.
     */
    public static class APPLICATION_DATA_UPDATED {
        public static boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("add_data_upd_200", false);
        }

        public static void set(Context Context, boolean add_data_upd_200)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("add_data_upd_200", add_data_upd_200);
            editor.commit();
        }
    }


    /**
     * Each domain default here is a full URL including the scheme. The setter stores whatever
     * string it gets without validation or normalizing, so a trailing slash or missing scheme
     * comes back unchanged. The same holds for the other domain classes below.
     */
    public static class DEFAULT_ONLAINFILM_DOMAIN {

        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("default_onlainfilm_domain","http://onlainfilm.co");
        }

        public static void set(Context Context, String domain)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_onlainfilm_domain",domain);

            editor.commit();
        }
    }


    /**
     * Same pattern as the previous domain class, with its own key and URL default.
     */
    public static class DEFAULT_ZONA_DOMAIN {
        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("default_zona_domain","https://w1.zona.plus");
        }

        public static void set(Context Context, String domain)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_zona_domain",domain);

            editor.commit();
        }
    }

    public static class DEFAULT_RUTOR_DOMAIN {

        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // This key has no "default_" prefix, unlike the other domain keys. It must stay as
            // written, or domains saved earlier are no longer found.
            return sharedPref.getString("rutor_domain","http://jcoproxy.appspot.com/open-tor.org");
        }

        public static void set(Context Context, String domain)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("rutor_domain",domain);

            editor.commit();
        }
    }

    public static class DEFAULT_KODIK_DOMAIN {

        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("default_kodik_domain","http://kodik.cc");
        }

        public static void set(Context Context, String domain)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_kodik_domain",domain);

            editor.commit();
        }
    }

    /**
     * Shares its default string resource with LAST_DOMAIN but uses its own key, so the two can
     * diverge once either is set.
     */
    public static class DEFAULT_FILMIX_DOMAIN {

        public static String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("default_filmix_domain",Context.getString(R.string.FILMIX_DOMAIN));
        }

        public static void set(Context Context, String domain)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_filmix_domain",domain);

            editor.commit();
        }
    }

    /**
     * The action is stored as a bare int that defaults to 0. Neither side checks the range.
     */
    public static class DEFAULT_PLAY_ACTION {

        public static int get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("default_play_action", 0);
        }

        public static void set(Context Context, int action)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("default_play_action", action);

            editor.commit();

        }
    }


    public static class DEFAULT_NEW_SORTING_BY_YEAR {

        public static @NonNull String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("default_sort_by_year","0");
        }

        public static void set(Context Context, String sorting_year)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_sort_by_year", sorting_year);

            editor.commit();
        }
    }


    /**
     * Defaults to "date". This key is separate from the "Sorting" key read by Sorting.Get, so
     * changing one does not affect the other.
     */
    public static class DEFAULT_NEW_SORTING {

        public static @NonNull
        String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("default_sort_by","date");
        }

        public static void set(Context Context, String sorting_type)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_sort_by", sorting_type);

            editor.commit();
        }
    }



    /**
     * The int read here is boxed into an Integer, so the result is never null. It defaults to 0
     * and is separate from the key used by Sources.
     */
    public static class DEFAULT_SOURCE_FOR_CONTENT {

        public static @NonNull
        Integer get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("default_content_source",0);
        }

        public static void set(Context Context, int source_id)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("default_content_source", source_id);

            editor.commit();
        }
    }

    /**
     * The page index is stored as an int with default 0; nothing here limits it to the number of
     * pages.
     */
    public static class DEFAULT_TOPBAR_PAGE {

        public static @NonNull
        Integer get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("default_topbar_page",0);
        }

        public static void set(Context Context, int page)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("default_topbar_page", page);

            editor.commit();
        }
    }


    public static class DEFAULT_NEW_LIST_TYPE {

        public static @NonNull
        String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The default is the first element of a string array resource, looked up on every call
            // even when a stored value exists. An empty array would throw
            // ArrayIndexOutOfBoundsException.
            return sharedPref.getString("list_type",Context.getResources().getStringArray(R.array.new_items_list_types_array)[0]);
        }

        public static void set(Context Context,String list_type)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("list_type",list_type);
            editor.commit();
        }
    }


    /**
     * The boolean is stored under a key unrelated to the class name and defaults to false.
     */
    public static class DEFAULT_VIDEO_LAUNCH_TYPE {

        public static @NonNull
        boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("cast_only", false);
        }

        public static void set(Context Context,boolean cast_only)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("cast_only", cast_only);

            editor.commit();
        }
    }

    public static class DEFAULT_CAST_PLAYER {

        public static @NonNull
        String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // Returns the literal string "no" when no player was ever stored, so callers must
            // treat that string as the unset case.
            return sharedPref.getString("default_cast_player","no");
        }

        public static void set(Context Context,String values)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_cast_player", values);

            editor.commit();
        }
    }

    public static class DEFAULT_SEARCH_TYPE {

        public static @NonNull
        Integer get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // This is the only int setting here whose default is 1 rather than 0.
            return sharedPref.getInt("default_search_type",1);
        }

        /**
         * The Integer argument is unboxed for putInt, so set(null) throws NullPointerException
         * before anything is written.
         */
        public static void set(Context Context,Integer state)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("default_search_type",state);

            editor.commit();
        }
    }


    public static class VIDEO_SOURCES_DEFAULT {
        public static @NonNull
        String get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The default is a fixed Cyrillic label string, compared by text wherever it is read.
            return sharedPref.getString("default_video_source","Всегда спрашивать");
        }

        public static void set(Context Context,String states)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("default_video_source",states);

            editor.commit();
        }
    }

    public static class DEVICE_REG_SETTINGS {

        public static @NonNull
        boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("device_registered",false);
        }

        /**
         * The Boolean argument is unboxed for putBoolean, so passing null throws
         * NullPointerException and leaves the stored flag unchanged.
         */
        public static void set(Context Context,Boolean registered)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("device_registered",registered);

            editor.commit();
        }
    }

    /**
     * This int key is separate from TRAILERS_SOURCE. It defaults to 0, and set(null) throws on
     * unboxing.
     */
    public static class TRAILER_WITH_SETTINGS {

        public static @NonNull
        int get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("show_trailer_with",0);
        }

        public static void set(Context Context,Integer with)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("show_trailer_with",with);

            editor.commit();
        }
    }

    public static class CAMRIP_SETTINGS {

        public static @NonNull
        boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // Defaults to false until set(true) is stored.
            return sharedPref.getBoolean("skip_camrip",false);
        }

        public static void set(Context Context,Boolean val)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("skip_camrip",val);

            editor.commit();
        }
    }

    /**
     * Stored as an int, so only values from -2147483648 to 2147483647 fit. Both accessors box or
     * unbox it, so set(null) throws NullPointerException.
     */
    public static  class Launched {

        public static @NonNull
        Integer get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("app_launched_time",0);
        }

        public static void set(Context Context,Integer time)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("app_launched_time",time);

            editor.commit();
        }
    }

    public static  class DonateBtn  {
        public static Boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("donate_btn_show",false);
        }

        /**
         * Takes no value and always writes true. Nothing in this class writes false, so after one
         * call get keeps returning true until the preferences are cleared.
         */
        public static void set(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("donate_btn_show",true);
            editor.commit();
        }
    }


    /**
     * This one-way flag works like DonateBtn: set can only turn it on.
     */
    public static class Modifier {
        public static Boolean get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("app_settings_updated",false);
        }

        public static void set(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("app_settings_updated",true);
            editor.commit();
        }
    }

    /**
     * The account fields use keys separate from HAS_USER and the USER_* classes. Writing one group
     * does not change the other.
     */
    public static class Account {

        public static String GetUserID(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("account_user_id","deleted");
        }

        public static void SetUserID(Context Context,String user_id)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("account_user_id", user_id);
            editor.commit();
        }

        public static String GetPass(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getString("account_user_pass","deleted");
        }

        public static void SetPass(Context Context,String user_pass)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("account_user_pass", user_pass);

            editor.commit();
        }


        public static String GetName(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The name defaults to "0", while GetUserID and GetPass default to "deleted". A caller
            // checking for "unset" must use the right sentinel for each field.
            return sharedPref.getString("account_user_name","0");
        }

        public static void SetName(Context Context,String user_name)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("account_user_name", user_name);

            editor.commit();
        }


        public static Boolean GetHasAccount(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("account_user_has",false);
        }

        /**
         * The Boolean argument is unboxed for putBoolean, so null throws NullPointerException.
         */
        public static void SetHasAccount(Context Context,Boolean has_user)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("account_user_has", has_user);

            editor.commit();
        }
    }


   /**
    * This class names its accessors Get and Set, unlike the get/set pair of the classes above. It
    * is a plain boolean with a false default.
    */
   public static class statistics_user_info {
       public static Boolean Get(Context Context)
       {
           SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
           return sharedPref.getBoolean("statistics_user_info",false);
       }

       public static void Set(Context Context, Boolean value)
       {
           SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = sharedPref.edit();

           editor.putBoolean("statistics_user_info", value);

           editor.commit();
       }
   }



    /**
     * The per-film flag is stored as "_" plus the film id in its own preferences file. The prefix
     * keeps it apart from the int voice value that FilmixChoosedVoice stores under the bare id in
     * the same file. For example, id "42" gives flag key "_42" and value key "42". A null id
     * becomes the key "_null" by string concatenation.
     */
    public static class hasFilmixVoices {


        public static Boolean Get(Context Context,String FilmID)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("FilmixVoices", Context.MODE_PRIVATE);
            return sharedPref.getBoolean("_"+FilmID, false);
        }

        public static void Set(Context Context, Boolean value, String FilmID)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("FilmixVoices", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("_" + FilmID, value);

            editor.commit();
        }

    }

    public static class NewsCount {

        public static void Set(Context Context, Boolean State)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("news_count_state", State);

            editor.commit();
        }

        /**
         * Defaults to true, so the state counts as on until set(false) is stored.
         */
        public static Boolean Get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getBoolean("news_count_state", true);
        }

    }

    public static class FilmixChoosedVoice {

        /**
         * Returns -1 when no voice was recorded for the film, otherwise the stored int.
         */
        public static Integer Get(Context Context,String FilmID)
        {
            // The flag is checked first because getInt on the bare id returns 0 both when the key
            // is missing and when 0 was stored. The flag tells "never chosen" apart from "chose
            // 0".
            if(hasFilmixVoices.Get(Context,FilmID))
            {
                SharedPreferences sharedPref = Context.getSharedPreferences("FilmixVoices", Context.MODE_PRIVATE);
                return sharedPref.getInt(FilmID, 0);
            }

            return -1;
        }

        public static void Set(Context Context,Integer Value,String FilmID)
        {
            // The flag is committed before the value, in a separate commit. If the value write
            // does not happen, the flag is already true and Get returns 0 for that film.
            hasFilmixVoices.Set(Context, true, FilmID);
            SharedPreferences sharedPref = Context.getSharedPreferences("FilmixVoices", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // Value is unboxed here, so a null Value throws NullPointerException after the flag
            // has already been written.
            editor.putInt(FilmID, Value);

            editor.commit();
        }
    }


    public static class Last {

        public static String Get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // Returns the string "0" when no item was ever stored.
            return sharedPref.getString("LastItem","0");
        }

        public static void Set(Context Context,String FilmUri)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("LastItem",FilmUri);

            editor.commit();
        }
    }

    public static class Sorting {

        /**
         * Returns a two-element list: the stored sort field, then a direction derived from it.
         */
        public static ArrayList<String> Get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            String result = sharedPref.getString("Sorting","date");

            ArrayList<String> lst = new ArrayList<>();
            lst.add(result);

            // Only "title" sorts ascending; every other field, including the "date" default, sorts
            // descending. For example, stored "title" gives [title, asc], and nothing stored gives
            // [date, desc].
            if (result.equals("title"))
                lst.add("asc");
            else
                lst.add("desc");

            return lst;
        }

        public static void Set(Context Context,String SortType)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("Sorting",SortType);

            editor.commit();
        }
    }

    public static class Pro {

        public static boolean isPro(Context Context)
        {
            // getLaunchIntentForPackage returns null when that package is not installed or has no
            // launcher activity. So isPro is true only when a fixed companion package is installed
            // and launchable.
            Intent intent = Context.getPackageManager().getLaunchIntentForPackage("ru.talrolor.pellato.pro");
            return (intent != null);
        }
    }

    public static class Version {


        /**
         * Compares the installed version name, with dots removed and read as a number, against the
         * number last stored through Set.
         */
        public static boolean isNew(Context Context) {
            // If the package lookup fails, ver stays 0, so the result is false for any stored
            // value of 0 or more.
            int ver = 0;
            boolean result = false;

            SharedPreferences sharedPref = Context.getSharedPreferences("Global", Context.MODE_PRIVATE);

            try {
                // A version name "2.0.1" becomes "201" and then 201. A name containing anything
                // other than digits and dots throws NumberFormatException, which is not caught
                // here.
                ver = Integer.parseInt(Context.getPackageManager().getPackageInfo(Context.getPackageName(), 0).versionName.replace(".", ""));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The stored version is a string that must parse as an int. For example, stored "201"
            // with installed "2.0.2" gives 202 > 201, which is true; a non-numeric stored value
            // throws on this line.
            int last_ver = Integer.parseInt(sharedPref.getString("LastVersion", "0"));

            if (ver > last_ver)
                result = true;

            return result;
        }


        /**
         * Stores the caller's string unchanged. For isNew to compare correctly, it must be the
         * same dot-free digit form, such as "201".
         */
        public static void Set(Context Context,String Version)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("LastVersion", Version);

            editor.commit();
        }
    }

    public static class Ads {

        /**
         * The int is kept as a string and parsed back. Set always writes Integer.toString output,
         * so the round trip parses; the default "0" gives 0.
         */
        public static Integer Get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return Integer.parseInt(sharedPref.getString("FirebaseLaunch", "0"));
        }

        /**
         * The Integer argument is unboxed by Integer.toString(int), so null throws
         * NullPointerException before anything is written.
         */
        public static void Set(Context Context,Integer Index)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("FirebaseLaunch", Integer.toString(Index));

            editor.commit();
        }
    }

    public static class DownloadMaster {

        public static String GetDownloader(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // Returns "0" when no downloader was stored, as a string rather than an int.
            return sharedPref.getString("Downloader", "0");
        }

        public static void SetDownloader(Context Context,String InstalledDownloader)
        {

            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("Downloader", InstalledDownloader);

            editor.commit();
        }
    }

    public static class Quality {

        public static String GetQuality(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // Reads the global quality key, which defaults to the string "0".
            return sharedPref.getString("Quality", "0");
        }

        public static void SetQuality(Context Context,String QualityID)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("Quality", QualityID);

            editor.commit();
        }

        /*
            Local Quality
         */

        public static String LGetQuality(Context Context)
        {
            // Reads a separate preferences file named "Quality" rather than "Global". Nothing in
            // this class writes that file, so the result equals the stored global value only if
            // something else keeps the two in step.
            SharedPreferences sharedPref = Context.getSharedPreferences("Quality",Context.MODE_PRIVATE);
            return sharedPref.getString("Quality", "0");
        }
    }

    public static class Sources {

        /**
         * The source id is an int key with default 0, independent of DEFAULT_SOURCE_FOR_CONTENT.
         * Its setter unboxes its Integer argument, so null throws.
         */
        public static Integer GetSource(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            return sharedPref.getInt("Sources", 0);
        }

        public static void SetSource(Context Context,Integer SourceID)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt("Sources", SourceID);

            editor.commit();
        }
    }

    public static class Player {

        public static String Get(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // The default is a fixed Cyrillic label, so the player choice is compared by its
            // display text.
            return sharedPref.getString("Player", "Встроенный плеер");
        }

        public static void Set(Context Context,String Player)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("Player", Player);

            editor.commit();
        }
    }

    public static class Theme {

        public static String GetTheme(Context Context)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            // Returns "White" when no theme was stored.
            return sharedPref.getString("Theme", "White");
        }

        public static void SetTheme(Context Context,String Theme)
        {
            SharedPreferences sharedPref = Context.getSharedPreferences("Global",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("Theme", Theme);

            editor.commit();
        }

        /*
            Local Theme
         */

        public static String LGetTheme(Context Context)
        {
            // Reads a separate preferences file named "Theme". SetTheme writes only to "Global",
            // so this returns "White" unless that separate file has been filled elsewhere.
            SharedPreferences sharedPref = Context.getSharedPreferences("Theme",Context.MODE_PRIVATE);
            return sharedPref.getString("Theme", "White");
        }
    }
}
