/*
 * Handles the WeChat SDK's callback into the app and turns an authorised login into a saved
 * session through two chained encrypted posts. onCreate and onNewIntent both pass the intent to
 * the SDK, which then calls onReq or onResp. Anything that is not an auth reply just closes the
 * activity. Each failure, from a cancelled login to a bad server answer, ends in one toast and
 * finish. The only state kept is the SDK handle.
 */
package com.eldenia.water.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.eldenia.water.BuildConfig;
import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Receives WeChat's reply to the login request. An authorised reply is exchanged for the user's
 * WeChat profile (oauth), then for the app account (wechat_login/index), and the session is saved.
 * API callbacks arrive off the main thread, so every UI step is posted back.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last argument asks the SDK to check the app's signature.
        api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the reply being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An intent the SDK does not take closes the activity at once, since no callback will
        // follow to close it.
        if (!api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        // Any code other than OK, not only a user cancel, shows the cancel message.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finishWithToast("登录已取消");
            return;
        }
        // The one-time code goes to the app's server, which answers with the WeChat profile.
        ApiRequestParams params = new ApiRequestParams().put("code", ((SendAuth.Resp) resp).code);
        EncryptedApiClient.post(ApiEndpoints.WECHAT_LOGIN_OAUTH, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject profile = successData(response);
                    String openId = profile.optString("openid", "");
                    // A missing openid is thrown so that it takes the same failure path as a bad
                    // answer.
                    if (openId.isEmpty()) throw new IllegalStateException("openid 为空");
                    loginWithOpenId(openId, profile.optString("nickname", ""),
                            profile.optString("headimgurl", ""));
                } catch (Exception e) {
                    // Exceptions here go to this callback's own onFailure, so the user sees a
                    // single failure toast.
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                loginFailed(throwable);
            }
        });
    }

    /**
     * Sends the same fields as WelfareFragment.refreshAccountFromApi (loginIndexParams); the
     * request has no field for the nickname or avatar.
     */
    private void loginWithOpenId(String openId, String nickname, String avatar) {
        ApiRequestParams params = UserSessionManager.loginIndexParams(this, openId);
        EncryptedApiClient.post(ApiEndpoints.WECHAT_LOGIN_INDEX, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject user;
                try {
                    user = successData(response);
                } catch (Exception e) {
                    onFailure(e);
                    return;
                }
                runOnUiThread(() -> {
                    // Runs on the main thread. It saves the profile fields from the first call
                    // together with the account data from the second, then closes the activity.
                    new UserSessionManager(WXEntryActivity.this).saveLogin(openId, nickname, avatar, user);
                    Toast.makeText(WXEntryActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                loginFailed(throwable);
            }
        });
    }

    /**
     * Returns the answer's data object when code is 1, as the other callers test it; otherwise
     * throws with the server's msg.
     */
    private static JSONObject successData(String response) throws Exception {
        JSONObject root = new JSONObject(response);
        JSONObject data = root.optJSONObject("data");
        // A code other than 1 and a missing data object both throw. For example,
        // {"code":0,"msg":"x"} throws with message x, and an answer with no msg falls back to the
        // default text.
        if (root.optInt("code", 0) != 1 || data == null) {
            throw new IllegalStateException(root.optString("msg", "服务器返回异常"));
        }
        return data;
    }

    private void loginFailed(Throwable throwable) {
        String message = throwable.getMessage();
        // A null message falls back to a generic network text.
        finishWithToast("登录失败：" + (message == null ? "网络异常" : message));
    }

    private void finishWithToast(String message) {
        // runOnUiThread runs the action at once when already on the main thread, as on the cancel
        // path from onResp, and posts it otherwise.
        runOnUiThread(() -> {
            Toast.makeText(WXEntryActivity.this, message, Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
