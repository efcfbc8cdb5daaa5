/*
 * Persists a water-intake log and user settings in one private SharedPreferences file, storing a
 * millilitre total and a drink count per calendar day under keys built from a yyyy-MM-dd day id.
 * Every day-changing call goes through changeTotal, which reads both values, clamps them and
 * writes them in one edit so they stay in step. Settings getters return fixed defaults until a
 * setter has run.
 */
package com.eldenia.water.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class WaterRepository {
	/**
	 * Fallback returned by getDailyGoal when no goal has been saved.
	 */
	public static final int DAILY_GOAL_ML = 2400;

	private static final String PREFS_NAME = "water_data";
	private static final String KEY_DAILY_GOAL = "daily_goal";
	private static final String KEY_REMINDER_ENABLED = "reminder_enabled";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_CUSTOM_CUP_NAME = "custom_cup_name";
	private static final String KEY_CUSTOM_CUP_AMOUNT = "custom_cup_amount";
	private static final String KEY_TOTAL_PREFIX = "total_";
	private static final String KEY_COUNT_PREFIX = "count_";

	private final SharedPreferences preferences;

	public WaterRepository(Context context) {
		// Using the application context keeps the repository from holding on to a shorter-lived
		// caller such as an activity.
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public int getTodayTotal() {
		return getTotal(Calendar.getInstance());
	}

	public int changeTodayTotal(int deltaMl) {
		// A count delta of 0 adjusts the amount without adding or removing a drink.
		return changeTotal(Calendar.getInstance(), deltaMl, 0);
	}

	public int addDrink(Calendar date, int amountMl) {
		return changeTotal(date, amountMl, 1);
	}

	public int undoDrink(Calendar date, int amountMl) {
		return changeTotal(date, -amountMl, -1);
	}

	public int getTotal(Calendar date) {
		return preferences.getInt(totalKey(date), 0);
	}

	public int getDrinkCount(Calendar date) {
		int total = getTotal(date);
		// With no stored count, a day that has a positive total reports one drink and an empty day
		// reports zero.
		return preferences.getInt(countKey(date), total > 0 ? 1 : 0);
	}

	public int getDailyGoal() {
		return preferences.getInt(KEY_DAILY_GOAL, DAILY_GOAL_ML);
	}

	public void setDailyGoal(int goalMl) {
		preferences.edit().putInt(KEY_DAILY_GOAL, goalMl).apply();
	}

	public boolean isReminderEnabled() {
		return preferences.getBoolean(KEY_REMINDER_ENABLED, false);
	}

	public void setReminderEnabled(boolean enabled) {
		preferences.edit().putBoolean(KEY_REMINDER_ENABLED, enabled).apply();
	}

	public String getUserName() {
		return preferences.getString(KEY_USER_NAME, "爱喝水的你");
	}

	public void setUserName(String userName) {
		// Trims before saving; a null name throws NullPointerException.
		preferences.edit().putString(KEY_USER_NAME, userName.trim()).apply();
	}

	public CustomCup getCustomCup() {
		String name = preferences.getString(KEY_CUSTOM_CUP_NAME, "");
		int amount = preferences.getInt(KEY_CUSTOM_CUP_AMOUNT, 0);
		// A blank name or a non-positive amount means no cup, so saving an empty name or 0 ml
		// makes this return null.
		if (name == null || name.trim().isEmpty() || amount <= 0) {
			return null;
		}
		return new CustomCup(name, amount);
	}

	public void saveCustomCup(String name, int amountMl) {
		preferences.edit()
				.putString(KEY_CUSTOM_CUP_NAME, name.trim())
				.putInt(KEY_CUSTOM_CUP_AMOUNT, amountMl)
				.apply();
	}

	private int changeTotal(Calendar date, int deltaMl, int countDelta) {
		// Clamps to 0..99999 ml: 200 ml with an undo of 300 gives 0, and 99900 plus 250 gives
		// 99999.
		int next = Math.max(0, Math.min(99999, getTotal(date) + deltaMl));
		int nextCount = Math.max(0, getDrinkCount(date) + countDelta);
		// An emptied day also clears its count, so getDrinkCount and the total agree.
		if (next == 0) {
			nextCount = 0;
		}
		preferences.edit()
				.putInt(totalKey(date), next)
				.putInt(countKey(date), nextCount)
				.apply();
		return next;
	}

	private String totalKey(Calendar date) {
		return KEY_TOTAL_PREFIX + dayId(date);
	}

	private String countKey(Calendar date) {
		return KEY_COUNT_PREFIX + dayId(date);
	}

	private String dayId(Calendar date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
	}

	public static final class CustomCup {
		public final String name;
		public final int amountMl;

		public CustomCup(String name, int amountMl) {
			this.name = name;
			this.amountMl = amountMl;
		}
	}
}
