/*
 * Robolectric tests of the Welfare tab's bottom ad slot, run for a logged-in user with the tab
 * already open. Each test waits for the ad placeholder in the slot, taps it, and reads the income
 * dialog shown for each paid ad through helpers from WelfareCheckInTest. The first test checks
 * that the banner and then the native ad each pay 0.01, and that their uploads are logged as
 * reward/click pairs. The second switches native ads to non-express through a system property and
 * expects the banner to return.
 */
package com.eldenia.water.ui.welfare;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static com.eldenia.water.ui.welfare.WelfareCheckInTest.openWelfare;
import static com.eldenia.water.ui.welfare.WelfareCheckInTest.takeIncome;
import static com.eldenia.water.ui.welfare.WelfareCheckInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.windmill.sdk.WindMillStub;
import com.windmill.sdk.banner.WMBannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The bottom ad slot of the Welfare tab. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldenia.water.ui.welfare.WelfareFragment")
public class WelfareBottomAdTest {

    /**
     * JUnit runs this after each test, including one that fails, so the ad settings a test changes
     * are handed to AppTestSupport.clearAdSettings before the next test starts.
     */
    @After
    public void clearAdSettings() {
        AppTestSupport.clearAdSettings();
    }

    @Test
    public void bannerAndNativeTakeTurnsEachPayingOnceAndClicksFollowTheirReward() {
        MainActivity activity = openWelfare("welfare-bottom");
        FrameLayout slot = activity.findViewById(R.id.banner_ad_container);
        clickAd(slot); // at once, while the exposure's reward upload may still be on its way
        // This dialog is the banner's exposure reward, paid before the click upload is checked.
        assertEquals("0.01元", takeIncome(activity));
        assertTrue(slot.getChildAt(0) instanceof WMBannerView);

        advance(60_100); // one bottom cooldown later the native ad takes the slot
        clickAd(slot);
        assertEquals("0.01元", takeIncome(activity));
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The expected height is 120 dp converted to pixels and rounded half up. At density 1.0
        // this is 120.5, giving 120; at 1.5 it is 180.5, giving 180.
        assertEquals((int) (120 * activity.getResources().getDisplayMetrics().density + 0.5f),
                slot.getLayoutParams().height);
        // Today's total is the banner's 0.01 plus the native ad's 0.01.
        assertEquals("0.02", text(activity, R.id.tv_welfare_today));

        // Uploads are answered asynchronously, so the test waits for all four before it checks
        // their order. Each paid ad should give one "add" followed by its "click".
        waitUntil(() -> reports().size() == 4);
        assertEquals(List.of("add", "click", "add", "click"), reports());
        // A refresh with no callback, then a poll of the session's money, shows that the server
        // credited both ads and the total is not only a local figure.
        CheckNumConfigManager.refresh(app(), null);
        waitUntil(() -> new UserSessionManager(app()).getMoney().equals("0.02"));
    }

    @Test
    public void nonExpressNativeIsSkippedForTheNextBanner() {
        // This stub property makes native ads non-express for this test only.
        System.setProperty(WindMillStub.PROP_NATIVE_EXPRESS, "false");
        MainActivity activity = openWelfare("welfare-bottom-plain");
        FrameLayout slot = activity.findViewById(R.id.banner_ad_container);
        // Closes the banner's exposure dialog so the next takeIncome sees only later income.
        takeIncome(activity);

        advance(60_100);
        // The native ad is dropped unpaid; the banner returns one bottom cooldown later.
        waitUntil(() -> {
            // Each poll moves the clock on 500 ms, so the cooldown after the dropped native ad can
            // run out while the test waits.
            advance(500);
            return slot.getChildCount() > 0 && slot.getChildAt(0) instanceof WMBannerView;
        });
        // Only the returning banner pays here, so today's 0.02 is banner plus banner, with nothing
        // from the native ad.
        assertEquals("0.01元", takeIncome(activity));
        assertEquals("0.02", text(activity, R.id.tv_welfare_today));
    }

    /** Waits for the ad in the slot and taps it. */
    private static void clickAd(FrameLayout slot) {
        // findViewWithTag also searches the slot's descendants, so the placeholder is found
        // wherever the ad view nests it.
        waitUntil(() -> slot.findViewWithTag(WindMillStub.PLACEHOLDER_TAG) != null);
        slot.findViewWithTag(WindMillStub.PLACEHOLDER_TAG).performClick();
    }

    /** The successful reward ("add") and click uploads, in the order they were answered. */
    private static List<String> reports() {
        // The first word of each log message is the upload kind. Only that word is compared, in
        // the order the messages were logged.
        return ShadowLog.getLogsForTag("WelfareAdReporter").stream()
                .map(log -> log.msg.split(" ")[0]).collect(Collectors.toList());
    }
}
