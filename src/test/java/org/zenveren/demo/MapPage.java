package org.zenveren.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the map page's part in tests (@Config(shadows = MapPage.class)): a WebView runs no JavaScript under
 * Robolectric, so this keeps every script that the app evaluates and answers its callback, as the page's
 * functions do, on the main thread.
 */
@Implements(WebView.class)
public class MapPage extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    /** The page has loaded: the WebView tells its client, as a browser does. */
    public static void loaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** Waits until the app has evaluated a script that starts with the given text. */
    public static void waitForScript(String start) {
        AppDriver.waitFor(() -> scripts.stream().anyMatch(s -> s.startsWith(start)));
    }
}
