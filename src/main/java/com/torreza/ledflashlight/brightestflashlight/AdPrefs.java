/*
 * Static helpers that read and write one int, boolean or string at a time in a private
 * SharedPreferences file, chosen by name on each call. Each method fetches the file from the given
 * Context anew, so callers need no instance or setup. Reads return the caller's default when the
 * key is absent. Writes use apply, which updates the in-memory values at once and saves to disk in
 * the background.
 */
package com.torreza.ledflashlight.brightestflashlight;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the named SharedPreferences file.
 */
public class AdPrefs {

    private static SharedPreferences prefs(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String prefsName, String key, int defaultValue) {
        return prefs(context, prefsName).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String prefsName, String key, int value) {
        prefs(context, prefsName).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String prefsName, String key, boolean defaultValue) {
        return prefs(context, prefsName).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String prefsName, String key, boolean value) {
        prefs(context, prefsName).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String prefsName, String key, String defaultValue) {
        return prefs(context, prefsName).getString(key, defaultValue);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        prefs(context, prefsName).edit().putString(key, value).apply();
    }
}
