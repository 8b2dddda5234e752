/*
 * A started service polls one stored series for a new episode and posts a notification when one
 * appears. Each onStartCommand sets ctx and then (re)schedules a mainTask on the shared static
 * timer. Every run of the task calls Notify, which reads the stored series and sends an
 * asynchronous POST. The response callback compares the newest episode with the stored one, saves
 * any change, posts the notification and stops the service. onDestroy then cancels the task.
 * TITLE, TICKER and SUBTITLE are static fields that Notify and the callback both write.
 */
package com.pellato.filmix.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.ProfileFilmix;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Once started, this polls every two minutes and posts a notification about the newest episode of
 * the first stored series when it differs from the stored one.
 */
public class Notification extends Service {

    /**
     * Selects which stored series is read, and also serves as the PendingIntent request code and
     * the notification id. Nothing in this class assigns it, so it stays 0 and only the first
     * stored series is checked.
     */
    private static int NOTIFICATION_EX = 0;
    /**
     * The timer is static and shared by all instances. Each onStartCommand replaces the task
     * scheduled on it.
     */
    private static Timer timer = new Timer();
    /**
     * The currently scheduled task. It is static so that a new instance, or onDestroy, can cancel
     * the task an earlier instance scheduled.
     */
    private static TimerTask task;
    private static final String CHANNEL_ID = "episodes";
    /**
     * Set in onStartCommand before the task is scheduled, because Notify and its callback use it.
     */
    private Context ctx;

    private static String TITLE = "";
    private static String TICKER = "";
    private static String SUBTITLE = "";
    /**
     * Assigned in the response callback just before a notification is posted.
     */
    private NotificationManager notificationManager;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onCreate() {
    super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only the task is cancelled; the timer stays usable, because a cancelled Timer rejects
        // any further schedule calls. purge drops the cancelled task from the timer's queue, and
        // nulling the field keeps startService from cancelling it a second time.
        if (task != null) {
            task.cancel();
            task = null;
            timer.purge();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must come before startService, because the first run has no delay and reads ctx.
        ctx = this;
        startService();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * mainTask checks the same version before calling this method.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void Notify(){

        try {
        // One JSON string per stored series. If there are none, s[0] throws, the outer catch
        // swallows the exception and the run does nothing.
        String s[] = Sql.Notification.Serials.json();


        int NOTIFICATIONS_COUNT = s.length;

        JSONObject jsonObj = new JSONObject(s[NOTIFICATION_EX]);
        String ID = jsonObj.getString("id");
        String SID = jsonObj.getString("sid");
        TITLE = jsonObj.getString("name");
        // These are final so the asynchronous callback can use this run's values after Notify has
        // returned.
        final String LINK = jsonObj.getString("link");
        final String SEASON = jsonObj.getString("season"), EPISODE = jsonObj.getString("episode");

        Ion.with(ctx)
                .load("POST", Domain.Get(this) + "/api/movies/get_episodes")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(this)).getHost())
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On a network error nothing happens, and the next tick, two minutes
                        // later, tries again.
                        if (e == null) {
                            try {
                                JSONObject jsonObj = new JSONObject(result.getResult());

                                JSONArray jsonMessage = jsonObj.getJSONArray("message");

                                // The last entry of "message" is taken as the newest episode. An
                                // empty array makes getJSONObject(-1) throw, and the empty catch
                                // swallows it.
                                JSONObject item = jsonMessage.getJSONObject(jsonMessage.length() - 1);
                                // The stored episode is compared: an unchanged serial posts
                                // nothing, and a new episode is stored in its place.
                                if (item.getString("season").equals(SEASON) && item.getString("episode").equals(EPISODE))
                                    return;
                                // The record is saved before the notification goes out, so the
                                // next poll finds it equal and posts nothing.
                                Sql.Notification.Serials.set(ID, LINK, TITLE, item.getString("season"), item.getString("episode"), item.getString("date"), item.getString("id"));

                                TICKER = "Вышла " + item.getString("episode") + " серия " + item.getString("season") + " сезона";
                                SUBTITLE = item.getString("translation");
                                String oldDateString = item.getString("date");
                                String newDateString;
                                // The date is parsed in the device's time zone and printed in GMT,
                                // so 03:04:05 on a UTC+3 device becomes 00:04:05 GMT in the
                                // subtitle.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date d = sdf.parse(oldDateString);
                                newDateString = d.toGMTString();
                                SUBTITLE += ", " + newDateString;

                                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                android.app.Notification notification;

                                int icon = R.drawable.filmstrip;
                                // The builder is given the application context, while the
                                // PendingIntent below uses the service context.
                                android.content.Context context = getApplicationContext();
                                Intent notificationIntent = new Intent(ctx, ProfileFilmix.class);
                                // The link is stored as a path: the title page needs the whole URL.
                                notificationIntent.putExtra("u", Domain.Get(ctx) + LINK);
                                // Android 12+ requires a mutability flag.
                                PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_EX, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                android.app.Notification.Builder notificationBuilder;
                                // From Android 8 on, a notification must name a channel, so the
                                // channel is created, with vibration enabled, before the builder
                                // that uses it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Новые серии", NotificationManager.IMPORTANCE_DEFAULT);
                                    channel.enableVibration(true);
                                    notificationManager.createNotificationChannel(channel);
                                    notificationBuilder = new android.app.Notification.Builder(context, CHANNEL_ID);
                                } else {
                                    notificationBuilder = new android.app.Notification.Builder(context);
                                }
                                notificationBuilder
                                        .setContentIntent(contentIntent)
                                        .setSmallIcon(icon)
                                        .setTicker(TITLE + " " + TICKER + " " + SUBTITLE)
                                        .setSubText(SUBTITLE)
                                        .setContentText(TICKER)
                                        .setContentTitle(TITLE);
                                // The default sound and vibration flags below are OR-ed into the
                                // already built notification; from Android 8 on, the channel's
                                // settings govern these instead.
                                notification = notificationBuilder.build();

                                // Enable vibration and sound
                                notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
                                notification.defaults |= android.app.Notification.DEFAULT_SOUND;

                                // Send notification to the status bar
                                notificationManager.notify(NOTIFICATION_EX, notification);
                                // Stopping the service triggers onDestroy, which cancels the task.
                                // Polling therefore ends after the first posted notification and
                                // resumes only when the service is started again. An unchanged
                                // episode returns earlier and leaves polling running.
                                stopSelf();
                            } catch (Exception ex) {
                            }

                        }
                    }
                });

        } catch (Exception ex){
        }

    }

    /**
     * Runs on the Timer's own background thread, not the main thread.
     */
    private class mainTask extends TimerTask {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notify();
            }
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each start makes a fresh task.
     * Cancelling the old one first keeps repeated starts from stacking several polls on the shared
     * timer. The first run has no delay and later runs follow at a fixed rate of 120000 ms.
     */
    private void startService() {
        if (task != null) {
            task.cancel();
            timer.purge();
        }
        task = new mainTask();
        timer.scheduleAtFixedRate(task, 0, 120000);
    }

}
