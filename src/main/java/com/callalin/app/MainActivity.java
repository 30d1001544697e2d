/*
 * Hosts the web app in one full-screen WebView and adds the native pieces the page cannot do
 * alone: pull-to-refresh, file and camera uploads, downloads, payment-app hand-offs, Google
 * sign-in, microphone and location prompts, and call audio and ringing. onCreate builds the view
 * tree in code, then configures the WebView, then loads a notification link, the last remembered
 * resumable page or the origin. CallalinWebViewClient leaves http and https loads to the WebView
 * and passes other schemes to handleNavigation, while window.open traffic lands in a single popup
 * layer. The page calls back through PageBridge, exposed as CallalinNative, and injected scripts
 * report state such as open overlays. Permission and activity results are matched to pending
 * callbacks held in fields, and each callback is cleared once it has been answered.
 */
package com.callalin.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Name of the private preferences file that holds LAST_PAGE, the address reopened by launchUrl
     * on a cold start.
     */
    private static final String SHELL_PREFS = "callalin_shell";
    private static final String LAST_PAGE = "last_page";
    static final String APP_ORIGIN = "https://app.example";
    /**
     * A path resumes only if it starts with one of these strings, trailing slash included, so
     * "/support/4/" matches but a bare "/support" does not.
     */
    private static final String[] RESUMABLE_PREFIXES = {"/dashboard/", "/notifications/", "/support/"};
    /**
     * Request codes tell apart the results that arrive in onActivityResult and
     * onRequestPermissionsResult; PAYMENT_APP_REQUEST results are returned from early and ignored.
     */
    private static final int FILE_CHOOSER_REQUEST = 10;
    private static final int LOCATION_REQUEST = 11;
    private static final int NOTIFICATION_REQUEST = 12;
    private static final int GOOGLE_SIGN_IN_REQUEST = 13;
    /**
     * Passed both to the Credential Manager option and to the account chooser's requestIdToken, so
     * either sign-in route yields an ID token for the same server client.
     */
    private static final String GOOGLE_SERVER_CLIENT_ID =
            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    private static final int MICROPHONE_REQUEST = 14;
    static final int PAYMENT_APP_REQUEST = 2001;
    private LinearLayout root;
    private WebView webView;
    private WebView popupWebView;
    private View popupLayer;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout webContainer;
    private View errorView;
    private View launchLoader;
    private ProgressBar pageProgress;
    /**
     * Time in milliseconds of the last back press that reached the exit prompt; a second press
     * within 2000 ms of it finishes the activity.
     */
    private long lastBackPressedAt;
    /**
     * Login-versus-signup and provider-role choices stored before the account chooser activity
     * starts, because the result comes back later in onActivityResult without the original URL.
     */
    private boolean pendingGoogleLoginIntent;
    private boolean pendingGoogleProviderRole;
    /**
     * Set before leaving for another app so that onResume can dispatch a matching event to the
     * page; the payment flag takes precedence over the plain external one.
     */
    private boolean externalNavigationPending;
    private boolean paymentAppPending;
    /**
     * Callbacks and requests from the WebView kept until the matching activity or permission
     * result arrives; each is answered once and then nulled.
     */
    private ValueCallback<Uri[]> pendingFileChooser;
    private GeolocationPermissions.Callback pendingLocationCallback;
    private String pendingLocationOrigin;
    private PermissionRequest pendingMicrophoneRequest;
    private Ringtone incomingRingtone;
    /**
     * -1 means no audio mode has been saved. routeCallAudio stores the mode only on its first
     * call, so restoreCallAudio returns to the mode in effect before the call, however many route
     * changes happened in between.
     */
    private int previousAudioMode = -1;
    /**
     * Content URI of the temporary file the camera app writes into; when the camera returns
     * RESULT_OK this URI is handed to the page instead of the intent's data.
     */
    private Uri pendingCameraPhoto;
    /**
     * Injected after every page finishes and made idempotent through a window flag. On each touch
     * start it records whether the page or an inner scrollable element is scrolled; a
     * MutationObserver rechecks open overlays at most once per animation frame. It calls
     * setRefreshBlocked only when the combined value changes.
     */
    private static final String PULL_TO_REFRESH_GUARD =
            "(function(){if(window.__callalinPullGuard||!window.CallalinNative)return;window.__callalinPullGuard=true;var touch=false,overlay=false,sent=null;function send(){var v=touch||overlay;if(v!==sent){sent=v;try{CallalinNative.setRefreshBlocked(v);}catch(e){}}}function overlayOpen(){if(document.querySelector('.modal.show,.offcanvas.show,.offcanvas.showing,dialog[open],.dropdown-menu.show,[data-no-pull-refresh]'))return true;var r=document.querySelector('.razorpay-container');if(r&&r.offsetHeight>0&&getComputedStyle(r).display!=='none')return true;return !!(window.CallalinPayments&&window.CallalinPayments.isActive&&window.CallalinPayments.isActive());}function innerScrolled(el){for(;el&&el.nodeType===1&&el!==document.body&&el!==document.documentElement;el=el.parentElement){if(el.scrollTop>0){var oy=getComputedStyle(el).overflowY;if(oy==='auto'||oy==='scroll'||oy==='overlay')return true;}}return false;}function pageScrolled(){var s=document.scrollingElement||document.documentElement;return (s&&s.scrollTop>0)||window.scrollY>0;}document.addEventListener('touchstart',function(e){overlay=overlayOpen();touch=pageScrolled()||innerScrolled(e.target);send();},{passive:true,capture:true});var queued=false;function recheck(){if(queued)return;queued=true;requestAnimationFrame(function(){queued=false;overlay=overlayOpen();send();});}new MutationObserver(recheck).observe(document.documentElement,{subtree:true,attributes:true,attributeFilter:['class','style','open'],childList:true});recheck();})();";
    // Set by the page's guard script while an overlay is open or inner content is
    // scrolled; consulted through the swipe layout's child-scroll callback.
    private volatile boolean refreshBlockedByPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lock-screen flags are set from the launching intent before any view exists, so an
        // incoming-call notification can show the activity over the keyguard.
        super.onCreate(savedInstanceState);
        showIncomingCallOverLockScreen(getIntent());
        // buildContent creates webView, so it must run before configureWebView and before any
        // load.
        buildContent();
        configureWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back events come through this dispatcher; onBackPressed covers older
            // releases, and both go to handleBack.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        requestNotificationPermission();
        if (notificationsAllowed()) {
            // The token callback hops to the UI thread before touching the WebView, since WebView
            // methods must be called on that thread.
            PushTokenManager.refresh(this, () -> runOnUiThread(
                    () -> PushTokenManager.registerForCurrentSession(webView)));
        }
        // A fresh start loads the launch URL; if saved state cannot be restored (restoreState
        // returns null) the same URL is loaded instead, and on a successful restore the launch
        // loader is hidden straight away.
        if (savedInstanceState == null) {
            webView.loadUrl(launchUrl(getIntent()));
        } else if (webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(launchUrl(getIntent()));
        } else {
            launchLoader.setVisibility(View.GONE);
        }
    }

    private void buildContent() {
        // Root is a vertical layout whose orange background shows through the status-bar padding
        // applied below; the web container fills the rest through its weight of 1.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getColor(R.color.callalin_orange));

        webContainer = new FrameLayout(this);
        webContainer.setBackgroundColor(Color.rgb(255, 250, 245));
        // Height 0 with weight 1 makes the container take all vertical space left in root.
        root.addView(webContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        webView = new WebView(this);
        // Views added to webContainer stack in order: swipe layout holding the WebView, progress
        // bar, launch loader, error view; a popup layer added later sits above them all.
        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setColorSchemeColors(getColor(R.color.callalin_orange));
        swipeRefresh.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        swipeRefresh.setOnRefreshListener(this::onPullToRefresh);
        float density = getResources().getDisplayMetrics().density;
        // The pull needed to trigger a refresh is 140 dp.
        swipeRefresh.setDistanceToTriggerSync(Math.round(140 * density));
        // Returning true tells the swipe layout its child can still scroll up, so no refresh
        // starts; this happens while the page reports a block, while a popup is open, or whenever
        // the WebView is scrolled down.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) ->
                refreshBlockedByPage || popupWebView != null || webView.getScrollY() > 0);
        // Each scroll re-evaluates whether pull-to-refresh may be enabled, so it switches on only
        // when the WebView is back at the top.
        webView.setOnScrollChangeListener((view, x, y, oldX, oldY) -> syncRefreshEnabled());
        webContainer.addView(swipeRefresh, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setIndeterminate(false);
        pageProgress.setMax(100);
        pageProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(
                getColor(R.color.callalin_orange)));
        pageProgress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(
                Color.TRANSPARENT));
        pageProgress.setVisibility(View.GONE);
        // A 3 dp strip pinned to the top.
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(3 * density),
                Gravity.TOP
        );
        webContainer.addView(pageProgress, progressParams);

        launchLoader = createLaunchLoader();
        webContainer.addView(launchLoader, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        errorView = createErrorView();
        errorView.setVisibility(View.GONE);
        webContainer.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);
        // On API 30 and later the top inset pads root and the bottom inset pads the web container,
        // so content sits between the status bar and the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(0, bars.top, 0, 0);
                webContainer.setPadding(0, 0, 0, bars.bottom);
                return insets;
            });
            root.requestApplyInsets();
        }
    }

    private View createLaunchLoader() {
        // Clickable so touches on the loader do not reach the WebView underneath while the first
        // page loads.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(getColor(R.color.callalin_background));
        panel.setClickable(true);

        // Logo is 84 dp square; the spinner's top margin is a third of that and the label's top
        // padding a sixth.
        int logoSize = Math.round(84 * getResources().getDisplayMetrics().density);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        panel.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(
                getColor(R.color.callalin_orange)));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        spinnerParams.topMargin = logoSize / 3;
        panel.addView(spinner, spinnerParams);

        TextView label = new TextView(this);
        label.setText(R.string.loading);
        label.setTextColor(Color.rgb(102, 88, 80));
        label.setTextSize(14);
        label.setGravity(Gravity.CENTER);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        label.setPadding(0, logoSize / 6, 0, 0);
        panel.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return panel;
    }

    private void hideLaunchLoader() {
        // Both onPageCommitVisible and onPageFinished call this, so the early return keeps a
        // second call from restarting the fade.
        if (launchLoader == null || launchLoader.getVisibility() != View.VISIBLE) {
            return;
        }
        // Fades out over 180 ms, then hides the view and restores full alpha so it would be opaque
        // if made visible again.
        launchLoader.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            launchLoader.setVisibility(View.GONE);
            launchLoader.setAlpha(1f);
        }).start();
    }

    private View createErrorView() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        int padding = Math.round(32 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.offline_title);
        title.setTextSize(22);
        title.setTextColor(Color.rgb(28, 28, 28));
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView message = new TextView(this);
        message.setText(R.string.offline_message);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, padding / 2, 0, padding / 2);
        panel.addView(message);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        // Retry makes the swipe layout visible again before reloading, because showError hid it.
        retry.setOnClickListener(v -> {
            showWebView();
            webView.reload();
        });
        panel.addView(retry);
        return panel;
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        applyCommonSettings(settings);
        settings.setGeolocationEnabled(true);
        settings.setAllowContentAccess(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        // The name CallalinNative is what the guard script and page code look for; the popup
        // WebView does not get this bridge.
        webView.addJavascriptInterface(new PageBridge(), "CallalinNative");

        webView.setWebViewClient(new CallalinWebViewClient());
        webView.setWebChromeClient(new CallalinChromeClient());
        // Downloads go through DownloadManager with the page's cookies and user agent attached so
        // the server sees the same session; if building or enqueuing the request throws, the URL
        // is handed to an external app instead.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, size) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                String cookiesForUrl = CookieManager.getInstance().getCookie(url);
                if (cookiesForUrl != null) {
                    request.addRequestHeader("Cookie", cookiesForUrl);
                }
                if (userAgent != null) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                request.setMimeType(mimeType);
                // The title and the saved file name come from the same guessFileName call with the
                // same inputs, so they match.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                request.setDescription("Downloading your Callalin invoice");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimeType)
                );
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(this, "Invoice download started", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException error) {
                openExternal(url);
            }
        });
    }

    /**
     * Shared by the main and popup WebViews so both run with the same settings and user-agent
     * suffix.
     */
    private static void applyCommonSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows plus script-opened windows route window.open calls to
        // CallalinChromeClient.onCreateWindow instead of loading in the same view.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(settings.getUserAgentString() +
                " CallalinAndroid/1.3.16");
    }

    private void showIncomingCallOverLockScreen(Intent intent) {
        // The link must start with "/bookings/" and contain "/call/"; "/bookings/7/call/?answer=1"
        // qualifies, while any other link or a missing one clears both lock-screen flags.
        String link = intent == null ? null : intent.getStringExtra("link");
        boolean incomingCall = link != null
                && link.startsWith("/bookings/")
                && link.contains("/call/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(incomingCall);
            setTurnScreenOn(incomingCall);
        }
    }

    private boolean isCallPage() {
        // Unlike the lock-screen check, the path must end with "/call/", so "/bookings/7/call/"
        // matches and "/bookings/7/call/notes/" does not; a non-app host is never a call page.
        String url = webView == null ? null : webView.getUrl();
        if (url == null || !isAppUrl(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.startsWith("/bookings/") && path.endsWith("/call/");
    }

    /**
     * Switches to communication mode, then on API 31 and later picks the built-in speaker or
     * earpiece device; if no device of that type is accepted, or on older releases, it falls back
     * to setSpeakerphoneOn.
     */
    private void routeCallAudio(boolean speaker) {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Saving only when unset keeps the pre-call mode even when the page switches routes
        // repeatedly.
        if (previousAudioMode == -1) {
            previousAudioMode = manager.getMode();
        }
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int targetType = speaker
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() == targetType && manager.setCommunicationDevice(device)) {
                    return;
                }
            }
        }
        manager.setSpeakerphoneOn(speaker);
    }

    private void restoreCallAudio() {
        // Nothing was changed by routeCallAudio, so there is nothing to undo.
        if (previousAudioMode == -1) {
            return;
        }
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice();
        }
        manager.setSpeakerphoneOn(false);
        manager.setMode(previousAudioMode);
        // Resetting the marker makes a later call a no-op and lets the next routeCallAudio save a
        // fresh mode.
        previousAudioMode = -1;
    }

    /**
     * The field is cleared even when stop throws, so the next ring request creates a new ringtone.
     */
    private void stopIncomingRingtone() {
        if (incomingRingtone != null) {
            try {
                incomingRingtone.stop();
            } catch (RuntimeException error) {
                Log.w("CallalinCall", "Could not stop ringtone", error);
            }
            incomingRingtone = null;
        }
    }

    /**
     * Asks Credential Manager for a Google ID token. Any error, any credential of another type, or
     * a failure to parse the data falls back to the account chooser, carrying the same URL and
     * intent. The provider role is read from the URL's role query parameter.
     */
    private void startNativeGoogleSignIn(Uri fallbackUrl, boolean loginIntent) {
        GetSignInWithGoogleOption signInWithGoogle =
                new GetSignInWithGoogleOption.Builder(GOOGLE_SERVER_CLIENT_ID).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogle)
                .build();
        CredentialManager.create(this).getCredentialAsync(
                this,
                request,
                new CancellationSignal(),
                getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(GetCredentialException error) {
                        startGoogleAccountChooser(fallbackUrl, loginIntent);
                    }

                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        if (credential instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                            try {
                                GoogleIdTokenCredential google =
                                        GoogleIdTokenCredential.createFrom(
                                                ((CustomCredential) credential).getData()
                                        );
                                finishNativeGoogleSignIn(
                                        google.getIdToken(),
                                        loginIntent,
                                        "provider".equals(fallbackUrl.getQueryParameter("role"))
                                );
                            } catch (Exception error) {
                                startGoogleAccountChooser(fallbackUrl, loginIntent);
                            }
                        } else {
                            startGoogleAccountChooser(fallbackUrl, loginIntent);
                        }
                    }
                }
        );
    }

    /**
     * Stores the intent and role in fields because the chooser result arrives later in
     * onActivityResult. Signing out of the cached account first makes the sign-in intent ask which
     * account to use.
     */
    private void startGoogleAccountChooser(Uri sourceUrl, boolean loginIntent) {
        pendingGoogleLoginIntent = loginIntent;
        pendingGoogleProviderRole = "provider".equals(
                sourceUrl.getQueryParameter("role")
        );
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
        ).requestIdToken(GOOGLE_SERVER_CLIENT_ID).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        client.signOut().addOnCompleteListener(this, task ->
                startActivityForResult(client.getSignInIntent(), GOOGLE_SIGN_IN_REQUEST));
    }

    private void finishNativeGoogleSignIn(
            String idToken, boolean loginIntent, boolean providerRole) {
        // The token is posted only when the current page is on the app host, since the script
        // relies on same-origin cookies and a relative endpoint.
        String currentUrl = webView.getUrl();
        if (currentUrl == null || !isAppUrl(currentUrl)) {
            return;
        }
        // JSONObject.quote turns the token into an escaped JS string literal. The page posts it
        // with the chosen intent and role; on success it navigates to the returned redirect, and
        // on any failure it shows the error message in an alert.
        String script = "(function(){fetch('/api/auth/google-android/',{method:'POST',"
                + "credentials:'same-origin',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({id_token:" + JSONObject.quote(idToken)
                + ",intent:'" + (loginIntent ? "login" : "signup") + "',role:'"
                + (providerRole ? "provider" : "consumer") + "'})})"
                + ".then(async function(r){var d=await r.json();if(!r.ok)throw new Error("
                + "d.error||'Google sign-in failed.');window.location=d.redirect;})"
                + ".catch(function(e){alert(e.message);});})();";
        // Cookies are flushed once the script has run so session cookies reach storage.
        webView.evaluateJavascript(script, result -> persistCookies());
    }

    private void showGoogleAccountError() {
        Toast.makeText(
                this,
                "Could not open Google accounts. Add a Google account to this device and "
                        + "update Google Play services.",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Returns false for http and https so the WebView loads them itself. intent: URIs and payment
     * schemes go to PaymentIntents, and anything else, such as a tel: or mailto: link, opens in an
     * external app; every non-web case returns true so the WebView does not try to load it.
     */
    private boolean handleNavigation(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        if ("intent".equalsIgnoreCase(scheme)) {
            // A one-element array acts as an out parameter, letting launchIntentUri report its
            // outcome while returning the fallback URL.
            PaymentIntents.Result[] outcome = {PaymentIntents.Result.NOT_HANDLED};
            String fallback = PaymentIntents.launchIntentUri(this, uri, outcome);
            // A launched app sets the payment flag for onResume; failing that, a fallback URL
            // opens externally; with neither, the user sees the missing-app message.
            if (outcome[0] == PaymentIntents.Result.LAUNCHED) {
                paymentAppPending = true;
            } else if (fallback != null) {
                openExternal(fallback);
            } else {
                showMissingApp(uri);
            }
            return true;
        }
        if (PaymentIntents.isPaymentScheme(scheme)) {
            if (PaymentIntents.launch(this, uri) == PaymentIntents.Result.LAUNCHED) {
                paymentAppPending = true;
            } else {
                showMissingApp(uri);
            }
            return true;
        }
        openExternal(uri.toString());
        return true;
    }

    private void showMissingApp(Uri uri) {
        // A null app name gives the generic no-app message; otherwise the name is formatted into
        // the app-missing message.
        String app = PaymentIntents.appName(uri);
        Toast.makeText(this, app == null
                ? getString(R.string.upi_no_app)
                : getString(R.string.upi_app_missing, app), Toast.LENGTH_LONG).show();
    }

    private WebView openPopup() {
        // Any existing popup is closed first, so at most one popup exists at a time.
        closePopup();
        WebView popup = new WebView(this);
        applyCommonSettings(popup.getSettings());
        CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true);
        popup.setWebViewClient(new PopupWebViewClient());
        // When the opened page calls window.close, the whole layer is removed.
        popup.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closePopup();
            }
        });

        LinearLayout layer = new LinearLayout(this);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setBackgroundColor(Color.WHITE);
        // Clickable so touches do not fall through to the main WebView beneath the layer.
        layer.setClickable(true);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(padding, padding / 2, padding / 2, padding / 2);
        bar.setBackgroundColor(Color.rgb(255, 250, 245));
        TextView title = new TextView(this);
        title.setText(R.string.secure_payment);
        title.setTextSize(16);
        title.setTextColor(Color.rgb(28, 28, 28));
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(this, null, android.R.attr.borderlessButtonStyle);
        close.setText(R.string.close);
        close.setTextColor(getColor(R.color.callalin_orange));
        close.setOnClickListener(button -> closePopup());
        bar.addView(close);
        layer.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layer.addView(popup, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Added last to webContainer, so it draws above the WebView, loader and error view.
        webContainer.addView(layer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        popupWebView = popup;
        popupLayer = layer;
        // With popupWebView now set, pull-to-refresh is disabled until the popup closes.
        syncRefreshEnabled();
        return popup;
    }

    private void closePopup() {
        if (popupWebView == null) {
            return;
        }
        WebView popup = popupWebView;
        // The field is cleared before teardown, so a re-entrant call, such as onCloseWindow during
        // destroy, returns at the first check.
        popupWebView = null;
        webContainer.removeView(popupLayer);
        popupLayer = null;
        // Loading is stopped after the view leaves the hierarchy, and then the view is destroyed;
        // the popup is never reused.
        popup.stopLoading();
        popup.destroy();
        syncRefreshEnabled();
    }

    private static boolean isAppUrl(String url) {
        // Only the host is compared, ignoring case, so scheme, port and path play no part.
        Uri target = Uri.parse(url);
        String appHost = Uri.parse(APP_ORIGIN).getHost();
        return appHost != null && appHost.equalsIgnoreCase(target.getHost());
    }

    private void openExternal(String url) {
        try {
            // Set before starting the activity so that onResume can tell the page it has come
            // back; cleared again if no app can handle the URI.
            externalNavigationPending = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            externalNavigationPending = false;
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_LONG).show();
        }
    }

    private void showError() {
        // Stops any refresh spinner and hides the swipe layout along with the WebView, leaving the
        // offline panel visible.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showWebView() {
        errorView.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.VISIBLE);
    }

    private void onPullToRefresh() {
        // The script reports an open payment widget, an open modal or off-canvas sheet, or
        // nothing. evaluateJavascript returns a JSON-encoded value, so the strings arrive wrapped
        // in quotes; any other result, including null, reloads.
        webView.evaluateJavascript(
                "(function(){var rzp=document.querySelector('.razorpay-container');if(rzp&&rzp.offsetHeight>0&&getComputedStyle(rzp).display!=='none')return 'payment';"
                        + "if(window.CallalinPayments&&window.CallalinPayments.isActive&&window.CallalinPayments.isActive())return 'payment';"
                        + "if(document.querySelector('.modal.show,.offcanvas.show,dialog[open]'))return 'busy';"
                        + "return 'reload';})()",
                result -> {
                    if ("\"payment\"".equals(result)) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(this, R.string.payment_in_progress, Toast.LENGTH_LONG).show();
                    } else if ("\"busy\"".equals(result)) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(this, R.string.refresh_blocked, Toast.LENGTH_SHORT).show();
                    } else {
                        showWebView();
                        webView.reload();
                    }
                }
        );
    }

    /** Pull-to-refresh is reserved for content at the very top. */
    private void syncRefreshEnabled() {
        // Returns quietly if either view has not been built yet.
        if (swipeRefresh == null || webView == null) {
            return;
        }
        // This switches the swipe layout off entirely; the child-scroll callback in buildContent
        // handles the finer page-reported state while it stays enabled.
        swipeRefresh.setEnabled(popupWebView == null && webView.getScrollY() == 0);
    }

    private static void persistCookies() {
        CookieManager.getInstance().flush();
    }

    private void requestNotificationPermission() {
        // The prompt is shown only when push is configured, on API 33 or later, and when
        // permission is not yet held; its answer arrives under NOTIFICATION_REQUEST.
        if (CallalinApplication.firebaseConfigured()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_REQUEST
            );
        }
    }

    private boolean notificationsAllowed() {
        // Below API 33 posting needs no runtime grant, so a configured push setup alone is enough.
        return CallalinApplication.firebaseConfigured()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    private String notificationUrl(Intent intent) {
        String link = intent == null ? null : intent.getStringExtra("link");
        // Only a path that starts with a single slash is appended to the origin: "/bookings/7/"
        // becomes the origin plus that path, while "//other.host/x" or a full URL falls back to
        // the origin.
        if (link != null && link.startsWith("/") && !link.startsWith("//")) {
            return APP_ORIGIN + link;
        }
        return APP_ORIGIN;
    }

    // A notification link wins; otherwise resume the last remembered page if it is
    // still an in-app, resumable address.
    private String launchUrl(Intent intent) {
        if (intent != null && intent.getStringExtra("link") != null) {
            return notificationUrl(intent);
        }
        String last = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
                .getString(LAST_PAGE, null);
        // A stored "/support/12/" page on the app host is reopened; "/bookings/3/" is not
        // resumable, so the origin loads instead.
        if (last != null && isAppUrl(last) && isResumablePath(Uri.parse(last).getPath())) {
            return last;
        }
        return APP_ORIGIN;
    }

    private static boolean isResumablePath(String path) {
        if (path == null) {
            return false;
        }
        for (String prefix : RESUMABLE_PREFIXES) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    private void rememberPage(String url) {
        // Pages on other hosts never change the stored value.
        if (url == null || !isAppUrl(url)) return;
        String path = Uri.parse(url).getPath();
        SharedPreferences.Editor editor = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit();
        if (isResumablePath(path)) {
            editor.putString(LAST_PAGE, url);
        } else if (path != null && (path.startsWith("/login") || path.startsWith("/register"))) {
            // Login and registration pages clear the remembered page.
            editor.remove(LAST_PAGE);
        } else {
            return;
        }
        // apply writes asynchronously, so page loads are not held up by disk I/O.
        editor.apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the launch one.
        setIntent(intent);
        showIncomingCallOverLockScreen(intent);
        String link = intent.getStringExtra("link");
        // When the notification points at the call page already open, nothing reloads; with
        // answer=1 the page's answer hook gets the call id. Every other case loads the
        // notification URL.
        if (link != null && isCallPage()) {
            Uri incoming = Uri.parse(link);
            Uri current = Uri.parse(webView.getUrl());
            if (current.getPath().equals(incoming.getPath())) {
                if ("1".equals(incoming.getQueryParameter("answer"))) {
                    String callId = incoming.getQueryParameter("call_id");
                    if (callId != null) {
                        webView.evaluateJavascript(
                                "window.callalinAnswerIncomingCall && window.callalinAnswerIncomingCall('"
                                        + callId.replaceAll("[^0-9a-fA-F-]", "") + "')",
                                null);
                    }
                }
                return;
            }
        }
        webView.loadUrl(notificationUrl(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView == null) {
            return;
        }
        webView.onResume();
        if (swipeRefresh != null) {
            // A spinner left running when the user left would otherwise still show on return.
            swipeRefresh.setRefreshing(false);
        }
        // Returning from a payment app clears both flags and sends only the payment event; a plain
        // external return sends the app-resumed event.
        if (paymentAppPending) {
            paymentAppPending = false;
            externalNavigationPending = false;
            webView.evaluateJavascript("window.dispatchEvent(new Event('callalin:payment-app-returned'));", null);
        } else if (externalNavigationPending) {
            externalNavigationPending = false;
            webView.evaluateJavascript("window.dispatchEvent(new Event('callalin:app-resumed'));", null);
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The WebView is paused before the activity's own pause, and cookies are flushed so a
            // killed process keeps the session.
            webView.onPause();
        }
        persistCookies();
        super.onPause();
    }

    @Override
    protected void onStop() {
        persistCookies();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Payment apps report back through page events dispatched in onResume, so their results
        // need no handling here.
        if (requestCode == PAYMENT_APP_REQUEST) {
            return;
        }
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; a missing or
                // empty token shows the account error instead of posting.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);
                String token = account.getIdToken();
                if (token == null || token.isEmpty()) {
                    showGoogleAccountError();
                } else {
                    finishNativeGoogleSignIn(
                            token,
                            pendingGoogleLoginIntent,
                            pendingGoogleProviderRole
                    );
                }
            } catch (ApiException error) {
                // Status 12501 gets the cancellation message, DEVELOPER_ERROR the configuration
                // message, and any other status is shown by number.
                String message = error.getStatusCode() == 12501
                        ? "Google sign-in was cancelled."
                        : error.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR
                        ? "Google sign-in configuration does not match this APK (code 10)."
                        : "Google account sign-in could not start (code "
                        + error.getStatusCode() + ").";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Results for other request codes, or a chooser already answered, are ignored.
        if (requestCode != FILE_CHOOSER_REQUEST || pendingFileChooser == null) {
            return;
        }
        Uri[] result;
        // A camera capture returns its data through the prepared file URI; the picker, a cancel or
        // a failed capture goes through parseResult, which gives null for a cancel.
        if (resultCode == Activity.RESULT_OK && pendingCameraPhoto != null) {
            result = new Uri[]{pendingCameraPhoto};
        } else {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        }
        // The callback is answered and every pending field cleared, so the next file prompt starts
        // clean.
        pendingFileChooser.onReceiveValue(result);
        pendingFileChooser = null;
        pendingCameraPhoto = null;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and an empty array, as when the request was
        // interrupted, counts as a denial; the third argument false means the decision is not
        // retained.
        if (requestCode == LOCATION_REQUEST && pendingLocationCallback != null) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        }
        // Push token registration runs only after the user grants notifications.
        if (requestCode == NOTIFICATION_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PushTokenManager.refresh(this, () -> runOnUiThread(
                    () -> PushTokenManager.registerForCurrentSession(webView)));
        }
        if (requestCode == MICROPHONE_REQUEST && pendingMicrophoneRequest != null) {
            // The web request is answered either way so the page's audio capture prompt does not
            // hang.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingMicrophoneRequest.grant(
                        new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                pendingMicrophoneRequest.deny();
            }
            pendingMicrophoneRequest = null;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // An open popup takes back first: it navigates its own history and closes once there is
        // none.
        if (popupWebView != null) {
            if (popupWebView.canGoBack()) {
                popupWebView.goBack();
            } else {
                closePopup();
            }
            return;
        }
        // Let the page close an open modal or off-canvas sheet, or return to its
        // home tab, before back navigates the WebView history.
        webView.evaluateJavascript(
                "(function(){var rzp=document.querySelector('.razorpay-container');if(rzp&&rzp.offsetHeight>0&&getComputedStyle(rzp).display!=='none')return 'payment';"
                        + "var modal=document.querySelector('.modal.show');if(modal){"
                        + "var close=modal.querySelector('[data-bs-dismiss=\"modal\"],.btn-close');"
                        + "if(close){close.click();return true;}}"
                        + "var sheet=document.querySelector('.offcanvas.show');if(sheet){"
                        + "var dismiss=sheet.querySelector('[data-bs-dismiss=\"offcanvas\"],.btn-close');"
                        + "if(dismiss){dismiss.click();return true;}}"
                        + "if(window.callalinHandleAndroidBack&&window.callalinHandleAndroidBack())return true;"
                        + "var pane=document.querySelector('.tab-pane.show.active');if(pane&&pane.id!=='dashboard'){"
                        + "var home=document.querySelector('[data-consumer-tab=\"#dashboard\"],[data-mobile-tab=\"#dashboard\"],[data-bs-toggle=\"tab\"][href=\"#dashboard\"]');"
                        + "if(home){home.click();return true;}}"
                        + "return false;})()",
                result -> {
                    // A payment in progress blocks back entirely, leaving the page as it is.
                    if ("\"payment\"".equals(result)) {
                        Toast.makeText(this, R.string.payment_in_progress,
                                Toast.LENGTH_LONG).show();
                    } else if ("true".equals(result)) {
                        // Fully handled by the page.
                    } else if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // A second press within 2000 ms finishes; a later one shows the toast
                        // again and restarts the window.
                        long now = System.currentTimeMillis();
                        if (now - lastBackPressedAt < 2000) {
                            finish();
                        } else {
                            lastBackPressedAt = now;
                            Toast.makeText(this, "Press back again to exit Callalin",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's history goes into the bundle before super saves the rest, so onCreate can
        // restoreState it.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Call state is undone before the WebViews are destroyed; restoreCallAudio failures are
        // logged so teardown continues.
        stopIncomingRingtone();
        try {
            restoreCallAudio();
        } catch (RuntimeException error) {
            Log.w("CallalinCall", "Could not restore audio route", error);
        }
        closePopup();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Methods here are called from page script on a WebView background thread, so each one that
     * touches views, audio or activity state posts to the UI thread. setRefreshBlocked only writes
     * the volatile field.
     */
    private final class PageBridge {
        @JavascriptInterface
        public void setRefreshBlocked(boolean blocked) {
            refreshBlockedByPage = blocked;
        }

        @JavascriptInterface
        public void setCallAudioRoute(String route) {
            runOnUiThread(() -> {
                // Only "phone" and "speaker" are accepted, and only while a call page is showing.
                if (!isCallPage()
                        || (!"phone".equals(route) && !"speaker".equals(route))) {
                    return;
                }
                try {
                    routeCallAudio("speaker".equals(route));
                } catch (RuntimeException error) {
                    Log.w("CallalinCall", "Audio route unavailable", error);
                }
            });
        }

        @JavascriptInterface
        public void endCallAudio() {
            // Unlike the other call methods this does not check for a call page, so ringing and
            // audio routing are undone wherever the page asks.
            runOnUiThread(() -> {
                stopIncomingRingtone();
                try {
                    restoreCallAudio();
                } catch (RuntimeException error) {
                    Log.w("CallalinCall", "Could not restore audio route", error);
                }
            });
        }

        @JavascriptInterface
        public void setIncomingRinging(boolean ringing) {
            runOnUiThread(() -> {
                if (!isCallPage()) {
                    return;
                }
                // A false value stops ringing; a true one starts the default ringtone unless one
                // is already playing.
                if (!ringing) {
                    stopIncomingRingtone();
                    return;
                }
                try {
                    if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                        return;
                    }
                    incomingRingtone = RingtoneManager.getRingtone(
                            MainActivity.this,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                    if (incomingRingtone != null) {
                        // Looping is available from API 28; before that the ringtone plays once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            incomingRingtone.setLooping(true);
                        }
                        incomingRingtone.play();
                    }
                } catch (RuntimeException error) {
                    Log.w("CallalinCall", "Ringtone unavailable", error);
                    // A failure drops the reference, so a later request tries to create a ringtone
                    // again.
                    incomingRingtone = null;
                }
            });
        }

        @JavascriptInterface
        public void dismissCallNotification(String callId) {
            runOnUiThread(() -> {
                if (!isCallPage()) {
                    return;
                }
                try {
                    // The id must parse as a UUID; anything else returns without cancelling.
                    UUID.fromString(callId);
                } catch (Exception error) {
                    return;
                }
                // Cancels whatever notification carries the tag "callalin-call-" plus the id, with
                // callId.hashCode() as its numeric id.
                getSystemService(NotificationManager.class)
                        .cancel("callalin-call-" + callId, callId.hashCode());
            });
        }

        @JavascriptInterface
        public boolean canShowFullScreenCalls() {
            // Before API 34 full-screen intents need no special access, so this returns true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    || getSystemService(NotificationManager.class).canUseFullScreenIntent();
        }

        @JavascriptInterface
        public void requestFullScreenCallPermission() {
            runOnUiThread(() -> {
                // The settings screen opens only on a call page, on API 34 or later, and only when
                // full-screen access has not yet been granted.
                if (!isCallPage() || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        || getSystemService(NotificationManager.class)
                                .canUseFullScreenIntent()) {
                    return;
                }
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            });
        }
    }

    private final class CallalinWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if (("/login/google/".equals(path) || "/signup/google/".equals(path))
                    && isAppUrl(uri.toString())
                    && !GOOGLE_SERVER_CLIENT_ID.isEmpty()) {
                startNativeGoogleSignIn(uri, "/login/google/".equals(path));
                return true;
            }
            return handleNavigation(view, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            String path = Uri.parse(url).getPath();
            // Loading any page that is not a call page drops the lock-screen flags, stops ringing
            // and restores audio, so call state never outlives the call page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    && (path == null || !path.startsWith("/bookings/")
                    || !path.endsWith("/call/"))) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
                stopIncomingRingtone();
                try {
                    restoreCallAudio();
                } catch (RuntimeException error) {
                    Log.w("CallalinCall", "Could not restore audio route", error);
                }
            }
            // Recomputed by the guard script on the new page; a value from the
            // previous page must never linger.
            refreshBlockedByPage = false;
            // Starting at 5 makes the bar visible at once, before the first progress report.
            pageProgress.setProgress(5);
            pageProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // The loader can go as soon as the new page first draws, before loading finishes.
            hideLaunchLoader();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page resets the error view, loader, progress bar and spinner, records
            // the page, and re-injects the guard, because page script state starts over on each
            // load.
            super.onPageFinished(view, url);
            showWebView();
            hideLaunchLoader();
            pageProgress.setVisibility(View.GONE);
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            syncRefreshEnabled();
            rememberPage(url);
            view.evaluateJavascript(PULL_TO_REFRESH_GUARD, null);
            persistCookies();
            // Download-prompt cards are removed from the page inside the app.
            view.evaluateJavascript(
                    "(function(){document.querySelectorAll('.android-download-card')"
                            + ".forEach(function(el){el.remove();});})();",
                    null
            );
            if (notificationsAllowed()) {
                PushTokenManager.registerForCurrentSession(view);
            }
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Any failed request stops the refresh spinner, but only main-frame failures replace
            // the page with the offline panel.
            super.onReceivedError(view, request, error);
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            if (request.isForMainFrame()) {
                hideLaunchLoader();
                pageProgress.setVisibility(View.GONE);
                showError();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the crash as handled so the app process survives; recreate
            // rebuilds the activity with a new WebView.
            recreate();
            return true;
        }
    }

    private final class PopupWebViewClient extends WebViewClient {
        /**
         * Each popup gets its own client, so this flag covers one popup's first load.
         */
        private boolean firstPage = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleNavigation(view, request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only the first real address decides: an in-app address moves back to
            // the main view, anything else stays in the popup.
            if (!firstPage || url == null || url.startsWith("about:")) {
                return;
            }
            firstPage = false;
            if (isAppUrl(url)) {
                // An in-app address closes the popup and loads in the main WebView instead.
                closePopup();
                webView.loadUrl(url);
            }
        }
    }

    private final class CallalinChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            runOnUiThread(() -> {
                // Only the app host may capture, and only when audio capture is the sole resource
                // requested; anything else is denied.
                String expectedHost = Uri.parse(APP_ORIGIN).getHost();
                boolean trusted = expectedHost != null
                        && expectedHost.equalsIgnoreCase(request.getOrigin().getHost());
                boolean audioOnly = Arrays.asList(request.getResources())
                        .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        && request.getResources().length == 1;
                if (!trusted || !audioOnly) {
                    request.deny();
                    return;
                }
                // With the OS permission already held, the request is granted at once; otherwise
                // it waits for the MICROPHONE_REQUEST result.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    pendingMicrophoneRequest = request;
                    requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            MICROPHONE_REQUEST
                    );
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Only the matching pending request is dropped, so a newer one is not lost.
            if (pendingMicrophoneRequest == request) {
                pendingMicrophoneRequest = null;
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (pageProgress == null) {
                return;
            }
            // Values below 5 are raised to 5 so the bar stays visible; 100 hides it.
            if (newProgress >= 100) {
                pageProgress.setVisibility(View.GONE);
            } else {
                pageProgress.setVisibility(View.VISIBLE);
                pageProgress.setProgress(Math.max(5, newProgress));
            }
        }

        @Override
        public boolean onCreateWindow(
                WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView popup = openPopup();
            // The new popup WebView is handed back through the transport message; sending it
            // completes window creation, and returning true reports that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A prompt still waiting is answered with null first, so every WebView callback gets
            // exactly one answer.
            if (pendingFileChooser != null) {
                pendingFileChooser.onReceiveValue(null);
            }
            pendingFileChooser = callback;
            pendingCameraPhoto = null;
            try {
                // The camera is used only when capture is requested and at least one accept type
                // starts with "image/".
                boolean prefersImages = params.getAcceptTypes() != null
                        && Arrays.stream(params.getAcceptTypes())
                        .anyMatch(type -> type != null && type.startsWith("image/"));
                if (params.isCaptureEnabled() && prefersImages) {
                    // The photo goes to a temp file in the cache directory, exposed as a content
                    // URI through the package's ".fileprovider" authority.
                    File photo = File.createTempFile(
                            "provider-photo-", ".jpg", getCacheDir());
                    pendingCameraPhoto = androidx.core.content.FileProvider.getUriForFile(
                            MainActivity.this,
                            getPackageName() + ".fileprovider",
                            photo
                    );
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraPhoto);
                    // The clip data plus read and write grant flags let the camera app write to
                    // the content URI.
                    camera.setClipData(ClipData.newUri(
                            getContentResolver(), "Provider photo", pendingCameraPhoto));
                    camera.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(camera, FILE_CHOOSER_REQUEST);
                    return true;
                }
                // The document picker offers PDF, JPEG and PNG, and allows several files only when
                // the page asked for multiple.
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType("*/*");
                picker.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/pdf", "image/jpeg", "image/png"});
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                startActivityForResult(
                        Intent.createChooser(picker, "Choose verification documents"),
                        FILE_CHOOSER_REQUEST);
            } catch (ActivityNotFoundException | IOException error) {
                // If no camera or picker exists, or the temp file cannot be made, the page gets
                // null and the pending state is reset.
                pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = null;
                pendingCameraPhoto = null;
                Toast.makeText(
                        MainActivity.this,
                        "Camera or file picker is unavailable.",
                        Toast.LENGTH_LONG
                ).show();
            }
            // Every path returns true, telling the WebView the callback has been taken over.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
            // Only the app host may have the location. With fine location already granted it is
            // allowed at once, without retaining the decision; otherwise both location
            // permissions are requested and the callback waits for LOCATION_REQUEST.
            if (!isAppUrl(origin)) {
                callback.invoke(origin, false, false);
                return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            pendingLocationOrigin = origin;
            pendingLocationCallback = callback;
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    LOCATION_REQUEST
            );
        }
    }
}
