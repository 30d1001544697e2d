/*
 * Stand-in for Firebase Cloud Messaging's client, whose registration server can't be reached
 * here. getToken gives a real Task holding this device's token: made once from the sender id in
 * the app's Firebase settings and a random part, then kept in private preferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        SharedPreferences store = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            int sender = context.getResources()
                    .getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
            if (sender == 0) {
                return Tasks.forException(new IllegalStateException("No sender id configured"));
            }
            token = context.getString(sender) + ":" + UUID.randomUUID();
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
