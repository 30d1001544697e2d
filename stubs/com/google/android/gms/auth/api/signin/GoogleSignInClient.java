/*
 * Stand-in for Google Play services' sign-in client. The account chooser is Android's own chooser
 * of Google accounts; there is no cached account to sign out of, so signOut completes at once.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, null, null, null, null);
    }
}
