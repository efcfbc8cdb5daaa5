/*
 * Robolectric tests of the withdraw page. A logged-in phone earns money through
 * WithdrawAdReporter, then the tests check the page's tiers, balance and bottom ad slot. The first
 * test spends the balance tier by tier and ends on a refused click. The second opens the page
 * twice and checks that the bottom slot shows a banner and then a native ad, each paying 0.01
 * through an income dialog. Stub behaviour is chosen through system properties, and each test ends
 * with AppTestSupport.clearAdSettings. The package-visible static helpers let other tests drive
 * the same page.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldenia.water.utils.IncomeDialogHelper;
import com.windmill.sdk.WindMillStub;
import com.windmill.sdk.banner.WMBannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

    /**
     * The six tier buttons in display order, so index i matches entry i of the expected texts in
     * the first test; index 5 is the tier that test expects hidden.
     */
    private static final int[] OPTIONS = {R.id.btn_withdraw_030, R.id.btn_withdraw_050, R.id.btn_withdraw_100,
            R.id.btn_withdraw_200, R.id.btn_withdraw_500, R.id.btn_withdraw_1000};

    /**
     * System properties last for the whole JVM, so a stub setting left by one test would otherwise
     * reach the next.
     */
    @After
    public void clearStubSettings() {
        AppTestSupport.clearAdSettings();
    }

    @Test
    public void withdrawUsesTiersInOrderAndLowersTheServerBalance() {
        // With every ad failing, the page pays nothing, so the only money is the 0.90 earned
        // below.
        System.setProperty(WindMillStub.PROP_FAIL, "true"); // an empty bottom slot, no income dialogs
        AppTestSupport.loggedInPhone("c-withdraw");
        // 0.90 covers exactly three 0.30 withdrawals, which the loop below spends.
        earn("0.90", "提现页");
        WithdrawActivity activity = open().get();
        String[] shown = {"0.30元 剩余3次", "0.50元 剩余2次", "1.00元 剩余1次", "2.00元 剩余1次", "5.00元 剩余1次"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], option(activity, i));
            // Only the first tier starts enabled.
            assertEquals(i == 0, activity.findViewById(OPTIONS[i]).isEnabled());
        }
        assertEquals(View.GONE, activity.findViewById(OPTIONS[5]).getVisibility());
        // The balance appears only after the page's server call answers, so it is polled.
        waitUntil(() -> "0.90".equals(text(activity, R.id.tv_cash_balance)));

        // Each click takes one 0.30 withdrawal: 0.90 → 0.60 → 0.30 → 0.00, and the first tier's
        // remaining count shows 2, 1, then 0.
        for (int left = 2; left >= 0; left--) {
            activity.findViewById(R.id.btn_immediate_withdraw).performClick();
            String expected = "0.30元 剩余" + left + "次";
            waitUntil(() -> expected.equals(option(activity, 0)));
        }
        // With the first tier used up, the second unlocks and the third stays locked.
        assertTrue(activity.findViewById(OPTIONS[1]).isEnabled());
        assertFalse(activity.findViewById(OPTIONS[2]).isEnabled());
        assertTrue(ShadowLog.getLogsForTag("WithdrawTransfer").stream()
                .anyMatch(log -> log.msg.equals("微信未安装，无法拉起收款确认页面")));

        advance(15_000); // the page asks the server again after the transfer answer
        waitUntil(() -> "0.00".equals(text(activity, R.id.tv_cash_balance)));
        activity.findViewById(R.id.btn_immediate_withdraw).performClick();
        // A click on a zero balance is refused with this toast.
        waitUntil(() -> "余额不足，无法提现".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bottomSlotAlternatesBannerAndNativeAndReportsTheClickAfterTheReward() {
        AppTestSupport.loggedInPhone("c-bottom");
        ActivityController<WithdrawActivity> first = open();
        ViewGroup slot = first.get().findViewById(R.id.banner_ad_container);
        waitUntil(() -> IncomeDialogHelper.isShowing(first.get().getSupportFragmentManager()));
        assertTrue(slot.getChildAt(0) instanceof WMBannerView);
        closeIncomeDialog(first.get());
        waitUntil(() -> "0.01".equals(text(first.get(), R.id.tv_cash_balance)));
        assertEquals("0.01", text(first.get(), R.id.tv_today_estimate));
        // The click is made only after the reward report has succeeded, so the click report
        // follows it.
        waitUntil(() -> logged("add report success") == 1);
        slot.findViewWithTag(WindMillStub.PLACEHOLDER_TAG).performClick();
        waitUntil(() -> logged("click report success") == 1);
        first.pause().stop().destroy();

        System.setProperty(WindMillStub.PROP_NATIVE_EXPRESS, "false"); // drawn by the app's NativeAdRender
        ActivityController<WithdrawActivity> second = open();
        ViewGroup nativeSlot = second.get().findViewById(R.id.banner_ad_container);
        passTime(60_200); // the bottom countdown runs from the banner's display, the reload 200 ms after
        waitUntil(() -> IncomeDialogHelper.isShowing(second.get().getSupportFragmentManager()));
        TextView close = AppTestSupport.findText(nativeSlot, "×");
        assertNotNull(close);
        closeIncomeDialog(second.get());
        // 0.01 from the banner plus 0.01 from the native ad gives 0.02.
        waitUntil(() -> "0.02".equals(text(second.get(), R.id.tv_cash_balance)));
        close.performClick();
        // Tapping × hides the whole slot, not just the ad inside it.
        assertEquals(View.GONE, nativeSlot.getVisibility());
        // After one more bottom countdown the slot holds a banner again, so the two kinds
        // alternate.
        passTime(60_200);
        waitUntil(() -> nativeSlot.getChildCount() > 0 && nativeSlot.getChildAt(0) instanceof WMBannerView);
        // Only the banner was clicked, so the count stays at one across both pages.
        assertEquals(1, logged("click report success"));
    }

    /**
     * Time passing for the page: its countdowns read the wall clock (System.currentTimeMillis, which
     * Robolectric leaves real), so their stored start stamps go back; its looper runs forward.
     */
    static void passTime(long millis) {
        // Every Long in the ad prefs is treated as a start stamp and moved back by millis. For
        // example, a stamp of 1000 with millis 60200 becomes -59200, so the page sees 60.2 s more
        // elapsed. Values of other types are left as they are.
        SharedPreferences prefs = app().getSharedPreferences(WithdrawActivity.AD_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        prefs.getAll().forEach((key, value) -> {
            if (value instanceof Long) editor.putLong(key, (Long) value - millis);
        });
        // commit writes synchronously, so the shifted stamps are in place before the looper runs
        // the page's checks.
        editor.commit();
        advance(millis);
    }

    /**
     * setup() takes the activity through create, start, resume and visible before returning the
     * controller.
     */
    static ActivityController<WithdrawActivity> open() {
        return Robolectric.buildActivity(WithdrawActivity.class, new Intent(app(), WithdrawActivity.class)).setup();
    }

    /** A reward the server credits: an ad ticket and its reward report, as the app's reporter sends them. */
    static void earn(String money, String memo) {
        // A one-element array is a holder the callback lambda can write to, since a lambda can
        // only capture effectively final locals.
        WithdrawAdReporter.AdTicket[] ticket = new WithdrawAdReporter.AdTicket[1];
        WithdrawAdReporter.check(app(), WithdrawAdReporter.TYPE_BANNER, false, (ok, message, t) -> ticket[0] = t);
        waitUntil(() -> ticket[0] != null);
        // Counting before the report lets the wait below tell this report's success from earlier
        // ones.
        long before = logged("add report success");
        WithdrawAdReporter.reportReward(app(), WithdrawAdReporter.TYPE_BANNER, money, null, ticket[0], memo, false);
        waitUntil(() -> logged("add report success") > before);
    }

    /**
     * Counts the WithdrawAdReporter log lines whose message equals message exactly, covering every
     * matching line logged so far in the test.
     */
    static long logged(String message) {
        return ShadowLog.getLogsForTag("WithdrawAdReporter").stream().filter(log -> log.msg.equals(message)).count();
    }

    static void closeIncomeDialog(WithdrawActivity activity) {
        // findFragmentByTag gives null when no dialog is up under this tag, and the next line then
        // fails.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("IncomeDialogHelper");
        dialog.requireDialog().findViewById(R.id.iv_dialog_close).performClick();
        // Dismissal runs through a fragment transaction on the looper, so it is waited for.
        waitUntil(() -> !IncomeDialogHelper.isShowing(activity.getSupportFragmentManager()));
    }

    private static String option(WithdrawActivity activity, int index) {
        View option = activity.findViewById(OPTIONS[index]);
        // Joins amount and count with one space, giving strings such as "0.30元 剩余3次".
        return text(option, R.id.tv_amount) + " " + text(option, R.id.tv_count);
    }

    /**
     * A view that is not a TextView fails the cast, and a missing id fails with
     * NullPointerException.
     */
    static String text(WithdrawActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
