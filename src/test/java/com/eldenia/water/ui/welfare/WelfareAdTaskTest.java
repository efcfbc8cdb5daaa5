/*
 * Robolectric tests of the Welfare tab's reward-video and interstitial tasks, using
 * WelfareCheckInTest's helpers to open the tab for a logged-in user and to take income dialogs.
 * Each test first takes the bottom banner's 0.01, so the day's total starts there. The cases are a
 * video that reaches the daily cap of twenty, and an interstitial that pays on close and starts a
 * 30 s cooldown shared by both task buttons. The third is a failed load that starts the same
 * cooldown without paying. Stub settings come from system properties reset by
 * AppTestSupport.clearAdSettings after each test.
 */
package com.eldenia.water.ui.welfare;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static com.eldenia.water.ui.welfare.WelfareCheckInTest.openWelfare;
import static com.eldenia.water.ui.welfare.WelfareCheckInTest.takeIncome;
import static com.eldenia.water.ui.welfare.WelfareCheckInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.windmill.sdk.WindMillStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The reward-video and interstitial tasks of the Welfare tab. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldenia.water.ui.welfare.WelfareFragment")
public class WelfareAdTaskTest {

    @After
    public void clearAdSettings() {
        AppTestSupport.clearAdSettings();
    }

    @Test
    public void rewardVideoPaysAndStopsAtDailyCap() {
        // Nineteen of the twenty videos were watched earlier today.
        app().getSharedPreferences("welfare_prefs", Context.MODE_PRIVATE).edit()
                .putString("counter_date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()))
                .putInt("reward_count", 19).apply();
        // The prefs above carry today's date in yyyy-MM-dd form, so the stored 19 counts for today
        // and one more video reaches 20.
        MainActivity activity = openWelfare("welfare-reward");
        takeIncome(activity); // the bottom banner's 0.01
        // With the stub's eCPM at 3000 the video pays 0.02, as asserted below.
        System.setProperty(WindMillStub.PROP_ECPM, "3000");
        TextView reward = button(activity, R.id.task_reward);
        reward.performClick();
        waitForAd(activity);
        // While the ad plays, the button already shows the 30 s cooldown.
        assertEquals("30s", reward.getText().toString());
        advance(WindMillStub.SHOW_DURATION_MS + 500);
        assertEquals("0.02元", takeIncome(activity));
        // 0.01 from the banner plus 0.02 from the video gives 0.03.
        assertEquals("0.03", text(activity, R.id.tv_welfare_today));
        assertEquals("今日进度 20/20", progress(activity, R.id.task_reward));
        assertEquals("已完成", reward.getText().toString());
        reward.performClick(); // the finished task also refuses a tap
        assertEquals("今日任务已完成", ShadowToast.getTextOfLatestToast());

        // The server credited both rewards: the app's own refresh reads the balance back.
        waitUntil(() -> ShadowLog.getLogsForTag("WelfareAdReporter").stream()
                .filter(log -> log.msg.equals("add report success")).count() == 2);
        // The two successful reports are the banner's and the video's. refresh is then called with
        // no callback, and the session's money is polled until it reads the server's 0.03.
        CheckNumConfigManager.refresh(app(), null);
        waitUntil(() -> new UserSessionManager(app()).getMoney().equals("0.03"));
    }

    @Test
    public void interstitialPaysOnCloseThenBothTasksCoolDown() {
        MainActivity activity = openWelfare("welfare-interstitial");
        takeIncome(activity);
        TextView chest = button(activity, R.id.task_interstitial);
        TextView reward = button(activity, R.id.task_reward);
        chest.performClick();
        waitForAd(activity);
        advance(WindMillStub.SHOW_DURATION_MS + 500);
        assertEquals("0.01元", takeIncome(activity));
        assertEquals("0.02", text(activity, R.id.tv_welfare_today));
        assertEquals("今日进度 1/10", progress(activity, R.id.task_interstitial));
        // The reward task shares the cooldown the interstitial started, so it is disabled as well.
        assertEquals("30s", reward.getText().toString());
        assertFalse(reward.isEnabled());

        // 31 s covers the 30 s countdown plus one redraw.
        advance(31_000); // the countdown redraws once a second
        assertEquals("开宝箱", reward.getText().toString());
        assertEquals("去开启", chest.getText().toString());
        assertTrue(chest.isEnabled());
    }

    @Test
    public void adFailureStartsCooldownWithoutPaying() {
        MainActivity activity = openWelfare("welfare-no-ad");
        takeIncome(activity);
        // Set after the banner has paid, so only the task's ad fails.
        System.setProperty(WindMillStub.PROP_FAIL, "true");
        TextView reward = button(activity, R.id.task_reward);
        reward.performClick();
        waitUntil(() -> "暂无广告，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // A failed load still starts the cooldown on both tasks.
        assertEquals("30s", reward.getText().toString());
        assertEquals("30s", button(activity, R.id.task_interstitial).getText().toString());
        assertEquals("今日进度 0/20", progress(activity, R.id.task_reward));
        // Only the banner's 0.01 was paid; the failed task added nothing.
        assertEquals("0.01", text(activity, R.id.tv_welfare_today));
    }

    /** Waits until the ad covers the screen. */
    private static void waitForAd(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad counts as shown once the last and topmost child of the content view carries the
        // placeholder tag.
        waitUntil(() -> WindMillStub.PLACEHOLDER_TAG.equals(
                content.getChildAt(content.getChildCount() - 1).getTag()));
    }

    private static TextView button(MainActivity activity, int task) {
        // Each task row holds its own button under the shared id btn_task_action, so the lookup
        // starts from the row.
        return activity.findViewById(task).findViewById(R.id.btn_task_action);
    }

    private static String progress(MainActivity activity, int task) {
        return ((TextView) activity.findViewById(task).findViewById(R.id.tv_task_progress)).getText().toString();
    }
}
