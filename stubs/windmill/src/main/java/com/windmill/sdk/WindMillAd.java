// Stand-in for the WindMill ad SDK (not served by any registry here): the SDK entry point.
// Initialisation never touches the network and always reports success on the main thread.
package com.windmill.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WindMillAd {

    private static final WindMillAd INSTANCE = new WindMillAd();

    public interface WindMillAdInitListener {
        void onInitSuccess();

        void onInitFailed(int errorCode, String errorMessage);
    }

    private WindMillAd() {
    }

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    /**
     * Accepted and ignored.
     */
    public void setUserGDPRConsentStatus(WindMillConsentStatus status) {
    }

    /**
     * Accepted and ignored.
     */
    public void setIsAgeRestrictedUser(WindMillUserAgeStatus status) {
    }

    public void startWithAppId(Context context, String appId, WindMillAdInitListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
