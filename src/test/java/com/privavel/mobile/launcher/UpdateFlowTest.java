/*
 * Tests the update flow against real local HTTP update servers built from GameData folders: the
 * GPU type chosen from GL extensions, service binding held back until permissions are granted,
 * confirming and downloading missing data with the texture variant for the GPU, handing a newer
 * APK to the installer, the ways an update ends early, and a forced reinstall. Most tests go
 * through TestSupport.launch, which grants permissions, binds UpdateService at the server's URL
 * and feeds the GPU probe the given extensions. await idles the main looper until an event shows
 * up, and every server started by serve is closed after each test.
 */
package com.privavel.mobile.launcher;

import static com.privavel.mobile.launcher.TestSupport.GAME_FILES;
import static com.privavel.mobile.launcher.TestSupport.await;
import static com.privavel.mobile.launcher.TestSupport.bridge;
import static com.privavel.mobile.launcher.TestSupport.events;
import static com.privavel.mobile.launcher.TestSupport.gl;
import static com.privavel.mobile.launcher.TestSupport.hasEvent;
import static com.privavel.mobile.launcher.TestSupport.launch;
import static com.privavel.mobile.launcher.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.privavel.mobile.launcher.TestSupport.GameData;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Contains the S3TC extension, which makes the downloads pick the variant tagged "dxt" in the
     * texture test.
     */
    private static final String DXT = "GL_OES_rgb8_rgba8 GL_EXT_texture_compression_s3tc";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<UpdateServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(UpdateServer::close);
    }

    private String serve(GameData data) throws Exception {
        UpdateServer server = new UpdateServer(data.writeManifest());
        servers.add(server);
        return server.getUrl();
    }

    /**
     * A fresh temporary folder holding the five game files, each with the content "server " plus
     * its path.
     */
    private GameData data() throws Exception {
        return new GameData(folder.newFolder()).gameFiles();
    }

    private File local(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    /**
     * Matching the name plus a space keeps one event name from matching a longer one that starts
     * with it.
     */
    private static long count(LauncherActivity activity, String event) {
        return events(activity).stream().filter(e -> e.startsWith(event + " ")).count();
    }

    @Test
    public void gpuTypeComesFromTheExtensionsAndBindingWaitsForPermissions() throws Exception {
        LauncherActivity activity = start(null);
        Field gpuType = LauncherActivity.class.getDeclaredField("mGpuType");
        gpuType.setAccessible(true);
        // S3TC together with PVRTC gives 3, DXT1 and ATC both give 1, ETC1 gives 2; each probe
        // overwrites the field.
        String[][] cases = {
                {"GL_EXT_texture_compression_s3tc GL_IMG_texture_compression_pvrtc", "3"},
                {"GL_EXT_texture_compression_dxt1", "1"},
                {"GL_AMD_compressed_ATC_texture", "1"},
                {"GL_OES_compressed_ETC1_RGB8_texture", "2"}};
        for (String[] c : cases) {
            activity.new GpuProbeRenderer().onSurfaceCreated(gl(c[0]), null);
            assertEquals(c[0], Integer.parseInt(c[1]), gpuType.getInt(activity));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasEvent(activity, "permission:needed"));
        // start() grants no permissions, so the page is told they are needed and nothing is bound
        // yet.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        bridge(activity).requestPermissions();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so this first result
        // grants everything.
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(1, asked, granted);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        granted[0] = PackageManager.PERMISSION_DENIED;
        // A later result with one denial neither unbinds nor binds again; the count stays at 1.
        activity.onRequestPermissionsResult(1, asked, granted);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void missingGameDataIsConfirmedDownloadedAndThenUpToDate() throws Exception {
        String url = serve(data().file("texdb/gta3.dxt.img", "dxt textures", "dxt")
                .file("texdb/gta3.pvr.img", "pvr textures", "pvr"));
        LauncherActivity activity = launch(url, DXT);
        // Missing files are only fetched after the page confirms.
        await("update:confirm", () -> hasEvent(activity, "update:confirm"));

        bridge(activity).confirmGameDataUpdate(true);
        await("update:done", () -> hasEvent(activity, "update:done"));
        JSONObject last = null;
        // 16 is the length of "update:progress "; the loop keeps the last progress event.
        for (String e : events(activity)) if (e.startsWith("update:progress ")) last = new JSONObject(e.substring(16));
        assertEquals("DownloadGameData", last.getString("phase"));
        // Six files: the five game files plus the dxt variant, while the pvr variant is skipped.
        assertEquals(6, last.getLong("totalfiles"));
        assertEquals(last.getLong("total"), last.getLong("current"));
        for (String path : GAME_FILES) assertEquals("server " + path, Files.readString(local(path).toPath()));
        assertEquals("dxt textures", Files.readString(local("texdb/gta3.dxt.img").toPath()));
        assertFalse(local("texdb/gta3.pvr.img").exists());

        LauncherActivity again = launch(url, DXT);
        await("update:done", () -> hasEvent(again, "update:done"));
        // With everything present, a second launch sends only update:done, with no confirm or
        // progress.
        assertEquals(List.of("update:done null"), events(again));
    }

    @Test
    public void aNewerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        GameData data = data();
        // The served APK's version code rises from the default 148 to 149.
        data.apkVersion = 149;
        LauncherActivity activity = launch(serve(data), DXT);
        // peekNextStartedActivity waits for the installer intent without consuming it.
        await("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.privavel.mobile.provider", install.getData().getAuthority());
        assertEquals("apk 149", Files.readString(local("download/update.apk").toPath()));
        assertTrue(hasEvent(activity, "update:progress {\"phase\":\"DownloadGame\""));
        String last = events(activity).stream().filter(e -> e.startsWith("update:progress {\"phase\":\"DownloadGame\"")).reduce((a, b) -> b).get();
        JSONObject progress = new JSONObject(last.substring("update:progress ".length()));
        assertEquals(progress.getLong("current"), progress.getLong("total"));
        // An APK update is started without asking the page to confirm.
        assertEquals(0, count(activity, "update:confirm"));

        // Back from the installer, the APK is gone.
        shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertFalse(local("download/update.apk").exists());
    }

    @Test
    public void anUpdateThatCannotGoOnEndsTheFlow() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 picks a free port, and closing the socket leaves nothing listening there, so
            // the launcher's connection fails.
            closedPort = socket.getLocalPort();
        }
        LauncherActivity unreachable = launch("http://127.0.0.1:" + closedPort, DXT);
        await("update:done", () -> hasEvent(unreachable, "update:done"));
        assertEquals("Не вдалося перевірити оновлення. Перевірте інтернет.", ShadowToast.getTextOfLatestToast());

        // 1L << 60 bytes is listed but never written; the space check must fail before any
        // download, leaving no progress and no game files.
        LauncherActivity noSpace = launch(serve(data().listed("texdb/huge.img", 1L << 60, null)), DXT);
        await("update:confirm", () -> hasEvent(noSpace, "update:confirm"));
        bridge(noSpace).confirmGameDataUpdate(true);
        await("update:done", () -> hasEvent(noSpace, "update:done"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Недостатньо місця"));
        assertFalse(hasEvent(noSpace, "update:progress"));
        assertFalse(local("data/gta.dat").exists());

        GameData shortFile = data();
        // The first file is listed at 1000 bytes but its content is shorter, so its download comes
        // up short: it is removed, the others stay, and the page is asked to confirm again.
        shortFile.files.getJSONObject(0).put("size", 1000);
        LauncherActivity partial = launch(serve(shortFile), DXT);
        await("update:confirm", () -> hasEvent(partial, "update:confirm"));
        bridge(partial).confirmGameDataUpdate(true);
        await("second update:confirm", () -> count(partial, "update:confirm") == 2);
        assertEquals("Не всі файли завантажено (1). Спробуйте ще раз.", ShadowToast.getTextOfLatestToast());
        assertFalse(local(GAME_FILES[0]).exists());
        assertTrue(local(GAME_FILES[1]).exists());
    }

    @Test
    public void forcedReinstallFetchesPresentFilesAgain() throws Exception {
        String url = serve(data());
        for (String path : GAME_FILES) {
            local(path).getParentFile().mkdirs();
            // "SERVER " and "server " have the same length, so these files match the manifest's
            // sizes and are left alone by a normal launch.
            Files.writeString(local(path).toPath(), "SERVER " + path);
        }
        LauncherActivity activity = launch(url, DXT);
        await("update:done", () -> hasEvent(activity, "update:done"));
        assertEquals("SERVER data/gta.dat", Files.readString(local("data/gta.dat").toPath()));

        // Forcing a reinstall must fetch every file again, replacing the uppercase content and
        // ending with a second update:done.
        bridge(activity).triggerReinstallGameData();
        await("second update:done", () -> count(activity, "update:done") == 2);
        for (String path : GAME_FILES) assertEquals("server " + path, Files.readString(local(path).toPath()));
    }
}
