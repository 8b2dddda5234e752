/*
 * Empties the private "ion-cookies" preferences file, writing the change synchronously with commit
 * before returning.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class IonReset {
    public static void RemoveCookies(Context c){
        SharedPreferences settings = c.getSharedPreferences("ion-cookies", Context.MODE_PRIVATE);
        settings.edit().clear().commit();
    }
}
