/*
 * Robolectric tests of the rules behind the Welfare tab, run against the application context
 * without any activity. They cover reward rounding in RewardCalculator, how TodayCoinManager rolls
 * over a day, partial account updates in UserSessionManager, and CheckNumConfigManager's
 * countdowns. Shared preferences are written directly to set up stored dates and countdowns. Only
 * the countdown test logs in and contacts the server.
 */
package com.eldenia.water.utils;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.user.UserSessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules under the Welfare tab: reward amounts, today's income, the session, the server config. */
@RunWith(RobolectricTestRunner.class)
public class WelfareRulesTest {

    @Test
    public void rewardIsEcpmTimesSessionRatioRoundedHalfUp() throws Exception {
        UserSessionManager session = new UserSessionManager(app());
        // With the default ratio of 0.5, an eCPM of 1000 gives 1000 / 1000 × 0.5 / 100 = 0.005,
        // which rounds half up to 0.01.
        assertEquals("0.01", RewardCalculator.calculateRewardAmount(app(), "1000")); // 0.005, ratio 0.5 by default
        session.updateAccountData(new JSONObject().put("sharing_ratio", "0.6"));
        assertEquals("0.02", RewardCalculator.calculateRewardAmount(app(), "3000")); // 0.018
        // Negative or non-numeric eCPM gives 0.00 instead of throwing.
        assertEquals("0.00", RewardCalculator.calculateRewardAmount(app(), "-3000"));
        assertEquals("0.00", RewardCalculator.calculateRewardAmount(app(), "NaN"));
        // A ratio that is not a number falls back to 0.5: 3000 gives 0.015, which rounds half up
        // to 0.02.
        session.updateAccountData(new JSONObject().put("sharing_ratio", "unset"));
        assertEquals("0.02", RewardCalculator.calculateRewardAmount(app(), "3000")); // 0.015 at 0.5
        // The total score applies no ratio: 3000 gives exactly 0.03, hence the zero delta.
        assertEquals(0.03, RewardCalculator.calculateTotalScore("3000"), 0.0);
    }

    @Test
    public void todayIncomeStartsAgainOnANewDayButKeepsTheOlderCounterDate() {
        SharedPreferences welfare = app().getSharedPreferences("welfare_prefs", Context.MODE_PRIVATE);
        // today_coin_date names a past day, so the stored 1.20 must not count as today's.
        welfare.edit().putString("today_coin_date", "2024-03-01").putString("today_money", "1.20").apply();
        assertEquals("0.00", TodayCoinManager.getTodayCoins(app()));
        // Starting from 0.00, adding 0.015 rounds half up to 0.02.
        assertEquals("0.02", TodayCoinManager.addTodayCoins(app(), "0.015"));
        // An amount that is not money adds nothing, and the unchanged total is returned.
        assertEquals("0.02", TodayCoinManager.addTodayCoins(app(), "not money"));

        // Saved before today_coin_date existed: the Welfare counter's date still vouches for today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // clear() removes today_coin_date, so only counter_date, which is set to today, can vouch
        // for the stored 1.20.
        welfare.edit().clear().putString("counter_date", today).putString("today_money", "1.20").apply();
        // 1.20 + 0.015 = 1.215, which rounds half up to 1.22.
        assertEquals("1.22", TodayCoinManager.addTodayCoins(app(), "0.015"));
    }

    @Test
    public void accountUpdatesChangeOnlyTheFieldsTheyCarry() throws Exception {
        UserSessionManager session = new UserSessionManager(app());
        session.saveLogin("openid-1", "小明", "", new JSONObject().put("id", "7").put("token", "t1")
                .put("money", "1.00").put("jl_max", "15").put("cp_max", "8").put("withdraw_money", "0.3,1"));
        // The update carries only money and cp_max. The id, jl_max and withdraw_money saved at
        // login must stay as they were.
        session.updateAccountData(new JSONObject().put("money", "2.50").put("cp_max", "-3"));
        assertEquals("2.50", session.getMoney());
        assertEquals("7", session.getUserId());
        assertEquals(15, session.getRewardMax());
        assertEquals(10, session.getInterstitialMax()); // not positive: the default
        assertEquals("0.3,1", session.getWithdrawMoney());
    }

    @Test
    public void serverCountdownsAreKeptPerUserAndClamped() throws Exception {
        // Consent and a login come first so that refresh has a user to fetch the config for.
        AppTestSupport.consent();
        AppTestSupport.login("rules-countdown");
        UserSessionManager session = new UserSessionManager(app());
        String userId = session.getUserId();
        // A one-element array lets the lambda record the callback's result, which a plain local
        // variable could not.
        boolean[] done = new boolean[1];
        CheckNumConfigManager.refresh(app(), ok -> done[0] = ok);
        waitUntil(() -> done[0]);
        // The stored countdown is read back in milliseconds.
        assertEquals(60_000L, CheckNumConfigManager.getCountdownHfTimeMs(app()));

        session.updateAccountData(new JSONObject().put("id", "another-user"));
        assertEquals(30_000L, CheckNumConfigManager.getCountdownHfTimeMs(app())); // nothing stored for them

        SharedPreferences config = app().getSharedPreferences("check_num_config", Context.MODE_PRIVATE);
        // Countdowns are stored under keys suffixed with the user id, so these values apply only
        // while the session's id is another-user.
        config.edit().putLong("countdown_time_another-user", 0L).putLong("countdown_hf_time_another-user", Long.MAX_VALUE).apply();
        // A stored 0 is not accepted, and the 30 s default is used instead.
        assertEquals(30_000L, CheckNumConfigManager.getCountdownTimeMs(app()));
        // Long.MAX_VALUE comes back rounded down to a whole second, 9223372036854775000, without
        // overflowing.
        assertEquals(Long.MAX_VALUE / 1000L * 1000L, CheckNumConfigManager.getCountdownHfTimeMs(app()));

        session.updateAccountData(new JSONObject().put("id", userId));
        // Switching back to the first user brings back that user's stored 60 s.
        assertEquals(60_000L, CheckNumConfigManager.getCountdownHfTimeMs(app()));
    }
}
