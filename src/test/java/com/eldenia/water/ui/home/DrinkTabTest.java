/*
 * Robolectric tests of the Drink tab's HomeDashboardView on a fixed 393 by 852 dp screen, driven
 * by taps and holds at design coordinates. One test logs a drink from a cup slot and undoes it.
 * Another creates a cup through the dialog, then logs and edits it. A third records the progress
 * tick lines the view draws and checks where they fall on the gauge. State is read back through
 * the view's content description and the texts shown in the window.
 */
package com.eldenia.water.ui.home;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp")
public class DrinkTabTest {
    private MainActivity activity;
    private HomeDashboardView dashboard;

    @Before
    public void openDrinkTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard = activity.findViewById(R.id.water_dashboard);
    }

    @Test
    public void tappingCupLogsDrinkAndUndoRemovesIt() {
        // A short tap on this cup slot logs its 350 ml.
        tap(45, 480, 0);
        assertTrue(dashboard.getContentDescription().toString().contains("当前饮水量 350 毫升，完成 15%"));
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, "已记录「办公室水杯」350 毫升"));

        // The undo action is found by its string resource text.
        findText(root, activity.getString(R.string.undo)).performClick();
        advance(500);
        assertTrue(dashboard.getContentDescription().toString().contains("当前饮水量 0 毫升"));
    }

    @Test
    public void cupDialogRefusesBadInputThenSavesAndEditsCup() {
        // With no cup in this slot yet, the tap opens the create dialog.
        tap(349, 480, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "创建水杯"));
        EditText name = dialog.findViewById(R.id.input_cup_name);
        EditText amount = dialog.findViewById(R.id.input_cup_amount);

        // With no name the save is refused even though the amount is valid.
        amount.setText("500");
        save(dialog);
        assertEquals(activity.getString(R.string.cup_name_required), String.valueOf(name.getError()));
        // The padded name is stored trimmed, as the edit dialog below shows.
        name.setText(" 保温杯 ");
        // 9 and 5001 fall outside the accepted range and an empty field is refused too; each keeps
        // the dialog open with the same error.
        for (String bad : new String[]{"9", "5001", ""}) {
            amount.setText(bad);
            save(dialog);
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.cup_amount_invalid), String.valueOf(amount.getError()));
        }
        amount.setText("500");
        save(dialog);
        assertFalse(dialog.isShowing());

        // The saved cup is the fifth slot at once: a tap logs it, a long hold reopens it for editing.
        tap(349, 480, 0);
        assertTrue(dashboard.getContentDescription().toString().contains("当前饮水量 500 毫升"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "已记录「保温杯」500 毫升"));
        // A 700 ms hold acts as a long press and opens a new edit dialog filled with the saved
        // cup.
        tap(349, 480, 700);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(edit != dialog && edit.isShowing());
        assertNotNull(findText(edit.getWindow().getDecorView(), "编辑水杯"));
        assertEquals("保温杯", ((EditText) edit.findViewById(R.id.input_cup_name)).getText().toString());
        assertEquals("500", ((EditText) edit.findViewById(R.id.input_cup_amount)).getText().toString());
    }

    @Test
    public void progressTicksRunAlongTheTrackFromItsStart() {
        int progressColor = Color.rgb(32, 213, 207);
        List<float[]> ticks = new ArrayList<>();
        // This Canvas subclass records every drawLine in the progress colour without painting, so
        // the 1×1 bitmap size does not matter.
        dashboard.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (paint.getColor() == progressColor) ticks.add(new float[]{startX, startY});
            }
        });
        assertEquals(7, ticks.size()); // the least shown, at zero
        for (float[] tick : ticks) {
            // Screen angles around the gauge centre: the track runs from 135° over the top to 405°,
            // the gap is 45° to 135° below.
            double angle = (Math.toDegrees(Math.atan2(tick[1] - 265, tick[0] - 196.5)) + 360) % 360;
            // atan2 on screen coordinates, where y grows downward, gives angles measured clockwise
            // from the right. Adding 360 and taking the remainder brings them into 0–360. The
            // centre x of 196.5 is half of 393. A tick straight below the centre has dx 0 and dy >
            // 0, giving 90°, which is inside the gap and would fail. The bounds leave one degree
            // of slack at each gap edge.
            assertFalse(angle + "°", angle > 46 && angle < 134);
        }
    }

    private void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(100);
    }

    /** A finger on the dashboard at a point of its 393-unit-wide design, held for holdMs. */
    private void tap(float designX, float designY, long holdMs) {
        // The hold time is passed through, so 0 makes a tap and a longer hold makes a long press.
        AppTestSupport.tap(dashboard, designX, designY, holdMs);
        advance(300);
    }
}
