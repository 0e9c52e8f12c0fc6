// Stand-in for Firebase's FirebaseApp: push is a Google service that can't be had here.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    /**
     * Ignores the context and returns a new object on each call. Firebase reads the app's options
     * and keeps one default app.
     */
    public static FirebaseApp initializeApp(Context context) { return new FirebaseApp(); }
}
