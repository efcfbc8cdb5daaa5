/*
 * Asks the server whether an ad slot may be shown and reports the answer through the Callback.
 * check needs a logged-in user id, then fetches the OAID, then posts the user id, OAID, package
 * name, ad type and page type to the CHECK_INDEX endpoint through EncryptedApiClient. It turns the
 * JSON reply into an availability flag, a message, an event id and an ad token. A null context or
 * callback returns without reporting. Every other failure reports unavailable with an empty event
 * id and ad token.
 */
package com.eldenia.water.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.OaidHelper;

import org.json.JSONObject;

/**
 * 广告状态校验客户端
 *
 * 独立请求 Server 端 check/index 接口，用于判断当前广告位是否可用。可被不同业务页面复用。
 */
public final class AdCheckClient {

    private static final String TAG = "AdCheckClient";
    /**
     * Values callers pass as pageType. They are sent unchanged as page_type.
     */
    public static final String PAGE_NONE = "0";
    public static final String PAGE_RED_PACKET = "1";
    public static final String PAGE_LOTTERY = "2";
    public static final String PAGE_HOME_DIALOG = "3";

    private AdCheckClient() {
    }

    public static void check(Context context, String adType, String pageType, Callback callback) {
        if (context == null || callback == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // A fresh session manager on the application context is created for every check.
        UserSessionManager userManager = new UserSessionManager(appContext);
        String userId = userManager.getUserId();
        // A user id of "0" is treated as logged out, the same as an empty one.
        if (TextUtils.isEmpty(userId) || "0".equals(userId)) {
            callback.onResult(false, "请先登录", "", "");
            return;
        }
        OaidHelper.getOaid(appContext, new OaidHelper.OaidCallback() {
            @Override
            public void onSuccess(String oaid) {
                if (TextUtils.isEmpty(oaid)) {
                    // Sends an empty OAID through this callback's own failure path, so it gets the
                    // same message as an OAID error.
                    onFailure("OAID is empty");
                    return;
                }
                ApiRequestParams params = new ApiRequestParams()
                        .put("user_id", userId)
                        .put("oaid", oaid)
                        .put("packagename", appContext.getPackageName())
                        .put("type", adType)
                        .put("page_type", pageType);
                EncryptedApiClient.post(ApiEndpoints.CHECK_INDEX, params, new ApiCallback() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            JSONObject json = new JSONObject(body);
                            JSONObject data = json.optJSONObject("data");
                            // Counts as done only when data exists and is_done equals 1.
                            boolean done = data != null && data.optInt("is_done", 0) == 1;
                            int code = json.optInt("code", 0);
                            String eventId = data == null ? "" : data.optString("event_id", "");
                            String adToken = data == null ? "" : data.optString("ad_token", "");
                            boolean tokenReady = !TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(adToken);
                            // available needs a nonzero code, not done, and both an event id and
                            // an ad token. For example, code 1, is_done 0 and both tokens set
                            // gives true. A code of 0 gives false whatever data holds.
                            boolean available = code != 0 && !done && tokenReady;
                            // The default message applies only when the reply has no msg key.
                            String msg = json.optString("msg", done ? "今日该广告次数已用完" : "");
                            // A success code with no usable token replaces any server message with
                            // the retry text.
                            if (code != 0 && !done && !tokenReady) {
                                msg = "广告校验失败，请稍后重试";
                            }
                            callback.onResult(available, msg, eventId, adToken);
                        } catch (Exception e) {
                            // Catches JSON parsing failures, such as a body that is not JSON.
                            Log.w(TAG, "Invalid check/index response", e);
                            callback.onResult(false, "广告校验失败，请稍后重试", "", "");
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.w(TAG, "check/index failed", throwable);
                        callback.onResult(false, "广告校验失败，请稍后重试", "", "");
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                Log.w(TAG, "OAID unavailable: " + message);
                callback.onResult(false, "设备标识获取失败，请稍后重试", "", "");
            }
        });
    }

    /**
     * eventId and adToken are empty strings on every failure path shown here.
     */
    public interface Callback {
        void onResult(boolean available, String message, String eventId, String adToken);
    }
}
