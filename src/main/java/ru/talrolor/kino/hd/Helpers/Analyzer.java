/*
 * Holds one static method that takes an Activity and does nothing with it.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;

public class Analyzer {
	public static void noOp(Activity activity) {
	}
	
}
