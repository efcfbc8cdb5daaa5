/*
 * Covers the privacy dialog on first start, with the server replacement running. The dialog shows
 * the served policy without recording consent. Disagree finishes the splash activity without
 * starting another or writing any shared preferences file. Agree records consent, closes the
 * dialog and then starts the main activity.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.eldenia.water.utils.PrivacyConsentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartShowsPrivacyDialogWithServedPolicy() {
        AppTestSupport.server();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The policy is not loaded immediately, so the test polls until a WebView exists and has
        // had data loaded.
        waitUntil(() -> {
            WebView view = findWebView(dialog);
            return view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null;
        });
        String html = shadowOf(findWebView(dialog)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("超爱喝水"));
        assertFalse(PrivacyConsentManager.hasConsent(app()));
    }

    @Test
    public void disagreeClosesTheAppAndStoresNothing() {
        AppTestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_disagree).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(PrivacyConsentManager.hasConsent(app()));
        // list() returns null when the shared_prefs directory was never created, which also counts
        // as nothing stored.
        String[] stored = new java.io.File(app().getApplicationInfo().dataDir, "shared_prefs").list();
        assertTrue(java.util.Arrays.toString(stored), stored == null || stored.length == 0);
    }

    @Test
    public void agreeStoresConsentAndGoesOn() {
        AppTestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_agree).performClick();
        // Checked straight after the click, without idling the looper, so the click must store
        // consent synchronously.
        assertTrue(PrivacyConsentManager.hasConsent(app()));
        assertFalse(dialog.isShowing());
        Intent[] next = new Intent[1];
        // The next activity is not started right away, so waitUntil polls; the one-element array
        // lets the lambda keep the intent it found.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /**
     * Returns null while the container has no WebView yet, which keeps the waitUntil above
     * polling.
     */
    private static WebView findWebView(AlertDialog dialog) {
        android.view.ViewGroup host = dialog.findViewById(R.id.privacy_content_container);
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof WebView) return (WebView) host.getChildAt(i);
        }
        return null;
    }
}
