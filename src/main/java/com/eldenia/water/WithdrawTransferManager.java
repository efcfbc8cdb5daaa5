/*
 * Turns a server transfer response into one of three callback outcomes, and opens WeChat so the
 * user can confirm a merchant transfer. handleTransferResponse checks the top-level code and
 * error_code first, then the state inside data. The WAIT_USER_CONFIRM state hands package_info to
 * onUserConfirmRequired, and the caller can pass it to launchWeChatConfirmPage. That method tries
 * an open-business-view request first. It falls back to a PayReq, then to opening the app by URI,
 * when the installed app's API level is below the threshold or a request is not sent.
 */
package com.eldenia.water;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.json.JSONObject;

final class WithdrawTransferManager {
    private static final String TAG = "WithdrawTransfer";

    /**
     * Each path through handleTransferResponse ends in one of these methods.
     */
    interface TransferCallback {
        void onSuccess(String transferBillNo, String message);
        void onUserConfirmRequired(String packageInfo);
        void onError(String message);
    }

    private WithdrawTransferManager() {}

    static void handleTransferResponse(Context context, JSONObject response, TransferCallback callback) {
        try {
            int code = response.getInt("code");
            // Any code other than 1 is a failure; two error codes map to fixed messages, and the
            // rest use msg or a default.
            if (code != 1) {
                String errorCode = response.optString("error_code", "");
                if ("SYSTEM_ERROR".equals(errorCode)) {
                    callback.onError("系统繁忙，请稍后重试（请勿更换订单号）");
                } else if ("INSUFFICIENT_BALANCE".equals(errorCode)) {
                    callback.onError("商户余额不足，请联系客服");
                } else {
                    callback.onError(response.optString("msg", "转账失败"));
                }
                return;
            }

            String successMsg = response.optString("msg", "转账申请已提交");
            JSONObject data = response.optJSONObject("data");
            // Success without a data object reports an empty bill number.
            if (data == null) {
                callback.onSuccess("", successMsg);
                return;
            }

            String state = data.optString("state", "");
            String transferBillNo = data.optString("transfer_bill_no", "");
            String packageInfo = data.optString("package_info", "");
            String errorCode = data.optString("error_code", "");

            Log.d(TAG, "转账响应 state=" + state + ", transferBillNo=" + transferBillNo + ", errorCode=" + errorCode);

            // A SYSTEM_ERROR inside data takes precedence over any state.
            if ("SYSTEM_ERROR".equals(errorCode)) {
                callback.onError("系统繁忙，请稍后重试（请勿更换订单号）");
                return;
            }

            // Example: state WAIT_USER_CONFIRM with package_info present calls
            // onUserConfirmRequired; with package_info missing, it calls onError instead.
            if ("WAIT_USER_CONFIRM".equals(state)) {
                if (packageInfo.isEmpty()) {
                    callback.onError("缺少收款确认信息");
                    return;
                }
                callback.onUserConfirmRequired(packageInfo);
            } else if ("ACCEPTED".equals(state)) {
                callback.onSuccess(transferBillNo, "转账已受理，正在处理中");
            } else if ("SUCCESS".equals(state)) {
                callback.onSuccess(transferBillNo, successMsg);
            } else if ("FAILED".equals(state) || "FAIL".equals(state)
                    || "CANCELING".equals(state) || "CANCELLED".equals(state)) {
                callback.onError(data.optString("fail_reason", "转账失败"));
            } else {
                // Unknown or empty states are treated as success with the server's msg.
                callback.onSuccess(transferBillNo, successMsg);
            }
        } catch (Exception e) {
            // A missing or non-integer code makes getInt throw, and the call ends here as onError
            // with the exception text.
            Log.e(TAG, "处理转账响应异常", e);
            callback.onError("处理转账响应异常: " + e.getMessage());
        }
    }

    /**
     * Returns silently when WeChat is not installed, and failures are only logged, so the caller
     * gets no result signal.
     */
    static void launchWeChatConfirmPage(Context context, String packageInfo) {
        try {
            String appId = "YOUR_WECHAT_APP_ID";
            IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
            if (!api.isWXAppInstalled()) {
                Log.e(TAG, "微信未安装，无法拉起收款确认页面");
                return;
            }

            // The business-view request is used only when the installed app reports an API level
            // at or above this threshold; packageInfo is URL-encoded because it goes into a query
            // string.
            if (api.getWXAppSupportAPI() >= 620889344) {
                WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
                req.businessType = "requestMerchantTransfer";
                String mchId = "YOUR_MCH_ID";
                req.query = "mchId=" + mchId + "&appId=" + appId
                        + "&package=" + URLEncoder.encode(packageInfo, "UTF-8");
                // sendReq returning true ends the flow; false falls through to the payment
                // fallback.
                if (api.sendReq(req)) {
                    return;
                }
            }

            launchPaymentFallback(context, packageInfo, api);
        } catch (Exception e) {
            Log.e(TAG, "拉起微信商家转账确认页面失败", e);
        }
    }

    /**
     * Second and third tries: a PayReq that carries packageInfo as its prepay id, then, if that is
     * not sent, an intent for the WeChat package that starts only when something resolves it.
     */
    private static void launchPaymentFallback(Context context, String packageInfo, IWXAPI api) {
        try {
            String appId = "YOUR_WECHAT_APP_ID";
            PayReq payReq = new PayReq();
            payReq.appId = appId;
            payReq.partnerId = "YOUR_MCH_ID";
            payReq.prepayId = packageInfo;
            payReq.packageValue = "Sign=WXPay";
            // Nonce and timestamp come from the same clock, in milliseconds and seconds
            // respectively.
            payReq.nonceStr = String.valueOf(System.currentTimeMillis());
            payReq.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            payReq.sign = "";

            if (api.sendReq(payReq)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
            intent.setPackage("com.tencent.mm");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "微信支付备用方案失败", e);
        }
    }
}
