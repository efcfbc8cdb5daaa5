/*
 * Fetches per-user check settings (is_check, is_vpn and two countdowns) from the server and caches
 * them in their own preferences file, under keys suffixed with the user id or with "guest" when no
 * id is stored. refresh sends the request only when privacy consent exists, stores the four
 * values, and also feeds the response data into UserSessionManager when the same user is still
 * signed in. The getters work out the suffix from the current session on every call, so after a
 * user switch they read that user's cached values or the defaults: 1 for both flags and 30 seconds
 * for both countdowns. Each refresh reports a single boolean through Callback.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;

import org.json.JSONObject;

public final class CheckNumConfigManager {
    public interface Callback {
        /**
         * Called once per refresh; true only after the response was parsed and all four values
         * were stored.
         */
        void onComplete(boolean success);
    }

    private static final String TAG = "CheckNumConfig";
    private static final String GUEST = "guest";
    private static final String PREFS = "check_num_config";
    /**
     * Each prefix is joined with the user key, e.g. "is_check_" with user id 42 gives
     * "is_check_42", and with no user gives "is_check_guest".
     */
    private static final String KEY_IS_CHECK = "is_check_";
    private static final String KEY_IS_VPN = "is_vpn_";
    private static final String KEY_COUNTDOWN = "countdown_time_";
    private static final String KEY_COUNTDOWN_HF = "countdown_hf_time_";
    /**
     * Used both when nothing is cached and when a cached or received value is zero or negative.
     */
    private static final long DEFAULT_COUNTDOWN_SECONDS = 30L;

    private CheckNumConfigManager() {
    }

    public static int getIsCheck(Context context) {
        return preferences(context).getInt(KEY_IS_CHECK + currentUserKey(context), 1);
    }

    public static int getIsVpn(Context context) {
        return preferences(context).getInt(KEY_IS_VPN + currentUserKey(context), 1);
    }

    public static long getCountdownTimeMs(Context context) {
        return getCountdownMs(context, KEY_COUNTDOWN);
    }

    public static long getCountdownHfTimeMs(Context context) {
        return getCountdownMs(context, KEY_COUNTDOWN_HF);
    }

    public static void refresh(Context context, Callback callback) {
        // Without a context or consent no request is made and the callback gets false at once.
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            complete(callback, false);
            return;
        }
        Context applicationContext = context.getApplicationContext();
        UserSessionManager sessionManager = new UserSessionManager(applicationContext);
        // The id is captured before the request. Results are stored under this id even if the
        // session changes while the request is in flight; the session itself is then left alone.
        String userId = sessionManager.getUserId();
        ApiRequestParams params = new ApiRequestParams()
                .put("user_id", TextUtils.isEmpty(userId) ? "" : userId)
                .put("oaid", OaidHelper.getSavedOaid(applicationContext))
                .put("package_name", "com.eldenia.water");
        EncryptedApiClient.post(ApiEndpoints.COLLECT_LOGIN_CHECK_NUM, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        // A response without a data object is treated as invalid: the catch below
                        // reports false and nothing is stored.
                        throw new IllegalStateException("check_num data missing");
                    }
                    int isCheck = data.optInt("is_check", 1);
                    int isVpn = data.optInt("is_vpn", 1);
                    // Values are normalized before storing, e.g. a countdown_time of 0 or -5 is
                    // stored as 30 and a huge value is capped.
                    long countdownSeconds = positiveSeconds(data.optLong("countdown_time", DEFAULT_COUNTDOWN_SECONDS));
                    long countdownHfSeconds = positiveSeconds(data.optLong("countdown_hf_time", DEFAULT_COUNTDOWN_SECONDS));
                    // Mirrors currentUserKey so the getters find these values for the same user.
                    String storedUserId = TextUtils.isEmpty(userId) ? GUEST : userId;

                    preferences(applicationContext).edit()
                            .putInt(KEY_IS_CHECK + storedUserId, isCheck)
                            .putInt(KEY_IS_VPN + storedUserId, isVpn)
                            .putLong(KEY_COUNTDOWN + storedUserId, countdownSeconds)
                            .putLong(KEY_COUNTDOWN_HF + storedUserId, countdownHfSeconds)
                            .apply();
                    // Guest responses leave the session untouched, and so does an answer for a user
                    // who has since logged out or switched. For a user, updateAccountData copies
                    // only the keys it knows from data.
                    if (!TextUtils.isEmpty(userId) && userId.equals(sessionManager.getUserId())) {
                        // For a user, updateAccountData copies only the account keys it knows from
                        // data.
                        sessionManager.updateAccountData(data);
                    }

                    Log.d(TAG, "Applied user=" + storedUserId
                            + ", is_check=" + isCheck
                            + ", is_vpn=" + isVpn
                            + ", countdown=" + countdownSeconds
                            + ", countdown_hf=" + countdownHfSeconds);
                    complete(callback, true);
                } catch (Exception e) {
                    Log.w(TAG, "Invalid check_num response", e);
                    complete(callback, false);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.w(TAG, "check_num request failed", throwable);
                complete(callback, false);
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        // A separate file from the session store, so UserSessionManager.logout does not clear the
        // cached settings.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String currentUserKey(Context context) {
        // A fresh UserSessionManager per call still reads the shared session file, so the key
        // reflects the session at the moment of reading.
        String userId = new UserSessionManager(context).getUserId();
        return TextUtils.isEmpty(userId) ? GUEST : userId;
    }

    /**
     * Normalizes again on read and converts to milliseconds, e.g. a stored 45 gives 45000 and a
     * stored 0 gives 30000.
     */
    private static long getCountdownMs(Context context, String keyPrefix) {
        long seconds = preferences(context).getLong(keyPrefix + currentUserKey(context), DEFAULT_COUNTDOWN_SECONDS);
        return positiveSeconds(seconds) * 1000L;
    }

    private static long positiveSeconds(long seconds) {
        // The cap Long.MAX_VALUE / 1000 keeps the later multiplication by 1000 within the range of
        // a long.
        return seconds > 0L ? Math.min(seconds, Long.MAX_VALUE / 1000L) : DEFAULT_COUNTDOWN_SECONDS;
    }

    private static void complete(Callback callback, boolean success) {
        // A null callback is allowed; the result is then simply dropped.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
