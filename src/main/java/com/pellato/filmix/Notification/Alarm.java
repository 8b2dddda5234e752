/*
 * Schedules NotificationReceiver on a repeating wall-clock alarm that can wake the device, with
 * the first broadcast due right away; the receiver does the actual checking.
 */
package com.pellato.filmix.Notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Alarm {

    public static void Start(Context context) {

        Intent intent = new Intent(context, NotificationReceiver.class);
        // Android 12+ (the manifest targets 34) requires a mutability flag.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The start time is now, so the first broadcast is immediate; calling Start again with the
        // same request code and intent replaces the earlier alarm instead of adding a second one.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pi); // repeat every minute

    }

}
