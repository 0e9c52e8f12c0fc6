/*
 * Tests the push service built by Robolectric, whose callbacks the tests call directly. The app
 * must send the push token to the server's /device route on sign-in and on refresh, and send a
 * renewed token only while signed in. A push naming an event must raise at most one alert per
 * fresh event. The server's account.device shows which token arrived.
 */
package com.welromex.signals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignalMessagingServiceTest extends AppTest {
    final SignalMessagingService service = Robolectric.setupService(SignalMessagingService.class);

    @Test public void signInAndRenderSendPushToken() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        AtomicReference<String> token = new AtomicReference<>();
        // Task here runs the listener at once, so token is already set when it is compared.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token::set);
        assertEquals(token.get(), account().device);
        account().device = null;
        click("Refresh signals");
        assertEquals(token.get(), account().device);
    }

    @Test public void newTokenIsSentOnlyWhileSignedIn() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        service.onNewToken("renewed-token");
        // Polls for up to 50 × 100 ms = 5 s, since the send may finish after onNewToken returns.
        for (int wait = 0; wait < 50 && !"renewed-token".equals(account().device); wait++) Thread.sleep(100);
        assertEquals("renewed-token", account().device);
        click("Log out");
        // Every /device call after logout is counted, and after 500 ms the count must still be 0.
        AtomicInteger calls = fail("/device");
        service.onNewToken("later-token");
        Thread.sleep(500);
        assertEquals(0, calls.get());
    }

    @Test public void messageRaisesOneAlertPerFreshEvent() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        activatePlan();
        event("e1", "signal", "BUY EURUSD 1.0850", 0);
        event("e2", "signal", "SELL XAUUSD 2410", 181);
        event("e3", "signal", "BUY GBPUSD 1.2700", 0);
        // The repeated e1 adds no alert. e2 is 181 s old and a message with no event_id names
        // nothing, so neither alerts. e3, sent after the "vtm" preferences are cleared, alerts
        // nothing either, which leaves exactly one alert.
        service.onMessageReceived(new RemoteMessage(Map.of("event_id", "e1")));
        service.onMessageReceived(new RemoteMessage(Map.of("event_id", "e1")));
        service.onMessageReceived(new RemoteMessage(Map.of("event_id", "e2")));
        service.onMessageReceived(new RemoteMessage(Map.of()));
        activity.getSharedPreferences("vtm", Context.MODE_PRIVATE).edit().clear().commit();
        service.onMessageReceived(new RemoteMessage(Map.of("event_id", "e3")));
        NotificationManager alerts = service.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(alerts).size());
        Notification alert = shadowOf(alerts).getAllNotifications().get(0);
        assertEquals("signals", alert.getChannelId());
        assertEquals("BUY EURUSD 1.0850", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alert's tap intent opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
