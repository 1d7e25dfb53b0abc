package com.privavel.mobile.launcher.servers;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.privavel.mobile.R;
import com.privavel.mobile.launcher.util.SAMPServerInfo;
import com.privavel.mobile.launcher.util.Telemetry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Список серверів з Firebase Remote Config.
 * Ключ RC: server_master_list, значення — JSON {schema:1, servers:[{name,address,port,language}]}.
 *
 * <p>Якщо значення з RC відсутнє, має невідому схему або порожній список —
 * використовується вбудована копія {@link #DEFAULT_JSON}.
 *
 * <p>Телеметрія: {@code server_list_loaded{source,count}}
 * + {@code server_list_error{source=network|parse}}.
 */
public final class MasterListRepository {
    private static final String TAG = "MasterList";

    public static final String KEY = "server_master_list";

    /** Підтримувана версія схеми; інші значення відкидаються. */
    private static final int SCHEMA = 1;

    /**
     * Fetch results younger than 3600 s (one hour) are served from the local cache instead of the
     * network.
     */
    private static final long FETCH_INTERVAL_RELEASE = 3600L;
    private static final long FETCH_INTERVAL_DEV = 0L;
    private static final long FETCH_TIMEOUT_SECONDS = 10L;

    // Назва сервера обрізається до цієї довжини.
    private static final int MAX_NAME_LENGTH = 64;

    // Вбудований список на випадок, коли Remote Config не дав валідного значення.
    private static final String DEFAULT_JSON =
        "{\"schema\":1,\"servers\":["
        + "{\"name\":\"DEMO SERVER\",\"address\":\"s1.game.example\",\"port\":7771,\"language\":\"Українська\"}"
        + "]}";

    // FirebaseRemoteConfig instance — ініціалізований в init(). При фейлу
    // init sConfig залишається null, current() просто фолбекне на DEFAULT_JSON.
    private static volatile FirebaseRemoteConfig sConfig;

    private MasterListRepository() {}

    /**
     * Налаштовує Remote Config. Якщо ініціалізація кине виняток —
     * логуємо WARN і лишаємося на DEFAULT_JSON.
     */
    public static void init(Context ctx) {
        try {
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

            rc.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(FETCH_INTERVAL_RELEASE)
                    .setFetchTimeoutInSeconds(FETCH_TIMEOUT_SECONDS)
                    .build());

            // Значення за замовчуванням з R.xml.remote_config_defaults.
            rc.setDefaultsAsync(R.xml.remote_config_defaults);

            // Published only after both settings calls have been issued, so readers see either
            // null or an instance with settings and defaults requested.
            sConfig = rc;
        } catch (Throwable t) {
            Log.w(TAG, "init failed", t);
            Telemetry.error(t);
        }
    }

    /**
     * Повертає актуальний мастер-лист (з RC або вбудований).
     * Ніколи не повертає {@code null}.
     */
    public static List<SAMPServerInfo> current() {
        // raw stays null when init failed or getString threw; parse then returns null and the
        // built-in list is used with no error telemetry.
        String raw = null;
        try {
            if (sConfig != null) {
                raw = sConfig.getString(KEY);
            }
        } catch (Throwable t) {
            Log.w(TAG, "getString failed", t);
        }
        List<SAMPServerInfo> parsed = parse(raw);
        // An empty list also counts as invalid. For example, if every entry was hidden or had a
        // bad port, the list falls back to DEFAULT_JSON.
        if (parsed == null || parsed.isEmpty()) {
            // Недійсне значення — фолбек на вбудований список.
            // Телеметрію шлемо лише тоді, коли значення було непорожнім.
            if (raw != null && !raw.isEmpty()) {
                Telemetry.event("server_list_error", "source", "parse");
            }
            parsed = parse(DEFAULT_JSON);
        }
        // Covers parse(DEFAULT_JSON) returning null, so the never-null contract still holds.
        return parsed != null ? parsed : new ArrayList<>();
    }

    public interface Callback {
        void onResult(List<SAMPServerInfo> servers, String source);
    }

    /**
     * Фоновий refresh. При помилці —
     * {@code callback.onResult(current(), "cache")} (не викидаємо).
     */
    public static void refresh(Callback cb) {
        // The volatile field is read once, so the null check and the fetch use the same instance
        // even if init runs concurrently.
        FirebaseRemoteConfig rc = sConfig;
        if (rc == null) {
            // Here the callback runs synchronously on the caller's thread with source "default";
            // on the other paths it runs from the task listener.
            cb.onResult(current(), "default");
            return;
        }
        try {
            rc.fetchAndActivate().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // getResult() is true only when newly fetched values were activated; false
                    // means the already active values were kept, which is reported as "cache".
                    boolean newVal = Boolean.TRUE.equals(task.getResult());
                    String source = newVal ? "remote" : "cache";
                    List<SAMPServerInfo> servers = current();
                    Telemetry.event("server_list_loaded",
                        "source", source, "count", servers.size());
                    cb.onResult(servers, source);
                } else {
                    Log.w(TAG, "fetch failed", task.getException());
                    Telemetry.event("server_list_error", "source", "network");
                    // Помилка → показати кеш, не викидати.
                    cb.onResult(current(), "cache");
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "refresh failed", t);
            cb.onResult(current(), "cache");
        }
    }

    private static List<SAMPServerInfo> parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(json);
            // A missing schema reads as 0 and is rejected like any other unknown version.
            int schema = root.optInt("schema", 0);
            if (schema != SCHEMA) {
                Log.w(TAG, "невідома схема мастер-листа: " + schema);
                return null;
            }
            JSONArray arr = root.optJSONArray("servers");
            if (arr == null) return null;
            List<SAMPServerInfo> out = new ArrayList<>(arr.length());
            // Exceptions are caught per entry, so one broken entry does not drop the rest of the
            // list.
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject s = arr.optJSONObject(i);
                    if (s == null) continue;
                    // Записи з hidden=true пропускаються.
                    if (s.optBoolean("hidden", false)) continue;

                    String address = s.optString("address", "").trim();
                    int port = s.optInt("port", 0);
                    // Entries with no address or with a port outside 1..65535 are skipped
                    // silently.
                    if (address.isEmpty() || port < 1 || port > 65535) continue;

                    String name = sanitize(s.optString("name", ""), MAX_NAME_LENGTH);
                    // A name that is empty after sanitising becomes "address:port", e.g.
                    // "s1.game.example:7771".
                    if (name.isEmpty()) name = address + ":" + port;

                    // Мова за замовчуванням — українська.
                    String language = sanitize(
                        s.optString("language", "Українська"), 32);

                    out.add(new SAMPServerInfo(
                        0, 0, name, address, port,
                        0,
                        1000,
                        0,
                        1,
                        0,
                        language));
                } catch (Throwable per) {
                    Log.w(TAG, "пропущено битий запис #" + i, per);
                }
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "не вдалось розібрати мастер-лист", t);
            return null;
        }
    }

    /**
     * Strips control characters and trims before cutting, so a 70-character name keeps its first
     * maxLen (64) characters; null gives "".
     */
    private static String sanitize(String s, int maxLen) {
        if (s == null) return "";
        String out = s.replaceAll("[\\p{Cntrl}]", "").trim();
        if (out.length() > maxLen) out = out.substring(0, maxLen);
        return out;
    }
}
