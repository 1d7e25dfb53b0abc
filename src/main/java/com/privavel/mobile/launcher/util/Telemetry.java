/*
 * Reports device and runtime facts to Firebase. init caches an Analytics instance, then records
 * ABI, emulator signs and settings-file metadata as Crashlytics custom keys, while reportGl,
 * event, key, error and log serve the rest of the app. Analytics events go through the cached
 * sAnalytics field, so they are dropped silently until init has succeeded. Crashlytics calls fetch
 * their instance on every call. Each method that touches Firebase catches Throwable and only
 * writes a logcat warning.
 */
package com.privavel.mobile.launcher.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

/**
 * Тонкая обёртка над Firebase Analytics + Crashlytics.
 * Каждый вызов обёрнут в try/catch:
 * телеметрия никогда не должна ронять приложение.
 */
public final class Telemetry {

    private static final String TAG = "Telemetry";
    /**
     * Volatile so that a value set by init on one thread is seen by event on another. It stays
     * null until getInstance succeeds.
     */
    private static volatile FirebaseAnalytics sAnalytics;

    private Telemetry() {}

    public static void init(Context context) {
        try {
            // If getInstance throws, sAnalytics stays null and the reports below still run, but
            // the abi user property and all events are skipped.
            sAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "init failed", t);
        }
        // reportAbi must run after the assignment above, because it reads sAnalytics to set the
        // user property.
        reportAbi();
        reportEmulator();
        reportSettingsFiles(context);
    }

    /**
     * Признаки эмуляции по полям Build, системному свойству и системным библиотекам.
     * Результат пишется в ключ Crashlytics "emulator" ("none", если признаков нет).
     */
    private static void reportEmulator() {
        try {
            ArrayList<String> signs = new ArrayList<>();
            // The fields are joined with "|" and lowercased with the ROOT locale, so the substring
            // checks below ignore case and do not depend on the device's default locale.
            String haystack = (Build.FINGERPRINT + "|" + Build.MODEL + "|"
                    + Build.MANUFACTURER + "|" + Build.BRAND + "|"
                    + Build.DEVICE + "|" + Build.PRODUCT + "|"
                    + Build.HARDWARE).toLowerCase(java.util.Locale.ROOT);

            // Matching runs over the whole joined string, so a marker such as "bst" matches inside
            // any field containing those letters. Each rule adds at most one sign however many
            // markers hit.
            if (haystack.contains("bluestacks") || haystack.contains("bst")) signs.add("bluestacks");
            if (haystack.contains("generic") || haystack.contains("emulator")
                    || haystack.contains("goldfish") || haystack.contains("ranchu")
                    || haystack.contains("sdk_gphone") || haystack.contains("genymotion")
                    || haystack.contains("vbox")) signs.add("generic");

            // ro.kernel.qemu через SystemProperties (рефлексией)
            try {
                // SystemProperties is not in the public SDK, hence reflection. Any failure here
                // only leaves out the qemu sign and does not abort the remaining checks.
                Class<?> cls = Class.forName("android.os.SystemProperties");
                String v = (String) cls.getMethod("get", String.class, String.class)
                        .invoke(null, "ro.kernel.qemu", "");
                // The "" default makes a missing property return an empty string, and only exactly
                // "1" counts.
                if ("1".equals(v)) signs.add("qemu");
            } catch (Throwable ignored) {}

            // следы транслятора x86→arm (Houdini/ndk_translation)
            if (new File("/system/lib/libhoudini.so").exists()
                    || new File("/system/lib64/libhoudini.so").exists()
                    || new File("/system/lib64/libndk_translation.so").exists())
                signs.add("translator");

            // первый ABI устройства — x86
            String[] abis = Build.SUPPORTED_ABIS;
            // Only the primary ABI is checked: {"x86_64","arm64-v8a"} adds x86_host, while
            // {"arm64-v8a","x86"} does not.
            if (abis != null && abis.length > 0 && abis[0].startsWith("x86")) {
                signs.add("x86_host");
            }

            // For example, signs generic and qemu produce "generic,qemu".
            String result = signs.isEmpty() ? "none" : android.text.TextUtils.join(",", signs);
            key("emulator", result);
            if (!signs.isEmpty()) Log.i(TAG, "emulator signs: " + result);
        } catch (Throwable t) {
            Log.w(TAG, "emulator report failed", t);
        }
    }

    /**
     * Сканируем корень внешней папки приложения + подкаталоги первого уровня
     * и шлём короткую строку вида имя=размер@время для найденных файлов настроек.
     */
    private static void reportSettingsFiles(Context context) {
        try {
            File root = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, in which case
            // no settings_files key is written.
            if (root == null) return;
            final String[] names = {"gta_sa.set", "gtasatelem.set", "Adjustable.cfg"};
            ArrayList<File> dirs = new ArrayList<>();
            dirs.add(root);
            File[] subs = root.listFiles();
            // listFiles returns null on an I/O error, and then only the root is scanned. Deeper
            // levels are never visited.
            if (subs != null) for (File s : subs) if (s.isDirectory()) dirs.add(s);

            StringBuilder sb = new StringBuilder();
            for (File dir : dirs) {
                for (String n : names) {
                    File f = new File(dir, n);
                    if (!f.isFile()) continue;
                    if (sb.length() > 0) sb.append(';');
                    // Files in the root get their bare name, and others get a subdirectory prefix,
                    // e.g. "sub/Adjustable.cfg=512@1234".
                    String prefix = dir.equals(root) ? "" : dir.getName() + "/";
                    // lastModified is in milliseconds, so dividing by 1000 gives seconds; it is 0
                    // when the time cannot be read.
                    sb.append(prefix).append(n).append('=').append(f.length())
                            .append('@').append(f.lastModified() / 1000L);
                }
            }
            String s = sb.length() == 0 ? "none" : sb.toString();
            // The Crashlytics key is cut to 300 characters, while logcat below receives the full
            // string.
            key("settings_files", s.length() > 300 ? s.substring(0, 300) : s);
            Log.i(TAG, "settings files: " + s);
        } catch (Throwable t) {
            Log.w(TAG, "settings files report failed", t);
        }
    }

    /**
     * Сигнатура GPU из строк GL. Список расширений передаётся только количеством.
     */
    public static void reportGl(String vendor, String renderer, String version, String extensions) {
        try {
            key("gl_vendor", vendor);
            key("gpu_renderer", renderer);
            key("gl_version", version);
            if (extensions != null) {
                // The string is split on runs of whitespace after trimming, so "GL_A  GL_B GL_C "
                // gives 3. A blank string is special-cased to 0 because splitting "" yields one
                // element.
                int count = extensions.trim().isEmpty() ? 0 : extensions.trim().split("\\s+").length;
                key("gl_ext_count", count);
            }
            Log.i(TAG, "GL: " + vendor + " | " + renderer + " | " + version);
        } catch (Throwable t) {
            Log.w(TAG, "gl report failed", t);
        }
    }

    private static void reportAbi() {
        try {
            // The label comes from this process's bitness alone, not from the device ABI list
            // stored next.
            String libAbi = android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
            String list = android.text.TextUtils.join(",", Build.SUPPORTED_ABIS);
            key("abi", libAbi);
            key("device_abis", list);
            FirebaseAnalytics a = sAnalytics;
            if (a != null) a.setUserProperty("abi", libAbi);
        } catch (Throwable t) {
            Log.w(TAG, "abi report failed", t);
        }
    }

    /** Пользовательское событие. Параметры парами ключ-значение. */
    public static void event(String name) {
        event(name, (Object[]) null);
    }

    public static void event(String name, Object... kv) {
        FirebaseAnalytics a = sAnalytics;
        if (a == null) return;
        try {
            Bundle b = new Bundle();
            if (kv != null) {
                // The condition i + 1 < length drops a trailing key that has no value, e.g. ("a",
                // 1, "b") sends only a.
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    String k = String.valueOf(kv[i]);
                    Object v = kv[i + 1];
                    // Integer and Long are stored as long; other Numbers such as Short or Double
                    // are stored as double; Boolean becomes 1 or 0. A null value omits its key,
                    // and any other object becomes a string cut to 100 characters.
                    if (v instanceof Long || v instanceof Integer) b.putLong(k, ((Number) v).longValue());
                    else if (v instanceof Number) b.putDouble(k, ((Number) v).doubleValue());
                    else if (v instanceof Boolean) b.putLong(k, (Boolean) v ? 1L : 0L);
                    else if (v != null) {
                        String s = String.valueOf(v);
                        b.putString(k, s.length() > 100 ? s.substring(0, 100) : s);
                    }
                }
            }
            a.logEvent(name, b);
        } catch (Throwable t) {
            Log.w(TAG, "event failed: " + name, t);
        }
    }

    /** Метка на будущие крэш-репорты. */
    public static void key(String name, String value) {
        // A null value is replaced with "" so the key is still set and overwrites any earlier
        // value.
        try { FirebaseCrashlytics.getInstance().setCustomKey(name, value == null ? "" : value); }
        catch (Throwable t) { Log.w(TAG, "key failed: " + name, t); }
    }

    public static void key(String name, int value) {
        try { FirebaseCrashlytics.getInstance().setCustomKey(name, value); }
        catch (Throwable t) { Log.w(TAG, "key failed: " + name, t); }
    }

    /** Некритичная исключительная ситуация (не описание крэша). */
    public static void error(Throwable t) {
        try { FirebaseCrashlytics.getInstance().recordException(t); }
        catch (Throwable e) { Log.w(TAG, "error failed", e); }
    }

    /** Строка в лог Crashlytics, прикладываемый к крэш-репорту. */
    public static void log(String msg) {
        try { FirebaseCrashlytics.getInstance().log(msg); }
        catch (Throwable t) { Log.w(TAG, "log failed", t); }
    }
}
