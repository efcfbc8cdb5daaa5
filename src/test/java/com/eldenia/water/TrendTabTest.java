/*
 * Checks the trend dashboard in MainActivity's notifications tab against saved records, and the
 * daily average the dashboard computes when its anchor time is late in the day. The first test
 * saves drinks through WaterRepository, switches the bottom navigation tab, idles the main looper,
 * then reads the strings the dashboard drew. The second test builds a TrendDashboardView directly,
 * feeds it through setWeekData and reads its content description.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.drawn;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.eldenia.water.data.WaterRepository;
import com.eldenia.water.ui.notifications.TrendDashboardView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrendTabTest {

    @Test
    public void weekViewFollowsRecords() {
        WaterRepository repository = new WaterRepository(app());
        Calendar today = Calendar.getInstance();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        // Today totals 1000 + 1500 = 2500 ml and the day a week earlier has 1000 ml, so the drawn
        // text must show 2500ml and +1500ml against the week before, along with 1250ml.
        repository.addDrink(today, 1000);
        repository.addDrink(today, 1500);
        repository.addDrink(weekAgo, 1000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        // Runs the work posted by the tab switch, so the dashboard exists and is bound before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View trend = activity.findViewById(R.id.trend_dashboard);

        List<String> week = drawn(trend);
        assertTrue(week.toString(), week.contains("2500ml") && week.contains("+1500ml") && week.contains("1250ml"));
        assertTrue(week.toString(), week.contains("周日") && week.contains("1 天"));
    }

    @Test
    public void todayCountsWhateverTheAnchorsTimeOfDay() {
        Calendar lateToday = Calendar.getInstance();
        lateToday.set(Calendar.HOUR_OF_DAY, 23);
        lateToday.set(Calendar.MINUTE, 59);
        lateToday.set(Calendar.SECOND, 59);
        // Index of today in a Sunday-first week: 0 for Sunday through 6 for Saturday.
        int today = lateToday.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int[] amounts = new int[7];
        amounts[today] = 1400;
        TrendDashboardView trend = new TrendDashboardView(app());
        trend.setWeekData(lateToday, amounts, new int[7], 0, 2400);
        String description = trend.getContentDescription().toString();
        // The average counts the days up to and including today, with integer division. On a
        // Tuesday (index 2), 1400 / 3 = 466. The 23:59:59 anchor must still count today as a whole
        // day.
        assertTrue(description, description.contains("平均每天 " + 1400 / (today + 1) + " 毫升"));
    }
}
