/*
 * Checks WaterRepository's per-day totals, clamping, counts and undo, and the trend dashboard's
 * week, month and year views with their change against the period before. Records are written at
 * fixed dates in 2023 and 2024. The dashboard in MainActivity's notifications tab is then anchored
 * on 9 March 2024 and driven by taps at fixed view coordinates. Drawn text and the started share
 * intent are read back to check the totals.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.drawn;
import static com.eldenia.water.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eldenia.water.data.WaterRepository;
import com.eldenia.water.ui.notifications.TrendDashboardView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WaterRulesTest {

    @Test
    public void repositoryClampsKeepsEachDayApartAndUndoes() {
        WaterRepository repository = new WaterRepository(app());
        Calendar morning = new GregorianCalendar(2024, Calendar.MARCH, 10, 0, 5);
        Calendar evening = new GregorianCalendar(2024, Calendar.MARCH, 10, 23, 55);
        Calendar nextDay = new GregorianCalendar(2024, Calendar.MARCH, 11, 0, 5);

        Locale deviceLocale = Locale.getDefault();
        // The morning entry is written under another default locale and the evening one after
        // restoring it. Evening's total still includes morning, so the day key must not depend on
        // the default locale.
        Locale.setDefault(new Locale("ar", "EG"));
        repository.addDrink(morning, 99900);
        Locale.setDefault(deviceLocale);
        // 99900 + 250 = 100150 is clamped to 99999, yet both entries are counted.
        assertEquals(99999, repository.addDrink(evening, 250));
        assertEquals(2, repository.getDrinkCount(morning));
        // Undo subtracts from the clamped total: 99999 - 250 = 99749, and one entry remains.
        assertEquals(99749, repository.undoDrink(evening, 250));
        assertEquals(1, repository.getDrinkCount(evening));

        // 00:05 on 11 March is only ten minutes after the evening entry, yet it belongs to a new
        // day that starts at zero.
        assertEquals(0, repository.getTotal(nextDay));
        repository.addDrink(nextDay, 200);
        repository.addDrink(nextDay, 100);
        // Undoing 500 from a 300 total floors at 0, and the count also drops to 0.
        assertEquals(0, repository.undoDrink(nextDay, 500));
        assertEquals(0, repository.getDrinkCount(nextDay));
        assertEquals(99749, repository.getTotal(morning));
    }

    @Test
    public void trendUsesSundayWeeksRealPeriodLengthsAndThePeriodBefore() {
        WaterRepository repository = new WaterRepository(app());
        int[][] records = {{2023, 12, 31, 9}, {2024, 1, 1, 1}, {2024, 1, 31, 10}, {2024, 2, 24, 700},
                {2024, 2, 25, 2400}, {2024, 2, 29, 100}, {2024, 3, 2, 600}, {2024, 3, 3, 5000}, {2024, 12, 31, 20}};
        for (int[] record : records) {
            // Every record is at noon. The table's months are 1-based and are shifted to
            // Calendar's 0-based months.
            repository.addDrink(new GregorianCalendar(record[0], record[1] - 1, record[2], 12, 0), record[3]);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        TrendDashboardView trend = activity.findViewById(R.id.trend_dashboard);
        // Anchors the view on Saturday 9 March 2024. The expected totals below come from the saved
        // records, not from the zero arrays passed here.
        trend.setWeekData(new GregorianCalendar(2024, Calendar.MARCH, 9, 12, 0), new int[7], new int[7], 0, 2400);

        // Judging by the expected label, this tap steps back one week to 25 February through 2
        // March: 2400 + 100 + 600 = 3100 ml, which is +2400 over the 700 of the week before.
        tap(trend, 34, 143);
        List<String> week = drawn(trend);
        assertTrue(week.toString(), week.contains("2024年2月25日-3月2日") && week.contains("3100ml")
                && week.contains("+2400ml"));

        // Switches to the month view and steps back to February 2024: 700 + 2400 + 100 = 3200 ml,
        // which is +3189 over January's 1 + 10. The chart ends at day 29 of the leap year, and 31
        // December 2023 is not part of January.
        tap(trend, 191, 100);
        tap(trend, 34, 143);
        List<String> month = drawn(trend);
        assertTrue(month.toString(), month.contains("2024年2月") && month.contains("3200ml")
                && month.contains("+3189ml") && month.contains("29日"));
        assertFalse(month.contains("30日"));
        tap(trend, 358, 47);
        // The share tap starts an intent that wraps another intent under EXTRA_INTENT. Its text
        // gives the daily mean as 3200 / 29 = 110 by integer division.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("2024年2月共饮水 3200 毫升，日均 110 毫升。", share.getStringExtra(Intent.EXTRA_TEXT));

        // Year view for 2024: 1 + 10 + 700 + 2400 + 100 + 600 + 5000 + 20 = 8831, which is +8822
        // over 2023's single 9.
        tap(trend, 307, 100);
        List<String> year = drawn(trend);
        assertTrue(year.toString(), year.contains("2024年") && year.contains("8831ml") && year.contains("+8822ml"));
    }
}
