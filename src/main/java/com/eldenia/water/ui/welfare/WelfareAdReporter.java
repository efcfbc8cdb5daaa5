/*
 * Handles ad validation and reporting for the welfare page. check gets an event id and token
 * through AdCheckClient and wraps them in an AdTicket. reportReward uploads an "add" record with
 * reward, device and session fields. reportClick sends a click record only after that upload has
 * succeeded; a click that comes earlier is deferred and sent from the upload's success callback.
 * All ticket flags are read and changed while holding the ticket's monitor, so each ticket sends
 * at most one click.
 */
package com.eldenia.water.ui.welfare;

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

final class WelfareAdReporter {

    static final String TYPE_REWARD = "1";
    static final String TYPE_INTERSTITIAL = "3";
    static final String TYPE_BANNER = "4";
    static final String TYPE_NATIVE = "5";

    interface CheckCallback {
        void onResult(boolean valid, String message, AdTicket ticket);
    }

    /**
     * Per-ad state shared between the reward and click paths. Its flags must be changed only while
     * holding the ticket's monitor, which is the same one the synchronized claimReward uses.
     */
    static final class AdTicket {
        final String eventId;
        final String token;
        boolean addUploaded;
        boolean clickPending;
        boolean clickReported;
        boolean rewardHandled;

        AdTicket(String eventId, String token) {
            // A missing or empty event id is replaced with a random UUID so event_id is never
            // empty. A null token becomes "" so the isEmpty check later cannot fail.
            this.eventId = eventId == null || eventId.isEmpty() ? UUID.randomUUID().toString() : eventId;
            this.token = token == null ? "" : token;
        }

        /**
         * Returns true only on the first call, so a reward is handled at most once per ticket
         * however many callbacks fire.
         */
        synchronized boolean claimReward() {
            if (rewardHandled) return false;
            rewardHandled = true;
            return true;
        }
    }

    private WelfareAdReporter() {
    }

    static void check(Context context, String type, CheckCallback cb) {
        // A ticket is built even when the check fails, so callers must decide what to do from the
        // valid flag.
        AdCheckClient.check(context, type, "1", (success, message, eventId, token) ->
                cb.onResult(success, message, new AdTicket(eventId, token)));
    }

    static String calculateReward(Context context, AdInfo adInfo) {
        return RewardCalculator.calculateRewardAmount(context, adInfo);
    }

    /**
     * Does nothing for a null ticket. The ad token and channel are added only when they are
     * non-empty.
     */
    static void reportReward(Context context, String type, AdInfo adInfo, AdTicket ticket) {
        if (ticket == null) {
            return;
        }
        UserSessionManager session = new UserSessionManager(context);
        ApiRequestParams params = baseParams(context, session)
                .put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .put("type", type)
                .put("money", calculateReward(context, adInfo))
                .put("total_score", String.valueOf(RewardCalculator.calculateTotalScore(adInfo)))
                .put("phone_model", Build.MODEL)
                .put("device_name", Build.DEVICE)
                .put("memo", "福利页")
                .put("event_id", ticket.eventId)
                .put("page_type", "1");
        if (!ticket.token.isEmpty()) {
            params.put("ad_token", ticket.token);
        }
        if (!session.getChannel().isEmpty()) {
            params.put("channel", session.getChannel());
        }

        EncryptedApiClient.post(ApiEndpoints.AD_DATA_ADD, params, new ApiCallback() {
            @Override
            public void onSuccess(String responseJson) {
                boolean sendClick;
                // Checking and setting the flags under the lock stops a concurrent reportClick
                // from sending a duplicate click.
                synchronized (ticket) {
                    ticket.addUploaded = true;
                    // A click that arrived before this upload is sent now.
                    sendClick = ticket.clickPending && !ticket.clickReported;
                    if (sendClick) {
                        ticket.clickReported = true;
                    }
                }
                Log.d("WelfareAdReporter", "add report success");
                if (sendClick) {
                    WelfareAdReporter.sendClick(context, type, ticket);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // addUploaded stays false after a failure, so a deferred click for this ticket is
                // never sent.
                Log.w("WelfareAdReporter", "add report failed", t);
            }
        });
    }

    static void reportClick(Context context, String type, AdInfo adInfo, AdTicket ticket) {
        if (ticket == null) {
            return;
        }
        // There are three outcomes: a click already reported is ignored, a click before the add
        // upload is marked pending, and otherwise the click is claimed and sent outside the lock.
        synchronized (ticket) {
            if (ticket.clickReported) {
                return;
            }
            if (!ticket.addUploaded) {
                ticket.clickPending = true;
                return;
            }
            ticket.clickReported = true;
        }
        sendClick(context, type, ticket);
    }

    /**
     * Sends only the base fields plus type and event_id, and the result is only logged.
     */
    private static void sendClick(Context context, String type, AdTicket ticket) {
        ApiRequestParams params = baseParams(context, new UserSessionManager(context))
                .put("type", type)
                .put("event_id", ticket.eventId);
        EncryptedApiClient.post(ApiEndpoints.AD_DATA_CLICK, params, loggingCallback("click"));
    }

    /**
     * A missing or empty user id is sent as "0".
     */
    private static ApiRequestParams baseParams(Context context, UserSessionManager session) {
        String userId = session.getUserId();
        return new ApiRequestParams()
                .put("user_id", userId == null || userId.isEmpty() ? "0" : userId)
                .put("oaid", SigmobSdkManager.getOaid(context))
                .put("packagename", context.getPackageName());
    }

    private static ApiCallback loggingCallback(String action) {
        return new ApiCallback() {
            @Override
            public void onSuccess(String responseJson) {
                Log.d("WelfareAdReporter", action + " report success");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.w("WelfareAdReporter", action + " report failed", t);
            }
        };
    }
}
