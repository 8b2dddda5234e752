package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;

public class Checker {
	// The installer is queried but the result is not used; this always returns true
	private static boolean Package(Context context) {
		try {
			// A missing package throws NameNotFoundException here, which is swallowed.
			PackageInfo pi  = context.getPackageManager().getPackageInfo("ru.veldetra.lib.ads", 0);
			context.getPackageManager().getInstallerPackageName(pi.packageName).equals("com.android.vending");
		} catch(Exception e) {
			
		}
		return true;
	}
	
	public static boolean Go(Context context) {
		return Package(context);
	}
	
}
