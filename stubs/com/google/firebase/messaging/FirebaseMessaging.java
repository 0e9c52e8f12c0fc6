// Stand-in for Firebase messaging: push is a Google service that can't be had here.
// getToken hands out one push token, made when this install's process first asks for it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    static final String TOKEN = java.util.UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return new FirebaseMessaging(); }

    /**
     * Gives a task already completed with the token. Firebase's getToken finishes later and can
     * fail. getInstance here also makes a new object each call, unlike Firebase's shared instance.
     */
    public Task<String> getToken() { return new Task<>(TOKEN); }
}
