/*
 * Base for Robolectric tests of MainActivity. All tests share one SignalServer, started when the
 * class loads, and its URL is published as the system property api.url. Each test instance gets
 * its own email, so accounts never clash in the shared accounts map, where registering a reused
 * email is refused with 409. launch and settle start the app and drain its work. screen, view and
 * click read and drive the page's TextViews. event and activatePlan seed server state, and fail
 * makes a path answer 503 until restore undoes it after each test.
 */
package com.welromex.signals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.SignalServer;

/** Runs the app in Robolectric against the server stand-in, started once on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final SignalServer server = start();
    static int users;
    /**
     * JUnit makes a new instance for each test, so the pre-increment gives trader1, trader2 and so
     * on.
     */
    final String email = "trader" + ++users + "@mail.example";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static SignalServer start() {
        try {
            SignalServer server = new SignalServer(0);
            // Runs during class initialisation, so the property is set before any test launches
            // the activity. Port 0 lets the OS choose a free port.
            System.setProperty("api.url", server.url());
            return server;
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    /**
     * Paths passed to fail, kept so restore can remove their contexts.
     */
    final List<String> failing = new ArrayList<>();

    /**
     * Removing a context hands its path back to the catch-all "/" handler. This must happen before
     * another fail on the same path, because HttpServer refuses a duplicate context. Accounts and
     * sessions are kept. Tests also call this by hand in the middle of a test.
     */
    @After public void restore() { server.events.clear(); failing.forEach(server.http::removeContext); failing.clear(); }

    void launch() throws Exception {
        // setup runs create, start, postCreate, resume and visible. Calling launch again replaces
        // activity with the new instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the worker finish its jobs, each of which may queue another, and runs what they post. */
    void settle() throws Exception {
        // Waiting on a no-op proves earlier jobs are done only if the worker runs jobs one at a
        // time, in order. Five rounds cover chains of up to five queued jobs.
        for (int i = 0; i < 5; i++) { activity.worker.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); }
    }

    String screen() {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < activity.page.getChildCount(); i++)
            if (activity.page.getChildAt(i) instanceof TextView view) lines.append(view.getText()).append(view.getHint() == null ? "" : view.getHint()).append('\n');
        return lines.toString();
    }

    TextView view(String label) {
        for (int i = 0; i < activity.page.getChildCount(); i++)
            if (activity.page.getChildAt(i) instanceof TextView view && (label.equals(view.getText().toString()) || label.equals(String.valueOf(view.getHint())))) return view;
        throw new AssertionError("No " + label + " on\n" + screen());
    }

    void click(String label) throws Exception { view(label).performClick(); settle(); }

    void signIn(String button, String password) throws Exception {
        view("Email").setText(email);
        view("Password (minimum 10 characters)").setText(password);
        click(button);
    }

    /**
     * Null until the email is registered. The server keys accounts by the trimmed, lower-cased
     * email, and this email is already lower case.
     */
    SignalServer.Account account() { return server.accounts.get(email); }

    static void event(String id, String kind, String message, long age) {
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("kind", kind);
        event.addProperty("message", message);
        // Time is in seconds, so an age of 200 stamps the event 200 s before now.
        event.addProperty("generated", System.currentTimeMillis() / 1000 - age);
        server.events.add(event);
    }

    /**
     * One day ahead in seconds, so the server's check that expires is greater than now holds for
     * 86400 s.
     */
    void activatePlan() { account().expires = System.currentTimeMillis() / 1000 + 86400; }

    /** Makes the stand-in answer each call to path with 503 until the test ends, and counts them. */
    AtomicInteger fail(String path) {
        AtomicInteger calls = new AtomicInteger();
        failing.add(path);
        // This context is a longer prefix than "/", so it wins over the main handler. It answers
        // any method and never reads the request body.
        server.http.createContext(path, exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"error\":\"Service unavailable\"}".getBytes(StandardCharsets.UTF_8);
            // The length passed is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return calls;
    }
}
