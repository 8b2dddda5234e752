/*
 * Reports whether a package is installed: true when PackageManager returns info for it, false when
 * getPackageInfo throws, as it does for unknown names.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Package {

    public static boolean Check(Context c, String package_name) {
        boolean _return = false;
        PackageManager pm = c.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(package_name, 0);
            if (info != null) {
                _return = true;
            }
        } catch (Exception ignore) {
        }
        return _return;
    }

}
