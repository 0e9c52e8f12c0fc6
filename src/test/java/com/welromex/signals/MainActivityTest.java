/*
 * Each test launches MainActivity against the shared server. It checks three things: what the page
 * shows, the token the app keeps (Api.token), and what the server recorded in its accounts and
 * sessions. The tests cover the sign-in form, creating an account, logging in, reopening with a
 * saved session, a refused licence, the shop link, refresh, logout, the 30-second session check
 * and a rejected session. Server errors come from fail, and some tests undo them partway through
 * with restore.
 */
package com.welromex.signals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test public void launchShowsSignInForm() throws Exception {
        launch();
        // POST_NOTIFICATIONS must be the last permission requested during launch.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ImageView logo = (ImageView) activity.page.getChildAt(0);
        assertEquals(R.drawable.vtm_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // A positive intrinsic width shows the drawable really loaded, not only that its id was
        // recorded.
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
        // The blank second line is a TextView whose text and hint are both empty.
        assertEquals("VTM Signals\n\nSign in to your trading signal account\nEmail\nPassword (minimum 10 characters)\nLog in\nCreate account\n", screen());
    }

    @Test public void createAccountStoresTokenAndShowsAccount() throws Exception {
        launch();
        signIn("Create account", "short");
        // The app or the server's 400 refusal could each give this text. The null account shows
        // that nothing was registered.
        assertEquals("Password must have at least 10 characters", activity.status.getText().toString());
        assertNull(account());
        signIn("Create account", "long enough secret");
        assertTrue(server.sessions.containsKey(Api.token(activity)));
        // A new account has expires 0, so its plan is inactive and no history section is shown.
        assertTrue(screen().contains(email + "\nrenew your plan to keep getting signal\n"));
        assertFalse(screen().contains("Signal history"));
    }

    @Test public void logInRefusesWrongPassword() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        // Clears the app's "vtm" preferences while the server keeps the account. The relaunch is
        // then expected to show the form.
        activity.getSharedPreferences("vtm", Context.MODE_PRIVATE).edit().clear().commit();
        launch();
        signIn("Log in", "wrong secret!");
        assertEquals("Wrong email or password", activity.status.getText().toString());
        // A refused login leaves the token empty.
        assertEquals("", Api.token(activity));
        signIn("Log in", "long enough secret");
        assertTrue(server.sessions.containsKey(Api.token(activity)));
        assertTrue(screen().contains(email));
    }

    @Test public void reopenSkipsFormAndShowsHistory() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        // Only /me fails, so the relaunched app goes straight to it and shows the 503 body's error
        // text.
        fail("/me");
        launch();
        assertEquals("Service unavailable", activity.status.getText().toString());
        // Drops the /me failure before the next launch. @After runs restore again at the end.
        restore();
        activatePlan();
        // e1 is a signal 200 s old and is followed by "Entry window expired". e2, only 10 s old,
        // gets no such line, and neither does e3, a news item 200 s old. So the mark depends on
        // both kind and age. Entries keep the server's list order.
        event("e1", "signal", "BUY EURUSD 1.0850", 200);
        event("e2", "signal", "SELL XAUUSD 2410", 10);
        event("e3", "news", "Rates unchanged", 200);
        launch();
        String screen = screen();
        assertFalse(screen.contains("Create account"));
        assertTrue(screen.contains("Your plan is active\nExpires: "));
        assertTrue(screen.contains("Signal history\nBUY EURUSD 1.0850\nEntry window expired\nSELL XAUUSD 2410\nRates unchanged\n"));
        server.events.clear();
        click("Refresh signals");
        // With no events, the history shows a single waiting line.
        assertTrue(screen().contains("Signal history\nWaiting for your next signal\n"));
    }

    @Test public void activateLicenseShowsRefusal() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        // The server refuses every key with 403. Both the session and the unpaid view must survive
        // that refusal.
        view("Enter your license").setText("VTM-0000-0000");
        click("Activate license");
        assertEquals("This license key is not valid", activity.status.getText().toString());
        assertTrue(server.sessions.containsKey(Api.token(activity)));
        assertTrue(screen().contains("renew your plan"));
    }

    @Test public void subscribeOpensShop() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        click("Subscribe");
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/plans/#payment", shop.getDataString());
    }

    @Test public void refreshLoadsPlanAgain() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        // The plan is activated after sign-in, so only the refresh can show it as active.
        activatePlan();
        event("e1", "signal", "BUY EURUSD 1.0850", 0);
        click("Refresh signals");
        assertTrue(screen().contains("Your plan is active"));
        assertTrue(screen().contains("BUY EURUSD 1.0850\n"));
    }

    @Test public void logOutClearsDataOnlyWhenServerAgrees() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        String token = Api.token(activity);
        // While /logout fails, the app must keep its token and show the server's error.
        fail("/logout");
        click("Log out");
        assertEquals("Service unavailable", activity.status.getText().toString());
        assertEquals(token, Api.token(activity));
        restore();
        click("Log out");
        // Once the server agrees, the session is gone there and the local token is empty.
        assertFalse(server.sessions.containsKey(token));
        assertEquals("", Api.token(activity));
        assertTrue(screen().contains("Create account"));
    }

    @Test public void sessionCheckReloadsEvery30sUntilPaused() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        activatePlan();
        view("Enter your license").setText("VTM-12");
        // idleFor advances the main looper clock by 30 s, which fires the periodic check, and
        // settle finishes the reload it queued. The licence field keeps its typed text through the
        // reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertTrue(screen().contains("Your plan is active"));
        assertEquals("VTM-12", view("Enter your license").getText().toString());
        controller.pause();
        // Expiring the plan after pause would show up as an inactive plan if any check ran during
        // the next 60 s.
        account().expires = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertTrue(screen().contains("Your plan is active"));
    }

    @Test public void rejectedSessionReturnsToForm() throws Exception {
        launch();
        signIn("Create account", "long enough secret");
        NotificationManager alerts = activity.getSystemService(NotificationManager.class);
        alerts.createNotificationChannel(new NotificationChannel("signals", "VTM signal alerts", NotificationManager.IMPORTANCE_HIGH));
        // The notification is posted first so the test can check that a rejected session cancels
        // it.
        alerts.notify(1, new Notification.Builder(activity, "signals").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // With no sessions, every authorised call gets 401 and the session-ended message.
        server.sessions.clear();
        click("Refresh signals");
        assertEquals("", Api.token(activity));
        assertEquals(0, shadowOf(alerts).size());
        assertTrue(screen().contains("Create account"));
        assertEquals("Your session has ended, please log in again", activity.status.getText().toString());
    }
}
