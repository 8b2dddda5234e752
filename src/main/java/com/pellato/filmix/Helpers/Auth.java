/*
 * Builds a cookie string from three stored user settings joined by "; ", ending with a fixed
 * remember_me=1 pair.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;

import ru.talrolor.kino.hd.Helpers.Settings;

public class Auth {

    public static String GetCookies(Context c)
    {
        return String.format("%s; %s; %s; remember_me=1", Settings.USER_LOGIN.get(c), Settings.USER_PASS.get(c), Settings.USER_HASH.get(c));
    }
}
