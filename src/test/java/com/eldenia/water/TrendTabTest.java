package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.drawn;
import static com.eldenia.water.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.eldenia.water.data.WaterRepository;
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
    public void weekMonthYearPreviousWeekAndShareFollowRecords() {
        WaterRepository repository = new WaterRepository(app());
        Calendar today = Calendar.getInstance();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        repository.addDrink(today, 1000);
        repository.addDrink(today, 1500);
        repository.addDrink(weekAgo, 1000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        View trend = activity.findViewById(R.id.trend_dashboard);

        List<String> week = drawn(trend);
        assertTrue(week.toString(), week.contains("2500ml") && week.contains("+1500ml") && week.contains("1250ml"));
        assertTrue(week.toString(), week.contains("周日") && week.contains("1 天"));

        tap(trend, 191, 100);
        int month = 2500 + (weekAgo.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? 1000 : 0);
        List<String> monthTexts = drawn(trend);
        assertTrue(monthTexts.toString(), monthTexts.contains(month + "ml") && monthTexts.contains("对比上月")
                && monthTexts.contains(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月"));

        tap(trend, 307, 100);
        int year = 2500 + (weekAgo.get(Calendar.YEAR) == today.get(Calendar.YEAR) ? 1000 : 0);
        List<String> yearTexts = drawn(trend);
        assertTrue(yearTexts.toString(), yearTexts.contains(year + "ml") && yearTexts.contains("对比去年")
                && yearTexts.contains("12月"));

        tap(trend, 74, 100);
        tap(trend, 34, 143);
        List<String> previous = drawn(trend);
        assertTrue(previous.toString(), previous.contains("1000ml") && previous.contains("对比上周"));

        tap(trend, 358, 47);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("共饮水 1000 毫升，日均 142 毫升"));
    }
}
