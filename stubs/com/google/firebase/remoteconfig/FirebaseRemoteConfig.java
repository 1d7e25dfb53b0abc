/*
 * Fetches on every call over plain HTTP on a new thread, with no minimum fetch interval or cached
 * values, and a failed fetch leaves the previous active values in place.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Remote Config, whose server this build cannot reach. fetchAndActivate
 * reads a JSON object of string values from the URL in the system property
 * {@value #SERVER_URL_PROPERTY} and makes it the active values; with no URL set, or on any
 * failure, the task fails as it would against an unreachable server. The defaults resource is
 * not read: the one shipped is empty.
 */
public final class FirebaseRemoteConfig {
    public static final String SERVER_URL_PROPERTY = "privavel.remoteconfig.url";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> mActive = new HashMap<>();
    private volatile long mFetchTimeoutSeconds = 60L;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mFetchTimeoutSeconds = settings.getFetchTimeoutInSeconds();
        return done();
    }

    /**
     * The resource id is ignored, so getString gives the empty string for any key not fetched,
     * where the library would return the default from that XML resource.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        return done();
    }

    public synchronized String getString(String key) {
        String value = mActive.get(key);
        return value != null ? value : "";
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        new Thread(() -> {
            try {
                task.setResult(activate(fetch()));
            } catch (Exception e) {
                task.setException(e);
            }
        }, "remote-config-fetch").start();
        return task;
    }

    private Map<String, String> fetch() throws Exception {
        String url = System.getProperty(SERVER_URL_PROPERTY, "");
        if (url.isEmpty()) throw new IOException("Remote Config server unreachable: " + SERVER_URL_PROPERTY + " not set");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int timeout = (int) (mFetchTimeoutSeconds * 1000L);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote Config server answered " + connection.getResponseCode());
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject json = new JSONObject(body);
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }

    private synchronized boolean activate(Map<String, String> fetched) {
        boolean changed = !fetched.equals(mActive);
        mActive.clear();
        mActive.putAll(fetched);
        return changed;
    }

    private static Task<Void> done() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
