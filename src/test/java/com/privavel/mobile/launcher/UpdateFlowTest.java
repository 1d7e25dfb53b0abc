package com.privavel.mobile.launcher;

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

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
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
    private static final String DXT = "GL_OES_rgb8_rgba8 GL_EXT_texture_compression_s3tc";
    private static final String[] GAME_FILES = {"data/gta.dat", "data/default.dat", "data/fonts.dat", "data/handling.cfg", "texdb/gta3.img"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<UpdateServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(UpdateServer::close);
    }

    /** A stand-in update server's folder and the manifest entries it lists. */
    private final class Data {
        final File dir;
        final JSONArray files = new JSONArray();
        int apkVersion = 148;

        Data() throws IOException {
            dir = folder.newFolder();
        }

        Data file(String path, String content, String gpu) throws Exception {
            File f = new File(dir, path);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), content);
            return listed(path, content.length(), gpu);
        }

        Data listed(String path, long size, String gpu) throws Exception {
            files.put(new JSONObject().put("path", path).put("size", size).putOpt("gpu", gpu));
            return this;
        }

        Data gameFiles() throws Exception {
            for (String path : GAME_FILES) file(path, "server " + path, null);
            return this;
        }

        String serve() throws Exception {
            Files.writeString(new File(dir, "game.apk").toPath(), "apk " + apkVersion);
            JSONObject manifest = new JSONObject().put("files", files)
                    .put("apk", new JSONObject().put("versionCode", apkVersion).put("path", "game.apk"));
            Files.writeString(new File(dir, "manifest.json").toPath(), manifest.toString());
            UpdateServer server = new UpdateServer(dir);
            servers.add(server);
            return server.getUrl();
        }
    }

    private File local(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    private static long count(LauncherActivity activity, String event) {
        return events(activity).stream().filter(e -> e.startsWith(event + " ")).count();
    }

    @Test
    public void gpuTypeComesFromTheExtensionsAndBindingWaitsForPermissions() throws Exception {
        LauncherActivity activity = start(null);
        Field gpuType = LauncherActivity.class.getDeclaredField("mGpuType");
        gpuType.setAccessible(true);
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
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        bridge(activity).requestPermissions();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(1, asked, granted);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        granted[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, asked, granted);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void missingGameDataIsConfirmedDownloadedAndThenUpToDate() throws Exception {
        String url = new Data().gameFiles().file("texdb/gta3.dxt.img", "dxt textures", "dxt")
                .file("texdb/gta3.pvr.img", "pvr textures", "pvr").serve();
        LauncherActivity activity = launch(url, DXT);
        await("update:confirm", () -> hasEvent(activity, "update:confirm"));

        bridge(activity).confirmGameDataUpdate(true);
        await("update:done", () -> hasEvent(activity, "update:done"));
        JSONObject last = null;
        for (String e : events(activity)) if (e.startsWith("update:progress ")) last = new JSONObject(e.substring(16));
        assertEquals("DownloadGameData", last.getString("phase"));
        assertEquals(6, last.getLong("totalfiles"));
        assertEquals(last.getLong("total"), last.getLong("current"));
        for (String path : GAME_FILES) assertEquals("server " + path, Files.readString(local(path).toPath()));
        assertEquals("dxt textures", Files.readString(local("texdb/gta3.dxt.img").toPath()));
        assertFalse(local("texdb/gta3.pvr.img").exists());

        LauncherActivity again = launch(url, DXT);
        await("update:done", () -> hasEvent(again, "update:done"));
        assertEquals(List.of("update:done null"), events(again));
    }

    @Test
    public void aNewerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        Data data = new Data().gameFiles();
        data.apkVersion = 149;
        LauncherActivity activity = launch(data.serve(), DXT);
        await("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.privavel.mobile.provider", install.getData().getAuthority());
        assertEquals("apk 149", Files.readString(local("download/update.apk").toPath()));
        assertTrue(hasEvent(activity, "update:progress {\"phase\":\"DownloadGame\""));
        assertEquals(0, count(activity, "update:confirm"));
    }

    @Test
    public void anUpdateThatCannotGoOnEndsTheFlow() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LauncherActivity unreachable = launch("http://127.0.0.1:" + closedPort, DXT);
        await("update:done", () -> hasEvent(unreachable, "update:done"));
        assertEquals("Не вдалося перевірити оновлення. Перевірте інтернет.", ShadowToast.getTextOfLatestToast());

        LauncherActivity noSpace = launch(new Data().gameFiles().listed("texdb/huge.img", 1L << 60, null).serve(), DXT);
        await("update:confirm", () -> hasEvent(noSpace, "update:confirm"));
        bridge(noSpace).confirmGameDataUpdate(true);
        await("update:done", () -> hasEvent(noSpace, "update:done"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Недостатньо місця"));
        assertFalse(hasEvent(noSpace, "update:progress"));
        assertFalse(local("data/gta.dat").exists());

        Data shortFile = new Data().gameFiles();
        shortFile.files.getJSONObject(0).put("size", 1000);
        LauncherActivity partial = launch(shortFile.serve(), DXT);
        await("update:confirm", () -> hasEvent(partial, "update:confirm"));
        bridge(partial).confirmGameDataUpdate(true);
        await("second update:confirm", () -> count(partial, "update:confirm") == 2);
        assertEquals("Не всі файли завантажено (1). Спробуйте ще раз.", ShadowToast.getTextOfLatestToast());
        assertFalse(local(GAME_FILES[0]).exists());
        assertTrue(local(GAME_FILES[1]).exists());
    }

    @Test
    public void forcedReinstallFetchesPresentFilesAgain() throws Exception {
        String url = new Data().gameFiles().serve();
        for (String path : GAME_FILES) {
            local(path).getParentFile().mkdirs();
            Files.writeString(local(path).toPath(), "SERVER " + path);
        }
        LauncherActivity activity = launch(url, DXT);
        await("update:done", () -> hasEvent(activity, "update:done"));
        assertEquals("SERVER data/gta.dat", Files.readString(local("data/gta.dat").toPath()));

        bridge(activity).triggerReinstallGameData();
        await("second update:done", () -> count(activity, "update:done") == 2);
        for (String path : GAME_FILES) assertEquals("server " + path, Files.readString(local(path).toPath()));
    }
}
