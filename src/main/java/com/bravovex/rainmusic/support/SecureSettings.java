package com.bravovex.rainmusic.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's preferences, one instance per process
 */
public class SecureSettings {

    private static final String KEY_INTERSTITIAL_BLOCKED = "interstitial_blocked";

    private static SecureSettings instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private SecureSettings(Context appContext) {
        this.appContext = appContext;
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static synchronized SecureSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (e.g. a fresh test run in the same process) gets its own settings
        if (instance == null || instance.appContext != appContext) {
            instance = new SecureSettings(appContext);
        }
        return instance;
    }

    /**
     * @return true when interstitials must not be shown; false until set
     */
    public boolean isInterstitialBlocked() {
        return preferences.getBoolean(KEY_INTERSTITIAL_BLOCKED, false);
    }
}
