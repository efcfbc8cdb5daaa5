/*
 * Walks the bottom navigation through all five tabs on a started main activity, starting from
 * home. For each tab it checks three things: the nav host's shown fragment has the expected class
 * and a visible view, the light status bar flag is set only on the welfare tab, and the welfare
 * label keeps its colour. The tabs and pages arrays are paired by index, so both must stay in the
 * same order.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.eldenia.water.ui.dashboard.DashboardFragment;
import com.eldenia.water.ui.home.HomeFragment;
import com.eldenia.water.ui.mine.MineFragment;
import com.eldenia.water.ui.notifications.NotificationsFragment;
import com.eldenia.water.ui.welfare.WelfareFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    @Test
    public void switchingThroughAllTabsShowsEachPageWithItsStatusBar() {
        AppTestSupport.consent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals(HomeFragment.class, currentPage(activity).getClass());

        // The walk ends on home, so returning to the start page from another tab is checked too.
        int[] tabs = {R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_welfare,
                R.id.navigation_mine, R.id.navigation_home};
        Class<?>[] pages = {DashboardFragment.class, NotificationsFragment.class, WelfareFragment.class,
                MineFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navView.setSelectedItemId(tabs[i]);
            // Advances the clock 200 ms so the fragment transaction and the status bar change run
            // before the assertions.
            advance(200);
            Fragment page = currentPage(activity);
            assertEquals(pages[i], page.getClass());
            assertTrue(page.getView() != null && page.getView().isShown());
            // The flag is read from the decor view's system UI bits; at index 2 (welfare) light
            // must be true, at the other four indexes false.
            boolean light = (activity.getWindow().getDecorView().getSystemUiVisibility()
                    & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
            assertEquals("light status bar on tab " + i, tabs[i] == R.id.navigation_welfare, light);
            // The welfare tab keeps its fixed orange label whichever tab is selected.
            TextView welfareLabel = AppTestSupport.findText(navView.findViewById(R.id.navigation_welfare),
                    activity.getString(R.string.title_welfare));
            assertEquals(Color.parseColor("#FF6B35"), welfareLabel.getCurrentTextColor());
        }
    }

    /**
     * The host's child manager marks the shown destination as its primary navigation fragment, so
     * this returns the page on screen after each switch.
     */
    private static Fragment currentPage(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
