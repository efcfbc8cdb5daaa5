/*
 * Keeps the signed-in account's identity and server-supplied account figures in one private
 * SharedPreferences file, all stored as strings. saveLogin writes a login snapshot and sets the
 * logged-in flag, updateAccountData later merges only the keys a server payload actually contains,
 * updateMoney replaces the balance alone, and logout wipes the whole file. The getters read back
 * with the same defaults that saveLogin uses when a payload lacks a key, so a missing field and a
 * never-written field look alike to callers. loginIndexParams builds the request fields for the
 * login call that creates or finds the account.
 */
package com.eldenia.water.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.utils.OaidHelper;

import org.json.JSONObject;

public final class UserSessionManager {
    public static final String ACTION_LOGIN_CHANGED = "com.eldenia.water.action.LOGIN_CHANGED";

    private static final String PREF_NAME = "user_info";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "head_img_url";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_MONEY = "money";
    private static final String KEY_WITHDRAW_MONEY = "withdraw_money";
    private static final String KEY_WITHDRAW_NUM = "withdraw_num";
    private static final String KEY_TOTAL_WITHDRAW = "total_withdraw";
    private static final String KEY_SHARING_RATIO = "sharing_ratio";
    private static final String KEY_REWARD_MAX = "jl_max";
    private static final String KEY_INTERSTITIAL_MAX = "cp_max";

    /**
     * Opened through the application context, so every instance created anywhere in the process
     * reads and writes the same store.
     */
    private final SharedPreferences preferences;

