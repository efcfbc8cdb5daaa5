/*
 * Drives the Withdraw page's more-welfare button, which shows a reward video or an interstitial
 * and then blocks itself behind a 30-second countdown stored under AD_PREFS. Each test logs in a
 * test account and opens the page through WithdrawTest. Most tests first close the income dialog
 * for the bottom banner's reward. While an ad shows, the view with WindMillStub's placeholder tag
 * is the last child of the content view. The After hook clears ad settings because one test sets
 * PROP_FAIL, a system property that would otherwise outlive it.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static com.eldenia.water.WithdrawTest.closeIncomeDialog;
import static com.eldenia.water.WithdrawTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.eldenia.water.utils.IncomeDialogHelper;
import com.windmill.sdk.WindMillStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WithdrawMoreWelfareTest {

    @After
    public void clearStubFailure() {
        AppTestSupport.clearAdSettings();
    }

    @Test
    public void moreWelfareAlternatesRewardAndInterstitialBehindACountdown() {
        AppTestSupport.loggedInPhone("c-more");
        WithdrawActivity activity = WithdrawTest.open().get();
        // The banner's reward opens an income dialog first. Closing it means the next dialog that
        // appears belongs to the button's ad.
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager())); // the bottom banner's
        closeIncomeDialog(activity);
        waitUntil(() -> "0.01".equals(text(activity, R.id.tv_cash_balance)));
        View button = activity.findViewById(R.id.btn_more_welfare);

        button.performClick();
        // While the ad loads, the label shows a loading text. Once the placeholder is on top, the
        // label becomes an mm:ss countdown and the button is disabled.
        assertEquals("广告加载中...", text(activity, R.id.btn_more_welfare));
        ViewGroup content = activity.findViewById(android.R.id.content);
        waitUntil(() -> WindMillStub.PLACEHOLDER_TAG.equals(content.getChildAt(content.getChildCount() - 1).getTag()));
        assertTrue(text(activity, R.id.btn_more_welfare).matches("00:\\d\\d后可领"));
        assertFalse(button.isEnabled());
        // The extra 500 ms covers the gap between the ad closing and its reward dialog.
        advance(WindMillStub.SHOW_DURATION_MS + 500);
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager()));
        closeIncomeDialog(activity);
        // The banner gave 0.01 and the video gave another 0.01, so both the balance and today's
        // estimate read 0.02.
        waitUntil(() -> "0.02".equals(text(activity, R.id.tv_cash_balance)));
        assertEquals("0.02", text(activity, R.id.tv_today_estimate));

        // After 30 s the countdown is over and the button label is restored. The next click is the
        // interstitial. With the stub set to fail, a toast reports the failure, and the label
        // still ends with the countdown suffix.
        WithdrawTest.passTime(30_000);
        assertEquals("更多福利", text(activity, R.id.btn_more_welfare));
        assertTrue(button.isEnabled());
        System.setProperty(WindMillStub.PROP_FAIL, "true");
        button.performClick();
        waitUntil(() -> "插屏广告加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(activity, R.id.btn_more_welfare).endsWith("后可领"));
    }

    @Test
    public void aRequestDuringTheCloseDelayLeavesEachAdItsOwnReward() {
        AppTestSupport.loggedInPhone("c-more-overlap");
        WithdrawActivity activity = WithdrawTest.open().get();
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager())); // the bottom banner's
        closeIncomeDialog(activity);
        // Counting success log lines tells the rewards apart: one so far, from the banner.
        waitUntil(() -> WithdrawTest.logged("add report success") == 1); // the banner's reward
        ViewGroup content = activity.findViewById(android.R.id.content);
        View button = activity.findViewById(R.id.btn_more_welfare);

        button.performClick(); // a reward video
        waitUntil(() -> adOnTop(content));
        // A video longer than the countdown: the button is free again when it closes.
        app().getSharedPreferences(WithdrawActivity.AD_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(WithdrawActivity.KEY_MORE_WELFARE_TIME, System.currentTimeMillis() - 60_000).commit();
        advance(WindMillStub.SHOW_DURATION_MS); // closed; its reward follows 500 ms later
        assertTrue(button.isEnabled());
        // The interstitial is requested and shown inside the 500 ms before the video's reward
        // arrives. Each ad must still open its own dialog, for three rewards in all with the
        // banner's.
        button.performClick(); // an interstitial, checked and shown within those 500 ms
        waitUntil(() -> adOnTop(content));
        advance(500);
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager()));
        closeIncomeDialog(activity);
        advance(WindMillStub.SHOW_DURATION_MS + 500);
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager()));
        closeIncomeDialog(activity);
        waitUntil(() -> WithdrawTest.logged("add report success") == 3);
    }

    @Test
    public void leavingWhileTheQuotaCheckRunsLoadsNoAd() {
        AppTestSupport.loggedInPhone("c-more-leave");
        ActivityController<WithdrawActivity> page = WithdrawTest.open();
        ViewGroup content = page.get().findViewById(android.R.id.content);
        SharedPreferences order = app().getSharedPreferences("lottery_benefit_ad", Context.MODE_PRIVATE);
        page.get().findViewById(R.id.btn_more_welfare).performClick();
        // The order index reaching 1 shows that the click ran and its quota check was sent.
        waitUntil(() -> order.getInt("reward_interstitial_index", 0) == 1); // the quota check is on its way
        page.pause().stop().destroy();
        WithdrawTest.earn("0.01", "later"); // later round trips: the check has answered meanwhile
        // The page was destroyed before the check answered, so no placeholder may be on top
        // afterwards.
        assertFalse(adOnTop(content));
    }

    private static boolean adOnTop(ViewGroup content) {
        // True when an ad placeholder is the topmost child of the content view, meaning an ad is
        // covering the page.
        return WindMillStub.PLACEHOLDER_TAG.equals(content.getChildAt(content.getChildCount() - 1).getTag());
    }
}
