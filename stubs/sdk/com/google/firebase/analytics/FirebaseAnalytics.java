/* Stand-in for Firebase Analytics, which no registry here serves: it collects and sends nothing. */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