    public UserSessionManager(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The fields of a wechat_login/index call, which creates or finds the account by openid. */
    public static ApiRequestParams loginIndexParams(Context context, String openId) {
        // Only openid and the saved oaid carry data; mobile, invite code, MAC address and
        // coordinates are always sent as empty strings.
        return new ApiRequestParams()
                .put("openid", openId)
                .put("mobile", "")
                .put("invite_code", "")
                .put("oaid", OaidHelper.getSavedOaid(context))
                .put("package_name", "com.eldenia.water")
                .put("mac_address", "")
                .put("latitude", "")
                .put("longitude", "");
    }

    /**
     * The logged-in flag is always set to true, and null identity strings are stored as "" through
     * safe.
     */
    public void saveLogin(String openId, String nickname, String avatar, JSONObject user) {
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean(KEY_LOGGED_IN, true)
                .putString(KEY_OPEN_ID, safe(openId))
                .putString(KEY_NICKNAME, safe(nickname))
                .putString(KEY_AVATAR, safe(avatar));
        // With a null user only the flag and the four identity fields are written, and any account
        // figures from an earlier login stay as they were.
        if (user != null) {
            editor.putString(KEY_USER_ID, user.optString("id", ""));
            editor.putString(KEY_TOKEN, user.optString("token", ""));
            editor.putString(KEY_CHANNEL, user.optString("channel", ""));
            // These fallbacks match the getter defaults, e.g. a payload without money stores
            // "0.00", which is also what getMoney returns when nothing was ever stored.
            editor.putString(KEY_MONEY, user.optString("money", "0.00"));
            editor.putString(KEY_WITHDRAW_MONEY, user.optString("withdraw_money", ""));
            editor.putString(KEY_WITHDRAW_NUM, user.optString("withdraw_num", ""));
            editor.putString(KEY_TOTAL_WITHDRAW, user.optString("total_withdraw", "0"));
            editor.putString(KEY_SHARING_RATIO, user.optString("sharing_ratio", "0.5"));
            // The ad limits are stored as raw strings; getRewardMax and getInterstitialMax parse
            // and validate them only when read.
            editor.putString(KEY_REWARD_MAX, user.optString("jl_max", "20"));
            editor.putString(KEY_INTERSTITIAL_MAX, user.optString("cp_max", "10"));
            String apiNickname = user.optString("user_name", "");
            // The API's user_name replaces the nickname only when the caller passed null or "",
            // e.g. nickname null with user_name "abc" stores "abc", while nickname "x" keeps "x".
            if (!apiNickname.isEmpty() && safe(nickname).isEmpty()) {
                editor.putString(KEY_NICKNAME, apiNickname);
            }
        }
        // apply writes to disk in the background, but reads through this file see the new values
        // straight away.
        editor.apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public String getNickname() {
        return preferences.getString(KEY_NICKNAME, "");
    }

    public String getOpenId() {
        return preferences.getString(KEY_OPEN_ID, "");
    }

    public String getAvatarUrl() {
        return preferences.getString(KEY_AVATAR, "");
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    public String getMoney() {
        return preferences.getString(KEY_MONEY, "0.00");
    }

    public String getChannel() {
        return preferences.getString(KEY_CHANNEL, "");
    }

    public String getWithdrawMoney() {
        return preferences.getString(KEY_WITHDRAW_MONEY, "");
    }

    public String getWithdrawNum() {
        return preferences.getString(KEY_WITHDRAW_NUM, "");
    }

    public String getTotalWithdraw() {
        return preferences.getString(KEY_TOTAL_WITHDRAW, "0");
    }

    public String getSharingRatio() {
        return preferences.getString(KEY_SHARING_RATIO, "0.5");
    }

    public int getRewardMax() {
        // A stored "0", "-3" or "abc" all fall back to 20, so callers always get a positive limit.
        return positiveInt(preferences.getString(KEY_REWARD_MAX, "20"), 20);
    }

    public int getInterstitialMax() {
        return positiveInt(preferences.getString(KEY_INTERSTITIAL_MAX, "10"), 10);
    }

    public void updateMoney(String money) {
        // A null money becomes "", not "0.00", so getMoney then returns "" instead of its default.
        preferences.edit().putString(KEY_MONEY, safe(money)).apply();
    }

    /**
     * Merges a partial server payload; it never touches the logged-in flag, openid, nickname or
     * avatar, and ignores user_name.
     */
    public void updateAccountData(JSONObject data) {
        if (data == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // The has checks keep stored values for any key the payload leaves out, e.g. data with
        // only money updates the balance and nothing else.
        if (data.has("id")) {
            editor.putString(KEY_USER_ID, data.optString("id", ""));
        }
        if (data.has("token")) {
            editor.putString(KEY_TOKEN, data.optString("token", ""));
        }
        if (data.has("channel")) {
            editor.putString(KEY_CHANNEL, data.optString("channel", ""));
        }
        if (data.has("money")) {
            editor.putString(KEY_MONEY, data.optString("money", "0.00"));
        }
        if (data.has("withdraw_money")) {
            editor.putString(KEY_WITHDRAW_MONEY, data.optString("withdraw_money", ""));
        }
        if (data.has("withdraw_num")) {
            editor.putString(KEY_WITHDRAW_NUM, data.optString("withdraw_num", ""));
        }
        if (data.has("total_withdraw")) {
            editor.putString(KEY_TOTAL_WITHDRAW, data.optString("total_withdraw", "0"));
        }
        if (data.has("sharing_ratio")) {
            editor.putString(KEY_SHARING_RATIO, data.optString("sharing_ratio", "0.5"));
        }
        if (data.has("jl_max")) {
            editor.putString(KEY_REWARD_MAX, data.optString("jl_max", "20"));
        }
        if (data.has("cp_max")) {
            editor.putString(KEY_INTERSTITIAL_MAX, data.optString("cp_max", "10"));
        }
        editor.apply();
    }

    public void logout() {
        // Clears every key in the file, including the account figures, so every getter returns its
        // default afterwards.
        preferences.edit().clear().apply();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Any parse failure, including a null or decimal string such as "2.5", returns fallback; so
     * does a parsed value of zero or below, e.g. "15" gives 15 but "0" gives fallback.
     */
    private static int positiveInt(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 ? parsed : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
