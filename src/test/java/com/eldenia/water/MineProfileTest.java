/*
 * Opens the profile dialog from the mine page and checks its default name and goal. It then
 * submits four bad name/goal pairs, each of which must keep the dialog open with an error on
 * exactly one named field. Last it submits a valid pair, whose trimmed name and goal must appear
 * on the mine page and whose goal must also reach the home dashboard.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.drawn;
import static com.eldenia.water.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MineProfileTest {

    @Test
    public void profileDialogRejectsBadInputAndSavesTrimmedNameAndGoal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        navView.setSelectedItemId(R.id.navigation_mine);
        shadowOf(Looper.getMainLooper()).idle();
        View mine = activity.findViewById(R.id.settings_dashboard);

        tap(mine, 250, 160);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.input_user_name);
        EditText goal = dialog.findViewById(R.id.input_daily_goal);
        assertEquals("爱喝水的你", name.getText().toString());
        assertEquals("2400", goal.getText().toString());

        // Blank name with a valid goal: only the name field may carry the error.
        assertRejected(dialog, name, "  ", goal, "3000", name);
        assertRejected(dialog, name, "小明", goal, "abc", goal);
        // 499 and 10001 are both rejected while 3000 later passes, so the goal is bounded on both
        // sides.
        assertRejected(dialog, name, "小明", goal, "499", goal);
        assertRejected(dialog, name, "小明", goal, "10001", goal);

        // The surrounding spaces must be trimmed, since the page has to show the bare name.
        save(dialog, name, "  小明  ", goal, "3000");
        assertFalse(dialog.isShowing());
        List<String> texts = drawn(mine);
        assertTrue(texts.toString(), texts.contains("小明") && texts.contains("每日目标：3000ml"));

        navView.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        // The goal saved from the mine tab must also show on the home tab's dashboard.
        List<String> home = drawn(activity.findViewById(R.id.water_dashboard));
        assertTrue(home.toString(), home.contains("目标 3000ml"));
    }

    private static void assertRejected(Dialog dialog, EditText name, String nameText, EditText goal, String goalText,
                                       EditText errorField) {
        // Errors are cleared first, because an EditText keeps its error until reset and a leftover
        // error from the previous case would let the check pass falsely.
        name.setError(null);
        goal.setError(null);
        save(dialog, name, nameText, goal, goalText);
        assertTrue(dialog.isShowing());
        assertTrue(nameText + "/" + goalText, errorField.getError() != null);
        // The other field must stay clear, so validation that flags both fields fails here.
        assertNull((errorField == name ? goal : name).getError());
    }

    private static void save(Dialog dialog, EditText name, String nameText, EditText goal, String goalText) {
        name.setText(nameText);
        goal.setText(goalText);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
