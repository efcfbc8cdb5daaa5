/*
 * Reports rewarded, interstitial, banner and native ad events, following the same
 * check-then-report pattern as the splash reporter but with a caller-chosen type and reward
 * amount. check wraps the server's event id and SDK token in an AdTicket. reportReward posts the
 * impression to the add endpoint, and reportClick posts the click to the click endpoint. The
 * ticket's flags are read and written under the ticket's own monitor and set the order of the two
 * posts. A click that arrives before the add succeeds is parked as pending and sent from the add
 * success callback, and each ticket sends at most one click.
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

final class WithdrawAdReporter {

    private static final String TAG = "WithdrawAdReporter";

    /**
     * Type codes sent as the check type and as the report "type" field; splash uses "2" in
     * SplashAdReporter.
     */
    static final String TYPE_REWARD = "1";
    static final String TYPE_INTERSTITIAL = "3";
    static final String TYPE_BANNER = "4";
    static final String TYPE_NATIVE = "5";

    interface CheckCallback {
        void onResult(boolean success, String message, AdTicket ticket);
    }

    static final class AdTicket {
        final String eventId;
        final String token;
        /**
         * Set when a click arrives before the add report has succeeded, so the add callback can
         * send it later.
         */
        boolean clickPending;
        /**
         * Backs claimReward: once set, every later claim on this ticket returns false.
         */
        boolean rewardHandled;
        /**
         * Set once the add report succeeds; only after that does reportClick send a click
         * directly.
         */
        boolean addUploaded;
        /**
         * Set before a click is sent from either path, so a second click on the same ticket
         * returns early.
         */
        boolean clickReported;

        AdTicket(String eventId, String token) {
            this.eventId = eventId == null || eventId.isEmpty()
                    ? UUID.randomUUID().toString()
                    : eventId;
            this.token = token == null ? "" : token;
        }

        /**
         * 每个广告票据只允许领取一次奖励。
         */
        synchronized boolean claimReward() {
            // Synchronized, so when two threads claim at once exactly one of them gets true.
            if (rewardHandled) {
                return false;
            }
            rewardHandled = true;
            return true;
        }
    }

    private WithdrawAdReporter() {
    }

    static void check(Context context, String type, boolean rewardVideo, CheckCallback callback) {
        // rewardVideo selects "1" or "2", the same values reportReward sends as page_type for
        // videoAd.
        AdCheckClient.check(
                context,
                type,
                rewardVideo ? "1" : "2",
                (success, message, eventId, sdkToken) ->
                        callback.onResult(success, message, new AdTicket(eventId, sdkToken))
        );
    }

    /**
     * Delegates to RewardCalculator, the same source SplashAdReporter uses for its money field.
     */
    static String calculateReward(Context context, AdInfo advInfo) {
        return RewardCalculator.calculateRewardAmount(context, advInfo);
    }

    static double calculateTotalScore(AdInfo advInfo) {
        return RewardCalculator.calculateTotalScore(advInfo);
    }

    static void reportReward(
            Context context,
            String type,
            String rewardAmount,
            AdInfo advInfo,
            AdTicket ticket,
            String memo,
            boolean videoAd
    ) {
        if (ticket == null) {
            return;
        }
        UserSessionManager sessionManager = new UserSessionManager(context);
        // Unlike the splash report, money is the caller's rewardAmount rather than being computed
        // here, while total_score is still derived from advInfo.
        ApiRequestParams params = baseParams(context, sessionManager)
                .put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .put("type", type)
                .put("money", rewardAmount)
                .put("total_score", String.valueOf(calculateTotalScore(advInfo)))
                .put("phone_model", Build.MODEL)
                .put("device_name", Build.DEVICE)
                .put("memo", memo)
                .put("event_id", ticket.eventId)
                .put("page_type", videoAd ? "1" : "2");
        if (!ticket.token.isEmpty()) {
            params.put("ad_token", ticket.token);
        }
        if (!sessionManager.getChannel().isEmpty()) {
            params.put("channel", sessionManager.getChannel());
        }
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_ADD, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                boolean sendClick;
                // Uses the same lock as reportClick. A concurrent click therefore either sees
                // addUploaded and sends itself, or has already set clickPending and is sent from
                // here.
                synchronized (ticket) {
                    ticket.addUploaded = true;
                    sendClick = ticket.clickPending && !ticket.clickReported;
                    if (sendClick) {
                        ticket.clickReported = true;
                    }
                }
                Log.d(TAG, "add report success");
                // The click request is issued outside the lock; clickReported was already set
                // under it.
                if (sendClick) {
                    sendClick(context, type, ticket);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // On failure addUploaded stays false, so a pending click for this ticket is not
                // sent from here and later clicks stay parked.
                Log.w(TAG, "add report failed", e);
            }
        });
    }

    static void reportClick(Context context, String type, AdInfo advInfo, AdTicket ticket) {
        if (ticket == null) {
            return;
        }
        synchronized (ticket) {
            // Already sent, either from here or from the add success callback.
            if (ticket.clickReported) {
                return;
            }
            // A parked click is sent by reportReward's onSuccess.
            if (!ticket.addUploaded) {
                // 点击可能早于 add 成功回调；等 add 成功后再补发点击。
                ticket.clickPending = true;
                return;
            }
            ticket.clickReported = true;
        }
        // Sent outside the lock; because clickReported is already true, a concurrent caller
        // returns early.
        sendClick(context, type, ticket);
    }

    private static void sendClick(Context context, String type, AdTicket ticket) {
        // The click carries only the base fields plus type and event id; the event id links it to
        // the add record.
        ApiRequestParams params = baseParams(context, new UserSessionManager(context))
                .put("type", type)
                .put("event_id", ticket.eventId);
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_CLICK, params, loggingCallback("click"));
    }

    private static ApiRequestParams baseParams(Context context, UserSessionManager sessionManager) {
        String userId = sessionManager.getUserId();
        // A null or empty user id is sent as "0" so the field is always present.
        return new ApiRequestParams()
                .put("user_id", userId == null || userId.isEmpty() ? "0" : userId)
                .put("oaid", SigmobSdkManager.getOaid(context))
                .put("packagename", context.getPackageName());
    }

    private static ApiCallback loggingCallback(String action) {
        return new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, action + " report success");
            }

            @Override
            public void onFailure(Throwable e) {
                Log.w(TAG, action + " report failed", e);
            }
        };
    }
}
