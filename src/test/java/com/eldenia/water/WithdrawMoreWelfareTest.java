package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static com.eldenia.water.WithdrawTest.closeIncomeDialog;
import static com.eldenia.water.WithdrawTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.eldenia.water.utils.IncomeDialogHelper;
import com.windmill.sdk.WindMillStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager())); // the bottom banner's
        closeIncomeDialog(activity);
        waitUntil(() -> "0.01".equals(text(activity, R.id.tv_cash_balance)));
        View button = activity.findViewById(R.id.btn_more_welfare);

        button.performClick();
        assertEquals("广告加载中...", text(activity, R.id.btn_more_welfare));
        ViewGroup content = activity.findViewById(android.R.id.content);
        waitUntil(() -> WindMillStub.PLACEHOLDER_TAG.equals(content.getChildAt(content.getChildCount() - 1).getTag()));
        assertTrue(text(activity, R.id.btn_more_welfare).matches("00:\\d\\d后可领"));
        assertFalse(button.isEnabled());
        advance(WindMillStub.SHOW_DURATION_MS + 500);
        waitUntil(() -> IncomeDialogHelper.isShowing(activity.getSupportFragmentManager()));
        closeIncomeDialog(activity);
        waitUntil(() -> "0.02".equals(text(activity, R.id.tv_cash_balance)));
        assertEquals("0.02", text(activity, R.id.tv_today_estimate));

        WithdrawTest.passTime(30_000);
        assertEquals("更多福利", text(activity, R.id.btn_more_welfare));
        assertTrue(button.isEnabled());
        System.setProperty(WindMillStub.PROP_FAIL, "true");
        button.performClick();
        waitUntil(() -> "插屏广告加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(activity, R.id.btn_more_welfare).endsWith("后可领"));
    }
}
