package com.dralato.hobot.publicfile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the user agreed to the service agreement.
 */
public class SharePreference {
    private static final String PREFS_NAME = "SharePreference";
    private static final String KEY_AGREE = "Agree";
    private SharedPreferences preferences;

    private SharePreference(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new wrapper each call, over the same stored preferences, so no old context is kept.
     */
    public static SharePreference getInstance(Context context) {
        return new SharePreference(context);
    }

    public void setAgree(String agree) {
        preferences.edit().putString(KEY_AGREE, agree).apply();
    }

    /**
     * "" when nothing was stored.
     */
    public String getAgree() {
        return preferences.getString(KEY_AGREE, "");
    }
}
