/*
 * The start: Robolectric hosts the app. Launches the real MainActivity, with the notification
 * extra `link` when -Dlink=/path/ is given, lets the WebView report the page as loaded, and
 * prints what the WebView loaded and which panel shows.
 *   mvn -q test -Dtest=StartExample [-Dlink=/bookings/7/]
 */
package com.callalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("link") != null) {
            intent.putExtra("link", System.getProperty("link"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        ShadowWebView page = Shadow.extract(webView);
        System.out.println("loaded: " + page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup container = (ViewGroup) ((View) webView.getParent()).getParent();
        // The container's children: swipe layout with the WebView, progress bar, launch loader,
        // offline panel.
        System.out.println("panel: " + (container.getChildAt(3).getVisibility() == View.VISIBLE
                ? "offline panel" : container.getChildAt(2).getVisibility() == View.VISIBLE
                ? "launch loader" : "web page"));
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
