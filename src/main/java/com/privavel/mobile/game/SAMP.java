/*
 * Bridges the native game runtime and the Android UI: native callbacks decode UTF-8 byte arrays on
 * the calling thread, then post work to the UI thread, which forwards it to the WebUiManager when
 * one exists. onCreate gives the native side the storage path, the UI font, session id, device id
 * and app version before the base activity starts, then builds the UI helpers, publishes the
 * static instance and calls initializeSAMP. Touch events are split between WebUI zones and the
 * game surface. Lifecycle, back and keyboard-height events go to the WebUI, and text typed on the
 * custom keyboard goes back to native code.
 */
package com.privavel.mobile.game;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.privavel.mobile.R;
import com.privavel.mobile.game.ui.AttachEdit;
import com.privavel.mobile.game.ui.CustomKeyboard;
import com.privavel.mobile.game.ui.LoadingScreen;
import com.privavel.mobile.game.ui.webui.WebUiManager;
import com.privavel.mobile.launcher.LauncherActivity;
import com.privavel.mobile.launcher.util.Telemetry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Implements the keyboard's InputListener so typed text reaches OnInputEnd, and HeightListener so
 * soft keyboard height changes reach onHeightChanged.
 */
public class SAMP extends GTASA implements CustomKeyboard.InputListener, HeightProvider.HeightListener
{
    private static final String TAG = "SAMP";

    /**
     * Assigned in onCreate only after every UI helper is built, so getInstance returns null before
     * that and the most recently created activity afterwards.
     */
    private static SAMP instance = null;

    private HeightProvider mHeightProvider;
    private CustomKeyboard mKeyboard;
    private AttachEdit mAttachEdit;
    private LoadingScreen mLoadingScreen;

    private WebUiManager mWebUi;
    private SurfaceView mGameSurfaceView;
    /**
     * Target chosen at ACTION_DOWN and reused for the rest of the gesture, so a drag that leaves a
     * WebUI zone stays with the WebView.
     */
    private boolean mTouchRoutedToWebView;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and cleared whenever the attach
     * editor or keyboard takes touches.
     */
    private boolean mTouchGestureActive;

