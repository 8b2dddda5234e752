package net.pellato.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base address of the site this UI reads, with scheme and no trailing slash. Its callers hold no
 * Context, so the running application's own one reads the "Global" settings.
 */
public class Domain {

    public static String Get()
    {
        Context context = Application();
        if (context == null)
            return "http://kinosha.net";

        SharedPreferences sharedPref = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
        String domain = sharedPref.getString("default_kinosha_domain", "http://kinosha.net");

        while (domain.endsWith("/"))
            domain = domain.substring(0, domain.length() - 1);

        return domain;
    }

    /**
     * The process's Application, from the framework's ActivityThread; null outside an app process.
     */
    private static Context Application()
    {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
