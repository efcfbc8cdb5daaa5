package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.findText;
import static com.eldenia.water.AppTestSupport.nextStarted;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;

import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.PrivacyConsentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The server replacement is never started here. */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @Test
    public void firstStartShowsLoadFailureInPrivacyDialog() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String failed = app().getString(R.string.privacy_load_failed);
        waitUntil(() -> findText(dialog.findViewById(R.id.privacy_content_container), failed) != null);
    }

    @Test
    public void returningUserStillReachesMainWhenEveryCallFails() throws Exception {
        returningUser();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        waitUntil(() -> ShadowLog.getLogsForTag("AdCheckClient").stream()
                .anyMatch(log -> log.msg.equals("check/index failed")));
    }

    @Test
    public void serverThatNeverAnswersIsCutOffAfterFifteenSeconds() throws Exception {
        returningUser();
        // Takes connections and never answers them (the client's read timeout is 30 s).
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress(InetAddress.getByName("server.example"), 443));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            advance(14_000);
            assertNull(nextStarted(splash));
            advance(1_000);
            assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        }
    }

    /** Consent and a login stored by an earlier run, on a phone. */
    private static void returningUser() throws Exception {
        PrivacyConsentManager.grantConsent(app());
        AppTestSupport.phone();
        new UserSessionManager(app()).saveLogin("openid_returning", "老用户", "",
                new JSONObject().put("id", "10001").put("token", "t0ken"));
    }
}
