/*
 * Stores int values by key in a private preferences file named "TinyDB". Writes use apply, so the
 * new value is readable at once and reaches disk in the background.
 */
package com.dralato.hobot.publicfile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small int store over SharedPreferences.
 */
public class TinyDB {
    private static final String PREFS_NAME = "TinyDB";
    private SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 when the key was never stored.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
