/*
 * Drives SplashActivity under Robolectric through its start paths: a logged-in start that shows an
 * ad from WindMillStub and reports it before opening MainActivity, a logged-out start that skips
 * the ad, and a failed ad load that still reaches MainActivity. The last test checks that an
 * all-zero OAID saved earlier is not handed back by OaidHelper. Each test first sets consent and
 * phone state through AppTestSupport. The After hook calls clearAdSettings because
 * failedAdLoadStillOpensMain sets a system property, and a system property would otherwise outlive
 * that test.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.nextStarted;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.eldenia.water.utils.OaidHelper;
import com.windmill.sdk.WindMillStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @After
    public void clearAdFailure() {
        AppTestSupport.clearAdSettings();
    }

    @Test
    public void loggedInStartShowsReportedSplashAdThenOpensMain() {
        AppTestSupport.consent();
        AppTestSupport.phone();
        AppTestSupport.login("start-flow-user");
        UserSessionManager session = new UserSessionManager(app());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Consent is already stored, so a null latest dialog shows that the splash skipped the
        // privacy dialog.
        assertNull("a second start with consent shows no dialog", ShadowDialog.getLatestDialog());

        FrameLayout container = splash.findViewById(R.id.splash_container);
        // The ad view is added asynchronously, so the test polls until the view carrying the
        // stub's placeholder tag appears in the splash container.
        waitUntil(() -> container.findViewWithTag(WindMillStub.PLACEHOLDER_TAG) != null);
        // Clicked at once, while the display report is normally still in flight: the click is
        // held until that report succeeds.
        container.findViewWithTag(WindMillStub.PLACEHOLDER_TAG).performClick();
        // The click report has no visible effect on screen, so success is read from the log lines
        // under the SplashAdReporter tag.
        waitUntil(() -> ShadowLog.getLogsForTag("SplashAdReporter").stream()
                .anyMatch(log -> log.msg.contains("click report success")));

        // The refresh finishes asynchronously because no callback is passed, so the test polls
        // until the stored session balance reads 0.01.
        CheckNumConfigManager.refresh(app(), null);
        waitUntil(() -> "0.01".equals(session.getMoney()));

        // Before the ad's show duration has passed, no next activity has started. Advancing the
        // clock by exactly SHOW_DURATION_MS lets the splash move on to MainActivity.
        assertNull(nextStarted(splash));
        advance(WindMillStub.SHOW_DURATION_MS);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void loggedOutStartGoesStraightToMain() {
        AppTestSupport.consent();
        AppTestSupport.phone();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForNext(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        FrameLayout container = splash.findViewById(R.id.splash_container);
        // Without a login the splash never adds the ad placeholder to its container.
        assertNull(container.findViewWithTag(WindMillStub.PLACEHOLDER_TAG));
    }

    @Test
    public void failedAdLoadStillOpensMain() {
        AppTestSupport.consent();
        AppTestSupport.phone();
        AppTestSupport.login("start-flow-no-ad");
        // With PROP_FAIL set the stub's load fails, yet the splash must still open MainActivity
        // and log a line starting with the load-failure text.
        System.setProperty(WindMillStub.PROP_FAIL, "true");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForNext(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("SplashActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Splash load failed")));
    }

    @Test
    public void zeroOaidSavedEarlierIsLookedUpAgain() {
        AppTestSupport.consent();
        AppTestSupport.phone();
        String zero = "00000000-0000-0000-0000-000000000000"; // what a phone with ad tracking limited gives
        // commit writes synchronously, unlike apply, so the saved value is already stored when the
        // helper runs.
        app().getSharedPreferences("oaid_prefs", Context.MODE_PRIVATE).edit().putString("device_oaid", zero).commit();
        // A one-element array lets the anonymous callback hand back a value the test can poll.
        // onFailure stores an empty string, so the wait also ends on failure and the assertion
        // below then fails.
        String[] oaid = new String[1];
        OaidHelper.getOaid(app(), new OaidHelper.OaidCallback() {
            @Override public void onSuccess(String value) { oaid[0] = value; }
            @Override public void onFailure(String reason) { oaid[0] = ""; }
        });
        waitUntil(() -> oaid[0] != null);
        // The returned value is the assertion message, so a failure shows what the helper gave
        // instead.
        assertTrue(oaid[0], OaidHelper.isValidOaid(oaid[0]) && !zero.equals(oaid[0]));
    }

    /**
     * Polls until the activity has started another one. The assignment inside the lambda keeps the
     * intent that ended the wait so it can be returned.
     */
    private static Intent waitForNext(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }
}
