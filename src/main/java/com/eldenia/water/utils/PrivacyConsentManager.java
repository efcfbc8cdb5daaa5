/*
 * Records privacy consent in the app preference file as a flag plus the policy version it was
 * given for. hasConsent needs the flag and a stored version of at least CURRENT_POLICY_VERSION;
 * grantConsent writes both in one edit.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Stores whether the user has accepted the current privacy policy version.
 */
public final class PrivacyConsentManager {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_AGREED = "privacy_agreed";
    private static final String KEY_POLICY_VERSION = "privacy_policy_version";
    /**
     * Raising this makes every consent stored for an earlier version fail hasConsent until
     * grantConsent runs again; a missing version reads as 0.
     */
    private static final int CURRENT_POLICY_VERSION = 1;

    private PrivacyConsentManager() {
    }

    public static boolean hasConsent(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_AGREED, false)
                && preferences.getInt(KEY_POLICY_VERSION, 0) >= CURRENT_POLICY_VERSION;
    }

    public static void grantConsent(@Nullable Context context) {
        if (context == null) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_AGREED, true)
                .putInt(KEY_POLICY_VERSION, CURRENT_POLICY_VERSION)
                .apply();
    }
}
