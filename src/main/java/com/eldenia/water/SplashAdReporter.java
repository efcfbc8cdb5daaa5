/*
 * Reports splash-screen ad events to the backend in two steps. check asks the ad-check client
 * whether an ad may be shown and wraps the returned event id and SDK token in an AdTicket. The
 * caller then passes that ticket to reportDisplay once the ad is shown, and to reportClick on a
 * click. Both reports start from the same base fields (user id, OAID, package name) and go through
 * EncryptedApiClient.post to separate endpoints. The ticket's event id ties the display and click
 * records together. The display result reaches the caller through ReportCallback, while the click
 * result is only logged.
 */
package com.eldenia.water;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.eldenia.water.network.AdCheckClient;
import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.RewardCalculator;
import com.eldenia.water.utils.SigmobSdkManager;
import com.windmill.sdk.models.AdInfo;

import java.util.UUID;

final class SplashAdReporter {

    private static final String TAG = "SplashAdReporter";
    /**
     * Splash type code, sent as the check type and as the "type" field of both the display and the
     * click report.
     */
    static final String TYPE_SPLASH = "2";

    interface CheckCallback {
        void onResult(boolean success, String message, AdTicket ticket);
    }

    interface ReportCallback {
        void onComplete(boolean success);
    }

    /**
     * Carries one ad impression's identity from the check to the reports; both fields are final,
     * so display and click always send the same event id.
     */
    static final class AdTicket {
        final String eventId;
        final String token;

        AdTicket(String eventId, String token) {
            // A null or empty event id from the check is replaced by a random UUID, so every
            // report still carries a non-empty event_id.
            this.eventId = eventId == null || eventId.isEmpty()
                    ? UUID.randomUUID().toString()
                    : eventId;
            // A null token becomes empty, so reportDisplay can test isEmpty without a null check
            // and then leave ad_token out.
            this.token = token == null ? "" : token;
        }
    }

    private SplashAdReporter() {
    }

    static void check(Context context, CheckCallback callback) {
        // A ticket is built even when success is false. The fixed "0" fills the slot that
        // WithdrawAdReporter.check fills with "1" or "2".
        AdCheckClient.check(
                context,
                TYPE_SPLASH,
                "0",
                (success, message, eventId, sdkToken) ->
                        callback.onResult(success, message, new AdTicket(eventId, sdkToken))
        );
    }

    static void reportDisplay(
            Context context,
            AdInfo advInfo,
            AdTicket ticket,
            ReportCallback callback
    ) {
        // A fresh session manager per call supplies both the base fields and the channel check
        // below.
        UserSessionManager sessionManager = new UserSessionManager(context);
        // money and total_score are both derived from advInfo by RewardCalculator; page_type "0"
        // matches the "0" passed in check.
        ApiRequestParams params = baseParams(context, sessionManager)
                .put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .put("type", TYPE_SPLASH)
                .put("money", RewardCalculator.calculateRewardAmount(context, advInfo))
                .put("total_score", String.valueOf(RewardCalculator.calculateTotalScore(advInfo)))
                .put("phone_model", Build.MODEL)
                .put("device_name", Build.DEVICE)
                .put("memo", "开屏广告")
                .put("event_id", ticket.eventId)
                .put("page_type", "0");
        // ad_token and channel are optional and are added only when they are non-empty.
        if (!ticket.token.isEmpty()) {
            params.put("ad_token", ticket.token);
        }
        if (!sessionManager.getChannel().isEmpty()) {
            params.put("channel", sessionManager.getChannel());
        }
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_ADD, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "Splash display report success");
                callback.onComplete(true);
            }

            @Override
            public void onFailure(Throwable e) {
                Log.w(TAG, "Splash display report failed", e);
                callback.onComplete(false);
            }
        });
    }

    static void reportClick(Context context, AdTicket ticket) {
        // With no ticket there is no event id to link the click to, so nothing is sent.
        if (ticket == null) {
            return;
        }
        ApiRequestParams params = baseParams(context, new UserSessionManager(context))
                .put("type", TYPE_SPLASH)
                .put("event_id", ticket.eventId);
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_CLICK, params, loggingCallback("click"));
    }

    private static ApiRequestParams baseParams(Context context, UserSessionManager sessionManager) {
        String userId = sessionManager.getUserId();
        // A null or empty user id is sent as "0" rather than left out, so user_id is always
        // present.
        return new ApiRequestParams()
                .put("user_id", userId == null || userId.isEmpty() ? "0" : userId)
                .put("oaid", SigmobSdkManager.getOaid(context))
                .put("packagename", context.getPackageName());
    }

    private static ApiCallback loggingCallback(String action) {
        return new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "Splash " + action + " report success");
            }

            @Override
            public void onFailure(Throwable e) {
                Log.w(TAG, "Splash " + action + " report failed", e);
            }
        };
    }
}
