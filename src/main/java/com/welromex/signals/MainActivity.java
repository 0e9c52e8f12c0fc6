/*
 * Builds its whole interface in code on one screen, which is rebuilt for each state: a sign-in
 * form when no token is stored, and otherwise an account page filled from "/me" and "/signals".
 * Network work goes through run, which queues jobs on one background thread in order. Any failure
 * is shown in the status line, after first returning to the form if the token has been cleared.
 * While the activity is resumed, a self-repeating check reloads the account every 30 seconds when
 * signed in. Sign-in, license activation and every render send the device's push token to the
 * server.
 */
package com.welromex.signals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    final Handler sessionHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again 30 seconds later, so one chain keeps going until onPause removes
     * it.
     */
    final Runnable sessionCheck = new Runnable() {
        @Override
        public void run() {
            if (!Api.token(MainActivity.this).isEmpty()) load();
            sessionHandler.postDelayed(this, 30000);
        }
    };
    /**
     * page is the column the text, input and button helpers append to, so layout must create it
     * first. license keeps the last key field so render can carry its text over.
     */
    LinearLayout page; TextView status; EditText license;
    /**
     * A single thread runs jobs one at a time in submission order, so a load queued after a login
     * sees the saved token.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onPause() { super.onPause(); sessionHandler.removeCallbacks(sessionCheck); }
    @Override public void onDestroy() { super.onDestroy(); worker.shutdown(); }

    interface Job { void run() throws Exception; }
    /**
     * An exception from any job is shown on the UI thread. If the token is now empty, for example
     * after a 401, home redraws the form first, and the message then lands in the new page's
     * status line.
     */
    void run(Job job) { worker.execute(() -> {
        try { job.run(); }
        catch (Exception e) { runOnUiThread(() -> { if (Api.token(this).isEmpty()) home(); if (status != null) status.setText(e.getMessage()); }); }
    }); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // From Android 13 on, posting notifications needs this runtime permission. The result is
        // not handled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
        home();
    }
    /**
     * Removing before posting keeps a single chain running, and posting with no delay reloads at
     * once when resuming with a token.
     */
    @Override public void onResume() { super.onResume(); sessionHandler.removeCallbacks(sessionCheck); sessionHandler.post(sessionCheck); }
    void layout(String title) {
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 36, 24, 32); page.setBackgroundColor(Color.rgb(245, 248, 255));
        scroll.addView(page); setContentView(scroll);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.vtm_logo); logo.setAdjustViewBounds(true);
        page.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        text(title, 28); status = text("", 14);
    }
    TextView text(String value, int size) {
        TextView line = new TextView(this); line.setText(value); line.setTextSize(size);
        line.setTextColor(Color.rgb(15, 45, 100)); line.setPadding(4, 12, 4, 12); page.addView(line); return line;
    }
    EditText input(String hint, boolean password) {
        EditText field = new EditText(this); field.setHint(hint); field.setSingleLine(true);
        field.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        page.addView(field); return field;
    }
    void button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(21, 94, 239))); page.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(v -> action.run());
    }
    void home() {
        // With a stored token, the form is skipped and the account is fetched. The page is laid out
        // first, so a failed fetch has a status line for its error.
        layout("VTM Signals");
        if (!Api.token(this).isEmpty()) { load(); return; }
        text("Sign in to your trading signal account", 16);
        EditText email = input("Email", false); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The length is not checked here; a rejection comes back as the server's error text in the
        // status line.
        EditText password = input("Password (minimum 10 characters)", true);
        button("Log in", () -> auth("/login", email, password)); button("Create account", () -> auth("/register", email, password));
    }
    void auth(String path, EditText email, EditText password) {
        // The field values are read on the main thread, before the job starts, because views
        // belong to that thread.
        String mail = email.getText().toString(), secret = password.getText().toString(); status.setText("Connecting…");
        run(() -> { org.json.JSONObject response = Api.call(this, path, new org.json.JSONObject().put("email", mail).put("password", secret));
            // The token is saved before registerPush and load, because both send requests that
            // need it.
            getSharedPreferences("vtm", MODE_PRIVATE).edit().putString("token", response.getString("token")).apply(); registerPush(); load(); });
    }
    /**
     * initializeApp returns null when no Firebase configuration is found, and then push is
     * skipped. All errors are swallowed, so registration never blocks the UI flow.
     */
    void registerPush() { try { if (com.google.firebase.FirebaseApp.initializeApp(this) == null) return;
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnSuccessListener(tokenValue ->
            run(() -> Api.call(this, "/device", new org.json.JSONObject().put("token", tokenValue)))); } catch (Exception error) { } }
    // Renders only if the session that started the request is still the current one
    void load() { run(() -> { String session = Api.token(this); org.json.JSONObject plan = Api.call(this, "/me", null);
        org.json.JSONArray events = plan.getBoolean("active") ? Api.call(this, "/signals", null).getJSONArray("events") : new org.json.JSONArray();
        runOnUiThread(() -> { if (!session.isEmpty() && session.equals(Api.token(this))) render(plan, events); }); }); }
    void render(org.json.JSONObject plan, org.json.JSONArray events) {
        // A license key typed on the page being replaced is kept in the new field.
        String typed = license != null && license.getParent() == page ? license.getText().toString() : "";
        layout("VTM Signals"); boolean active = plan.optBoolean("active"); text(plan.optString("email"), 14);
        text(active ? "Your plan is active" : "renew your plan to keep getting signal", 20);
        // The "expires" value is in seconds, so it is multiplied by 1000 to get the milliseconds
        // Date expects.
        if (active) text("Expires: " + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(plan.optLong("expires") * 1000)), 14);
        text("Trade with proper risk management", 18);
        EditText license = input("Enter your license", false); license.setText(typed); this.license = license;
        // After a successful activation, the push token is resent and load redraws the page with
        // the new plan state.
        button("Activate license", () -> { String key = license.getText().toString(); run(() -> { Api.call(this, "/activate", new org.json.JSONObject().put("license", key)); registerPush(); load(); }); });
        button("Subscribe", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/plans/#payment"))));
        button("Refresh signals", this::load);
        // Local data is cleared only if "/logout" succeeds; on failure, run shows the error
        // instead. clear removes every key in "vtm", not just the token.
        button("Log out", () -> run(() -> { Api.call(this, "/logout", new org.json.JSONObject()); getSharedPreferences("vtm", MODE_PRIVATE).edit().clear().apply(); runOnUiThread(this::home); }));
        if (active) { text("Signal history", 22); if (events.length() == 0) text("Waiting for your next signal", 16);
            for (int i = 0; i < events.length(); i++) { org.json.JSONObject item = events.optJSONObject(i); if (item == null) continue;
                // Only kind "signal" can expire, 180 seconds after "generated". For example, with
                // generated 1000, the row shows as expired at 1181 but not at 1180.
                boolean expired = "signal".equals(item.optString("kind")) && System.currentTimeMillis()/1000 > item.optLong("generated")+180;
                TextView row = text(item.optString("message") + (expired ? "\nEntry window expired" : ""), 16); row.setBackgroundColor(Color.WHITE); row.setTextIsSelectable(true); }
        } registerPush(); }
}
