/*
 * Sends authenticated JSON requests to the configured server and returns the parsed JSON reply,
 * using the bearer token stored under "token" in the "vtm" preferences. A request with a body is
 * sent as a POST, and one without uses the connection's default method. A reply with status 400 or
 * higher throws an IOException carrying the server's "error" field. A 401 on any path except login
 * or register also removes the stored token and cancels every shown notification.
 */
package com.welromex.signals;

import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Api {
    public static String token(Context c) {
        // An empty string means no token is stored, and every caller reads that as signed out.
        return c.getSharedPreferences("vtm", Context.MODE_PRIVATE).getString("token", "");
    }

    private static NotificationManager getNotificationManager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Performs blocking network I/O with 10-second connect and read timeouts, so it must be called
     * off the main thread.
     */
    public static org.json.JSONObject call(Context c, String path, org.json.JSONObject body) throws Exception {
        if (BuildConfig.API_URL.contains(".invalid")) throw new IOException("Server is not configured in this build");
        // The token is captured once, so the 401 step can tell whether a newer login replaced it
        // during the request.
        String t = token(c);
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Bearer " + t);
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // Replies of 400 and above are read through the error stream, which can be null when
            // there is no body.
            try (java.io.InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (stream == null) throw new IOException("Server returned " + code);
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = stream.read(buffer)) != -1;) response.write(buffer, 0, read);
                // The whole body must parse as a JSON object; otherwise a JSONException propagates
                // from here, before the 401 step.
                org.json.JSONObject json = new org.json.JSONObject(response.toString("UTF-8"));
                // A rejected session clears the stored token, unless another login replaced it meanwhile
                if (code == 401 && !path.equals("/login") && !path.equals("/register")) {
                    // The comparison and the removal run under the class lock, so concurrent calls
                    // cannot interleave them.
                    synchronized (Api.class) {
                        if (token(c).equals(t)) c.getSharedPreferences("vtm", Context.MODE_PRIVATE).edit().remove("token").apply();
                    }
                    getNotificationManager(c).cancelAll();
                }
                // This comes after the 401 step, so the token is already cleared when the caller
                // sees the error.
                if (code >= 400) throw new IOException(json.optString("error", "Request failed"));
                return json;
            }
        } finally {
            connection.disconnect();
        }
    }
}
