package com.privavel.mobile.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privavel.mobile.R;
import com.privavel.mobile.launcher.util.SharedPreferenceCore;
import com.privavel.mobile.launcher.webui.LauncherBridge;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device, Android's service binding and the page's ready() for the launcher tests and the start example. */
public final class TestSupport {
    private static final Pattern EVENT = Pattern.compile("window\\.__onNativeEvent\\((\"[^\"]*\"), (.*)\\);$", Pattern.DOTALL);

    /** The files connectToServer needs before it starts the game. */
    public static final String[] GAME_FILES = {"data/gta.dat", "data/default.dat", "data/fonts.dat", "data/handling.cfg", "texdb/gta3.img"};

    private TestSupport() {}

    /** A stand-in update server's folder and the manifest entries it lists. */
    public static final class GameData {
        final File dir;
        final JSONArray files = new JSONArray();
        int apkVersion = 148;

        public GameData(File dir) {
            this.dir = dir;
        }

        GameData file(String path, String content, String gpu) throws Exception {
            File f = new File(dir, path);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), content);
            return listed(path, content.length(), gpu);
        }

        GameData listed(String path, long size, String gpu) throws Exception {
            files.put(new JSONObject().put("path", path).put("size", size).putOpt("gpu", gpu));
            return this;
        }

        /** Lists each of GAME_FILES, its content "server " and its path. */
        public GameData gameFiles() throws Exception {
            for (String path : GAME_FILES) file(path, "server " + path, null);
            return this;
        }

        /** Writes game.apk and manifest.json, and returns the folder to serve. */
        public File writeManifest() throws Exception {
            Files.writeString(new File(dir, "game.apk").toPath(), "apk " + apkVersion);
            JSONObject manifest = new JSONObject().put("files", files)
                    .put("apk", new JSONObject().put("versionCode", apkVersion).put("path", "game.apk"));
            Files.writeString(new File(dir, "manifest.json").toPath(), manifest.toString());
            return dir;
        }
    }

    /** Keeps every script a WebView evaluates, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public static List<String> scripts(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** The launcher events the page received, each as "name payload". */
    public static List<String> events(LauncherActivity activity) {
        List<String> events = new ArrayList<>();
        for (String script : scripts(webView(activity))) {
            Matcher m = EVENT.matcher(script);
            if (m.find()) events.add(m.group(1).replace("\"", "") + " " + m.group(2));
        }
        return events;
    }

    public static boolean hasEvent(LauncherActivity activity, String prefix) {
        return events(activity).stream().anyMatch(e -> e.startsWith(prefix));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static WebView webView(LauncherActivity activity) {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.launcher_root)).getChildAt(0);
    }

    public static LauncherBridge bridge(LauncherActivity activity) {
        return (LauncherBridge) shadowOf(webView(activity)).getJavascriptInterface("Native");
    }

    /** Starts the launcher with its page ready and the intent's extras, without probing the GPU. */
    public static LauncherActivity start(Intent intent) {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        bridge(activity).ready();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Starts the launcher as a device would: permissions granted, UpdateService bound at
     * updateUrl, and a GPU that lists the given GL extensions.
     */
    public static LauncherActivity launch(String updateUrl, String extensions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        new SharedPreferenceCore().setString(app, "UPDATE_URL", updateUrl);
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        Intent bind = new Intent(app, UpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, UpdateService.class), service.onBind(bind));
        LauncherActivity activity = start(null);
        activity.new GpuProbeRenderer().onSurfaceCreated(gl(extensions), null);
        return activity;
    }

    /** A GL10 whose GL_EXTENSIONS string is the given one. */
    public static GL10 gl(String extensions) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") && (int) args[0] == GL10.GL_EXTENSIONS ? extensions : null);
    }
}
