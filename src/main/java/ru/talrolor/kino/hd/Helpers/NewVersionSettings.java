/*
 * Stores the update-check flag and a first-run marker as booleans in the "Global" shared
 * preferences, with keys taken from string resources. Read returns true for the update check while
 * it has never been written. IsFirstRun returns true only once, setting the marker and switching
 * the update check on.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talrolor.kino.hd.R;

public class NewVersionSettings {

    public static void Write(Context context, Boolean State)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.setting_check_for_update), State);
        editor.commit();
    }

    public static Boolean Read(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(context.getString(R.string.setting_check_for_update), true);

    }

    public static Boolean IsFirstRun(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
        Boolean firstRunDone = sharedPref.getBoolean(context.getString(R.string.is_first_run), false);
        // On the first call the marker is absent and reads as false, so it is stored as true;
        // later calls take the else branch and return false.
        if (!firstRunDone) {
            SharedPreferences sharedPref1 = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref1.edit();
            editor.putBoolean(context.getString(R.string.is_first_run), true);
            editor.commit();
            Write(context, true);
            return true;
        } else {
            return false;
        }

    }
}
