/*
 * Robolectric tests of the Welfare tab's daily check-in and its header figures (today's income and
 * balance), including after the tab is left and reopened. The class also provides static helpers
 * that WelfareBottomAdTest imports. openWelfare logs a phone in and opens the tab. showTab
 * switches tabs and drains the main looper. takeIncome waits for the income dialog, closes it, and
 * returns the amount it showed. text reads a TextView.
 */
package com.eldenia.water.ui.welfare;

import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The check-in and the header figures of the Welfare tab. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldenia.water.ui.welfare.WelfareFragment")
public class WelfareCheckInTest {

    @Test
    public void checkInAddsOneCentOnceADay() {
        MainActivity activity = openWelfare("welfare-checkin");
        assertEquals("0.01元", takeIncome(activity)); // the bottom banner's exposure
        // Searching inside the task_checkin row picks that row's own btn_task_action rather than
        // the first view with that id anywhere in the activity.
        TextView checkIn = activity.findViewById(R.id.task_checkin).findViewById(R.id.btn_task_action);
        checkIn.performClick();
        // The check-in pays through the same income dialog as the ads.
        assertEquals("0.01元", takeIncome(activity));
        // 0.01 from the banner's exposure plus 0.01 from the check-in gives 0.02.
        assertEquals("0.02", text(activity, R.id.tv_welfare_today));
        assertEquals("已签到", checkIn.getText().toString());
        // The button stays disabled once the check-in is done, so a second tap cannot pay again.
        assertFalse(checkIn.isEnabled());

        // Leaving the tab and coming back checks that the checked-in state and today's total
        // survive a rebuild of the tab.
        showTab(activity, R.id.navigation_dashboard);
        showTab(activity, R.id.navigation_welfare);
        // Looked up again, since the tab's views may have been replaced after switching.
        checkIn = activity.findViewById(R.id.task_checkin).findViewById(R.id.btn_task_action);
        assertEquals("已签到", checkIn.getText().toString());
        assertEquals("0.02", text(activity, R.id.tv_welfare_today));
    }

    @Test
    public void balanceComesFromServerWhenTabReopens() {
        MainActivity activity = openWelfare("welfare-balance");
        takeIncome(activity); // the banner's exposure is credited on the server only
        // The local balance has not changed yet.
        assertEquals("0.00", text(activity, R.id.tv_welfare_balance));

        showTab(activity, R.id.navigation_dashboard);
        showTab(activity, R.id.navigation_welfare);
        // The server's balance arrives asynchronously after the tab reopens, so the test polls
        // instead of asserting at once.
        waitUntil(() -> text(activity, R.id.tv_welfare_balance).equals("0.01"));
        assertEquals("0.01", text(activity, R.id.tv_welfare_today));
    }

    /** A logged-in user on a started phone, the Welfare tab open. */
    static MainActivity openWelfare(String code) {
        // AppTestSupport sets up the logged-in session for this code first. setup() then takes the
        // activity through create, start and resume.
        AppTestSupport.loggedInPhone(code);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showTab(activity, R.id.navigation_welfare);
        return activity;
    }

    static void showTab(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // Draining the main looper lets the fragment switch and any work it posted finish before
        // the caller looks up views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the income dialog, taps its close button and returns the amount it showed. */
    static String takeIncome(MainActivity activity) {
        // The income dialog is a child fragment of the nav host fragment, not of the activity, so
        // it is looked up in that fragment's child manager.
        FragmentManager dialogs = activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main).getChildFragmentManager();
        waitUntil(() -> dialogs.findFragmentByTag("IncomeDialogHelper") != null);
        View dialog = dialogs.findFragmentByTag("IncomeDialogHelper").requireView();
        String amount = ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString();
        dialog.findViewById(R.id.iv_dialog_close).performClick();
        // Waiting until the dialog is gone keeps the next takeIncome from finding this same dialog
        // again.
        waitUntil(() -> dialogs.findFragmentByTag("IncomeDialogHelper") == null);
        return amount;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
