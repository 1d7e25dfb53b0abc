/*
 * Robolectric tests of the SAMP activity. Each test sets up a fresh activity and drives it from
 * three sides: as the native game, by calling its private methods through reflection; as the page,
 * through the object the overlay WebView exposes as NativeBridge; and as the device, with key and
 * touch events. The checks read the scripts run in the overlay, the visibility of the views added
 * over the game, and log output. Native methods have no library loaded here, so a call that
 * reaches one ends in an UnsatisfiedLinkError naming the method, and the tests take that error as
 * proof the call got through.
 */
package com.privavel.mobile.game;

import static com.privavel.mobile.launcher.TestSupport.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privavel.mobile.R;
import com.privavel.mobile.launcher.util.CustomEditText;
import com.privavel.mobile.launcher.util.SharedPreferenceCore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private ActivityController<SAMP> controller;
    private SAMP samp;

    @Before
    public void startGame() {
        // setup() runs create, start and resume. Idling the main looper then runs whatever the
        // activity posted while starting.
        controller = Robolectric.buildActivity(SAMP.class).setup();
        samp = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView overlay() {
        // Relies on ui_layout holding exactly one child, which the renderer-death test also
        // checks.
        return (WebView) ((FrameLayout) samp.findViewById(R.id.ui_layout)).getChildAt(0);
    }

    /** The layers over the game screen, in order: keyboard, object editor, loading screen. */
    private View layer(int index) {
        ViewGroup content = samp.findViewById(android.R.id.content);
        // Child 0 of the content view is skipped, so layer(0) is the first view added after it.
        return content.getChildAt(index + 1);
    }

    private String lastScript() {
        // Idles first so that scripts posted to the main looper have run before the last one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = scripts(overlay());
        return scripts.get(scripts.size() - 1);
    }

    /** Calls one of SAMP's methods that only the native game calls. */
    private void callFromNative(String name) throws Exception {
        // With no parameter types given, only a no-argument method matches.
        Method method = SAMP.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(samp);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases Back as a device does. */
    private void pressBack() {
        // Both halves of a press are sent so that tests can check the page hears one Back, not
        // two.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            try {
                samp.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            } catch (UnsatisfiedLinkError nativeBack) {
                // The native game hears the key after the page; here it ends at that boundary.
            }
        }
    }

    private Object pageBridge() {
        return shadowOf(overlay()).getJavascriptInterface("NativeBridge");
    }

    private Object callFromPage(String name, Class<?>[] types, Object... args) throws Exception {
        // The lookup is by declared parameter types, and setAccessible allows the call even when
        // the bridge class or method is not public.
        Method method = pageBridge().getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(pageBridge(), args);
    }

    private boolean touchReachesOverlay(int action, float x, float y) {
        // A one-element array, so the lambda below can set it.
        boolean[] overlay = {false};
        // Robolectric's WebView measures 0 x 0, so the overlay's full-size parent stands for it.
        samp.findViewById(R.id.ui_layout).setOnTouchListener((v, e) -> overlay[0] = true);
        // The game view consumes every touch it gets, so a touch routed there leaves the flag
        // false.
        samp.findViewById(R.id.main_sv).setOnTouchListener((v, e) -> true);
        long now = SystemClock.uptimeMillis();
        samp.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        return overlay[0];
    }

    @Test
    public void startShowsTheOverlayOverTheLoadingScreen() throws Exception {
        assertSame(samp, SAMP.getInstance());
        assertEquals("https://appassets.androidplatform.net/webui/index.html", shadowOf(overlay()).getLastLoadedUrl());
        // The bundled font must have been copied to fonts/ under the external files folder with
        // the same length.
        try (InputStream font = samp.getResources().openRawResource(R.font.e_ukraine_regular)) {
            assertEquals(font.readAllBytes().length, new File(samp.getExternalFilesDir(null), "fonts/e_ukraine_regular.ttf").length());
        }
        // Robolectric loads no real page, so the page-finished callback is called by hand. The
        // script it injects sets a 36-character token of hex digits and dashes, plus the client
        // info.
        shadowOf(overlay()).getWebViewClient().onPageFinished(overlay(), shadowOf(overlay()).getLastLoadedUrl());
        assertTrue(lastScript().matches("window.__CEF_TOKEN__=\"[0-9a-f-]{36}\";window.__CLIENT_INFO__=\\{ver:\"0.9.8\",code:148,platform:\"android\",chatLines:9};"));

        // Layer 2 is the loading screen; it stays visible until the native side hides it.
        assertEquals(View.VISIBLE, layer(2).getVisibility());
        callFromNative("hideLoadingScreen");
        assertEquals(View.GONE, layer(2).getVisibility());
    }

    @Test
    public void nativeCallsReachThePageHooks() {
        // The colour's last byte is dropped: 0x33CC66FF reaches the page as "#33CC66".
        samp.onChatMessage("Гравець".getBytes(StandardCharsets.UTF_8), "Привіт".getBytes(StandardCharsets.UTF_8), 0x33CC66FF);
        assertEquals("window.__onChatMessage&&window.__onChatMessage(\"Гравець\",\"Привіт\",\"#33CC66\");", lastScript());
        // Texts are passed as JS string literals, so the newline in "a\nb" arrives escaped.
        samp.showDialog(7, 2, "Меню".getBytes(), "a\nb".getBytes(), "OK".getBytes(), "".getBytes());
        assertEquals("window.__onShowDialog&&window.__onShowDialog(7,2,\"Меню\",\"a\\nb\",\"OK\",\"\");", lastScript());
        // Dialog id -1 turns into a hide call instead of a show.
        samp.showDialog(-1, 0, new byte[0], new byte[0], new byte[0], new byte[0]);
        assertEquals("window.__onHideDialog&&window.__onHideDialog();", lastScript());
        samp.onHudState(500, 2, 90, 50, 70, 24, 120);
        assertEquals("window.__onHudState&&window.__onHudState(500,2,90,50,70,24,120);", lastScript());
        samp.onVehicleState(true, 900, 1, 40, 80, 411);
        assertEquals("window.__onVehicleState&&window.__onVehicleState(true,900,1,40,80,411);", lastScript());
        samp.onPanelState(3);
        assertEquals("window.__onPanelState&&window.__onPanelState(3);", lastScript());
        samp.onToggleScoreboard();
        assertEquals("window.__onToggleScoreboard&&window.__onToggleScoreboard();", lastScript());
        samp.onScoreboard("[{\"name\":\"a\"}]".getBytes());
        assertEquals("window.__onScoreboard&&window.__onScoreboard(\"[{\\\"name\\\":\\\"a\\\"}]\");", lastScript());
        samp.onServerEvent("{\"text\":\"x\"}".getBytes());
        assertEquals("window.__onServerEvent&&window.__onServerEvent(\"{\\\"text\\\":\\\"x\\\"}\");", lastScript());
        float density = samp.getResources().getDisplayMetrics().density;
        // The keyboard height arrives in pixels and reaches the page in dp: 100 × density pixels,
        // rounded, comes back as 100. The 300 does not appear in the script.
        samp.onHeightChanged(300, Math.round(100 * density));
        assertEquals("window.__onKeyboardHeight&&window.__onKeyboardHeight(100);", lastScript());

        // The visibility change is posted, hence the idle before each check.
        samp.setOverlayVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay().getVisibility());
        samp.setOverlayVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void pageCallsReachTheirNativeMethods() throws Exception {
        // Each row holds a bridge method, its parameter types, its arguments and the SAMP native
        // method it must reach.
        Object[][] calls = {
                {"postToServer", new Class<?>[]{String.class}, new Object[]{"{}"}, "sendUiEventToServer"},
                {"postChatText", new Class<?>[]{String.class}, new Object[]{"hi"}, "sendChatText"},
                {"sendDialogResponse", new Class<?>[]{int.class, int.class, int.class, String.class}, new Object[]{1, 1, 0, null}, "sendDialogResponse"},
                {"switchWeapon", new Class<?>[]{int.class}, new Object[]{2}, "switchWeapon"},
                {"pressGameKey", new Class<?>[]{int.class}, new Object[]{89}, "pressGameKey"},
                {"enterVehicleAsPassenger", new Class<?>[0], new Object[0], "enterVehicleAsPassenger"},
                {"cancelTextdrawSelect", new Class<?>[0], new Object[0], "cancelTextdrawSelect"},
                {"setScoreboardOpen", new Class<?>[]{boolean.class}, new Object[]{true}, "setScoreboardOpen"}};
        for (Object[] call : calls) {
            try {
                callFromPage((String) call[0], (Class<?>[]) call[1], (Object[]) call[2]);
                // Reached only if the call returned normally, which means no native method ran.
                throw new AssertionError(call[0] + " did not reach the game");
            } catch (InvocationTargetException e) {
                // Reflection wraps the error in InvocationTargetException, and the error's message
                // names the native method.
                assertTrue(call[0] + ": " + e.getCause(), e.getCause() instanceof UnsatisfiedLinkError
                        && e.getCause().getMessage().contains("SAMP." + call[3] + "("));
            }
        }

        // With nothing stored the page gets 9. A stored MESSAGE_COUNT is not passed on as is: 45
        // comes back as 30, and -1 as 9.
        assertEquals(9, callFromPage("getChatLines", new Class<?>[0]));
        new SharedPreferenceCore().setInt(samp, "MESSAGE_COUNT", 45);
        assertEquals(30, callFromPage("getChatLines", new Class<?>[0]));
        new SharedPreferenceCore().setInt(samp, "MESSAGE_COUNT", -1);
        assertEquals(9, callFromPage("getChatLines", new Class<?>[0]));

        // A file: link starts no activity, while an https link starts one whose data is that URL.
        callFromPage("openLink", new Class<?>[]{String.class}, "file:///sdcard/x");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(samp).getNextStartedActivity());
        callFromPage("openLink", new Class<?>[]{String.class}, "https://privavel.example/rules");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://privavel.example/rules", shadowOf(samp).getNextStartedActivity().getDataString());
    }

    @Test
    public void touchesFollowZonesModalStateAndPause() throws Exception {
        callFromNative("hideLoadingScreen");
        float d = samp.getResources().getDisplayMetrics().density;
        Class<?>[] json = {String.class};
        // Zones are in dp, so the test points are scaled by density. (20, 20) lies inside the zone
        // spanning x 10–60 and y 10–40; (200, 200) lies outside it.
        callFromPage("setTouchZones", json, "{\"zones\":[{\"x\":10,\"y\":10,\"w\":50,\"h\":30}]}");
        assertTrue(touchReachesOverlay(MotionEvent.ACTION_DOWN, 20 * d, 20 * d));
        // Move and up go to the overlay even outside the zone, because the gesture began inside
        // it. A new down outside does not.
        assertTrue(touchReachesOverlay(MotionEvent.ACTION_MOVE, 200 * d, 200 * d));
        assertTrue(touchReachesOverlay(MotionEvent.ACTION_UP, 200 * d, 200 * d));
        assertEquals(false, touchReachesOverlay(MotionEvent.ACTION_DOWN, 200 * d, 200 * d));

        // Modal state sends every touch to the overlay, and the malformed update after it leaves
        // that state in place.
        callFromPage("setTouchZones", json, "{\"modal\":true}");
        callFromPage("setTouchZones", json, "not json");
        assertTrue(touchReachesOverlay(MotionEvent.ACTION_DOWN, 200 * d, 200 * d));
        samp.setPauseState(true);
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, touches skip the overlay even inside a zone; resuming restores the modal
        // state.
        assertEquals(false, touchReachesOverlay(MotionEvent.ACTION_DOWN, 20 * d, 20 * d));
        samp.setPauseState(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(touchReachesOverlay(MotionEvent.ACTION_DOWN, 200 * d, 200 * d));

        // The page never answers the watchdog here, so the modal state ends after 5 s of silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // After 7 s with no answer to the watchdog, the modal state has lapsed, so a touch outside
        // the zone stays with the game.
        assertEquals(false, touchReachesOverlay(MotionEvent.ACTION_DOWN, 200 * d, 200 * d));
    }

    @Test
    public void keyboardDoneHandsTheTextToTheGame() throws Exception {
        // showKeyboard makes layer 0, the keyboard row, visible.
        callFromNative("showKeyboard");
        CustomEditText input = samp.findViewById(R.id.main_et_input);
        assertEquals(View.VISIBLE, layer(0).getVisibility());
        input.setText("привіт");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The native onInputEnd has no library here, so the test finds the call through the log
        // line under tag SAMP that names it.
        assertTrue(ShadowLog.getLogsForTag("SAMP").stream().anyMatch(log -> log.msg != null && log.msg.contains("SAMP.onInputEnd(")));
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, layer(0).getVisibility());

        // Back reaches the game once a press: on the press, not again on the release.
        assertTrue(input.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertThrows(UnsatisfiedLinkError.class,
                () -> input.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void pauseHidesTheEditorAndTheBackKeyUntilResume() throws Exception {
        // showEditObject makes layer 1, the object editor, visible.
        callFromNative("showEditObject");
        samp.setPauseState(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layer(1).getVisibility());
        // Pause hides the editor with GONE but the overlay only with INVISIBLE, and Back adds no
        // script while paused.
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        int before = scripts(overlay()).size();
        pressBack();
        assertEquals(before, scripts(overlay()).size());

        samp.setPauseState(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor comes back on resume because it was asked for before the pause. After
        // hideEditObject, a pause and a resume leave it hidden.
        assertEquals(View.VISIBLE, layer(1).getVisibility());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        pressBack();
        assertEquals("window.__onNativeBack && window.__onNativeBack();", lastScript());
        // One press, down and up together, reaches the page exactly once.
        assertEquals(1, scripts(overlay()).stream().filter(script -> script.contains("__onNativeBack")).count());

        callFromNative("hideEditObject");
        samp.setPauseState(true);
        samp.setPauseState(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layer(1).getVisibility());

        controller.pause();
        // Activity pause and resume reach the page as __onAppPause and __onAppResume.
        assertEquals("window.__onAppPause && window.__onAppPause();", lastScript());
        controller.resume();
        assertTrue(scripts(overlay()).contains("window.__onAppResume && window.__onAppResume();"));

        controller.pause().stop().destroy();
        int atDestroy = scripts(overlay()).size();
        // After destroy, ten seconds of idling run no further scripts, and the overlay WebView has
        // been destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(atDestroy, scripts(overlay()).size());
        assertTrue(shadowOf(overlay()).wasDestroyCalled());
    }

    @Test
    public void rendererDeathRecreatesTheOverlayLaterAfterFourInAMinute() {
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        // The looper's clock stands still between these deaths. The first three replace the
        // overlay at once; the fourth within the same minute keeps the dead view until a delay has
        // passed, which ten seconds of idling covers.
        for (int death = 1; death <= 4; death++) {
            WebView dead = overlay();
            // Returning true tells the WebView that the app has handled the renderer's death.
            assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crash));
            shadowOf(Looper.getMainLooper()).idle();
            if (death == 4) {
                assertSame(dead, overlay());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            assertNotSame(dead, overlay());
            // The new overlay takes the dead one's place instead of adding a second child.
            assertEquals(1, ((FrameLayout) samp.findViewById(R.id.ui_layout)).getChildCount());
            assertEquals("https://appassets.androidplatform.net/webui/index.html", shadowOf(overlay()).getLastLoadedUrl());
        }
    }
}
