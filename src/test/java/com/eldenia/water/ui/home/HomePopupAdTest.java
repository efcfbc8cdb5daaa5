/*
 * Robolectric test of the popup reward ad on the Drink tab. It must not show while logged out, and
 * for a logged-in user it pays once per app start. The ad is found by the stub's placeholder tag.
 * The payout is checked in the income dialog, in the local today-coins total and in the server's
 * money log.
 */
package com.eldenia.water.ui.home;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.TodayCoinManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.windmill.sdk.WindMillStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class HomePopupAdTest {

    @Before
    public void startedApp() {
        AppTestSupport.startedPhone();
    }

    @Test
    public void popupRewardPaysLoggedInUserOnce() throws Exception {
        // Logged out: no popup. HomeFragment's once-per-start flag is static, so both starts share one test.
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time pass before checking that no popup appeared.
        advance(3000);
        assertNull(placeholder(loggedOut));
        assertNull(incomeDialog());

        AppTestSupport.login("home-popup-user");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> placeholder(activity) != null);
        placeholder(activity).performClick();
        // The stub's show time plus 500 ms lets the ad finish and report its reward.
        advance(WindMillStub.SHOW_DURATION_MS + 500);
        waitUntil(() -> incomeDialog() != null);
        Dialog income = incomeDialog();
        String shown = ((TextView) income.findViewById(R.id.tv_dialog_title)).getText().toString();

        // The server row appears only after the report lands, so it is polled.
        waitUntil(() -> rewardRows().length() == 1);
        JSONObject row = rewardRows().getJSONObject(0);
        assertEquals("home_dialog", row.getString("memo"));
        // The dialog title is the credited amount with 元 appended, so it must match the server
        // row.
        assertEquals(row.getString("money") + "元", shown);
        // Today's coins stay at zero while the dialog is open and rise only once it is closed.
        assertEquals("0.00", TodayCoinManager.getTodayCoins(app()));
        income.findViewById(R.id.iv_dialog_close).performClick();
        advance(100);
        assertEquals(row.getString("money"), TodayCoinManager.getTodayCoins(app()));

        // Reopening the Drink tab in the same app start shows no second popup.
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        navView.setSelectedItemId(R.id.navigation_dashboard);
        advance(300);
        navView.setSelectedItemId(R.id.navigation_home);
        advance(3000);
        assertNull(placeholder(activity));
        // Still one row: returning to the Drink tab paid nothing more.
        assertEquals(1, rewardRows().length());
    }

    private static View placeholder(MainActivity activity) {
        // Searches the whole content view for the stub's placeholder tag; the result is null when
        // no ad is on screen.
        return activity.findViewById(android.R.id.content).findViewWithTag(WindMillStub.PLACEHOLDER_TAG);
    }

    private static Dialog incomeDialog() {
        // Only a showing dialog that holds the income title view counts, so other dialogs give
        // null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_dialog_title) != null
                ? dialog : null;
    }

    /** The user's money log rows as the server holds them (a new user has no other income). */
    private static JSONArray rewardRows() {
        ApiRequestParams params = new ApiRequestParams()
                .put("user_id", new UserSessionManager(app()).getUserId()).put("page", "1");
        CompletableFuture<String> answer = AppTestSupport.post(ApiEndpoints.COLLECT_LOGIN_MONEY_LOG, params);
        waitUntil(answer::isDone);
        // exceptionally turns a failed request into the exception's text, so the parse below fails
        // with that text as its message.
        String body = answer.exceptionally(String::valueOf).join();
        try {
            // The rows sit under data.list.data; a body without that path is reported whole in the
            // AssertionError.
            return new JSONObject(body).getJSONObject("data").getJSONObject("list").getJSONArray("data");
        } catch (org.json.JSONException e) {
            throw new AssertionError(body, e);
        }
    }
}
