package com.calrorex.sensor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in SharedPreferences. init must run once at start, before any get or set.
 */
public final class AppPreference {
    private static final String PREFS_NAME = "app_preference";

    /**
     * Null until init runs, so a get or set before that throws a NullPointerException.
     */
    private static SharedPreferences preferences;

    private AppPreference() {
    }

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        // apply writes to disk in the background, but a getInt right after already sees the new
        // value in memory.
        preferences.edit().putInt(key, value).apply();
    }
}
