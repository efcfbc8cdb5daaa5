/*
 * Both public methods run under the class lock and call resetIfNeeded before reading, so a total
 * from an earlier day is replaced by "0.00" first. The day is the device's local calendar date,
 * formatted as yyyy-MM-dd. Totals are stored as two-decimal strings and added with BigDecimal.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 本地按天累加今日现金，跨天时清零。 */
public final class TodayCoinManager {

    private static final String PREFS = "welfare_prefs";
    private static final String KEY_TODAY_COIN_DATE = "today_coin_date";
    private static final String KEY_TODAY_MONEY = "today_money";
    /**
     * Date written by an older counter; it is consulted only while today_coin_date has never been
     * set.
     */
    private static final String KEY_LEGACY_COUNTER_DATE = "counter_date";

    private TodayCoinManager() {
    }

    @NonNull
    public static synchronized String getTodayCoins(@Nullable Context context) {
        SharedPreferences preferences = preferences(context);
        resetIfNeeded(preferences);
        return preferences.getString(KEY_TODAY_MONEY, "0.00");
    }

    @NonNull
    public static synchronized String addTodayCoins(@Nullable Context context, @Nullable String reward) {
        SharedPreferences preferences = preferences(context);
        resetIfNeeded(preferences);
        // The updated total is written with apply() and returned in the same two-decimal form.
        String updated = add(preferences.getString(KEY_TODAY_MONEY, "0.00"), reward);
        preferences.edit().putString(KEY_TODAY_MONEY, updated).apply();
        return updated;
    }

    private static SharedPreferences preferences(@Nullable Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void resetIfNeeded(SharedPreferences preferences) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String savedDate = preferences.getString(KEY_TODAY_COIN_DATE, "");
        // Same day: keep the total. Otherwise the date is written, and the total is reset unless
        // the legacy-date case below applies.
        if (today.equals(savedDate)) return;
        // 旧计数日期与今天相同时，保留已有的今日现金，只补记日期。
        if (savedDate.isEmpty() && today.equals(preferences.getString(KEY_LEGACY_COUNTER_DATE, ""))) {
            preferences.edit().putString(KEY_TODAY_COIN_DATE, today).apply();
            return;
        }
        preferences.edit()
                .putString(KEY_TODAY_COIN_DATE, today)
                .putString(KEY_TODAY_MONEY, "0.00")
                .apply();
    }

    /**
     * An unparseable stored total counts as zero; a null or non-numeric reward throws inside the
     * second try and leaves the total unchanged. Example: "1.20" plus "0.005" gives 1.205, which
     * rounds to "1.21", and "1.5" with reward "abc" gives "1.50".
     */
    @NonNull
    private static String add(String current, String reward) {
        BigDecimal currentValue;
        try {
            currentValue = new BigDecimal(current);
        } catch (Exception ignored) {
            currentValue = BigDecimal.ZERO;
        }
        try {
            return currentValue.add(new BigDecimal(reward))
                    .setScale(2, RoundingMode.HALF_UP)
                    .toPlainString();
        } catch (Exception ignored) {
            return currentValue.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
    }
}
