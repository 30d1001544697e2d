/*
 * Keeps a Firebase Cloud Messaging token and an installation id in private shared preferences, and
 * registers them with the site's API from inside the WebView. refresh() asks Firebase for a token,
 * stores it, then runs the caller's callback, which can call registerForCurrentSession().
 * Registration only runs on the app's own host once a token is stored. It posts the token via page
 * JavaScript, so the request uses the page's session cookies and CSRF token.
 */
package com.callalin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;

final class PushTokenManager {
    private static final String LOG_TAG = "CallalinPush";
    private static final String PREFS = "callalin_push";
    private static final String TOKEN = "fcm_token";
    private static final String INSTALLATION = "installation_id";

    private PushTokenManager() {
    }

    /**
     * Does nothing when Firebase is not configured. On failure the error is only logged and
     * onReady never runs.
     */
    static void refresh(Context context, Runnable onReady) {
        if (!CallalinApplication.firebaseConfigured()) {
            return;
        }
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                Log.i(LOG_TAG, "FCM token ready; registering for signed-in session");
                // The token is stored before onReady runs, so a registration started from the
                // callback can read it.
                preferences(context).edit().putString(TOKEN, token).apply();
                if (onReady != null) {
                    onReady.run();
                }
            })
            .addOnFailureListener(error -> Log.e(LOG_TAG, "FCM token request failed", error));
    }

    /**
     * Only overwrites the stored token; it is sent on the next registerForCurrentSession call.
     */
    static void saveToken(Context context, String token) {
        preferences(context).edit().putString(TOKEN, token).apply();
    }

    static void registerForCurrentSession(WebView webView) {
        String pageUrl = webView.getUrl();
        String host = Uri.parse(MainActivity.APP_ORIGIN).getHost();
        // Only register the device while the WebView is on the app's own site
        if (pageUrl == null || !host.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
            return;
        }
        SharedPreferences preferences = preferences(webView.getContext());
        String token = preferences.getString(TOKEN, "");
        // An empty token means no token has been stored yet, so there is nothing to register.
        if (token.isEmpty()) return;
        String installationId = preferences.getString(
            INSTALLATION,
            ""
        );
        // The id is created once and reused for every later registration until the app's data is
        // cleared.
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALLATION, installationId).apply();
        }
        // The CSRF value comes from the form field, else the csrftoken cookie, where slice(10)
        // drops the 10-character "csrftoken=" prefix. JSONObject.quote escapes the values into
        // JavaScript string literals.
        String script = "(() => {"
            + "const csrf=document.querySelector('[name=csrfmiddlewaretoken]')?.value"
            + "||decodeURIComponent(document.cookie.split('; ')"
            + ".find(x=>x.startsWith('csrftoken='))?.slice(10)||'');"
            + "if(!csrf)return;"
            + "fetch('/api/notifications/mobile-devices/',{method:'POST',credentials:'same-origin',"
            + "headers:{'Content-Type':'application/json','X-CSRFToken':csrf},"
            + "body:JSON.stringify({token:" + JSONObject.quote(token)
            + ",installation_id:" + JSONObject.quote(installationId)
            + ",app_version:" + JSONObject.quote("1.3.16")
            + "})}).then(r=>console.info('CallalinPush device registration',r.status))"
            + ".catch(e=>console.error('CallalinPush device registration failed',e));"
            + "})();";
        Log.i(LOG_TAG, "Registering FCM token with Callalin API");
        // No result callback is passed, so the outcome shows only in the page console.
        webView.evaluateJavascript(script, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
