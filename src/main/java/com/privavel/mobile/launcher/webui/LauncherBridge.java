/*
 * Connects a WebView page to the launcher activity in both directions. Native code calls emit to
 * push named events into the page's window.__onNativeEvent handler. Until the page calls ready,
 * those scripts are held in a queue and then replayed in order. Methods exposed to JavaScript are
 * not called on the UI thread, so each posts its work to the activity through runOnUiThread.
 */
package com.privavel.mobile.launcher.webui;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.privavel.mobile.launcher.LauncherActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LauncherBridge {

    private final LauncherActivity activity;
    private final WebView webView;

    /**
     * Holds finished scripts built before the page signalled ready. The lock on this list also
     * guards jsReady.
     */
    private final List<String> pending    = new ArrayList<>();
    private boolean             jsReady   = false;

    public LauncherBridge(LauncherActivity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
    }

    public void emit(String event, Object payload) {
        // The payload's text is spliced in as raw script, so it must already be a valid JavaScript
        // expression, such as a JSONObject's text. A null payload becomes the literal null.
        String json = payload == null ? "null" : payload.toString();
        // U+2028/U+2029 are line terminators in older JavaScript and would break the script
        json = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        String js = "window.__onNativeEvent && window.__onNativeEvent(" +
            JSONObject.quote(event) + ", " + json + ");";

        // Checking the flag and queueing under one lock stops an event from slipping in between
        // ready setting the flag and draining the queue, where it would be lost or arrive out of
        // order.
        synchronized (pending) {
            if (!jsReady) {
                pending.add(js);
                return;
            }
        }
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @JavascriptInterface
    public void ready() {
        List<String> copy;
        synchronized (pending) {
            // A second ready call returns here, so queued events are replayed only once.
            if (jsReady) return;
            jsReady = true;
            // Copying lets the scripts run outside the lock, and the list can be cleared at once.
            copy = new ArrayList<>(pending);
            pending.clear();
        }
        activity.runOnUiThread(() -> {
            for (String js : copy) webView.evaluateJavascript(js, null);
        });
    }

    @JavascriptInterface
    public void ping() {
        // Gives the page a round trip. A ping sent before ready has its pong queued like any other
        // event.
        emit("pong", null);
    }

    @JavascriptInterface
    public void retryNetworkCheck() {
        activity.runOnUiThread(activity::retryNetworkCheck);
    }

    @JavascriptInterface
    public void requestPermissions() {
        activity.runOnUiThread(activity::requestPermissions);
    }

    @JavascriptInterface
    public void confirmGameDataUpdate(boolean consent) {
        activity.runOnUiThread(() -> activity.confirmGameDataUpdate(consent));
    }

    @JavascriptInterface
    public void refreshServers() {
        activity.runOnUiThread(activity::refreshServers);
    }

    @JavascriptInterface
    public void connectToServer(String ip, int port) {
        activity.runOnUiThread(() -> activity.connectToServer(ip, port));
    }

    @JavascriptInterface
    public void getSettings() {
        activity.runOnUiThread(activity::getSettings);
    }

    @JavascriptInterface
    public void setNickname(String nickname) {
        activity.runOnUiThread(() -> activity.setNickname(nickname));
    }

    @JavascriptInterface
    public void setVersion(int value) {
        activity.runOnUiThread(() -> activity.setVersion(value));
    }

    @JavascriptInterface
    public void setAndroidKeyboard(boolean value) {
        activity.runOnUiThread(() -> activity.setAndroidKeyboard(value));
    }

    @JavascriptInterface
    public void setAim(boolean value) {
        activity.runOnUiThread(() -> activity.setAim(value));
    }

    @JavascriptInterface
    public void setFpsDisplay(boolean value) {
        activity.runOnUiThread(() -> activity.setFpsDisplay(value));
    }

    @JavascriptInterface
    public void setModifiedData(boolean value) {
        activity.runOnUiThread(() -> activity.setModifiedData(value));
    }

    @JavascriptInterface
    public void setMessageCount(int value) {
        activity.runOnUiThread(() -> activity.setMessageCount(value));
    }

    @JavascriptInterface
    public void setFpsLimit(int value) {
        activity.runOnUiThread(() -> activity.setFpsLimit(value));
    }

    @JavascriptInterface
    public void triggerReinstallGameData() {
        activity.runOnUiThread(activity::triggerReinstallGameData);
    }

    @JavascriptInterface
    public void triggerReinstallApk() {
        activity.runOnUiThread(activity::triggerReinstallApk);
    }

    @JavascriptInterface
    public void openLink(String url) {
        if (url == null) return;
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return;
        activity.runOnUiThread(() -> activity.openLink(url));
    }
}
