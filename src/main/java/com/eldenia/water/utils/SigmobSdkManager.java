/*
 * Starts the ad SDK once privacy consent exists, after an OAID lookup has finished either way.
 * initializing blocks repeat calls while the lookup or the SDK start is running, and initialized
 * blocks them after a successful start. A failed start clears only initializing, so a later call
 * can try again. Flag changes happen under the class lock, which the synchronized static methods
 * and the init listener share.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillConsentStatus;
import com.windmill.sdk.WindMillUserAgeStatus;

public final class SigmobSdkManager {

    private static final String TAG = "SigmobSdkManager";
    private static boolean initializing;
    private static boolean initialized;

    private SigmobSdkManager() {
    }

    /**
     * Without consent it returns before setting initializing, so it can run again once consent is
     * granted.
     */
    public static synchronized void initializeAfterPrivacyConsent(@Nullable Context context) {
        if (context == null || initializing || initialized) return;
        Context appContext = context.getApplicationContext();
        if (!PrivacyConsentManager.hasConsent(appContext)) {
            Log.d(TAG, "Skip SDK initialization before privacy consent");
            return;
        }
        initializing = true;
        // The SDK is started on both outcomes; a successful lookup has already been stored by
        // OaidHelper before onSuccess runs.
        OaidHelper.getOaid(appContext, new OaidHelper.OaidCallback() {
            @Override
            public void onSuccess(@NonNull String oaid) {
                Log.d(TAG, "OAID obtained from " + OaidHelper.getSavedOaidSource(appContext));
                startSdk(appContext);
            }

            @Override
            public void onFailure(@NonNull String reason) {
                Log.w(TAG, "OAID acquisition failed: " + reason);
                startSdk(appContext);
            }
        });
    }

    private static void startSdk(@NonNull Context context) {
        WindMillAd windMillAd = WindMillAd.sharedAds();
        windMillAd.setUserGDPRConsentStatus(WindMillConsentStatus.ACCEPT);
        windMillAd.setIsAgeRestrictedUser(WindMillUserAgeStatus.WindAgeRestrictedStatusNO);

        windMillAd.startWithAppId(context, "YOUR_SIGMOB_APP_ID", new WindMillAd.WindMillAdInitListener() {
            @Override public void onInitSuccess() {
                synchronized (SigmobSdkManager.class) {
                    initializing = false;
                    initialized = true;
                }
                Log.d(TAG, "Sigmob SDK initialized");
            }

            // initialized stays false here, so the next initializeAfterPrivacyConsent call starts
            // over from the OAID lookup.
            @Override public void onInitFailed(int errorCode, String errorMessage) {
                synchronized (SigmobSdkManager.class) {
                    initializing = false;
                }
                Log.e(TAG, "Sigmob SDK initialization failed: " + errorCode + ", " + errorMessage);
            }
        });
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads only the cached value and never starts a lookup; returns empty without consent or when
     * no valid value is cached.
     */
    @Nullable
    public static String getOaid(@Nullable Context context) {
        return OaidHelper.getSavedOaid(context);
    }
}