    // Called from native code
    public void onPanelState(int connectState)
    {
        // Native callbacks can arrive off the UI thread, so the work is posted; mWebUi is read
        // into a local so the null check and the call use the same reference.
        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui != null)
                webui.onPanelState(connectState);
        });
    }

    public void onToggleScoreboard()
    {
        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui != null)
                webui.onToggleScoreboard();
        });
    }

    public void onScoreboard(byte[] bytes)
    {
        // Decoded before posting so the lambda captures a String rather than the byte array.
        String json = new String(bytes, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui != null)
                webui.onScoreboard(json);
        });
    }

    public void onServerEvent(byte[] bytes)
    {
        String json = new String(bytes, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui != null)
                webui.onServerEvent(json);
        });
    }

    public void onChatMessage(byte[] nameBytes, byte[] textBytes, int abgr)
    {
        String name = new String(nameBytes, StandardCharsets.UTF_8);
        String text = new String(textBytes, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui != null)
                webui.onChatMessage(name, text, abgr);
        });
    }

    /**
     * Returns null until onCreate has reached the point where the instance is published.
     */
    public static SAMP getInstance() {
        return instance;
    }

    private void hideLoadingScreen()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.hide();
            }
        });
    }

    /**
     * Logs on the calling thread; the WebUI and attach editor changes run on the UI thread.
     */
    public void setPauseState(final boolean pause)
    {
        Log.i(TAG, "**** setPauseState " + pause);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebUi != null)
                    mWebUi.setGamePaused(pause);

                // Hide the attach editor while paused and restore it afterwards if it was open
                if (pause)
                    mAttachEdit.hideWithoutReset();
                else if (mAttachEdit.isShow)
                    mAttachEdit.showWithoutReset();
            }
        });
    }

    /**
     * The flag is inverted: visible true calls setBenchmarkHidden(false), visible false calls
     * setBenchmarkHidden(true).
     */
    public void setOverlayVisible(final boolean visible)
    {
        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui != null)
                webui.setBenchmarkHidden(!visible);
        });
    }

    /**
     * Records the failure, starts the launcher in a cleared new task with the reason as extras,
     * then ends the whole process with System.exit(0).
     */
    public void onConnectFailed(int reason) {
        Telemetry.event("game_connect_failed", "reason", reason);
        Intent i = new Intent(this, LauncherActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("connect_failed", true);
        i.putExtra("connect_failed_reason", reason);
        startActivity(i);
        System.exit(0);
    }

    /**
     * finishAndRemoveTask drops the task from the recent apps list before System.exit(0) ends the
     * process.
     */
    public void exitGame() {
        Telemetry.event("game_exit");
        finishAndRemoveTask();
        System.exit(0);
    }

    private void showKeyboard()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AXL", "showKeyboard()");
                mKeyboard.ShowInputLayout();
            }
        });
    }

    private void hideKeyboard()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mKeyboard.HideInputLayout();
            }
        });
    }

    private void showEditObject()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAttachEdit.show();
            }
        });
    }

    private void hideEditObject()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAttachEdit.hide();
            }
        });
    }

    /**
     * All four byte arrays are decoded even when dialogId is -1 and only a hide follows, so none
     * of them may be null.
     */
    public void showDialog(final int dialogId, final int dialogStyle, final byte[] caption,
                                final byte[] text, final byte[] button1, final byte[] button2) {
        String capStr = new String(caption, StandardCharsets.UTF_8);
        String textStr = new String(text, StandardCharsets.UTF_8);
        String b1Str = new String(button1, StandardCharsets.UTF_8);
        String b2Str = new String(button2, StandardCharsets.UTF_8);

        runOnUiThread(() -> {
            WebUiManager webui = mWebUi;
            if (webui == null) return;
            // A dialog id of -1 means "hide the current dialog"
            if (dialogId == -1)
                webui.hideDialog();
            else
                webui.showDialog(dialogId, dialogStyle, capStr, textStr, b1Str, b2Str);
        });
    }

    /**
     * Values are forwarded unchanged; the WebUI interprets them.
     */
    public void onHudState(final int moneyVal, final int wantedLevel, final int playerHp,
                                final int playerArmour, final int hungerLevel, final int weaponId, final int ammo) {
        runOnUiThread(() -> {
            if (mWebUi != null)
                mWebUi.onHudState(moneyVal, wantedLevel, playerHp, playerArmour, hungerLevel, weaponId, ammo);
        });
    }

    public void onVehicleState(final boolean inVehicle, final int vehicleHealth, final int engineState,
                                    final int fuel, final int speed, final int modelId) {
        runOnUiThread(() -> {
            if (mWebUi != null)
                mWebUi.onVehicleState(inVehicle, vehicleHealth, engineState, fuel, speed, modelId);
        });
    }

    @Override
    public void OnInputEnd(String text)
    {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("windows-1251");
        } catch (UnsupportedEncodingException e) {
            //ignored
        }
        try {
            onInputEnd(bytes);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The native setup below runs before super.onCreate, so storage root and join extras are
        // already set when the base activity starts.
        Log.i(TAG, "**** onCreate");
        // Tell the native side where the app's external files live
        try {
            // The trailing slash is added here, e.g. ".../files" becomes ".../files/"; catching
            // Throwable also covers a null getExternalFilesDir result.
            setStorageRoot(getExternalFilesDir(null).getAbsolutePath() + "/");
        } catch (Throwable t) {
            Log.e(TAG, "setStorageRoot failed", t);
        }

        // Copy the bundled UI font into app storage
        exportUiFont();

        // Per-session id and app version, passed to the native side and the WebUI
        String bootSessionId = UUID.randomUUID().toString();
        // Stay empty and zero if the package lookup fails.
        String bootAppVer = "";
        int bootAppVerCode = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            bootAppVer = pi.versionName;
            bootAppVerCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
        try {
            setJoinExtras(bootSessionId,
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                    bootAppVer, bootAppVerCode);
        } catch (Throwable t) {
            Log.e(TAG, "setJoinExtras failed", t);
        }
        // The helpers and findViewById come after super.onCreate, where the layout holding main_sv
        // has to be in place.
        super.onCreate(savedInstanceState);

        mHeightProvider = new HeightProvider(this).setHeightListener(this);
        mKeyboard = new CustomKeyboard(this);
        mAttachEdit = new AttachEdit(this);
        mLoadingScreen = new LoadingScreen(this);
        mWebUi = new WebUiManager(this, bootSessionId, bootAppVer, bootAppVerCode);
        mGameSurfaceView = findViewById(R.id.main_sv);

        // Published before initializeSAMP so getInstance is non-null during native initialization.
        instance = this;
        try {
            initializeSAMP();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies the raw font resource to files/fonts on every start, overwriting any earlier copy;
     * any failure is logged and the start continues.
     */
    private void exportUiFont() {
        try {
            File fontDir = new File(getExternalFilesDir(null), "fonts");
            if (!fontDir.exists() && !fontDir.mkdirs()) {
                Log.e(TAG, "exportUiFont: cannot create " + fontDir);
                return;
            }
            File fontFile = new File(fontDir, "e_ukraine_regular.ttf");
            try (InputStream is = getResources().openRawResource(
                        R.font.e_ukraine_regular);
                    FileOutputStream os = new FileOutputStream(fontFile)) {
                    // Copies in 8 KB chunks until read returns 0 or -1.
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            }
        } catch (Throwable t) {
            Log.e(TAG, "exportUiFont failed", t);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "**** onStart");
        super.onStart();
    }

    @Override
    public void onRestart() {
        Log.i(TAG, "**** onRestart");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "**** onResume");
        super.onResume();
        if (mHeightProvider != null && mGameSurfaceView != null) {
            // Runs on every resume; the null guards cover the fields not being set yet.
            mHeightProvider.init(mGameSurfaceView);
        }
        if (mWebUi != null)
            mWebUi.onAppResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus calls onAppResume again, so the WebUI also hears about focus returning
        // without a full resume.
        if (hasFocus && mWebUi != null)
            mWebUi.onAppResume();
    }

    @Override
    public void onHeightChanged(int height, int diff) {
        // Converts the pixel difference to dp, e.g. diff 840 at density 2.625 gives 320.
        final int keyboardHeight = Math.round(diff / getResources().getDisplayMetrics().density);
        runOnUiThread(() -> {
            if (mWebUi != null)
                mWebUi.onKeyboardHeight(keyboardHeight);
        });
    }

    /**
     * Each WebUI zone touch goes through the normal view hierarchy, which holds the WebView; every
     * other touch is sent straight to the game surface.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the attach editor or keyboard is shown, touches go to the normal view hierarchy
        if ((mAttachEdit != null && mAttachEdit.isShow)
                || (mKeyboard != null && mKeyboard.IsShowing())) {
            // Clearing the flag makes the next events after the editor or keyboard closes be
            // tested one by one until a new ACTION_DOWN.
            mTouchGestureActive = false;
            return super.dispatchTouchEvent(event);
        }

        // The target is decided on ACTION_DOWN and kept for the rest of the gesture
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchRoutedToWebView = mWebUi != null
                    && mWebUi.isTouchInZone(event.getX(), event.getY());
            mTouchGestureActive = true;
        }
        // Without an active gesture, as when events arrive with no preceding ACTION_DOWN, each
        // event is tested against the zones by its own position.
        final boolean webView = mTouchGestureActive
                ? mTouchRoutedToWebView
                : (mWebUi != null && mWebUi.isTouchInZone(event.getX(), event.getY()));
        // Reset after the target is computed, so ACTION_UP itself still goes to the gesture's
        // target.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            mTouchGestureActive = false;

        if (!webView && mGameSurfaceView != null)
            return mGameSurfaceView.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The WebUI is told only while the game is not paused; super and the native handler run in
        // either case.
        if (mWebUi != null && !mWebUi.isGamePaused())
            mWebUi.notifyBackPressed();
        super.onBackPressed();
        onEventBackPressed();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "**** onPause");
        // The WebUI is paused before the base activity pauses.
        if (mWebUi != null)
            mWebUi.onAppPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "**** onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "**** onDestroy");
        // The WebUI is torn down before the base activity's onDestroy.
        if (mWebUi != null)
            mWebUi.onAppDestroy();
        super.onDestroy();
    }

    /**
     * Implemented natively; calling one that is not registered throws UnsatisfiedLinkError, which
     * only initializeSAMP and onInputEnd callers here catch.
     */
    private native void initializeSAMP();
    private native void onInputEnd(byte[] inputText);

    private static native void setStorageRoot(String path);
    private static native void setJoinExtras(String sessionId, String androidId,
                                             String appVer, int appVerCode);

    /**
     * Public so other classes, such as the UI, can send chat, dialog responses, game keys and UI
     * events to native code through this activity.
     */
    public native void cancelTextdrawSelect();
    public native void sendChatText(byte[] text);
    public native void sendUiEventToServer(byte[] packet);
    public native void sendDialogResponse(int dialogId, int button, int listItem, byte[] input);
    public native void pressGameKey(int key);

    public native void setScoreboardOpen(boolean open);

    public native void enterVehicleAsPassenger();

    public native void switchWeapon(int slot);
    public native void onEventBackPressed();

    private void showLoadingScreen() {}
}
