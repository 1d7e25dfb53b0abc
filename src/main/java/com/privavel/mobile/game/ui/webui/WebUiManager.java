package com.privavel.mobile.game.ui.webui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import com.privavel.mobile.R;
import com.privavel.mobile.game.SAMP;
import com.privavel.mobile.launcher.util.SharedPreferenceCore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the transparent WebView overlay that hosts the SPA, relays JS calls to SAMP, and decides
 * which touches reach the overlay. WebView methods must be called on the UI thread, so every
 * method here except the JsBridge callbacks is expected to run there.
 */
public class WebUiManager {
    private static final String ASSET_LOADER_DOMAIN = "appassets.androidplatform.net";
    private static final String ASSETS_SUBDIR = "webui/";
    private static final String ASSET_PATH_PREFIX = "/" + ASSETS_SUBDIR;

    private final Activity mActivity;
    private final WebViewAssetLoader mAssetLoader;
    private final String mCefToken;
    private final String mVersionName;
    private final int mVersionCode;
    private WebView webView;

    public boolean isShow;

    private final float mDensity;

    // Watchdog that resets the modal touch state if the SPA stops responding.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile long mLastAliveMs = SystemClock.uptimeMillis();
    private boolean mWatchdogStarted = false;

    // Renderer crash recovery: immediate restore, 10s delay after more than 3 crashes/min.
    private final long[] mRenderGoneAt = new long[4];
    private int mRenderGoneCount = 0;

    // Touch-pass-through: native touch only reaches WebView when modal or touch inside a zone.
    // Written from the WebView JS thread (setTouchZones) — volatile for safe publication.
    private volatile List<RectF> mTouchZones = Collections.emptyList();
    private volatile boolean mModal = false;
    // Freeze flag: reject all overlay touches.
    private volatile boolean mGamePaused = false;
    // Benchmark: hide the whole overlay (GONE).
    private volatile boolean mBenchmarkHidden = false;

    // JSON-escape via JSONObject.quote, plus U+2028 / U+2029 which are legal in raw JSON
    // text but are line terminators in pre-ES2019 JavaScript and would break the
    // evaluateJavascript string literal.
    private static String jsQuote(String s) {
        return JSONObject.quote(s)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public WebUiManager(Activity activity, String cefToken, String versionName, int versionCode) {
        mDensity = activity.getResources().getDisplayMetrics().density;

        // Remote WebView debugging is turned on only for debuggable builds.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(ASSET_LOADER_DOMAIN)
                .addPathHandler(ASSET_PATH_PREFIX, path -> {
                    try {
                        // The handler receives the path after the "/webui/" prefix, so the prefix
                        // is re-added to reach the asset. A request for /webui/js/app.js opens
                        // asset "webui/js/app.js".
                        InputStream stream = activity.getAssets().open(ASSETS_SUBDIR + path);
                        return new WebResourceResponse(
                                guessMimeType(path), "UTF-8", stream
                        );
                    } catch(IOException e) {
                        // A missing asset makes this handler return no response.
                        return null;
                    }
                })
                .build();

        // These fields must be set before createWebView, which reads them.
        mActivity = activity;
        mAssetLoader = assetLoader;
        mCefToken = cefToken;
        mVersionName = versionName;
        mVersionCode = versionCode;

        createWebView();
        // show() needs the WebView created above, and it also resumes it.
        show();
    }

    // Creates the transparent overlay WebView, loads the SPA from the bundled assets
    // and attaches it to the UI layout.
    private void createWebView() {
        webView = new WebView(mActivity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        webView.addJavascriptInterface(new JsBridge(), "NativeBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests outside the asset domain or the /webui/ prefix get null here, so the
                // WebView loads them normally.
                return mAssetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only allow navigation within the asset loader domain.
                return !ASSET_LOADER_DOMAIN.equals(request.getUrl().getHost());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return WebUiManager.this.onRendererGone(view, detail);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Re-inject globals whenever the page finishes loading.
                int chatLines = readChatLines(webView.getContext());
                view.evaluateJavascript(
                        "window.__CEF_TOKEN__=" + jsQuote(mCefToken)
                                + ";"
                                + "window.__CLIENT_INFO__="
                                + "{ver:" + jsQuote(mVersionName)
                                + ",code:" + mVersionCode
                                + ",platform:" + jsQuote("android")
                                + ",chatLines:" + chatLines
                                + "};",
                        null
                );
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("WebUi", msg.message() + " (" + msg.sourceId() + ":" + msg.lineNumber() + ")");
                // Returning true marks the message as handled after it is logged here.
                return true;
            }
        });

        // This URL must stay under the asset domain and prefix, or the asset loader will not serve
        // it.
        webView.loadUrl("https://" + ASSET_LOADER_DOMAIN + ASSET_PATH_PREFIX + "index.html");

        // The activity layout must contain R.id.ui_layout as a FrameLayout. The overlay fills it,
        // drawn above earlier children.
        FrameLayout parent = mActivity.findViewById(R.id.ui_layout);
        parent.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        startWatchdog();
    }

