/*
 * Opens a URL in a Custom Tab styled with the app's primary color, a default share item, a URL bar
 * that hides on scroll, the page title shown, and the back drawable as the close button.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import ru.talrolor.kino.hd.R;

public class WebLauncher {
    public static void Open(Context context, String URL) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.addDefaultShareMenuItem();
        builder.enableUrlBarHiding();
        builder.setShowTitle(true);

        Bitmap backArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.back);
        builder.setCloseButtonIcon(backArrow);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(URL));
    }
}
