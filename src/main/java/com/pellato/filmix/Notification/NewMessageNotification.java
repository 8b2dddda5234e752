/*
 * Posts a status-bar notification that opens ProfileFilmix with the given link in its "u" extra.
 * The public notify builds the notification with NotificationCompat and hands it to the private
 * notify. The private notify makes sure the "updates" channel exists on Android 8 and later, then
 * posts under a fixed tag and the caller's id, so a later call with the same id replaces the
 * earlier notification. cancel removes only the notification with id 0.
 */
package com.pellato.filmix.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pellato.filmix.Views.ProfileFilmix;

import ru.talrolor.kino.hd.R;

@SuppressWarnings("unused")
public class NewMessageNotification {

    /**
     * Paired with the id when posting and cancelling: a notification is identified by both, so
     * only calls with this same tag and id affect it.
     */
    private static String NOTIFICATION_TAG = "updates_";

    private static final String CHANNEL_ID = "updates";

    /**
     * Builds and posts one notification: Message is its content text, and id its notification id.
     */
    public static void notify(final Context context, final String Message,
                       final int id, String Title, String Link, String Subtitle) {

        Log.e("ttt", Title);
        // Title, message and subtitle are joined by single spaces: "A", "B", "C" give "A B C", and
        // a null part shows up as "null".
        String Ticker = Title+" "+Message+" "+Subtitle;

        final String ticker = Ticker;

        final String title = Title;
        final String text = Message;

        Intent notificationIntent = new Intent(context, ProfileFilmix.class);
        // The opened screen reads the link from the "u" extra.
        notificationIntent.putExtra("u", Link);
        // One request code per series, so each notification opens its own title; Android 12+
        // requires a mutability flag.
        PendingIntent intent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel removes
        // the notification once it is tapped.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_new_message)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setTicker(ticker)
                .setSubText(Subtitle)
                .setContentIntent(intent)
                .setAutoCancel(true);

        notify(context, builder.build(), id);
    }

    private static void notify(final Context context, final android.app.Notification notification, final int id) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 on. Creating a channel whose id already exists does
        // not reset the user's settings for it, so this can run before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Updates",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        nm.notify(NOTIFICATION_TAG,id, notification);

    }

    @SuppressWarnings("deprecation")
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification with this tag and id 0; notifications posted with other
        // ids stay.
        nm.cancel(NOTIFICATION_TAG, 0);
    }

}
