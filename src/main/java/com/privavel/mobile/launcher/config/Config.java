package com.privavel.mobile.launcher.config;

import android.app.Activity;

/**
 * Shared static holder; nothing in this class assigns it, so it stays null until other code sets
 * it.
 */
public class Config {
    // Поточна Activity, доступна іншим частинам застосунку напряму через поле.
    public static Activity currentContext;
}
