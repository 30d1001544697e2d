/*
 * The app's Application: starts Firebase once per process so that push can be used. Firebase is
 * configured only when the app ships its Firebase settings; firebaseConfigured() tells the
 * activity and PushTokenManager whether to ask for notification permission and a token.
 */
package com.callalin.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public final class CallalinApplication extends Application {
    private static volatile boolean firebaseReady;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseReady = FirebaseApp.initializeApp(this) != null;
    }

    static boolean firebaseConfigured() {
        return firebaseReady;
    }
}
