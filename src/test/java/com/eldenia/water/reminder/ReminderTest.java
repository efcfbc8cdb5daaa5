/*
 * Robolectric tests of the drink reminder switch on the Mine tab. Tapping the reminder card shows
 * a disclosure dialog. The tests show that an accepted disclosure with notification permission
 * granted schedules a repeating alarm. That alarm posts a notification which opens the splash
 * screen, and a second tap cancels it. A declined disclosure or a denied permission schedules
 * nothing and leaves the stored flag off.
 */
package com.eldenia.water.reminder;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.eldenia.water.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void openMineTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mine);
        // Lets the tab switch settle before the card is tapped.
        advance(300);
        // The shadow sees every alarm the app sets through AlarmManager during the test.
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
    }

    @Test
    public void switchOnSchedulesReminderThatNotifiesAndSwitchOffCancelsIt() throws Exception {
        // Granted up front here; the second test shows the permission request that comes when it
        // is not.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tapReminderCard();
        answerDisclosure(DialogInterface.BUTTON_POSITIVE);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm repeats every two hours.
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // Firing the PendingIntent by hand stands for the alarm going off; the notification is
        // posted during the advance that follows.
        alarm.operation.send();
        advance(100);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("该喝水啦", shadowOf(reminder).getContentTitle().toString());
        // Tapping the notification must start the splash screen, which the shadow records as the
        // next started activity.
        reminder.contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());

        // A second tap on the same card point switches the reminder off.
        tapReminderCard();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void declinedDisclosureOrDeniedPermissionSchedulesNothing() {
        // Without POST_NOTIFICATIONS granted, accepting the disclosure leads to a permission
        // request.
        tapReminderCard();
        answerDisclosure(DialogInterface.BUTTON_NEGATIVE);
        assertNull(alarms.getNextScheduledAlarm());

        tapReminderCard();
        answerDisclosure(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Robolectric records the request but answers nothing, so the denial is delivered by
        // calling the callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        advance(100);
        assertEquals("未获得通知权限，提醒未开启", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());
        // A fresh repository reads the stored setting back, showing that the refusal was not saved
        // as on.
        assertFalse(new com.eldenia.water.data.WaterRepository(app()).isReminderEnabled());
    }

    private void answerDisclosure(int button) {
        // The disclosure must be the latest dialog and still showing; any other dialog type fails
        // the cast.
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclosure.isShowing());
        disclosure.getButton(button).performClick();
        advance(100);
    }

    private void tapReminderCard() {
        // The same fixed design point switches the reminder both on and off.
        AppTestSupport.tap(activity.findViewById(R.id.settings_dashboard), 200, 366);
        advance(100);
    }
}
