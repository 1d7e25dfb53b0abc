package com.privavel.mobile.launcher.util;

import android.content.Context;
import android.util.Log;

import org.ini4j.Wini;

import java.io.File;
import java.io.IOException;

/**
 * The game's config files are written only when absent (settings.ini by connectToServer or
 * setNickname, gta_sa.set by installDefaultGameSettings), so a broken one is removed here to be
 * written afresh.
 */
public final class ConfigValidator {
    private static final String TAG = "ConfigValidator";

    private ConfigValidator() {}

    public static void validateConfigFiles(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) return;
        File settings = new File(root, "SAMP/settings.ini");
        if (settings.exists() && (settings.length() == 0 || !isReadableIni(settings))) remove(settings);
        File gameSettings = new File(root, "gta_sa.set");
        if (gameSettings.exists() && gameSettings.length() == 0) remove(gameSettings);
    }

    private static boolean isReadableIni(File file) {
        try {
            new Wini(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void remove(File file) {
        Log.w(TAG, "broken config file removed: " + file);
        file.delete();
    }
}
