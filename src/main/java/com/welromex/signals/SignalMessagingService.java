/*
 * Receives Firebase Cloud Messaging data messages, fetches the event each one names and shows it
 * as a high-importance notification. It also uploads refreshed push tokens to "/device". Both
 * paths do nothing while no session token is stored, and failures are dropped silently.
 */
package com.welromex.signals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SignalMessagingService extends FirebaseMessagingService {
    /**
     * The upload runs on its own thread and any error is ignored. While signed out, the token is
     * sent later by the activity's registerPush.
     */
    @Override public void onNewToken(String token) { if (!Api.token(this).isEmpty()) new Thread(() -> { try { Api.call(this, "/device", new org.json.JSONObject().put("token", token)); } catch (Exception error) { } }).start(); }
    @Override public void onMessageReceived(RemoteMessage message) {
        // Messages without "event_id" are ignored.
        String eventId = message.getData().get("event_id"); if (eventId == null || Api.token(this).isEmpty()) return;
        // The id is URL-encoded, so it stays a single path segment.
        try { org.json.JSONObject body = Api.call(this, "/event/" + java.net.URLEncoder.encode(eventId, "UTF-8"), null);
            // Signals older than three minutes are not shown
            if (System.currentTimeMillis()/1000 > body.getLong("generated") + 180) return;
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating the channel again on each message is allowed; an existing channel keeps the
            // importance it already has.
            manager.createNotificationChannel(new NotificationChannel("signals", "VTM signal alerts", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent tap = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String text = body.getString("message");
            Notification alert = new Notification.Builder(this, "signals").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("VTM Signals").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(tap).setAutoCancel(true).build();
            // The id comes from the event id's hash, so a repeat of the same event replaces its
            // earlier notification.
            manager.notify(eventId.hashCode(), alert);
        } catch (Exception error) { }
    }
}
