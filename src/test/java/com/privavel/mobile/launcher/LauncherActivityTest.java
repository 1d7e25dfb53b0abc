/*
 * Exercises LauncherActivity under Robolectric: the page and bridge it sets up at start, the GPU
 * probe view, waiting while offline, the game-file check before connecting, keeping and mirroring
 * settings into SAMP/settings.ini, removing broken config files at launch, the bridge's event
 * queue and link filter, and the toast after a failed connect. Tests start the activity through
 * TestSupport.start, which marks the page ready, and read back what the page received as "name
 * payload" strings. Bridge effects are posted to the main looper, so tests idle it before checking
 * events or started activities.
 */
package com.privavel.mobile.launcher;

import static com.privavel.mobile.launcher.TestSupport.GAME_FILES;
import static com.privavel.mobile.launcher.TestSupport.bridge;
import static com.privavel.mobile.launcher.TestSupport.events;
import static com.privavel.mobile.launcher.TestSupport.start;
import static com.privavel.mobile.launcher.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.FrameLayout;

import com.privavel.mobile.R;
import com.privavel.mobile.game.SAMP;
import com.privavel.mobile.launcher.webui.LauncherBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.ini4j.Wini;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The Robolectric application; its external files directory is the root that every relative
     * path in these tests resolves against.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resolves a path under the external files directory, where the launcher reads game data and
     * writes SAMP/settings.ini and gta_sa.set.
     */
    private File file(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    /**
     * Parent folders are created first because Files.write does not create them; the File is
     * returned so a test can check later whether the launcher deleted it.
     */
    private File write(String path, String text) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * The GPU probe counts as started once any GLSurfaceView child has been added to the launcher
     * root; all children are scanned because the WebView sits at index 0.
     */
    private boolean probeStarted(LauncherActivity activity) {
        FrameLayout root = activity.findViewById(R.id.launcher_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GLSurfaceView) return true;
        }
        return false;
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndProbesTheGpu() {
        LauncherActivity activity = start(null);
        // The page comes from the app's asset loader URL, and the bridge must be registered under
        // the name "Native".
        assertEquals("https://appassets.androidplatform.net/launcher-webui/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("Native") instanceof LauncherBridge);
        assertTrue(probeStarted(activity));
    }

    @Test
    public void offlineStartWaitsForRetry() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after simulating no active
        // network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LauncherActivity activity = start(null);
        // Offline, the page gets exactly one event with a null payload and the GPU probe is held
        // back.
        assertEquals(List.of("network:offline null"), events(activity));
        assertFalse(probeStarted(activity));

        shadowOf(cm).setActiveNetworkInfo(online);
        bridge(activity).retryNetworkCheck();
        // The retry's effect is posted, so the looper must run before the probe view appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(probeStarted(activity));
    }

    @Test
    public void connectWithAGameFileMissingAsksForTheDownload() throws IOException {
        // Arrays.copyOf(GAME_FILES, 4) writes the first four files and leaves texdb/gta3.img
        // missing, so connecting must ask for the download, start nothing and write no settings.
        for (String path : Arrays.copyOf(GAME_FILES, 4)) write(path, "data");
        LauncherActivity activity = start(null);
        activity.connectToServer("127.0.0.1", 7777);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events(activity).contains("update:confirm null"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(file("SAMP/settings.ini").exists());
    }

    @Test
    public void connectWritesTheServerAndStartsTheGame() throws IOException {
        for (String path : GAME_FILES) write(path, "data");
        LauncherActivity activity = start(null);
        activity.setNickname("Tester");
        activity.connectToServer("127.0.0.1", 7777);

        // The nickname, host and port land in the [client] section; the port is stored as the text
        // "7777".
        Wini ini = new Wini(file("SAMP/settings.ini"));
        assertEquals("Tester", ini.get("client", "name"));
        assertEquals("127.0.0.1", ini.get("client", "host"));
        assertEquals("7777", ini.get("client", "port"));
        // gta_sa.set must be a byte-for-byte copy of the bundled defaults/gta_sa.set asset.
        try (InputStream asset = app.getAssets().open("defaults/gta_sa.set")) {
            assertTrue(Arrays.equals(asset.readAllBytes(), Files.readAllBytes(file("gta_sa.set").toPath())));
        }
        assertEquals(SAMP.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreKeptAndMirroredOnceSettingsIniExists() throws Exception {
        LauncherActivity activity = start(null);
        activity.setAim(true);
        // A setter called before settings.ini exists must not create it, though the value is still
        // kept for the state event.
        assertFalse(file("SAMP/settings.ini").exists());

        // From here the file exists, so each setter is expected to mirror its value into it.
        write("SAMP/settings.ini", "[client]\n");
        activity.setNickname("Tester");
        activity.setVersion(2);
        // The second call leaves the kept version at 2, as the state check below shows.
        activity.setVersion(7);
        activity.setAndroidKeyboard(true);
        activity.setFpsDisplay(true);
        activity.setModifiedData(true);
        activity.setMessageCount(12);
        activity.setFpsLimit(45);
        activity.getSettings();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = events(activity);
        // getSettings answers with a "settings:state" event; its JSON is the text after that
        // prefix in the newest event.
        JSONObject state = new JSONObject(events.get(events.size() - 1).substring("settings:state ".length()));
        assertEquals("Tester", state.getString("nickname"));
        assertEquals(2, state.getInt("version"));
        assertTrue(state.getBoolean("aim") && state.getBoolean("androidKeyboard") && state.getBoolean("fpsDisplay") && state.getBoolean("modifiedData"));
        assertEquals(12, state.getInt("messageCount"));
        assertEquals(45, state.getInt("fpsLimit"));

        Wini ini = new Wini(file("SAMP/settings.ini"));
        // Version 2 is stored in the ini as "0.3.7-R3".
        assertEquals("0.3.7-R3", ini.get("client", "version"));
        assertEquals("true", ini.get("gui", "androidkeyboard"));
        // The aim value set before the file existed is not found in [gui], while the FPS display
        // is written as "1" and the keyboard flag as "true".
        assertNull(ini.get("gui", "autoaim"));
        assertEquals("1", ini.get("gui", "fps"));
        assertEquals("12", ini.get("gui", "ChatMaxMessages"));
        assertEquals("45", ini.get("gui", "FPSLimit"));
    }

    @Test
    public void brokenConfigFilesAreRemovedAtLaunch() throws IOException {
        // Empty files count as broken: both are removed when the launcher starts.
        File settings = write("SAMP/settings.ini", "");
        File gameSettings = write("gta_sa.set", "");
        start(null);
        assertFalse(settings.exists());
        assertFalse(gameSettings.exists());

        // An unclosed section header also counts as broken, while a well-formed file below
        // survives.
        write("SAMP/settings.ini", "[client\nname=x\n");
        start(null);
        assertFalse(settings.exists());

        write("SAMP/settings.ini", "[client]\nname=x\n");
        start(null);
        assertTrue(settings.exists());
    }

    @Test
    public void bridgeQueuesEventsUntilReadyAndOpensOnlyWebLinks() {
        LauncherActivity activity = start(null);
        // A second bridge on the same WebView starts out not ready, so its emits are held rather
        // than sent to the page.
        LauncherBridge bridge = new LauncherBridge(activity, webView(activity));
        int before = events(activity).size();
        bridge.emit("first", 1);
        bridge.emit("second", new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, events(activity).size());

        bridge.ready();
        bridge.ping();
        // ready() flushes the queue in order with ping's reply after it; the second ready() must
        // not resend, so exactly three events follow.
        bridge.ready();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = events(activity);
        assertEquals(List.of("first 1", "second {}", "pong null"), events.subList(before, events.size()));

        // A javascript: link and a null link must start nothing.
        bridge.openLink("javascript:alert(1)");
        bridge.openLink(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The scheme check ignores case, and the link text is passed to ACTION_VIEW unchanged.
        bridge.openLink("HTTPS://privavel.example/news");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("HTTPS://privavel.example/news", view.getDataString());
    }

    @Test
    public void returnFromAFailedConnectShowsTheReason() {
        // Reason code 2 has its own message.
        Intent failed = new Intent(app, LauncherActivity.class)
                .putExtra("connect_failed", true).putExtra("connect_failed_reason", 2);
        start(failed);
        assertEquals("Невірний пароль сервера.", ShadowToast.getTextOfLatestToast());

        // Reusing the intent overwrites the reason; an unmapped code such as 42 gets the generic
        // message, possibly with more text after it, so only its start is checked.
        start(failed.putExtra("connect_failed_reason", 42));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сервер не відповідає."));
    }
}
