/*
 * Hands payment links from the page to an installed payment app. upi: links and the payment apps'
 * own schemes open through a chooser; intent: URIs name their app and may carry a browser fallback
 * URL. Apps are started with startActivityForResult under MainActivity's PAYMENT_APP_REQUEST, whose
 * result is ignored: the page learns of the return through onResume.
 */
package com.callalin.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

final class PaymentIntents {
    enum Result { NOT_HANDLED, LAUNCHED }

    /** Package, display name and own URI scheme of the payment apps the page links to. */
    private static final String[][] KNOWN_APPS = {
            {"com.google.android.apps.nbu.paisa.user", "Google Pay", "tez"},
            {"com.phonepe.app", "PhonePe", "phonepe"},
            {"net.one97.paytm", "Paytm", "paytmmp"},
    };

    private PaymentIntents() {
    }

    static boolean isPaymentScheme(String scheme) {
        return scheme != null
                && ("upi".equalsIgnoreCase(scheme) || appName(Uri.parse(scheme + ":")) != null);
    }

    static Result launch(Activity activity, Uri uri) {
        return start(activity, new Intent(Intent.ACTION_VIEW, uri))
                ? Result.LAUNCHED : Result.NOT_HANDLED;
    }

    static String launchIntentUri(Activity activity, Uri uri, Result[] outcome) {
        Intent intent = parseIntentUri(uri);
        if (intent == null) {
            return null;
        }
        if (start(activity, intent)) {
            outcome[0] = Result.LAUNCHED;
            return null;
        }
        return intent.getStringExtra("browser_fallback_url");
    }

    static String appName(Uri uri) {
        String packageName = null;
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            Intent intent = parseIntentUri(uri);
            if (intent == null) {
                return null;
            }
            packageName = intent.getPackage();
        }
        for (String[] app : KNOWN_APPS) {
            if (app[0].equals(packageName) || app[2].equalsIgnoreCase(uri.getScheme())) {
                return app[1];
            }
        }
        return packageName;
    }

    private static Intent parseIntentUri(Uri uri) {
        try {
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private static boolean start(Activity activity, Intent intent) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(
                Intent.createChooser(intent, activity.getString(R.string.upi_chooser_title)),
                MainActivity.PAYMENT_APP_REQUEST);
        return true;
    }
}
