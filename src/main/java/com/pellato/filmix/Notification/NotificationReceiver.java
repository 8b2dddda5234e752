package com.pellato.filmix.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Sql;

/**
 * On each alarm broadcast, this requests episodes for every stored series and posts one
 * notification per series whose latest episode differs from the stored one.
 */
public class NotificationReceiver extends BroadcastReceiver {


    Context c;

    int id;
    /**
     * Loop index over the stored entries. It ends equal to the entry count, and any start above 0
     * skips the entries before it.
     */
    int NOTIFICATION_EX = 0;
    String TITLE;
    String TICKER;
    String TEXT;
    String SUBTITLE;

    String LINK;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Keeps the broadcast, and so the process, alive until the loop and every request it sent
        // have ended: the last of them to end calls finish().
        final PendingResult pending = goAsync();
        final AtomicInteger running = new AtomicInteger(1);

        try {
            String s[] = Sql.Notification.Serials.json();
            Log.e("json", s.length+"/");

            final int NOTIFICATIONS_COUNT = s.length;
            // Sends one request per stored entry. An empty array sends none.
            while(NOTIFICATION_EX < NOTIFICATIONS_COUNT) {
                // A malformed entry throws, and the outer catch ends the loop, so the entries
                // after it get no request.
                JSONObject jsonObj = new JSONObject(s[NOTIFICATION_EX]);
                final String ID = jsonObj.getString("id");
                String SID = jsonObj.getString("sid");
                TITLE = jsonObj.getString("name");
                LINK = jsonObj.getString("link");

                Log.e("title", String.format("%s | %d / %s", TITLE, NOTIFICATION_EX, ID));

                // The callback runs after the loop has moved on, so keep this item's values
                final String itemTitle = TITLE;
                final String itemSeason = jsonObj.getString("season");
                final String itemEpisode = jsonObj.getString("episode");
                final String itemLink = LINK;
                final int itemIndex = NOTIFICATION_EX;

                // noCache makes each poll fetch fresh episode data.
                running.incrementAndGet();
                Ion.with(context)
                        .load("POST", Domain.Get(context) + "/api/movies/get_episodes").noCache()
                        .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                        .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                        .addHeader("Connection", "keep-alive")
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addHeader("Host", Uri.parse(Domain.Get(context)).getHost())
                        .addHeader("Origin", Domain.Get(context))
                        .addHeader("Referer", Domain.Get(context))
                        .addHeader("User-Agent", AnyHelper.RNDUserAgent(context))
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .setBodyParameter("post_id", ID)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                try {
                                    if (e == null) {
                                        try {
                                            JSONObject jsonObj = new JSONObject(result.getResult());

                                            JSONArray jsonMessage = jsonObj.getJSONArray("message");

                                            // The last element is taken as the newest episode. An
                                            // empty array throws and is swallowed, so that series
                                            // posts nothing.
                                            JSONObject item = jsonMessage.getJSONObject(jsonMessage.length() - 1);
                                            // The stored episode is compared: an unchanged serial posts
                                            // nothing, and a new episode is stored in its place.
                                            if (item.getString("season").equals(itemSeason) && item.getString("episode").equals(itemEpisode))
                                                return;
                                            Sql.Notification.Serials.set(ID, itemLink, itemTitle, item.getString("season"), item.getString("episode"), item.getString("date"), item.getString("id"));

                                            TICKER = "Вышла " + item.getString("episode") + " серия " + item.getString("season") + " сезона";
                                            SUBTITLE = item.getString("translation");
                                            String oldDateString = item.getString("date");
                                            String newDateString;
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date d = sdf.parse(oldDateString);
                                            newDateString = d.toGMTString();
                                            SUBTITLE += ", " + newDateString;
                                            // itemIndex is the notification id, so each series keeps
                                            // its own slot and a later poll replaces it.
                                            // The link is stored as a path: the title page needs the whole URL.
                                            NewMessageNotification.notify(context, TICKER, itemIndex, itemTitle, Domain.Get(context) + itemLink, SUBTITLE);
                                        } catch (Exception ex) {
                                        }
                                    }
                                } finally {
                                    if (running.decrementAndGet() == 0) pending.finish();
                                }
                            }
                        });
                ++NOTIFICATION_EX;
                }
        }
        catch (Exception ex){
            // Appending "/" keeps the logged text non-null when the exception has no message.
            Log.e("catch", ex.getMessage()+"/");
        }
        if (running.decrementAndGet() == 0) pending.finish();
    }
}
