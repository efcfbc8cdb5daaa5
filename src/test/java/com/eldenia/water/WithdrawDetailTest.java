/*
 * Checks the money log screen as the Withdraw page opens it. It covers a first page of 20 rows
 * with the next page fetched on scrolling, the empty view when there are no rows, and the toast a
 * logged-out user sees. Rows come from WithdrawTest.earn calls made for a logged-in test account,
 * and each test builds the activity from a plain intent with no extras.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WithdrawDetailTest {

    @Test
    public void moneyLogShowsTheFirstPageAndLoadsTheNextOnScrolling() {
        AppTestSupport.loggedInPhone("c-detail");
        // 21 earnings are one more than the 20 rows of the first page, so exactly one row must
        // arrive with the next page.
        for (int i = 0; i < 21; i++) {
            WithdrawTest.earn("0.01", "withdraw_more_welfare");
        }
        WithdrawDetailActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Cells are read by child index: row number, source, signed amount, then a fourth cell
        // that must not be empty.
        ViewGroup firstRow = (ViewGroup) list.getLayoutManager().findViewByPosition(0);
        assertEquals("1", cell(firstRow, 0));
        assertEquals("withdraw_more_welfare", cell(firstRow, 1));
        assertEquals("+0.01", cell(firstRow, 2));
        assertFalse(cell(firstRow, 3).isEmpty());

        // Scrolling far past the end makes the list request the next page.
        list.scrollBy(0, 100_000);
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
    }

    @Test
    public void noRowsShowTheEmptyView() {
        AppTestSupport.loggedInPhone("c-detail-empty");
        WithdrawDetailActivity activity = open();
        waitUntil(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        // With no rows the list is hidden, not left visible and empty.
        assertEquals(View.GONE, activity.findViewById(R.id.rv_list).getVisibility());
    }

    @Test
    public void loggedOutUserIsToldToLogIn() {
        AppTestSupport.consent();
        WithdrawDetailActivity activity = open();
        // Only consent is stored and there is no login, so the page shows the login toast and the
        // empty view.
        assertEquals("登录信息错误，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    private static String cell(ViewGroup row, int index) {
        // Each child read this way must be a TextView, or the cast throws.
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    /** As the Withdraw page's balance card opens it. */
    private static WithdrawDetailActivity open() {
        return Robolectric.buildActivity(WithdrawDetailActivity.class,
                new Intent(app(), WithdrawDetailActivity.class)).setup().get();
    }
}
