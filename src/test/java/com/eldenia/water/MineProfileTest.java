package com.eldenia.water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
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

        assertRejected(dialog, name, "  ", goal, "3000", name);
        assertRejected(dialog, name, "小明", goal, "abc", goal);
        assertRejected(dialog, name, "小明", goal, "499", goal);
        assertRejected(dialog, name, "小明", goal, "10001", goal);

        save(dialog, name, "  小明  ", goal, "3000");
        assertFalse(dialog.isShowing());
        List<String> texts = drawn(mine);
        assertTrue(texts.toString(), texts.contains("小明") && texts.contains("每日目标：3000ml"));

        navView.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> home = drawn(activity.findViewById(R.id.water_dashboard));
        assertTrue(home.toString(), home.contains("目标 3000ml"));
    }

    private static void assertRejected(Dialog dialog, EditText name, String nameText, EditText goal, String goalText,
                                       EditText errorField) {
        name.setError(null);
        goal.setError(null);
        save(dialog, name, nameText, goal, goalText);
        assertTrue(dialog.isShowing());
        assertTrue(nameText + "/" + goalText, errorField.getError() != null);
        assertNull((errorField == name ? goal : name).getError());
    }

    private static void save(Dialog dialog, EditText name, String nameText, EditText goal, String goalText) {
        name.setText(nameText);
        goal.setText(goalText);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float designX, float designY) {
        float scale = view.getWidth() / 393f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, designX * scale, designY * scale, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the view draws, in order. */
    private static List<String> drawn(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
