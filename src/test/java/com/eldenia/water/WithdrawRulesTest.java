/*
 * Covers rules behind the Withdraw page. Tiers are parsed from session account data and unlock in
 * order. The more-welfare countdown label rounds up. Each transfer answer reaches exactly one
 * TransferCallback method. An ad click reported before the reward upload is held and sent once
 * after it. The page tests build WithdrawActivity through WithdrawTest.open, and the last test
 * calls WithdrawAdReporter directly with a ticket from its check call.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static com.eldenia.water.WithdrawTest.logged;
import static com.eldenia.water.WithdrawTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.eldenia.water.user.UserSessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WithdrawRulesTest {

    @Test
    public void tiersParseFromTheSessionAndUnlockOnceTheTierBeforeIsUsedUp() throws Exception {
        // Judging by the expected labels, the invalid entry, the zero and the repeated 0.3 are
        // dropped, 0.305 shows as 0.31, a count of -1 shows as 0, and a tier with no count shows
        // 1. That leaves three tiers, so the fourth button is hidden.
        new UserSessionManager(app()).updateAccountData(new JSONObject()
                .put("id", "7").put("withdraw_money", "0.3, abc,0.305,0.3,0,2").put("withdraw_num", "-1,4"));
        WithdrawActivity activity = WithdrawTest.open().get();
        String[] shown = {"0.30元 剩余0次", "0.31元 剩余4次", "2.00元 剩余1次"};
        // The first tier has no uses left, which unlocks the second. The third stays locked while
        // the second still has 4 uses.
        boolean[] enabled = {false, true, false};
        int[] ids = {R.id.btn_withdraw_030, R.id.btn_withdraw_050, R.id.btn_withdraw_100, R.id.btn_withdraw_200};
        for (int i = 0; i < shown.length; i++) {
            View option = activity.findViewById(ids[i]);
            assertEquals(shown[i], text(option, R.id.tv_amount) + " " + text(option, R.id.tv_count));
            assertEquals(enabled[i], option.isEnabled());
        }
        assertEquals(View.GONE, activity.findViewById(ids[3]).getVisibility());
    }

    @Test
    public void moreWelfareCountdownRoundsSecondsUp() {
        ActivityController<WithdrawActivity> page = WithdrawTest.open();
        // Start times are given relative to now. -31000 puts the start 31 s ahead, leaving just
        // under 61 s, which rounds up to 01:01. 29000 ago leaves just under 1 s, which shows
        // 00:01. 30000 ago ends the countdown.
        long[] startedAgo = {-31_000, 29_000, 30_000};
        String[] label = {"01:01后可领", "00:01后可领", "更多福利"};
        for (int i = 0; i < label.length; i++) {
            app().getSharedPreferences(WithdrawActivity.AD_PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(WithdrawActivity.KEY_MORE_WELFARE_TIME, System.currentTimeMillis() - startedAgo[i]).commit();
            // Pausing and resuming makes the page recompute the label from the newly stored time.
            page.pause().resume();
            assertEquals(label[i], text(page.get(), R.id.btn_more_welfare));
            assertEquals(i == 2, page.get().findViewById(R.id.btn_more_welfare).isEnabled());
        }
    }

    @Test
    public void transferAnswerStatesReachTheirCallbacks() throws Exception {
        // The answers are written in lenient JSON that org.json accepts, with unquoted keys and
        // single quotes. A success line reads as bill then message, so the doubled space in the
        // fourth case means an empty bill. The last case reaches onError with the JSONException
        // text.
        String[][] cases = {
                {"{code:0,error_code:'SYSTEM_ERROR',msg:'x'}", "error 系统繁忙，请稍后重试（请勿更换订单号）"},
                {"{code:0,error_code:'INSUFFICIENT_BALANCE'}", "error 商户余额不足，请联系客服"},
                {"{code:0,msg:'额度不足'}", "error 额度不足"},
                {"{code:1,msg:'已提交'}", "success  已提交"},
                {"{code:1,data:{state:'SUCCESS',error_code:'SYSTEM_ERROR'}}", "error 系统繁忙，请稍后重试（请勿更换订单号）"},
                {"{code:1,data:{state:'WAIT_USER_CONFIRM'}}", "error 缺少收款确认信息"},
                {"{code:1,data:{state:'WAIT_USER_CONFIRM',package_info:'pk'}}", "confirm pk"},
                {"{code:1,data:{state:'ACCEPTED',transfer_bill_no:'b1'}}", "success b1 转账已受理，正在处理中"},
                {"{code:1,msg:'到账',data:{state:'SUCCESS',transfer_bill_no:'b2'}}", "success b2 到账"},
                {"{code:1,data:{state:'FAILED',fail_reason:'账户异常'}}", "error 账户异常"},
                {"{code:1,data:{state:'FAIL'}}", "error 转账失败"},
                {"{code:1,data:{state:'CANCELLED',transfer_bill_no:'b4'}}", "error 转账失败"},
                {"{code:1,data:{state:'PROCESSING',transfer_bill_no:'b3'}}", "success b3 转账申请已提交"},
                {"{msg:'no code'}", "error 处理转账响应异常: No value for code"},
        };
        for (String[] c : cases) {
            List<String> got = new ArrayList<>();
            WithdrawTransferManager.handleTransferResponse(app(), new JSONObject(c[0]),
                    new WithdrawTransferManager.TransferCallback() {
                        @Override public void onSuccess(String bill, String message) { got.add("success " + bill + " " + message); }
                        @Override public void onUserConfirmRequired(String packageInfo) { got.add("confirm " + packageInfo); }
                        @Override public void onError(String message) { got.add("error " + message); }
                    });
            // Comparing whole lists also catches a callback that fires twice or not at all.
            assertEquals(c[0], List.of(c[1]), got);
        }
    }

    @Test
    public void aClickBeforeTheRewardUploadIsSentOnceAfterIt() {
        AppTestSupport.loggedInPhone("c-click");
        WithdrawAdReporter.AdTicket[] ticket = new WithdrawAdReporter.AdTicket[1];
        // The check callback's third argument is the ticket that later click and reward reports
        // share.
        WithdrawAdReporter.check(app(), WithdrawAdReporter.TYPE_NATIVE, false, (ok, message, t) -> ticket[0] = t);
        waitUntil(() -> ticket[0] != null);
        // One click goes before the reward report and one after. Only one click report may
        // succeed, and its log line must follow the reward's add report.
        WithdrawAdReporter.reportClick(app(), WithdrawAdReporter.TYPE_NATIVE, null, ticket[0]);
        WithdrawAdReporter.reportReward(app(), WithdrawAdReporter.TYPE_NATIVE, "0.01", null, ticket[0], "提现页", false);
        WithdrawAdReporter.reportClick(app(), WithdrawAdReporter.TYPE_NATIVE, null, ticket[0]);
        waitUntil(() -> logged("click report success") == 1);
        List<String> order = new ArrayList<>();
        ShadowLog.getLogsForTag("WithdrawAdReporter").forEach(log -> order.add(log.msg));
        assertTrue(order.toString(), order.indexOf("add report success") < order.indexOf("click report success"));
        // The extra round trip gives any second click report time to appear before the count is
        // checked.
        WithdrawTest.earn("0.01", "提现页"); // one more round trip: no second click came meanwhile
        assertEquals(1, logged("click report success"));
    }
}
