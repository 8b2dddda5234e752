/*
 * Copies the theme and quality values returned by Settings.Theme.LGetTheme and
 * Settings.Quality.LGetQuality into the "Global" shared preferences, under the keys "Theme" and
 * "Quality".
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Modifier {
    public static class Settings
    {
        public static void Update(Context context)
        {
            // The full package name is required because this nested class, also named Settings,
            // hides the outer helper.
            String Value =  ru.talrolor.kino.hd.Helpers.Settings.Theme.LGetTheme(context);
            Write(context, "Theme", Value);
            Value =  ru.talrolor.kino.hd.Helpers.Settings.Quality.LGetQuality(context);
            Write(context, "Quality", Value);
        }

        public static void Write(Context context, String Key, String Value) {
            SharedPreferences sharedPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(Key, Value);
            editor.commit();
        }
    }
}
