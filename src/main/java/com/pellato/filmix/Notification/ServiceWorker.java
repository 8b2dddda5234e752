/*
 * Starts the Notification polling service whenever any broadcast reaches this receiver, passing no
 * data from the received intent.
 */
package com.pellato.filmix.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceWorker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, Notification.class);
        context.startService(startServiceIntent);
    }
}
