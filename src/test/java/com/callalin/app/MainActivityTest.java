/*
 * Robolectric tests that drive MainActivity through its WebView clients, its JavaScript bridge,
 * its activity callbacks and CallalinMessagingService, then check the page, views, toasts, started
 * intents, notifications and system services. Each test first calls launch or launchWith, which
 * rebuild controller, activity, webView and page, so any helper that reads those fields needs a
 * launch first. The helpers stand in for a real WebView: show plays a load's start and finish
 * callbacks, navigate asks the client about a main-frame request, openPopup passes a
 * WebViewTransport through onCreateWindow, and bridge calls the "CallalinNative" object by method
 * name. panel reads the root container by child index, so the tests depend on that child order.
 */
package com.callalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs on the JVM with shadow Android classes, so started intents, toasts, notifications,
 * downloads and permission requests are recorded for assertions rather than carried out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed call id used both in pushed call links and in bridge calls; the call test expects it
     * to match the notification tag, while "not-a-uuid" must be ignored.
     */
    private static final String CALL_ID = "3f2b8c1e-0d4a-4b6f-9a7e-2c5d1e8f0a11";
    private Application app;
    /**
     * Replaced on every launch; a test that relaunches must read activity, webView and page again
     * after the call.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Shadow of the main WebView, which records loaded URLs, reload and goBack counts, evaluated
     * scripts with their callbacks, and the installed clients and bridge objects.
     */
    private ShadowWebView page;

    @Before
    public void setUp() {
        // One application object for the whole test, used for strings, system services, shared
        // preferences and the permissions the shadow grants or denies.
        app = RuntimeEnvironment.getApplication();
        // Granted, so that the notification prompt at launch leaves other permission requests free.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // Job 1: launch URL, notification links and the remembered page
    @Test
    public void launchLoadsOriginLinkOrRememberedPage() {
        // With no link and no remembered page, the origin is loaded and the launch loader (panel
        // 2) shows; onPageCommitVisible followed by one second of looper time is what hides it.
        launch(null);
        assertEquals("https://app.example", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, panel(2).getVisibility());
        page.getWebViewClient().onPageCommitVisible(webView, "https://app.example");
        idle(1);
        assertEquals(View.GONE, panel(2).getVisibility());

        // A path link is joined to the origin, while the protocol-relative "//other.example/x"
        // names another host, and the test expects the plain origin instead.
        launch("/bookings/7/");
        assertEquals("https://app.example/bookings/7/", page.getLastLoadedUrl());
        launch("//other.example/x");
        assertEquals("https://app.example", page.getLastLoadedUrl());

        // After these three loads, the test expects the next bare launch to reopen "/support/4/",
        // so neither the later bookings page nor the other host's login page takes its place.
        show("https://app.example/support/4/");
        show("https://app.example/bookings/3/");
        show("https://other.example/login/");
        launch(null);
        assertEquals("https://app.example/support/4/", page.getLastLoadedUrl());
        // Loading the app's own /login/ page changes that: the next bare launch falls back to the
        // origin.
        show("https://app.example/login/");
        launch(null);
        assertEquals("https://app.example", page.getLastLoadedUrl());
    }

    // Job 2: offline panel and Retry
    @Test
    public void mainFrameErrorShowsOfflinePanelAndRetryReloads() {
        launch(null);
        // An error on a subresource request (mainFrame false) must leave the offline panel hidden;
        // only the main-frame error after it shows the panel and hides the swipe layout.
        page.getWebViewClient().onReceivedError(webView, request("https://cdn.example/a.js", false), OFFLINE);
        assertEquals(View.GONE, panel(3).getVisibility());
        page.getWebViewClient().onReceivedError(webView, request("https://app.example", true), OFFLINE);
        assertEquals(View.GONE, panel(0).getVisibility());
        ViewGroup offline = (ViewGroup) panel(3);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // In the offline panel, child 0 is the title and child 2 is Retry; clicking Retry brings
        // back the page and reloads exactly once.
        assertEquals("You are offline", ((TextView) offline.getChildAt(0)).getText().toString());
        offline.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, panel(0).getVisibility());
        assertEquals(1, page.getReloadInvocations());
    }

    // Job 3: pull to refresh and what blocks it
    @Test
    public void pullToRefreshReloadsUnlessPageIsBusy() throws Exception {
        launch(null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) panel(0);
        // The refresh listener is reached through SwipeRefreshLayout's private mListener field by
        // reflection; renaming that field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh =
                (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        // Each onRefresh evaluates a script, and the test answers through the last evaluation
        // callback with a JSON string: "payment" and "busy" each give their own toast and no
        // reload, while "reload" reloads once.
        refresh.onRefresh();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"payment\"");
        assertEquals(app.getString(R.string.payment_in_progress), ShadowToast.getTextOfLatestToast());
        refresh.onRefresh();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"busy\"");
        assertEquals(app.getString(R.string.refresh_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.getReloadInvocations());
        refresh.onRefresh();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"reload\"");
        assertEquals(1, page.getReloadInvocations());

        // After a page load, setRefreshBlocked(true) from the page makes canChildScrollUp report
        // true so a pull cannot start, and scrolling the WebView down 40 pixels disables the swipe
        // layout.
        show("https://app.example/dashboard/");
        assertFalse(swipe.canChildScrollUp());
        bridge("setRefreshBlocked", true);
        assertTrue(swipe.canChildScrollUp());
        webView.scrollTo(0, 40);
        assertFalse(swipe.isEnabled());
    }

    // Job 4: downloads
    @Test
    public void downloadEnqueuesRequestOrOpensExternally() {
        launch(null);
        // An https download is enqueued with DownloadManager, titled by the Content-Disposition
        // filename ("invoice-3.pdf") and carrying the user agent "Agent/1" among its request
        // headers.
        page.getDownloadListener().onDownloadStart("https://app.example/invoices/3/pdf/",
                "Agent/1", "attachment; filename=\"invoice-3.pdf\"", "application/pdf", 10);
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest enqueued = shadowOf(downloads.getRequest(0));
        assertEquals("invoice-3.pdf", enqueued.getTitle().toString());
        assertTrue(enqueued.getRequestHeaders().toString().contains("Agent/1"));

        // An ftp URL, with null user agent, disposition and type, is not enqueued; it is started
        // as an activity with that URL as its data.
        page.getDownloadListener().onDownloadStart("ftp://app.example/x.pdf", null, null, null, 1);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals("ftp://app.example/x.pdf", external.getDataString());
    }

    // Job 5: camera, document picker, second prompt and no app
    @Test
    public void fileChooserUsesCameraOrPickerAndAnswersOnce() {
        launch(null);
        WebChromeClient chrome = page.getWebChromeClient();
        Uri[][] camera = new Uri[1][];
        chrome.onShowFileChooser(webView, value -> camera[0] = value, params(true, "image/*"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.callalin.app.fileprovider", photo.getAuthority());
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, camera[0]);

        // Filled with an empty array so that assertNull proves the callback ran with null: opening
        // a second chooser answers the pending one with null.
        Uri[][] first = {new Uri[0]};
        chrome.onShowFileChooser(webView, value -> first[0] = value, params(true, "application/pdf"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        Uri[][] second = new Uri[1][];
        chrome.onShowFileChooser(webView, value -> second[0] = value, params(false, "image/*"));
        assertNull(first[0]);

        // checkActivities(true) makes unresolvable intents fail to start, so with no camera or
        // picker the callback gets null and a toast explains.
        shadowOf(app).checkActivities(true);
        Uri[][] none = {new Uri[0]};
        chrome.onShowFileChooser(webView, value -> none[0] = value, params(false, "image/*"));
        assertNull(none[0]);
        assertEquals("Camera or file picker is unavailable.", ShadowToast.getTextOfLatestToast());
    }

    // Job 6: payment apps, fallbacks, external links and the events on return
    @Test
    public void paymentLinksHandOffOrExplain() {
        launch(null);
        // navigate returns shouldOverrideUrlLoading's answer: false lets the app's own page load
        // in the WebView, true means the activity took the link.
        assertFalse(navigate("https://app.example/bookings/"));
        // No app resolves upi: yet, so the link is still consumed and the upi_no_app toast is
        // shown.
        assertTrue(navigate("upi://pay?pa=x@bank"));
        assertEquals(app.getString(R.string.upi_no_app), ShadowToast.getTextOfLatestToast());

        // Registering a resolver for exactly this ACTION_VIEW intent makes the upi link
        // resolvable, so it is handed off in a chooser started for a result under
        // PAYMENT_APP_REQUEST.
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "com.bank.pay";
        payApp.activityInfo.name = "com.bank.pay.Pay";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=x@bank")), payApp);
        navigate("upi://pay?pa=x@bank");
        ShadowActivity.IntentForResult handOff = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.PAYMENT_APP_REQUEST, handOff.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, handOff.intent.getAction());
        // Pausing and resuming stands for the return from the payment app; the page must then get
        // a script carrying "callalin:payment-app-returned".
        controller.pause().resume();
        assertTrue(page.getLastEvaluatedJavascript().contains("callalin:payment-app-returned"));

        navigate("intent://pay?pa=x#Intent;scheme=upi;package=com.phonepe.app;"
                + "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fx;end");
        assertEquals("https://pay.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // Without a fallback, the toast names the app found by its package in PaymentIntents'
        // known apps, giving "PhonePe".
        navigate("intent://pay?pa=x#Intent;scheme=upi;package=com.phonepe.app;end");
        assertEquals(app.getString(R.string.upi_app_missing, "PhonePe"), ShadowToast.getTextOfLatestToast());
        // For this intent: URI with the malformed escape "%zz" the test expects the generic
        // upi_no_app toast.
        navigate("intent://%zz#Intent;end");
        assertEquals(app.getString(R.string.upi_no_app), ShadowToast.getTextOfLatestToast());

        // A tel: link is started as an activity; resuming afterwards sends "callalin:app-resumed"
        // rather than the payment event.
        navigate("tel:+911234");
        assertEquals("tel:+911234", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.pause().resume();
        assertTrue(page.getLastEvaluatedJavascript().contains("callalin:app-resumed"));
    }

    // Job 7 and the first step of job 13: the popup layer
    @Test
    public void popupLayerOpensMovesAppPagesAndCloses() {
        launch(null);
        // Opening a popup adds the layer as panel 4 with the secure_payment title and turns pull
        // to refresh off while it is open.
        WebView popup = openPopup();
        LinearLayout layer = (LinearLayout) panel(4);
        TextView title = (TextView) ((ViewGroup) layer.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.secure_payment), title.getText().toString());
        assertFalse(((SwipeRefreshLayout) panel(0)).isEnabled());
        ShadowWebView popupPage = Shadow.extract(popup);
        // None of these three page starts, including one on the app host under /later/, removes
        // the layer; back then closes it, leaving the four base children.
        popupPage.getWebViewClient().onPageStarted(popup, "about:blank", null);
        popupPage.getWebViewClient().onPageStarted(popup, "https://pay.example/checkout", null);
        popupPage.getWebViewClient().onPageStarted(popup, "https://app.example/later/", null);
        assertEquals(layer, panel(4));
        activity.onBackPressed();
        assertEquals(4, container().getChildCount());

        popup = openPopup();
        popupPage = Shadow.extract(popup);
        // The page closing its own window through onCloseWindow also removes the layer.
        popupPage.getWebChromeClient().onCloseWindow(popup);
        assertEquals(4, container().getChildCount());

        popup = openPopup();
        popupPage = Shadow.extract(popup);
        // An app-host bookings page started inside the popup closes the layer and is loaded in the
        // main WebView.
        popupPage.getWebViewClient().onPageStarted(popup, "https://app.example/bookings/9/", null);
        assertEquals(4, container().getChildCount());
        assertEquals("https://app.example/bookings/9/", page.getLastLoadedUrl());
    }

    // Job 8: Google sign-in falls back to the chooser and posts the token
    @Test
    public void googleSignInPostsChooserTokenOrExplainsFailure() {
        // With no credential service, the sign-in link leads to a chooser started for a result
        // with request code 13 once a second of looper time has passed.
        shadowOf(app).setSystemService(Context.CREDENTIAL_SERVICE, null);
        launch(null);
        assertTrue(navigate("https://app.example/login/google/?role=provider"));
        idle(1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(13, chooser.requestCode);
        // A token in the result is posted through an evaluated script to the auth endpoint, with
        // intent 'login' and the role taken from the link's role query parameter.
        activity.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("id_token", "tok-1"));
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script.contains("/api/auth/google-android/"));
        assertTrue(script.contains("id_token:\"tok-1\",intent:'login',role:'provider'"));

        // Cancel, status 10, status 7 and an empty token each give their own toast; both status
        // codes appear in the toast text.
        activity.onActivityResult(13, Activity.RESULT_CANCELED, null);
        assertEquals("Google sign-in was cancelled.", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("status", 10));
        assertEquals("Google sign-in configuration does not match this APK (code 10).",
                ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("status", 7));
        assertEquals("Google account sign-in could not start (code 7).", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("id_token", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open Google accounts."));
    }

    // Job 9: microphone only for the app host and audio alone
    @Test
    public void microphoneRequestsFollowHostResourceAndPermission() {
        launch(null);
        WebChromeClient chrome = page.getWebChromeClient();
        // Denied without prompting: a request from another host, and one asking for audio and
        // video together even on the app host.
        Mic other = new Mic("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(other);
        Mic video = new Mic("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertTrue(other.denied && video.denied);

        // Audio alone from the app host while RECORD_AUDIO is not held asks for it; a denied
        // result under request code 14 denies the waiting request.
        Mic waiting = new Mic("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(waiting);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(14, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(waiting.denied);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is held, the host match ignores case ("APP.example") and the grant
        // covers only the audio resource.
        Mic held = new Mic("https://APP.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, held.granted);
    }

    // Job 10: location prompt
    @Test
    public void geolocationGrantedToAppHostWhenHeldOrAfterResult() {
        launch(null);
        String[] answer = new String[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + allow;
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example", callback);
        assertNull(answer[0]);
        // A result under request code 11 with empty arrays counts as not granted and answers the
        // waiting prompt with false.
        activity.onRequestPermissionsResult(11, new String[0], new int[0]);
        assertEquals("https://app.examplefalse", answer[0]);

        // With fine location held, the app host is allowed at once and another host is refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example", callback);
        assertEquals("https://app.exampletrue", answer[0]);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", callback);
        assertEquals("https://other.examplefalse", answer[0]);
    }

    // Job 11: notification permission, token registration, new tokens and incoming messages
    @Test
    public void pushRegistersTokenOnAppHostAndShowsMessages() {
        // Denied at start so that launch asks for POST_NOTIFICATIONS; the granted result under
        // code 12 and one second of looper time lead to a stored token that is posted to the
        // mobile-devices endpoint.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch(null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1);
        String token = app.getSharedPreferences("callalin_push", Context.MODE_PRIVATE)
                .getString("fcm_token", "");
        assertFalse(token.isEmpty());
        assertTrue(page.getLastEvaluatedJavascript().contains("/api/notifications/mobile-devices/"));
        assertTrue(page.getLastEvaluatedJavascript().contains(token));
        // A load on another host must not post the registration script.
        show("https://other.example/");
        assertFalse(page.getLastEvaluatedJavascript().contains("mobile-devices"));

        // A NEW_TOKEN intent through the service's start command reaches onNewToken, which saves
        // the token where the stored value then reads "new-token".
        Robolectric.buildService(CallalinMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"))
                .create().startCommand(0, 1);
        assertEquals("new-token", app.getSharedPreferences("callalin_push", Context.MODE_PRIVATE)
                .getString("fcm_token", ""));

        // A plain link uses the untagged notification; relaunching with its content intent's saved
        // intent loads the linked page.
        Notification shown = push("/bookings/7/");
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        launchWith(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("https://app.example/bookings/7/", page.getLastLoadedUrl());
    }

    // Job 12: call notification, lock screen, answer hook, audio and leaving the call page
    @Test
    public void callPageBridgeControlsCallState() {
        // For a call link one PendingIntent serves as both content and full-screen intent, and
        // opening it lets the activity show over the lock screen.
        Notification call = push("/bookings/7/call/?call_id=" + CALL_ID);
        assertEquals(call.contentIntent, call.fullScreenIntent);
        launchWith(shadowOf(call.contentIntent).getSavedIntent());
        assertTrue(shadowOf(activity).getShowWhenLocked());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // "not-a-uuid" must leave the call notification in place; the real call id removes the one
        // tagged "callalin-call-" plus that id.
        bridge("dismissCallNotification", "not-a-uuid");
        assertEquals(1, shadowOf(notifications).size());
        bridge("dismissCallNotification", CALL_ID);
        assertEquals(0, shadowOf(notifications).size());

        // A new intent whose link adds answer=1 evaluates exactly this hook call with the call id,
        // so the compared string must match character for character.
        controller.newIntent(new Intent().putExtra("link",
                "/bookings/7/call/?call_id=" + CALL_ID + "&answer=1"));
        assertEquals("window.callalinAnswerIncomingCall && window.callalinAnswerIncomingCall('"
                + CALL_ID + "')", page.getLastEvaluatedJavascript());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // The speaker route switches to MODE_IN_COMMUNICATION with speakerphone on; endCallAudio
        // returns to MODE_NORMAL.
        bridge("setCallAudioRoute", "speaker");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        bridge("endCallAudio");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Loading "/call/notes/", whose path no longer ends in "/call/", ends call audio and
        // lock-screen display, and later route requests leave the mode normal.
        bridge("setCallAudioRoute", "phone");
        show("https://app.example/bookings/7/call/notes/");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        bridge("setCallAudioRoute", "speaker");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    // Job 13: back goes to the page, then history, then asks before leaving
    @Test
    public void backAsksPageThenHistoryThenConfirmsExit() {
        launch(null);
        // Each back press asks the page through a script: "payment" gives a toast, "true" means
        // the page handled it, "false" falls through to goBack when history allows.
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"payment\"");
        assertEquals(app.getString(R.string.payment_in_progress), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        page.setCanGoBack(true);
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());

        // With no history, the first "false" shows the exit prompt and keeps the activity, and the
        // next back press answered "false" finishes it.
        page.setCanGoBack(false);
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Press back again to exit Callalin", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    // Job 14: saved state comes back without a new load; a crashed renderer recreates
    @Test
    public void stateIsRestoredAndRendererCrashRecreates() {
        launch(null);
        // The pushed history entry gives the WebView state to save; recreating from that bundle
        // must leave the launch loader hidden.
        page.pushEntryToHistory("https://app.example/dashboard/");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        webView = StartExample.findWebView(activity.getWindow().getDecorView());
        page = Shadow.extract(webView);
        assertEquals(View.GONE, panel(2).getVisibility());

        // A gone renderer is reported as handled, and after one second of looper time the old
        // WebView has been destroyed.
        assertTrue(page.getWebViewClient().onRenderProcessGone(webView, null));
        idle(1);
        assertTrue(page.wasDestroyCalled());
    }

    private void launch(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) {
            intent.putExtra("link", link);
        }
        launchWith(intent);
    }

    /**
     * Builds a new activity through create, start and resume, then finds its WebView from the
     * decor view; earlier controllers are left as they are.
     */
    private void launchWith(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = StartExample.findWebView(activity.getWindow().getDecorView());
        page = Shadow.extract(webView);
    }

    /**
     * Advances the main looper clock and runs messages due in that span; idle(0) runs only what is
     * already due.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ViewGroup container() {
        // Two levels up from the WebView is the root container that holds the panels listed below.
        return (ViewGroup) ((View) webView.getParent()).getParent();
    }

    /** 0 swipe layout, 1 progress bar, 2 launch loader, 3 offline panel, 4 popup layer. */
    private View panel(int index) {
        return container().getChildAt(index);
    }

    /** What the WebView does when the page at url loads. */
    private void show(String url) {
        // loadUrl on the shadow only records the URL, so the client's start and finish callbacks
        // are played by hand for the activity to react as to a real load.
        webView.loadUrl(url);
        page.getWebViewClient().onPageStarted(webView, url, null);
        page.getWebViewClient().onPageFinished(webView, url);
    }

    private boolean navigate(String url) {
        return page.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    private WebView openPopup() {
        // The transport travels in message.obj; after onCreateWindow, the popup WebView the
        // activity created is read back from it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        page.getWebChromeClient().onCreateWindow(webView, false, true, message);
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    private Notification push(String link) {
        // The extras of this MESSAGING_EVENT intent become the message data (title, body, link);
        // the newest posted notification is returned.
        Robolectric.buildService(CallalinMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT")
                        .putExtra("title", "Callalin").putExtra("body", "News").putExtra("link", link))
                .create().startCommand(0, 1);
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        return all.get(all.size() - 1);
    }

    private void bridge(String name, Object... args) {
        // Every public method with the given name receives the same arguments; reflective failures
        // become AssertionError, and idle(0) then runs any work already due on the main looper.
        Object bridge = page.getJavascriptInterface("CallalinNative");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    method.invoke(bridge, args);
                } catch (ReflectiveOperationException error) {
                    throw new AssertionError(error);
                }
            }
        }
        idle(0);
    }

    /**
     * A host lookup failure, passed as the main-frame or subresource error in the offline test.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };

    /**
     * The main-frame flag decides which error branch the client takes and whether a navigation is
     * treated as top-level.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Offers one accept type and the capture flag, which together choose between camera and
     * document picker.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Permission request that records grant and deny calls, so tests can check which resources
     * were granted or whether it was refused.
     */
    private static final class Mic extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String[] granted;
        boolean denied;

        Mic(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }
}
