/*
 * Runs the launcher screen. It loads a bundled HTML/JS interface into a WebView through an asset
 * loader and exposes a native bridge to it. A hidden 1x1 GL surface reads the driver's
 * texture-compression extensions to pick a GPU type. The Activity then binds a Messenger-based
 * update service and reacts to its replies, which move through mInUpdatePhase, mUpdateMode,
 * mForceReinstall and mIsStartingUpdate. The order matters: setUpWebView must run before
 * startLauncherFlow because the flow uses bridge and root. mGpuType must be set before binding
 * because checkUpdate sends it on connect. Server rows are shown at once and then refreshed by
 * per-server ping threads that report back on the UI thread. User settings are kept in
 * SharedPreferences and mirrored into settings.ini with ini4j.
 */
package com.privavel.mobile.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import com.privavel.mobile.R;
import com.privavel.mobile.game.SAMP;
import com.privavel.mobile.launcher.config.Config;
import com.privavel.mobile.launcher.servers.MasterListRepository;
import com.privavel.mobile.launcher.util.ConfigValidator;
import com.privavel.mobile.launcher.util.SAMPServerInfo;
import com.privavel.mobile.launcher.util.SampQueryAPI;
import com.privavel.mobile.launcher.util.SharedPreferenceCore;
import com.privavel.mobile.launcher.util.Telemetry;
import com.privavel.mobile.launcher.util.Util;
import com.privavel.mobile.launcher.webui.LauncherBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-Activity launcher shell.
 *
 * The launcher UI is HTML/CSS/JS in assets/launcher-webui/, served under
 * https://appassets.androidplatform.net/ by androidx.webkit.WebViewAssetLoader.
 * The JS side talks to native code through the LauncherBridge exposed as "Native".
 *
 * This Activity owns the WebView, the UpdateService binding, the SharedPreferences
 * and the GPU detection.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Log tag for every log call in this class except openLink, which logs under
     * "LauncherActivity".
     */
    private static final String TAG = "x1y2z";
    /**
     * Host the asset loader answers for; AssetWebViewClient also lets the WebView navigate in
     * place only to this host.
     */
    private static final String ASSET_LOADER_DOMAIN = "appassets.androidplatform.net";
    private static final String ASSET_PATH_PREFIX = "/launcher-webui/";
    private static final String ASSETS_SUBDIR = "launcher-webui/";

    /**
     * Created in setUpWebView; bridge wraps it, and root holds it together with the GL probe
     * surface.
     */
    private WebView webView;
    private LauncherBridge bridge;
    private FrameLayout root;

    /** Service <-> Activity messaging - see UpdateService. */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Rows shown in the WebUI. showServers replaces them and ping results overwrite single
     * entries, both on the UI thread; ping threads only use the entry captured before they start.
     */
    private final ArrayList<SAMPServerInfo> mServersList = new ArrayList<>();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; checkUpdate, startUpdate,
     * sendToService and the GameUpdateRequired branch send through it.
     */
    private Messenger mService;

    /**
     * Once true, status messages from the service are forwarded as progress instead of prompting a
     * check; startUpdate, a download status, and GameUpdateRequired set it.
     */
    private boolean mInUpdatePhase = false;
    /**
     * Which update startUpdate or the GameUpdateRequired branch began; it stops a second game
     * update while one is running.
     */
    private UpdateMode mUpdateMode = UpdateMode.Undefined;

    /** Set for a forced reinstall; cleared when the update finishes or is refused. */
    private boolean mForceReinstall = false;
    /**
     * Holds bindService's result, so onDestroy unbinds only a binding that actually succeeded.
     */
    private boolean mIsBind;

    /** GPU type: 1 = DXT, 2 = ETC, 3 = PVR. */
    private int mGpuType;

    /** Set once the update start has been requested from the service. */
    private boolean mIsStartingUpdate = false;

    /**
     * Private prefs file named after the package, holding the firstrun, version_default_r5 and
     * asked_post_notifications flags; user settings go through SharedPreferenceCore instead.
     */
    private SharedPreferences prefs;

    /** Downloaded game APK waiting to be installed. */
    private File mGameApk;

    /**
     * Serves every request it can through the asset loader and keeps link navigation inside the
     * asset host.
     */
    class AssetWebViewClient extends WebViewClient {
        final WebViewAssetLoader assetLoader;

        AssetWebViewClient(WebViewAssetLoader webViewAssetLoader) {
            this.assetLoader = webViewAssetLoader;
        }

        /**
         * The loader returns null for URLs outside its domain and prefix, and the WebView then
         * loads those by itself.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            return this.assetLoader.shouldInterceptRequest(req.getUrl());
        }

        /**
         * Returning true cancels the navigation: a link to any other host does nothing in the
         * WebView, while appassets.androidplatform.net returns false and loads normally.
         */
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return !LauncherActivity.ASSET_LOADER_DOMAIN.equals(req.getUrl().getHost());
        }
    }

    /**
     * Only onSurfaceCreated does work; it runs on the GL thread once the probe surface gets its
     * context.
     */
    class GpuProbeRenderer implements GLSurfaceView.Renderer {
        GpuProbeRenderer() {
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            eGPUType gpuType;
            // Checked in a fixed order: a driver that reports both PVRTC and S3TC is classed as
            // PVR, and ETC is the fallback when none of the listed extensions appear.
            String ret = gl.glGetString(GL10.GL_EXTENSIONS);
            if (ret.contains("GL_IMG_texture_compression_pvrtc")) {
                gpuType = eGPUType.PVR;
                LauncherActivity.this.mGpuType = 3;
            } else if (ret.contains("GL_EXT_texture_compression_dxt1") || ret.contains("GL_EXT_texture_compression_s3tc") || ret.contains("GL_AMD_compressed_ATC_texture")) {
                gpuType = eGPUType.DXT;
                LauncherActivity.this.mGpuType = 1;
            } else {
                gpuType = eGPUType.ETC;
                LauncherActivity.this.mGpuType = 2;
            }
            Log.e(LauncherActivity.TAG, "GPU type: " + gpuType.name());
            Telemetry.key("gpu_type", gpuType.name());
            // Binding happens here, after mGpuType is set, because onServiceConnected calls
            // checkUpdate, which sends that value.
            if (LauncherActivity.this.isPermissionsGranted()) {
                LauncherActivity.this.mIsBind = LauncherActivity.this.bindService(new Intent(LauncherActivity.this, UpdateService.class), LauncherActivity.this.mConnection, BIND_AUTO_CREATE);
                return;
            }
            // Without permissions the WebUI is told to ask. requestPermissions() opens the system
            // dialog, and onRequestPermissionsResult binds on success.
            LauncherActivity.this.bridge.emit("permission:needed", null);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        public void onDrawFrame(GL10 gl) {
        }
    }

    /**
     * Returns "wifi", "cellular", "none" or "other". A network with both transports counts as
     * "wifi", and any thrown error maps to "other".
     */
    private String networkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return "other";
            Network net = cm.getActiveNetwork();
            if (net == null) return "none";
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return "other";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
        } catch (Throwable th) {
            return "other";
        }
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Initialised first, since the connect_failed event below and refreshServers rely on them.
        Telemetry.init(this);
        MasterListRepository.init(this);
        setContentView(R.layout.activity_launcher);

        // Keep the screen on while the launcher runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set before startLauncherFlow, which reads it for the network check.
        Config.currentContext = this;
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Telemetry: opened from a push notification, or returned after a failed connect.
        // instance != null means a re-creation, so the connect failure is not reported again.
        if (getIntent().getBooleanExtra("from_push", false)) {
            Telemetry.event("push_open");
        }
        // A missing reason extra reads as 0, which gives the generic text plus, on WiFi, the UDP
        // hint from connectFailedText.
        if (instance == null && getIntent().getBooleanExtra("connect_failed", false)) {
            Telemetry.event("connect_failed",
                    "reason", getIntent().getIntExtra("connect_failed_reason", 0),
                    "network", networkType());
            Toast.makeText(this, connectFailedText(getIntent().getIntExtra("connect_failed_reason", 0)), Toast.LENGTH_LONG).show();
        }

        // First-run defaults.
        boolean firstRun = prefs.getBoolean("firstrun", true);
        // Defaults are written once through SharedPreferenceCore; VERSION starts at index 4, and
        // the firstrun flag is then cleared so later launches keep user changes.
        if (firstRun) {
            new SharedPreferenceCore().setInt(getApplicationContext(), "FPS_LIMIT", 60);
            new SharedPreferenceCore().setInt(getApplicationContext(), "MESSAGE_COUNT", 9);
            new SharedPreferenceCore().setBoolean(getApplicationContext(), "AIM", false);
            new SharedPreferenceCore().setBoolean(getApplicationContext(), "MODIFIED_DATA", false);
            new SharedPreferenceCore().setBoolean(getApplicationContext(), "AML", false);
            new SharedPreferenceCore().setBoolean(getApplicationContext(), "CLEO", false);
            new SharedPreferenceCore().setBoolean(getApplicationContext(), "MLOADER", false);
            new SharedPreferenceCore().setInt(getApplicationContext(), "VERSION", DEFAULT_VERSION_INDEX);
            prefs.edit().putBoolean("firstrun", false).apply();
        }

        ConfigValidator.validateConfigFiles(this);

        // One-time switch to the default version (0.3.7-R5, index 4).
        {
            // On a fresh install this runs right after the first-run block, so VERSION is written
            // twice with the same index; setVersion also writes the ini only if settings.ini
            // exists.
            if (!prefs.getBoolean("version_default_r5", false)) {
                setVersion(DEFAULT_VERSION_INDEX);
                prefs.edit().putBoolean("version_default_r5", true).apply();
            }
        }

        // Delete a leftover update APK.
        File apkFile = new File(getExternalFilesDir(null) + "/download/update.apk");
        // The delete result is ignored; a file that cannot be removed is just left in place.
        if (apkFile.exists()) apkFile.delete();

        setUpWebView();
        startLauncherFlow();

    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void setUpWebView() {
        // Debuggable builds enable WebView remote debugging.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Serves assets/launcher-webui/ over https.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(ASSET_LOADER_DOMAIN)
                .addPathHandler(ASSET_PATH_PREFIX, path ->
                {
                    // Returning null tells the loader this handler has no response for the path,
                    // for example a missing asset.
                    try {
                        InputStream stream = getAssets().open(ASSETS_SUBDIR + path);
                        return new WebResourceResponse(guessMimeType(path), "UTF-8", stream);
                    } catch (IOException e) {
                        return null;
                    }
                }
                )
                .build();
        webView = new WebView(this);
        // Dark background shown before index.html loads.
        webView.setBackgroundColor(0xFF02080C);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the UI; file and content URL access stay off
        // because all pages come through the https asset loader.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        bridge = new LauncherBridge(this, webView);
        // The bridge becomes the page's window.Native object; it must be added before loadUrl so
        // the first page sees it.
        webView.addJavascriptInterface(bridge, "Native");

        webView.setWebViewClient(new AssetWebViewClient(assetLoader));

        webView.loadUrl("https://" + ASSET_LOADER_DOMAIN + ASSET_PATH_PREFIX + "index.html");
        // The container from the layout; startLauncherFlow adds the GL probe here as a sibling of
        // the WebView.
        root = findViewById(R.id.launcher_root);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Launcher startup: network check, then GPU type detection through a 1x1 GLSurfaceView,
     * then either UpdateService binding or a permission request.
     */
    private void startLauncherFlow() {
        // Offline stops the flow before the probe; retryNetworkCheck runs this method again from
        // the top.
        if (!Util.isNetworkConnected(Config.currentContext)) {
            bridge.emit("network:offline", null);
            return;
        }
        // A 1x1 surface is enough to get a GL context and extension string; it stays attached to
        // root afterwards.
        GLSurfaceView probe = new GLSurfaceView(this);
        probe.setRenderer(new GpuProbeRenderer());
        root.addView(probe, new FrameLayout.LayoutParams(1, 1));
    }

    /**
     * From API 33 storage permissions are not requested and notifications join the list as an
     * optional permission.
     */
    private String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        }
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
    }

    private boolean isOptionalPermission(String permission) {
        return Manifest.permission.POST_NOTIFICATIONS.equals(permission);
    }

    /**
     * The optional notification permission is skipped once it has been asked for; e.g. on API 33
     * with the microphone granted, notifications denied and the asked flag set, this returns true.
     */
    private boolean isPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (isOptionalPermission(permission)
                    && prefs.getBoolean("asked_post_notifications", false)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches requestPermissions. The asked flag is stored whatever the answer, so a
        // refused notification permission no longer blocks the flow.
        if (requestCode != 1) return;
        prefs.edit().putBoolean("asked_post_notifications", true).apply();
        // An empty result, as when the dialog is dismissed, counts as refused; a denied optional
        // permission does not.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (!isOptionalPermission(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            Toast.makeText(this, "Permissions not granted!", Toast.LENGTH_LONG).show();
            return;
        }
        mIsBind = bindService(new Intent(this, UpdateService.class), mConnection, BIND_AUTO_CREATE);
    }

    public void retryNetworkCheck() {
        startLauncherFlow();
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, getRequiredPermissions(), 1);
    }

    /**
     * Game data update confirmation: yes starts the download, no finishes the update flow.
     */
    public void confirmGameDataUpdate(boolean overwrite) {
        // A refusal finishes the update flow in the WebUI without telling the service.
        if (!overwrite) {
            bridge.emit("update:done", null);
            return;
        }
        // Message id 7 with force false; the service's replies arrive in IncomingHandler.
        startUpdate(UpdateMode.GameDataUpdate, 7);
    }

    public void triggerReinstallGameData() {
        // Same id with force true; mForceReinstall then makes an UpdateRequired reply proceed
        // without asking the user.
        startUpdate(UpdateMode.GameDataUpdate, 7, true);
    }

    public void triggerReinstallApk() {
        // Id 2 is the same id the GameUpdateRequired branch sends.
        startUpdate(UpdateMode.GameUpdate, 2);
    }

    /**
     * Errors such as no app to handle the URL are logged and swallowed, so the bridge call never
     * throws.
     */
    public void openLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.w("LauncherActivity", "openLink: " + e);
        }
    }

    private void startUpdate(UpdateMode mode, int msgId) {
        startUpdate(mode, msgId, false);
    }

    /**
     * Resets mIsStartingUpdate so the handler may send message 1 once after a non-progress status.
     * replyTo routes the service's answers to IncomingHandler, and gputype and force ride in the
     * message data.
     */
    private void startUpdate(UpdateMode mode, int msgId, boolean forceReinstall) {
        mInUpdatePhase = true;
        mIsStartingUpdate = false;
        mUpdateMode = mode;
        mForceReinstall = forceReinstall;
        Message msg = Message.obtain(null, msgId);
        msg.getData().putInt("gputype", mGpuType);
        msg.getData().putBoolean("force", forceReinstall);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current server list right away, then refreshes it and pings each server.
     */
    public void refreshServers() {
        // Current entries are shown and pinged first. The refresh callback redraws only when the
        // address:port sequence differs and the Activity is still alive, which avoids a second
        // round of pings for an unchanged list.
        showServers(MasterListRepository.current());
        MasterListRepository.refresh((list, source) -> {
            Log.i(TAG, "master list: " + list.size() + " servers, source=" + source);
            if (!isFinishing() && !sameServers(list, mServersList)) {
                showServers(list);
            }
        });
    }

    /**
     * Replaces the list in place and starts one ping thread per entry: a 20-server list starts 20
     * threads.
     */
    private void showServers(List<SAMPServerInfo> list) {
        mServersList.clear();
        mServersList.addAll(list);
        emitServerList("servers:list", mServersList);
        for (int i = 0; i < mServersList.size(); i++) {
            pingServer(i);
        }
    }

    /** True when both lists carry the same servers in the same order (skip needless re-render/pings). */
    private static boolean sameServers(List<SAMPServerInfo> a, List<SAMPServerInfo> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getAddress().equals(b.get(i).getAddress())
                    || a.get(i).getPort() != b.get(i).getPort()) {
                return false;
            }
        }
        return true;
    }

    private void pingServer(int position) {
        // The entry is read here, on the UI thread that alone changes the list.
        final SAMPServerInfo entry = mServersList.get(position);
        new Thread(() -> {
            SAMPServerInfo server = entry;
            SampQueryAPI query = new SampQueryAPI(server.getAddress(), server.getPort());
            try {
                // An online server that answers the info query gets a fresh entry built from the
                // reply: elements 0 to 2 go through Integer.parseInt and elements 3 and 5 are used
                // as strings. A null reply only marks the old entry online.
                if (query.isOnline()) {
                    String[] info = query.queryInfo();
                    if (info != null) {
                        server = new SAMPServerInfo(0, position, info[3],
                                server.getAddress(), server.getPort(),
                                Integer.parseInt(info[1]), Integer.parseInt(info[2]),
                                Integer.parseInt(info[0]), 1, 0, info[5]);
                    } else {
                        server.setServerStatus(SAMPServerInfo.Status.ONLINE);
                    }
                } else {
                    server.setServerStatus(SAMPServerInfo.Status.OFFLINE);
                    server.setCurrentPlayerCount(0);
                }
            } finally {
                if (query.socket != null) {
                    query.socket.close();
                }
            }
            // Reached on every path that does not throw, so the WebUI can tell a finished ping
            // from a pending one.
            server.setQueried(true);
            final SAMPServerInfo result = server;
            runOnUiThread(() -> {
                // The list may have changed while the ping was running - only update the same server.
                if (position < mServersList.size()
                        && mServersList.get(position).getAddress().equals(result.getAddress())
                        && mServersList.get(position).getPort() == result.getPort()) {
                    mServersList.set(position, result);
                    emitServerList("servers:list", mServersList);
                }
            });
        }).start();
    }

    /**
     * Paths relative to the external files dir; connectToServer refuses to launch unless each one
     * is a non-empty file.
     */
    private static final String[] REQUIRED_GAME_FILES = {
            "data/gta.dat", "data/default.dat", "data/fonts.dat",
            "data/handling.cfg", "texdb/gta3.img",
    };


    /**
     * Returns the first missing or empty required game file (relative to the external files dir),
     * or null when all are in place.
     */
    private String findMissingGameFile() {
        File data = getExternalFilesDir(null);
        for (String rel : REQUIRED_GAME_FILES) {
            File f = new File(data, rel);
            // A zero-length file counts as missing, so an emptied download still blocks launch.
            if (!f.isFile() || f.length() == 0) {
                return rel;
            }
        }
        return null;
    }

    /**
     * Copies the default settings file only when none exists, so user changes are never
     * overwritten.
     */
    private void installDefaultGameSettings() {
        File dst = new File(getExternalFilesDir(null), "gta_sa.set");
        if (dst.exists()) {
            return;
        }
        try (InputStream in = getAssets().open("defaults/gta_sa.set");
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            Telemetry.event("default_gta_settings_installed");
        } catch (IOException e) {
            Log.w(TAG, "default gta_sa.set not installed", e);
            // A partly written copy is removed so the next launch tries again instead of seeing an
            // existing file.
            dst.delete();
        }
    }

    /**
     * Launch path: missing game files redirect to the update prompt; otherwise defaults and
     * host/port are written and the game Activity starts.
     */
    public void connectToServer(String ip, int port) {
        String missing = findMissingGameFile();
        if (missing != null) {
            Log.w(TAG, "game launch blocked: missing " + missing);
            Telemetry.event("game_launch_blocked", "reason", "missing_files", "file", missing);
            Toast.makeText(this, "Файли гри не завантажено. Спершу завантажте їх.", Toast.LENGTH_LONG).show();
            bridge.emit("update:confirm", null);
            return;
        }

        installDefaultGameSettings();

        // Write the server IP/port to settings.ini.
        File settings = new File(getExternalFilesDir(null) + "/SAMP/settings.ini");

        try {
            File settingsParent = settings.getParentFile();
            if (settingsParent != null && !settingsParent.exists()) {
                settingsParent.mkdirs();
            }
            // Only this and setNickname create settings.ini. writeIni does nothing until the
            // file exists.
            org.ini4j.Wini wini = settings.exists() ? new org.ini4j.Wini(settings) : new org.ini4j.Wini();
            if (!settings.exists()) wini.setFile(settings);
            wini.put("client", "host", ip);
            wini.put("client", "port", port);
            // store() rewrites the whole file; on IOException the error is logged and the launch
            // still goes ahead.
            wini.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Telemetry.event("game_launch", "server_ip", ip, "server_port", port, "source", "launcher_webui");
        Telemetry.key("server_ip", ip + ":" + port);
        startActivity(new Intent(this, SAMP.class));
        // The launcher finishes itself after starting the game, and onDestroy then unbinds the
        // service.
        finish();
    }

    /**
     * Sends the whole list each time, so every ping result re-emits every row.
     */
    private void emitServerList(String event, ArrayList<SAMPServerInfo> list) {
        JSONArray array = new JSONArray();
        for (SAMPServerInfo server : list) {
            array.put(serverToJson(server));
        }
        bridge.emit(event, array);
    }

    /**
     * A JSONException is swallowed and the object is returned with whatever fields were added
     * before it; status is the enum constant's name.
     */
    private JSONObject serverToJson(SAMPServerInfo server) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", server.getId());
            json.put("address", server.getAddress());
            json.put("port", server.getPort());
            json.put("serverName", server.getServerName());
            json.put("currentPlayerCount", server.getCurrentPlayerCount());
            json.put("maxPlayerCount", server.getMaxPlayerCount());
            json.put("hasPassword", server.getHasPassword());
            json.put("ping", server.getPing());
            json.put("queried", server.getQueried());
            json.put("language", server.getLanguage());
            json.put("status", server.getServerStatus().name());
        } catch (JSONException e) {
        }
        return json;
    }

    /* Settings: values kept in SharedPreferences and mirrored to settings.ini. */

    public void getSettings() {
        // The nickname comes only from settings.ini and is empty when the file, the key or the
        // read is missing; the state is pushed as settings:state rather than returned.
        File config = new File(getExternalFilesDir(null) + "/SAMP/settings.ini");
        String nickname = "";
        if (config.exists()) {
            try {
                org.ini4j.Wini wini = new org.ini4j.Wini(config);
                String name = wini.get("client", "name");
                nickname = name != null ? name : "";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SharedPreferenceCore sp = new SharedPreferenceCore();
        JSONObject state = new JSONObject();
        try {
            state.put("nickname", nickname);
            // Only VERSION passes an explicit default (index 4); the other keys use
            // SharedPreferenceCore's own defaults.
            state.put("version", sp.getInt(this, "VERSION", DEFAULT_VERSION_INDEX));
            state.put("versionTitles", new JSONArray(Arrays.asList(VERSION_TITLES)));
            state.put("androidKeyboard", sp.getBoolean(this, "ANDROID_KEYBOARD"));
            state.put("aim", sp.getBoolean(this, "AIM"));
            state.put("fpsDisplay", sp.getBoolean(this, "FPS_DISPLAY"));
            state.put("modifiedData", sp.getBoolean(this, "MODIFIED_DATA"));
            state.put("messageCount", sp.getInt(this, "MESSAGE_COUNT"));
            state.put("fpsLimit", sp.getInt(this, "FPS_LIMIT"));
            state.put("appVersion", "0.9.8");
            state.put("appBuild", 148);
            // Reports the running process's bitness, which follows the ABI the app was started
            // with.
            state.put("appAbi", Process.is64Bit() ? "64 біт" : "32 біт");
        } catch (JSONException e) {
        }
        bridge.emit("settings:state", state);
    }

    /**
     * Unlike the other setters this creates settings.ini first, since writeIni skips absent files;
     * mkdirs and createNewFile do nothing when they already exist.
     */
    public void setNickname(String nickname) {
        // The nickname is kept in settings.ini alone, so the file is made for it when absent.
        File config = new File(getExternalFilesDir(null) + "/SAMP/settings.ini");
        try {
            config.getParentFile().mkdirs();
            config.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeIni("client", "name", nickname);
    }

    /**
     * VERSION stores an index into this array; the default index 4 selects "0.3.7-R5", which is
     * what goes into the ini.
     */
    private static final String[] VERSION_TITLES = {"0.3.7", "0.3.7-R1", "0.3.7-R3", "0.3.7-R4", "0.3.7-R5"};
    private static final int DEFAULT_VERSION_INDEX = 4;

    public void setVersion(int index) {
        // Out-of-range values such as -1 or 5 are ignored, leaving both the pref and the ini
        // unchanged.
        if (index < 0 || index >= VERSION_TITLES.length) {
            return;
        }
        new SharedPreferenceCore().setInt(getApplicationContext(), "VERSION", index);
        writeIni("client", "version", VERSION_TITLES[index]);
    }

    public void setAndroidKeyboard(boolean on) {
        new SharedPreferenceCore().setBoolean(getApplicationContext(), "ANDROID_KEYBOARD", on);
        writeIni("gui", "androidkeyboard", on);
    }

    public void setAim(boolean on) {
        new SharedPreferenceCore().setBoolean(getApplicationContext(), "AIM", on);
        writeIni("gui", "autoaim", on);
    }

    public void setFpsDisplay(boolean on) {
        new SharedPreferenceCore().setBoolean(getApplicationContext(), "FPS_DISPLAY", on);
        // The other boolean setters pass Boolean objects to the ini, while the FPS display flag is
        // stored as 1 or 0.
        writeIni("gui", "fps", on ? 1 : 0);
    }

    /**
     * Stored only as a pref; IncomingHandler reads it to skip the game-data update prompt.
     */
    public void setModifiedData(boolean on) {
        new SharedPreferenceCore().setBoolean(getApplicationContext(), "MODIFIED_DATA", on);
    }

    public void setMessageCount(int count) {
        new SharedPreferenceCore().setInt(getApplicationContext(), "MESSAGE_COUNT", count);
        writeIni("gui", "ChatMaxMessages", count);
    }

    public void setFpsLimit(int limit) {
        new SharedPreferenceCore().setInt(getApplicationContext(), "FPS_LIMIT", limit);
        writeIni("gui", "FPSLimit", limit);
    }

    /** Writes a value to settings.ini, only if the file already exists. */
    private void writeIni(String section, String key, Object value) {
        File config = new File(getExternalFilesDir(null) + "/SAMP/settings.ini");
        if (!config.exists()) {
            return;
        }
        try {
            org.ini4j.Wini wini = new org.ini4j.Wini(config);
            wini.put(section, key, value);
            wini.store();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * First message after binding: id 0 with the GPU type. The answer comes back as a status
     * message in IncomingHandler.
     */
    private void checkUpdate() {
        Log.d(TAG, "checkUpdate");
        Message msg = Message.obtain(null, 0);
        msg.getData().putInt("gputype", mGpuType);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /* Forwards update progress to the WebUI as update:progress. */
    private void emitProgress(String phase, Bundle data) {
        try {
            JSONObject progress = new JSONObject();
            progress.put("phase", phase);
            progress.put("total", data.getLong("total"));
            progress.put("current", data.getLong("current"));
            progress.put("filename", data.getString("filename"));
            if (data.containsKey("currentfile")) {
                progress.put("currentfile", data.getLong("currentfile"));
                progress.put("totalfiles", data.getLong("totalfiles"));
            }
            bridge.emit("update:progress", progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries only the id and replyTo, with no data payload.
     */
    private void sendToService(int msgId) {
        Message msg = Message.obtain(null, msgId);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system installer for the downloaded game APK.
     */
    private void requestInstallGame() {
        Log.d(TAG, "request install game");
        // The authority must match the app's FileProvider declaration, or getUriForFile throws
        // IllegalArgumentException.
        Uri gameApkUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", mGameApk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(gameApkUri, "application/vnd.android.package-archive");
        // Request code 0 brings the installer's return to onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The APK is deleted whatever the installer's result, and recreate runs onCreate and the
        // whole launcher flow again.
        if (requestCode == 0) {
            if (mGameApk != null && mGameApk.exists()) mGameApk.delete();
            // Restart the launcher flow.
            recreate();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsBind) {
            unbindService(mConnection);
            mIsBind = false;
        }
    }

    /** MIME type by file extension. */
    private static String guessMimeType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /** User-facing text for a connect failure reason code. */
    private static String connectFailedMessage(int reason) {
        // Codes 1 to 9 have their own text; 0 and any unknown code get the generic no-response
        // text.
        switch (reason) {
            case 1:
                return "Сервер тимчасово не приймає підключення з цієї адреси (це не вічний бан): зазвичай обмеження минає за ~10 хвилин після частих перепідключень. Зачекайте і спробуйте знову, а якщо не минає - зверніться до адміністрації.";
            case 2:
                return "Невірний пароль сервера.";
            case 3:
                return "Версія гри не підходить до сервера. Оновіть застосунок.";
            case 4:
                return "Нікнейм не прийнято сервером. Можливо, нік ще зайнятий попередньою сесією (після збою гри) - зачекайте 30 секунд і спробуйте ще раз. Якщо не минає - змініть нік.";
            case 5:
                return "Версія клієнта не підходить до цього сервера.";
            case 6:
                return "Сервер заповнений. Спробуйте трохи пізніше.";
            case 7:
                return "Сервер закрив з'єднання (вас відключено або сервер перезапускається).";
            case 8:
                return "Не вдалося встановити захищене з'єднання з сервером.";
            case 9:
                return "Сервер прийняв з'єднання, але не впустив у гру. Спробуйте пізніше.";
        }
        return "Сервер не відповідає. Спробуйте пізніше.";
    }

    /**
     * For reason 0 on WiFi, adds a hint that the network may be blocking game traffic (UDP).
     */
    private String connectFailedText(int reason) {
        String text = connectFailedMessage(reason);
        // Reason 0 on WiFi gets the generic text plus the UDP hint; reason 0 on cellular, or
        // reason 2 on WiFi, gets only its base text.
        if (reason == 0 && "wifi".equals(networkType())) {
            return text + " Якщо через мобільний інтернет гра заходить, а через WiFi ні - ця мережа, ймовірно, блокує ігровий трафік (UDP): перезапустіть роутер або скористайтеся іншою мережею.";
        }
        return text;
    }

    /**
     * Built during the Activity's field initialisation on the main thread, so messages are handled
     * on the main looper, where touching the WebUI and Toasts is allowed.
     */
    private class IncomingHandler extends Handler {
        IncomingHandler() {
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Id 4 is an update status. Outside an update, Undefined answers with 5 and
            // CheckUpdate with 4, and other statuses are ignored. During an update, progress
            // statuses are forwarded, and any other status sends 1 once, guarded by
            // mIsStartingUpdate.
            if (msg.what == 4) {
                // Update status: forwarded to the WebUI as update:progress during an update.
                UpdateStatus updateStatus = UpdateStatus.valueOf(msg.getData().getString("status", ""));
                if (!LauncherActivity.this.mInUpdatePhase) {
                    // A download already in progress puts the launcher into the update phase.
                    if (updateStatus == UpdateStatus.DownloadGameData || updateStatus == UpdateStatus.DownloadGame) {
                        LauncherActivity.this.mInUpdatePhase = true;
                        LauncherActivity.this.mIsStartingUpdate = true;
                    }
                }
                if (!LauncherActivity.this.mInUpdatePhase) {
                    if (updateStatus == UpdateStatus.Undefined) {
                        LauncherActivity.this.sendToService(5);
                    } else if (updateStatus == UpdateStatus.CheckUpdate) {
                        LauncherActivity.this.sendToService(4);
                    }
                } else if (updateStatus == UpdateStatus.DownloadGameData || updateStatus == UpdateStatus.CheckUpdate || updateStatus == UpdateStatus.DownloadGame) {
                    LauncherActivity.this.emitProgress(updateStatus.name(), msg.getData());
                } else if (!LauncherActivity.this.mIsStartingUpdate) {
                    LauncherActivity.this.sendToService(1);
                    LauncherActivity.this.mIsStartingUpdate = true;
                }

            } else if (msg.what == 5) {
                GameStatus gameStatus = GameStatus.valueOf(msg.getData().getString("status", ""));
                Log.i(LauncherActivity.TAG, "gameStatus = " + gameStatus);
                if (gameStatus == GameStatus.UpdateRequired) {
                    // A forced reinstall falls out of the chain without emitting anything, so the
                    // WebUI keeps waiting for the service's later messages.
                    if (LauncherActivity.this.mForceReinstall) {
                        Log.i(LauncherActivity.TAG, "примусова перевстановка даних гри");
                    } else if (new SharedPreferenceCore().getBoolean(LauncherActivity.this, "MODIFIED_DATA")) {
                        // Modified game data: skip the game data update.
                        LauncherActivity.this.bridge.emit("update:done", null);
                        return;
                    } else {
                        // Ask the user; the answer comes back through confirmGameDataUpdate(boolean).
                        LauncherActivity.this.bridge.emit("update:confirm", null);
                        return;
                    }
                } else if (gameStatus == GameStatus.GameUpdateRequired) {
                    // Don't start the game update again if it is already running.
                    if (LauncherActivity.this.mInUpdatePhase && LauncherActivity.this.mUpdateMode == UpdateMode.GameUpdate) {
                        return;
                    }
                    LauncherActivity.this.mInUpdatePhase = true;
                    LauncherActivity.this.mUpdateMode = UpdateMode.GameUpdate;
                    // Sends the same id as triggerReinstallApk, without a force flag, leaving
                    // mForceReinstall unchanged.
                    Message startMsg = Message.obtain(null, 2);
                    startMsg.getData().putInt("gputype", LauncherActivity.this.mGpuType);
                    startMsg.replyTo = LauncherActivity.this.mMessenger;
                    try {
                        LauncherActivity.this.mService.send(startMsg);
                        return;
                    } catch (RemoteException e2) {
                        e2.printStackTrace();
                        return;
                    }
                } else {
                    // Unknown also shows a connectivity toast; every remaining status ends the
                    // flow with update:done.
                    if (gameStatus == GameStatus.Unknown) {
                        Toast.makeText(LauncherActivity.this, "Не вдалося перевірити оновлення. Перевірте інтернет.", Toast.LENGTH_LONG).show();
                    }
                    LauncherActivity.this.bridge.emit("update:done", null);
                }
            } else if (msg.what == 2) {
                Log.d(LauncherActivity.TAG, "UpdateService.UPDATE_GAME_DATA");
                // A false or absent status does nothing here. An empty apkPath keeps any earlier
                // mGameApk, and a missing file ends the flow with an error toast.
                if (msg.getData().getBoolean("status", false)) {
                    String apkPath = msg.getData().getString("apkPath", "");
                    if (apkPath.length() > 0) {
                        LauncherActivity.this.mGameApk = new File(apkPath);
                    }
                    if (LauncherActivity.this.mGameApk != null && LauncherActivity.this.mGameApk.exists()) {
                        LauncherActivity.this.requestInstallGame();
                        return;
                    }
                    Log.d(LauncherActivity.TAG, "Error update game data");
                    Toast.makeText(LauncherActivity.this, "Не вдалося завантажити оновлення. Спробуйте пізніше.", Toast.LENGTH_LONG).show();
                    LauncherActivity.this.bridge.emit("update:done", null);
                }
            } else if (msg.what == 1) {
                // The number of files that failed to download comes in "failed".
                Log.i(LauncherActivity.TAG, "UpdateService.UPDATE_GAME");
                // Success, or a missing status, ends the flow; a false status reports the failed
                // count and brings back the confirm prompt for another try.
                LauncherActivity.this.mForceReinstall = false;
                if (msg.getData().getBoolean("status", true)) {
                    LauncherActivity.this.bridge.emit("update:done", null);
                    return;
                }
                Toast.makeText(LauncherActivity.this, "Не всі файли завантажено (" + msg.getData().getInt("failed") + "). Спробуйте ще раз.", Toast.LENGTH_LONG).show();
                LauncherActivity.this.bridge.emit("update:confirm", null);
            } else if (msg.what == 6) {
                // Bytes are divided by 1048576 with integer division: 1572864000 needed bytes is
                // shown as 1500 MB, and a remainder is dropped.
                long need = msg.getData().getLong("needed") / 1048576;
                long free = msg.getData().getLong("free") / 1048576;
                Log.w(LauncherActivity.TAG, "download refused: need " + need + " MB, free " + free + " MB");
                LauncherActivity.this.mForceReinstall = false;
                Toast.makeText(LauncherActivity.this, "Недостатньо місця: потрібно " + need + " МБ, вільно " + free + " МБ.", Toast.LENGTH_LONG).show();
                LauncherActivity.this.bridge.emit("update:done", null);
            }
        }
    }

    /**
     * onServiceConnected starts the exchange with checkUpdate; after a disconnect mService is null
     * until a new connection arrives.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LauncherActivity.this.mService = new Messenger(service);
            LauncherActivity.this.checkUpdate();
        }

        public void onServiceDisconnected(ComponentName className) {
            LauncherActivity.this.mService = null;
        }
    };

}
