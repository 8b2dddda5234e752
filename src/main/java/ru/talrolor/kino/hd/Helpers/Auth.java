/*
 * Thin wrappers over Settings.Account: isAuthed returns true only when an account is stored, and
 * UserID and UserPASS return the stored id and password.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

public class Auth {

	public static Boolean isAuthed(Context context) {
		Boolean isLogedIn = false;
		if(Settings.Account.GetHasAccount(context)){
			isLogedIn = true;
		}
		
		return isLogedIn;
	}
	
	public static String UserID(Context context) {
		return Settings.Account.GetUserID(context);
	}
	
	public static String UserPASS(Context context) {
		return Settings.Account.GetPass(context);
	}
	
}
