/*
 * Static helpers that read and write the launcher settings in one private SharedPreferences file;
 * every call looks the file up again through prefs, so these helpers hold no state of their own.
 */
package com.valvidex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's settings, kept in the app's SharedPreferences.
 */
public class Preferences {

    private static final String NAME = "launcher_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
