package com.privavel.mobile.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.privavel.mobile.BuildConfig;
import com.privavel.mobile.launcher.util.SharedPreferenceCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks and downloads game data and the game APK for LauncherActivity, which talks to it by
 * Messenger. Requests: 0 (gputype) status, 5 check, 4 wait for the running check, 7 (gputype,
 * force) set up a game-data update, 2 (gputype) set up an APK update, 1 start what was set up.
 * Replies: 4 status and download progress, 5 GameStatus, 6 too little space ("needed", "free"),
 * 1 game data done ("status", "failed"), 2 APK done ("status", "apkPath").
 *
 * The update server's manifest.json reads:
 * {"apk": {"versionCode": 148, "path": "game.apk", "size": 2048},
 *  "files": [{"path": "texdb/gta3.img", "size": 1024, "gpu": "dxt"}]}
 * where "gpu" (dxt, etc or pvr) and the apk's "size" are optional (without that size, the length
 * that the server gives for the APK is its download's total), and every path is relative to the
 * server's base URL and, for files, to getExternalFilesDir(null).
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    /** SharedPreferenceCore key of the update server's base URL. */
    public static final String UPDATE_URL_KEY = "UPDATE_URL";
    public static final String DEFAULT_UPDATE_URL = "https://update.privavel.example/mobile";
    private static final int TIMEOUT_MS = 15000;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private volatile Messenger mClient;
    private volatile UpdateStatus mStatus = UpdateStatus.Undefined;
    private int mGpuType;
    private UpdateMode mMode = UpdateMode.Undefined;
    private boolean mForce;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private boolean handleMessage(Message msg) {
        if (msg.replyTo != null) mClient = msg.replyTo;
        Bundle data = msg.getData();
        switch (msg.what) {
            case 0:
                mGpuType = data.getInt("gputype");
                sendStatus();
                break;
            case 5:
                if (mStatus == UpdateStatus.Undefined) startCheck();
                break;
            case 4:
                // The running check replies to the client kept above when it ends.
                break;
            case 7:
            case 2:
                mGpuType = data.getInt("gputype");
                mMode = msg.what == 7 ? UpdateMode.GameDataUpdate : UpdateMode.GameUpdate;
                mForce = data.getBoolean("force");
                sendStatus();
                break;
            case 1:
                startUpdate();
                break;
        }
        return true;
    }

    private void sendStatus() {
        Bundle data = new Bundle();
        data.putString("status", mStatus.name());
        reply(4, data);
    }

    private void reply(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            if (mClient != null) mClient.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "client gone", e);
        }
    }

    private void startCheck() {
        mStatus = UpdateStatus.CheckUpdate;
        int gpuType = mGpuType;
        new Thread(() -> {
            GameStatus result = check(gpuType);
            mStatus = UpdateStatus.Undefined;
            Bundle data = new Bundle();
            data.putString("status", result.name());
            reply(5, data);
        }, "update-check").start();
    }

    private GameStatus check(int gpuType) {
        try {
            JSONObject manifest = readManifest();
            JSONObject apk = manifest.optJSONObject("apk");
            if (apk != null && apk.optInt("versionCode") > BuildConfig.VERSION_CODE) {
                return GameStatus.GameUpdateRequired;
            }
            return filesToFetch(manifest, gpuType, false).isEmpty() ? GameStatus.Updated : GameStatus.UpdateRequired;
        } catch (Exception e) {
            Log.w(TAG, "update check failed", e);
            return GameStatus.Unknown;
        }
    }

    private void startUpdate() {
        UpdateMode mode = mMode;
        int gpuType = mGpuType;
        boolean force = mForce;
        // Nothing set up, or a check or download still running: nothing new starts.
        if (mode == UpdateMode.Undefined || mStatus != UpdateStatus.Undefined) return;
        mStatus = mode == UpdateMode.GameUpdate ? UpdateStatus.DownloadGame : UpdateStatus.DownloadGameData;
        new Thread(() -> {
            try {
                if (mode == UpdateMode.GameUpdate) updateGame();
                else updateGameData(gpuType, force);
            } finally {
                mStatus = UpdateStatus.Undefined;
            }
        }, "update-download").start();
    }

    private void updateGameData(int gpuType, boolean force) {
        List<JSONObject> files;
        long needed = 0;
        try {
            files = filesToFetch(readManifest(), gpuType, force);
            for (JSONObject file : files) needed += file.getLong("size");
        } catch (Exception e) {
            Log.w(TAG, "manifest not read", e);
            // The manifest itself is the one file that failed.
            replyGameDataDone(1);
            return;
        }
        long free = getExternalFilesDir(null).getUsableSpace();
        if (needed > free) {
            Bundle data = new Bundle();
            data.putLong("needed", needed);
            data.putLong("free", free);
            reply(6, data);
            return;
        }
        long current = 0;
        int failed = 0;
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.get(i);
            String path = file.optString("path");
            File target = new File(getExternalFilesDir(null), path);
            long size = file.optLong("size");
            try {
                download(path, target, UpdateStatus.DownloadGameData, needed, current, i + 1, files.size());
                if (target.length() != size) throw new IOException("size " + target.length() + ", expected " + size);
            } catch (Exception e) {
                Log.w(TAG, "download failed: " + path, e);
                target.delete();
                failed++;
            }
            current += size;
        }
        replyGameDataDone(failed);
    }

    private void replyGameDataDone(int failed) {
        Bundle data = new Bundle();
        data.putBoolean("status", failed == 0);
        data.putInt("failed", failed);
        reply(1, data);
    }

    /** Ends with 2 and "status" true once the download has ended; "apkPath" is set only when it succeeded. */
    private void updateGame() {
        File apk = new File(getExternalFilesDir(null), "download/update.apk");
        Bundle data = new Bundle();
        try {
            JSONObject manifest = readManifest().getJSONObject("apk");
            download(manifest.getString("path"), apk, UpdateStatus.DownloadGame, manifest.optLong("size"), 0, 0, 0);
            data.putString("apkPath", apk.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "APK download failed", e);
            apk.delete();
        }
        data.putBoolean("status", true);
        reply(2, data);
    }

    /** Game data entries meant for this GPU type: all of them, or those missing or of another size. */
    private List<JSONObject> filesToFetch(JSONObject manifest, int gpuType, boolean all) throws JSONException {
        String gpu = eGPUType.values()[gpuType - 1].name().toLowerCase(Locale.ROOT);
        JSONArray entries = manifest.getJSONArray("files");
        List<JSONObject> files = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String entryGpu = entry.optString("gpu", "");
            if (!entryGpu.isEmpty() && !entryGpu.equals(gpu)) continue;
            File local = new File(getExternalFilesDir(null), entry.getString("path"));
            if (all || !local.isFile() || local.length() != entry.getLong("size")) files.add(entry);
        }
        return files;
    }

    private String baseUrl() {
        String url = new SharedPreferenceCore().getString(this, UPDATE_URL_KEY);
        return url != null ? url : DEFAULT_UPDATE_URL;
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + "/" + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(path + ": HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    private JSONObject readManifest() throws IOException, JSONException {
        HttpURLConnection connection = open("manifest.json");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) body.write(buffer, 0, read);
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads path to target, sending 4 with the status and byte counts as it goes: "current"
     * counts from offset within "total", or within the server's length when total is 0. File
     * counts are sent when fileCount is above 0.
     */
    private void download(String path, File target, UpdateStatus status, long total, long offset,
                          int fileIndex, int fileCount) throws IOException {
        HttpURLConnection connection = open(path);
        if (total == 0) total = connection.getContentLengthLong();
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        long done = 0;
        long lastSent = System.nanoTime();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                if (System.nanoTime() - lastSent > 250_000_000L) {
                    sendProgress(status, total, offset + done, path, fileIndex, fileCount);
                    lastSent = System.nanoTime();
                }
            }
        } finally {
            connection.disconnect();
        }
        sendProgress(status, total, offset + done, path, fileIndex, fileCount);
    }

    private void sendProgress(UpdateStatus status, long total, long current, String filename,
                              int fileIndex, int fileCount) {
        Bundle data = new Bundle();
        data.putString("status", status.name());
        data.putLong("total", total);
        data.putLong("current", current);
        data.putString("filename", filename);
        if (fileCount > 0) {
            data.putLong("currentfile", fileIndex);
            data.putLong("totalfiles", fileCount);
        }
        reply(4, data);
    }
}