    // Renderer death must not take the whole game down: returning true keeps the app
    // process alive. The WebView is recreated right away, or after 10s when the renderer
    // died more than 3 times within a minute (crash loop).
    private boolean onRendererGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("WebUi", "render process gone, crashed=" + (detail != null && detail.didCrash()));

        long now = SystemClock.uptimeMillis();
        // Four-slot ring buffer of renderer-death times. Slots still holding 0 were never written
        // and are skipped below. With crashes at 0s, 10s, 20s and 30s, the fourth one finds all
        // four slots within 60s, so the count is 4.
        mRenderGoneAt[mRenderGoneCount++ % mRenderGoneAt.length] = now;
        int crashesLastMinute = 0;
        for (long t : mRenderGoneAt) {
            if (t != 0L && (now - t) < 60_000L) crashesLastMinute++;
        }
        // The count can be at most 4 because there are only four slots, so "> 3" means four deaths
        // within the last minute. Only then is recreation delayed by 10s.
        long coldStartDelay = crashesLastMinute > 3 ? 10_000L : 0L;

        mHandler.postDelayed(() -> {
            // Reset touch filtering to the safe state: if modal had stuck at true before the
            // crash, native touches would otherwise be eaten while the page reloads.
            mModal = false;
            mTouchZones = Collections.emptyList();
            // A queued recovery whose view is no longer the current one does nothing more. The
            // touch state above is still reset first in that case.
            if (view != webView) return;
            ViewGroup host = (ViewGroup) view.getParent();
            if (host != null) host.removeView(view);
            try {
                view.destroy();
            } catch (Exception ignored) {
            }
            // This runs startWatchdog again, but the started flag keeps a single tick chain; only
            // the liveness timestamp is refreshed.
            createWebView();
            // Visibility is applied before resuming, so a paused or benchmark-hidden state carries
            // over to the new view.
            applyVisibility(); // keeps visible/paused state across recovery
            if (isShow) {
                // createWebView does not resume the fresh view.
                webView.onResume();
                webView.resumeTimers();
            }
        }, coldStartDelay);
        return true; // handled — process survives
    }

    // Every 2s a trivial script is evaluated; its callback only runs when the renderer
    // responds. If the SPA stays silent for more than 5s while modal, reset modal —
    // otherwise the player is stuck in a state that doesn't allow touching the game.
    private void startWatchdog() {
        mLastAliveMs = SystemClock.uptimeMillis();
        // createWebView runs again after every renderer recovery. Without this guard, each
        // recovery would add another 2s tick loop.
        if (mWatchdogStarted) return;
        mWatchdogStarted = true;
        mHandler.postDelayed(mWatchdogTick, 2000L);
    }

    private final Runnable mWatchdogTick = new Runnable() {
        @Override
        public void run() {
            WebView wv = webView;
            // The probe runs only while shown. A hidden view has its timers paused, and show()
            // resets the timestamp before probing starts again.
            if (wv != null && isShow) {
                try {
                    // The reply arrives asynchronously, so the check below measures earlier
                    // replies. If the last reply was at t=0, ticks at 2s and 4s pass, and the tick
                    // at 6s sees 6000 > 5000 and clears modal.
                    wv.evaluateJavascript("1", v -> mLastAliveMs = SystemClock.uptimeMillis());
                } catch (Exception ignored) {
                }
                if (mModal && SystemClock.uptimeMillis() - mLastAliveMs > 5000L) {
                    Log.w("WebUi", "watchdog: SPA is silent, modal reset");
                    mModal = false;
                }
            }
            mHandler.postDelayed(this, 2000L);
        }
    };

    public void show() {
        isShow = true;
        mLastAliveMs = SystemClock.uptimeMillis(); // reset watchdog
        applyVisibility();
        // onResume and resumeTimers here undo what hide() paused. resumeTimers also restarts
        // timers for every WebView in the process.
        webView.onResume();
        webView.resumeTimers();
    }

    public void hide() {
        isShow = false;
        applyVisibility();
        webView.onPause();
        // pauseTimers is process-wide; show() resumes them.
        webView.pauseTimers();
    }

    // Pause/resume = full freeze (WebView also stops receiving touches).
    // Timers are not touched here.
    public void setGamePaused(boolean paused) {
        mGamePaused = paused;
        applyVisibility();
        // Re-validate rendering when unpausing.
        if (!paused) forceRedraw();
    }

    // Resumes the WebView when shown, restores visibility, forces a redraw and notifies the SPA.
    public void onAppResume() {
        WebView wv = webView;
        // The view reference is read once, so every call below uses the same instance.
        if (wv == null) return;
        mLastAliveMs = SystemClock.uptimeMillis(); // background time was not renderer "silence"
        if (isShow) {
            wv.onResume();
            wv.resumeTimers();
        }
        applyVisibility();
        forceRedraw();
        // The "&&" guard makes this a no-op when the SPA has not defined the hook, for example
        // while it is still loading. Every notification below uses the same pattern.
        wv.evaluateJavascript("window.__onAppResume && window.__onAppResume();", null);
        Log.i("WebUiManager", "onAppResume: visibility=" + wv.getVisibility() + " paused=" + mGamePaused + " show=" + isShow);
    }

    public void onAppPause() {
        WebView wv = webView;
        if (wv == null) return;
        // Notify the SPA that the app is going to the background.
        wv.evaluateJavascript("window.__onAppPause && window.__onAppPause();", null);
    }

    // The activity is going away: the watchdog and any queued recovery or redraw stop, and the
    // WebView is released.
    public void onAppDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        webView.destroy();
    }

    private void forceRedraw() {
        WebView wv = webView;
        if (wv == null) return;
        wv.invalidate();
        wv.requestLayout();
        // A second, deferred pass in case the first frame was lost; the redraw is idempotent.
        mHandler.postDelayed(() -> {
            WebView v = webView;
            if (v != null) {
                v.invalidate();
                v.requestLayout();
            }
        }, 400L);
    }

    // Benchmark mode: hide the overlay entirely. GONE (not INVISIBLE).
    public void setBenchmarkHidden(boolean hidden) {
        mBenchmarkHidden = hidden;
        applyVisibility();
    }

    public boolean isGamePaused() {
        return mGamePaused;
    }

    private void applyVisibility() {
        if (!isShow) {
            // Hidden and benchmark mode use GONE. Pause uses INVISIBLE, which keeps the layout but
            // stops events.
            webView.setVisibility(View.GONE);
        } else if (mBenchmarkHidden) {
            webView.setVisibility(View.GONE); // benchmark: no overlay at all
        } else {
            // Paused: INVISIBLE, so no events reach the WebView.
            webView.setVisibility(mGamePaused ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private static String guessMimeType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // Back key: just notify the SPA (it handles the logic).
    public void notifyBackPressed() {
        webView.evaluateJavascript("window.__onNativeBack && window.__onNativeBack();", null);
    }

    // --- Touch pass-through:
    //     true — the WebView should receive the event,
    //     false — the touch goes to the game. ---
    public boolean isTouchInZone(float x, float y) {
        // The order matters: a paused game rejects everything, even a modal SPA. Modal then takes
        // every touch, and only otherwise are the zones tested.
        if (mGamePaused) return false;
        if (mModal) return true;
        for (RectF z : mTouchZones) {
            if (z.contains(x, y)) return true;
        }
        return false;
    }

    private class JsBridge {
        @JavascriptInterface
        public void postToServer(String json) {
            SAMP.getInstance().sendUiEventToServer(json.getBytes(StandardCharsets.UTF_8));
        }

        @JavascriptInterface
        public void postChatText(String text) {
            SAMP.getInstance().sendChatText(text.getBytes(StandardCharsets.UTF_8));
        }

        @JavascriptInterface
        public void sendDialogResponse(int id, int button, int listItem, String inputText) {
            // A null input from JS is sent as an empty byte array.
            byte[] input = inputText != null ? inputText.getBytes(StandardCharsets.UTF_8) : new byte[0];
            SAMP.getInstance().sendDialogResponse(id, button, listItem, input);
        }

        @JavascriptInterface
        public void switchWeapon(int slot) {
            SAMP.getInstance().switchWeapon(slot);
        }

        @JavascriptInterface
        public void pressGameKey(int pc) {
            SAMP.getInstance().pressGameKey(pc);
        }

        @JavascriptInterface
        public void enterVehicleAsPassenger() {
            SAMP.getInstance().enterVehicleAsPassenger();
        }

        @JavascriptInterface
        public void cancelTextdrawSelect() {
            SAMP.getInstance().cancelTextdrawSelect();
        }

        @JavascriptInterface
        public void setScoreboardOpen(boolean open) {
            SAMP.getInstance().setScoreboardOpen(open);
        }

        @JavascriptInterface
        public int getChatLines() {
            return readChatLines(WebUiManager.this.webView.getContext());
        }

        @JavascriptInterface
        public void hideKeyboard() {
            // JavascriptInterface methods run on a WebView background thread, so view and IME
            // calls are posted to the UI thread.
            WebUiManager.this.webView.post(() -> {
                InputMethodManager imm = (InputMethodManager) WebUiManager.this.webView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(WebUiManager.this.webView.getWindowToken(), 0);
            });
        }

        @JavascriptInterface
        public void openLink(String url) {
            // Only http(s) links are opened, in the system browser.
            if (url == null || url.isEmpty()) return;
            // Lower-casing makes the scheme check case-insensitive; the original url string is
            // what gets opened.
            String lower = url.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) return;
            WebUiManager.this.webView.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WebUiManager.this.webView.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void setTouchZones(String json) {
            try {
                JSONObject msg = new JSONObject(json);
                boolean modal = msg.optBoolean("modal", false);
                JSONArray arr = msg.optJSONArray("zones");
                List<RectF> zones = new ArrayList<>();
                // CSS pixels → native px.
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject z = arr.getJSONObject(i);
                    float x = (float) (z.optDouble("x", 0) * mDensity);
                    float y = (float) (z.optDouble("y", 0) * mDensity);
                    float w = (float) (z.optDouble("w", 0) * mDensity);
                    float h = (float) (z.optDouble("h", 0) * mDensity);
                    zones.add(new RectF(x, y, x + w, y + h));
                }
                // A malformed message throws before this point, so the previous modal flag and
                // zones stay in force.
                WebUiManager.this.mModal = modal;
                WebUiManager.this.mTouchZones = zones;
            } catch (JSONException e) { /* ignore malformed zone data */ }
        }
    }

    // Chat line count from shared prefs: non-positive values fall back to 9, capped at 30.
    // Called from JsBridge.getChatLines + the onPageFinished re-inject so both paths agree.
    private static int readChatLines(Context ctx) {
        SharedPreferenceCore prefs = new SharedPreferenceCore();
        int v = prefs.getInt(ctx, "MESSAGE_COUNT", 9);
        // A stored value of 0 or less gives 9, 45 is capped to 30, and 12 stays 12.
        if (v <= 0) v = 9;
        if (v > 30) v = 30;
        return v;
    }

    // --- Notifications from native code to the SPA ---

    public void onServerEvent(String json) {
        // The JSON is passed as a JS string literal, not as an object, so the SPA has to parse it.
        webView.evaluateJavascript(
                "window.__onServerEvent&&window.__onServerEvent(" + jsQuote(json) + ");",
                null);
    }

    public void onChatMessage(String name, String text, int colorRgba) {
        // SAMP chat color arrives packed as RGBA; drop the low alpha byte and
        // re-pack as CSS hex "#RRGGBB".
        int rgb = (colorRgba >>> 8) & 0xFFFFFF;
        String cssColor = String.format("#%06X", rgb);
        webView.evaluateJavascript(
                "window.__onChatMessage&&window.__onChatMessage(" + jsQuote(name) + "," + jsQuote(text) + "," + jsQuote(cssColor) + ");",
                null);
    }

    public void showDialog(int id, int style, String caption, String body, String button1, String button2) {
        webView.evaluateJavascript(
                "window.__onShowDialog&&window.__onShowDialog("
                        + id + "," + style + "," + jsQuote(caption) + "," + jsQuote(body) + ","
                        + jsQuote(button1) + "," + jsQuote(button2) + ");",
                null);
    }

    public void hideDialog() {
        webView.evaluateJavascript(
                "window.__onHideDialog&&window.__onHideDialog();",
                null);
    }

    public void onHudState(int money, int wantedLevel, int health, int armour, int hunger,
                           int weapon, int ammo) {
        webView.evaluateJavascript(
                "window.__onHudState&&window.__onHudState("
                        + money + "," + wantedLevel + "," + health + "," + armour + ","
                        + hunger + "," + weapon + "," + ammo + ");",
                null);
    }

    public void onPanelState(int flags) {
        webView.evaluateJavascript(
                "window.__onPanelState&&window.__onPanelState(" + flags + ");",
                null);
    }

    public void onVehicleState(boolean inVehicle, int vehicleHealth, int engineState, int fuel, int speed, int modelId) {
        // Java prints inVehicle as true or false, which is a valid JS boolean literal. engineState
        // is passed as a number.
        webView.evaluateJavascript(
                "window.__onVehicleState&&window.__onVehicleState("
                        + inVehicle + "," + vehicleHealth + "," + engineState + "," + fuel + "," + speed + "," + modelId + ");",
                null);
    }

    public void onScoreboard(String json) {
        webView.evaluateJavascript(
                "window.__onScoreboard&&window.__onScoreboard(" + jsQuote(json) + ");",
                null);
    }

    public void onKeyboardHeight(int height) {
        webView.evaluateJavascript(
                "window.__onKeyboardHeight&&window.__onKeyboardHeight(" + height + ");",
                null);
    }

    public void onToggleScoreboard() {
        webView.evaluateJavascript(
                "window.__onToggleScoreboard&&window.__onToggleScoreboard();",
                null);
    }
}
