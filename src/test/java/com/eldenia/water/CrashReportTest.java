/*
 * Checks three things about a crash caught by the installed handler: it is passed on to the
 * previous default handler, it is stored in shared preferences, and the stored report survives a
 * failed upload while no server runs. A later splash start with the server up must then upload the
 * report and clear it. The default handler is swapped for the test and restored in a finally
 * block, so later tests see the JVM's own handler again.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.utils.ErrorReportManager;
import com.eldenia.water.utils.PrivacyConsentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportIsKeptUntilTheServerTakesItOnTheNextStart() throws Exception {
        PrivacyConsentManager.grantConsent(app());
        EncryptedApiClient.initializeAfterPrivacyConsent(app());
        // The handler passes every crash on to the one it found; with none it kills the process.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before install so that this recorder is the handler install finds and chains to; the
        // crash then lands in passedOn instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        IllegalStateException crash = new IllegalStateException("cup counter broke");
        try {
            ErrorReportManager.install(app());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            // Restored even when install or the crash call throws.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(List.of(crash), passedOn);
        assertTrue(pendingReport().contains("cup counter broke"));

        // The server is not running: once a later call has failed too, the upload has failed.
        assertTrue(AppTestSupport.post(ApiEndpoints.COLLECT_LOGIN_CHECK_NUM, null)
                .handle((response, failure) -> failure != null).get(20, TimeUnit.SECONDS));
        assertTrue(pendingReport().contains("cup counter broke"));

        // With the server replacement running, launching the splash activity uploads the pending
        // report; waitUntil polls until it is gone.
        AppTestSupport.server();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(() -> pendingReport().isEmpty());
    }

    /**
     * Gives "" when the key is absent, so one isEmpty check covers both a removed and an emptied
     * report.
     */
    private static String pendingReport() {
        return app().getSharedPreferences("diagnostic_reports", Context.MODE_PRIVATE)
                .getString("pending_crash_msg", "");
    }
}
