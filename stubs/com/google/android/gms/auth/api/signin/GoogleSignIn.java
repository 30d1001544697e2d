/*
 * Stand-in for Google Play services' sign-in entry point. The account chooser's result intent
 * carries the ID token in extra "id_token", or a status code in extra "status"; no result at all
 * counts as a cancel (12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra("id_token")) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("id_token")));
        }
        int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("status", SIGN_IN_CANCELLED);
        return Tasks.forException(new ApiException(new Status(status)));
    }
}
