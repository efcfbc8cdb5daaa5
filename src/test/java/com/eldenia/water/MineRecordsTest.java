/*
 * Seeds seven drink records at day offsets from today, then opens the mine tab. It checks the
 * achievements, today and week-summary dialogs against numbers traced from those records. It also
 * checks that the custom cup dialog rejects out-of-range or empty amounts and saves a trimmed
 * name.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eldenia.water.data.WaterRepository;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MineRecordsTest {

    @Test
    public void achievementsTodayWeekSummaryAndCustomCupFollowRecords() {
        // Records are written before the activity is built, so the mine page reads them on its
        // first load.
        WaterRepository repository = new WaterRepository(app());
        drink(repository, 0, 1000);
        drink(repository, 0, 1400);
        drink(repository, -1, 2500);
        drink(repository, -2, 100);
        drink(repository, -3, 3000);
        drink(repository, -29, 2400);
        drink(repository, -30, 5000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mine);
        shadowOf(Looper.getMainLooper()).idle();
        View mine = activity.findViewById(R.id.settings_dashboard);

        // Days reaching 2400 ml are today (1000 + 1400), day -1 (2500), day -3 (3000) and day -29
        // (2400), giving 4; day -30 with 5000 falls outside the 30 days. The streak counts today
        // and yesterday and stops at day -2, which has only 100 ml.
        assertEquals("近 30 天达标 4 天\n当前连续达标 2 天", messageAfterTap(mine, 249));
        // Today's two records add up to 2400 ml.
        assertEquals("饮水 2400 毫升\n共记录 2 次", messageAfterTap(mine, 491));
        // Days 0 to -3 give 2400 + 2500 + 100 + 3000 = 8000 ml over 5 records; 8000 / 7 is 1142.86
        // and shows as 1142, so the average is over seven days and truncated.
        assertEquals("总饮水量 8000 毫升\n记录 5 次\n日均 1142 毫升", messageAfterTap(mine, 950));

        tap(mine, 200, 557);
        AlertDialog cup = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = cup.findViewById(R.id.input_cup_name);
        EditText amount = cup.findViewById(R.id.input_cup_amount);
        // 9, 5001 and an empty amount must each leave the dialog open with an error on the amount
        // field; the name is set to the same padded text each time.
        for (String rejected : new String[]{"9", "5001", ""}) {
            name.setText(" 保温杯 ");
            amount.setText(rejected);
            cup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(cup.isShowing());
            assertNotNull(rejected, amount.getError());
        }
        // 5000 is accepted while 5001 was not, so 5000 is the largest amount allowed.
        amount.setText("5000");
        cup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(cup.isShowing());
        WaterRepository.CustomCup saved = repository.getCustomCup();
        // The padded name is stored trimmed.
        assertEquals("保温杯", saved.name);
        assertEquals(5000, saved.amountMl);
    }

    /**
     * The offset is applied with Calendar.add, so -29 and -30 roll back across month ends
     * correctly.
     */
    private static void drink(WaterRepository repository, int dayOffset, int amountMl) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        repository.addDrink(day, amountMl);
    }

    private static String messageAfterTap(View view, float designY) {
        tap(view, 200, designY);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return message;
    }
}
