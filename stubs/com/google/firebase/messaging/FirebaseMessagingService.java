// Stand-in for Firebase's push service: the host creates it and hands it tokens and messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Firebase calls onNewToken and onMessageReceived from its own background thread. Here they run
 * only when and where a caller invokes them.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
