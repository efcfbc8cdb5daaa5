/*
 * Application entry point that installs the error report handler on every start. Only after
 * privacy consent has been granted does it initialize the encrypted API client, upload any saved
 * error report and start fetching the OAID.
 */
package com.eldenia.water;

import android.app.Application;
import android.util.Log;

import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.utils.ErrorReportManager;
import com.eldenia.water.utils.OaidHelper;
import com.eldenia.water.utils.PrivacyConsentManager;

public final class WaterApplication extends Application {

    private static final String TAG = "WaterApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorReportManager.install(this);
        if (PrivacyConsentManager.hasConsent(this)) {
            EncryptedApiClient.initializeAfterPrivacyConsent(this);
            // Placed after client initialization, so the pending report is uploaded through an
            // initialized client.
            ErrorReportManager.uploadPendingReport(this);
            preloadOaid();
        }
    }

    private void preloadOaid() {
        OaidHelper.getOaid(this, new OaidHelper.OaidCallback() {
            @Override
            public void onSuccess(String oaid) {
                // Logs only the source the OAID was saved from, never the OAID value itself.
                Log.d(TAG, "OAID obtained from " + OaidHelper.getSavedOaidSource(WaterApplication.this));
            }

            @Override
            public void onFailure(String message) {
                Log.w(TAG, "OAID acquisition failed: " + message);
            }
        });
    }
}
