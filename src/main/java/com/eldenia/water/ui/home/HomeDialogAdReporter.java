/*
 * Reports one rewarded ad from the home dialog to the backend in two steps: a reward upload, then
 * a click upload. check asks AdCheckClient whether the ad may be shown and wraps the returned
 * event id and token in an AdTicket. reportReward posts the reward and marks the ticket uploaded
 * on success. reportClick sends the click only after that upload; until then it marks the click
 * pending, and the reward's success callback sends it. The ticket's flags, changed under its own
 * lock, let the click go out at most once per ticket.
 */
package com.eldenia.water.ui.home;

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

final class HomeDialogAdReporter {
    private static final String TAG = "HomeDialogAdReporter";
    static final String TYPE_REWARD = "1";

    /**
     * Per-ad state shared between the reward and click calls, which may run on different threads.
     * Its flags are read and written while holding the ticket's monitor.
     */
    static final class AdTicket {
        final String eventId;
        final String token;
        boolean addUploaded;
        boolean clickPending;
        boolean clickReported;
        boolean rewardHandled;

        AdTicket(String eventId, String token) {
            // An absent or empty event id is replaced by a random UUID, so every report carries an
            // id. A null token becomes empty, so later checks need only isEmpty.
            this.eventId = eventId == null || eventId.isEmpty() ? UUID.randomUUID().toString() : eventId;
            this.token = token == null ? "" : token;
        }

        /**
         * The first caller gets true and every later caller false; synchronized stops two threads
         * from both claiming the reward.
         */
        synchronized boolean claimReward() {
            if (rewardHandled) return false;
            rewardHandled = true;
            return true;
        }
    }

    interface CheckCallback {
        void onResult(boolean allowed, String message, AdTicket ticket);
    }

    static void check(Context context, CheckCallback callback) {
        // Each check result gets a new ticket, so flags never carry over between ads.
        AdCheckClient.check(context, TYPE_REWARD, AdCheckClient.PAGE_HOME_DIALOG, (allowed, message, eventId, token) ->
                callback.onResult(allowed, message, new AdTicket(eventId, token)));
    }

    static String calculateReward(Context context, AdInfo info) {
        return RewardCalculator.calculateRewardAmount(context, info);
    }

    static void reportReward(Context context, AdInfo info, AdTicket ticket, String money) {
        // Without a ticket, no reward is sent.
        if (ticket == null) return;
        UserSessionManager sessionManager = new UserSessionManager(context);
        ApiRequestParams params = baseParams(context, sessionManager)
                .put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .put("type", TYPE_REWARD)
                .put("money", money)
                .put("total_score", String.valueOf(RewardCalculator.calculateTotalScore(info)))
                .put("phone_model", Build.MODEL)
                .put("device_name", Build.DEVICE)
                .put("memo", "home_dialog")
                .put("event_id", ticket.eventId)
                .put("page_type", AdCheckClient.PAGE_HOME_DIALOG);
        // ad_token and channel are added only when they are non-empty.
        if (!ticket.token.isEmpty()) params.put("ad_token", ticket.token);
        if (!sessionManager.getChannel().isEmpty()) params.put("channel", sessionManager.getChannel());
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_ADD, params, new ApiCallback() {
            @Override public void onSuccess(String response) {
                boolean click;
                // A click that arrived before the reward upload finished is sent now
                synchronized (ticket) {
                    ticket.addUploaded = true;
                    click = ticket.clickPending && !ticket.clickReported;
                    if (click) ticket.clickReported = true;
                }
                Log.d(TAG, "Home dialog reward report success");
                if (click) sendClick(context, ticket);
            }

            // On failure addUploaded stays false, so a later click for this ticket stays pending
            // and is never sent.
            @Override public void onFailure(Throwable error) {
                Log.w(TAG, "Home dialog reward report failed", error);
            }
        });
    }

    static void reportClick(Context context, AdTicket ticket) {
        if (ticket == null) return;
        synchronized (ticket) {
            // A click already sent is ignored, so duplicate calls send nothing more.
            if (ticket.clickReported) return;
            if (!ticket.addUploaded) {
                ticket.clickPending = true;
                return;
            }
            ticket.clickReported = true;
        }
        // The post runs after the lock is released, and clickReported is already set, so the
        // reward callback cannot send the same click again.
        sendClick(context, ticket);
    }

    private static void sendClick(Context context, AdTicket ticket) {
        ApiRequestParams params = baseParams(context, new UserSessionManager(context))
                .put("type", TYPE_REWARD)
                .put("event_id", ticket.eventId);
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_CLICK, params, new ApiCallback() {
            @Override public void onSuccess(String response) {
                Log.d(TAG, "Home dialog click report success");
            }

            @Override public void onFailure(Throwable error) {
                Log.w(TAG, "Home dialog click report failed", error);
            }
        });
    }

    private static ApiRequestParams baseParams(Context context, UserSessionManager sessionManager) {
        // When there is no stored user id, "0" is sent as user_id.
        String userId = sessionManager.getUserId();
        return new ApiRequestParams()
                .put("user_id", userId == null || userId.isEmpty() ? "0" : userId)
                .put("oaid", SigmobSdkManager.getOaid(context))
                .put("packagename", context.getPackageName());
    }

    private HomeDialogAdReporter() { }
}
