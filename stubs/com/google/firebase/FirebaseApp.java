/*
 * Stand-in for Firebase's FirebaseApp, which this machine cannot have: an app exists only when the
 * app's resources hold its Firebase settings (string google_app_id). FirebaseMessaging reads the
 * app that initializeApp made last.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp current;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        int appId = context.getResources()
                .getIdentifier("google_app_id", "string", context.getPackageName());
        current = appId == 0 ? null : new FirebaseApp(context.getApplicationContext());
        return current;
    }

    public static FirebaseApp getInstance() {
        if (current == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return current;
    }

    public Context getApplicationContext() {
        return context;
    }
}
