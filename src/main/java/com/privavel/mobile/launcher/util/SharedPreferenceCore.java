/*
 * Wraps one private SharedPreferences file, configlauncher, with typed setters and getters. Every
 * method first calls open with the given context, which reassigns the static preferences and
 * editor, so callers need no separate setup step. Setters store one key each and apply it; getters
 * check contains first, returning null for a missing string and zero or false for missing numbers
 * and booleans.
 */
package com.privavel.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceCore {
	private static SharedPreferences mSharedPreference;
	public static final String APP_PREFERENCES = "configlauncher";

	/**
	 * Static and shared by all instances; each open call replaces it with a fresh editor.
	 */
	private static SharedPreferences.Editor editor;

	public static void open(Context context) {
		mSharedPreference = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		editor = mSharedPreference.edit();
	}

	public void setString(Context context, String key, String value) {
		SharedPreferenceCore.open(context);
		editor.putString(key, value);
		// apply updates the in-memory values at once and writes to disk in the background, without
		// reporting failure.
		editor.apply();
	}

	public void setInt(Context context, String key, int value) {
		SharedPreferenceCore.open(context);
		editor.putInt(key, value);
		editor.apply();
	}

	public void setBoolean(Context context, String key, boolean value) {
		SharedPreferenceCore.open(context);
		editor.putBoolean(key, value);
		editor.apply();
	}

	public void setLong(Context context, String key, long value) {
		SharedPreferenceCore.open(context);
		editor.putLong(key, value);
		editor.apply();
	}

	public void setFloat(Context context, String key, float value) {
		SharedPreferenceCore.open(context);
		editor.putFloat(key, value);
		editor.apply();
	}

	public String getString(Context context, String key) {
		SharedPreferenceCore.open(context);
		// Stays null when the key is absent, so callers can tell a missing string from a stored
		// empty one.
		String value = null;
		if(mSharedPreference.contains(key)) {
			value = mSharedPreference.getString(key, "");
		}
		return value;
	}

	public int getInt(Context context, String key) {
		SharedPreferenceCore.open(context);
		int value = 0;
		if(mSharedPreference.contains(key)) {
			value = mSharedPreference.getInt(key, 0);
		}
		return value;
	}

	/** Variant with explicit default value. */
	public int getInt(Context context, String key, int defValue) {
		SharedPreferenceCore.open(context);
		return mSharedPreference.getInt(key, defValue);
	}

	public boolean getBoolean(Context context, String key) {
		SharedPreferenceCore.open(context);
		boolean value = false;
		if(mSharedPreference.contains(key)) {
			value = mSharedPreference.getBoolean(key, false);
		}
		return value;
	}

	public long getLong(Context context, String key) {
		SharedPreferenceCore.open(context);
		long value = 0;
		if(mSharedPreference.contains(key)) {
			value = mSharedPreference.getLong(key, 0);
		}
		return value;
	}

	public float getFloat(Context context, String key) {
		SharedPreferenceCore.open(context);
		float value = 0;
		if(mSharedPreference.contains(key)) {
			value = mSharedPreference.getFloat(key, 0);
		}
		return value;
	}

}
