/*
 * Robolectric test of backfilling water for a past day on the Today tab and reading it back on the
 * Trend tab. The screen is fixed at 393 by 852 dp so design coordinates land on the intended parts
 * of the custom dashboard views. Every tap is followed by 300 ms of looper time. The test picks a
 * day through the date picker and enters amounts in the backfill dialog. It checks the result
 * through the dashboard's content description and the text each tab shares.
 */
package com.eldenia.water.ui.dashboard;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.findText;
import static com.eldenia.water.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp")
public class TodayTabTest {
    private MainActivity activity;
    private BottomNavigationView navView;

    @Before
    public void openTodayTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        navView = activity.findViewById(R.id.nav_view);
        navView.setSelectedItemId(R.id.navigation_dashboard);
        advance(300);
    }

    @Test
    public void backfillForPickedDayShowsOnTodayAndTrendTabs() {
        // The week strip starts on Sunday: its first column selects this week's Sunday.
        Calendar sunday = Calendar.getInstance();
        // DAY_OF_WEEK counts Sunday as 1, so on a Wednesday (4) this adds 1 − 4 = −3 days.
        sunday.add(Calendar.DATE, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK));
        tap(R.id.today_dashboard, 28, 110);
        TodayDashboardView dashboard = activity.findViewById(R.id.today_dashboard);
        // Only the day of the year is compared.
        assertEquals(sunday.get(Calendar.DAY_OF_YEAR), dashboard.getSelectedDate().get(Calendar.DAY_OF_YEAR));

        // Yesterday is then chosen in the date picker opened by the next tap.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        tap(R.id.today_dashboard, 304, 47);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(300);

        tap(R.id.today_dashboard, 320, 658);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = new SimpleDateFormat("M月d日", Locale.CHINA).format(yesterday.getTime()) + " 补录饮水";
        assertNotNull(findText(dialog.getWindow().getDecorView(), title));
        EditText amount = dialog.findViewById(R.id.input_amount);
        // Zero and a fraction are refused: the dialog stays open and the amount field carries an
        // error.
        for (String bad : new String[]{"0", "1.5"}) {
            amount.setText(bad);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertNotNull(amount.getError());
        }
        amount.setText("300");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(300);
        assertFalse(dialog.isShowing());
        // The dashboard's content description reports the selected day's total, now 300 ml.
        assertTrue(description(R.id.today_dashboard).contains("当前饮水量 300 毫升"));

        tap(R.id.today_dashboard, 358, 47);
        // The shared text begins with the full date and totals the day: 300 ml over one entry.
        String shared = sharedText();
        assertTrue(shared, shared.startsWith(new SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
                .format(yesterday.getTime()) + "饮水 300 毫升，共 1 次"));

        navView.setSelectedItemId(R.id.navigation_notifications);
        advance(300);
        // The trend opens on this week (from Sunday); yesterday is in the week before on a Sunday.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // Only on a Sunday is this extra tap made, because yesterday was then Saturday of the
            // previous week, outside the week the trend opens on.
            tap(R.id.trend_dashboard, 30, 143);
        }
        tap(R.id.trend_dashboard, 358, 47);
        shared = sharedText();
        // The trend's shared text totals the shown week, which now includes the 300 ml.
        assertTrue(shared, shared.contains("共饮水 300 毫升"));
    }

    private String description(int viewId) {
        return activity.findViewById(viewId).getContentDescription().toString();
    }

    /**
     * The next started activity must be a chooser wrapping a text/plain share, whose EXTRA_TEXT is
     * returned; callers pass it as the assertion message so a failure shows the actual text.
     */
    private String sharedText() {
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A tap on a dashboard view at a point of its 393-unit-wide design. */
    private void tap(int viewId, float designX, float designY) {
        AppTestSupport.tap(activity.findViewById(viewId), designX, designY);
        advance(300);
    }
}
