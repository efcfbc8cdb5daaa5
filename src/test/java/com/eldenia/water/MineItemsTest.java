/*
 * Drives the info, contact and privacy items on the mine page by tapping at fixed design y
 * positions, with the server replacement running for the policy fetch. Each info dialog must
 * contain its expected text and close on its positive button. The contact dialog must copy each id
 * to the clipboard with a toast and close on its button. The policy dialog must load the served
 * page into a WebView before agree closes it.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.tap;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eldenia.water.utils.PrivacyPolicyLoader;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineItemsTest {

    @Test
    public void infoContactAndPrivacyItemsOpenAndClose() {
        AppTestSupport.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mine);
        // Idling the main looper lets the switch to the mine tab finish, so settings_dashboard is
        // in the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        View mine = activity.findViewById(R.id.settings_dashboard);

        // Each pair is a design y to tap and a piece of text the dialog's message must contain;
        // the y values go through Float.parseFloat.
        String[][] infos = {{"623", "咖啡因"}, {"689", "酒精"}, {"755", "0 千卡"}, {"887", "饮水提醒未开启"}, {"1013", "超爱喝水 1.0"}};
        for (String[] info : infos) {
            AlertDialog dialog = dialogAfterTap(mine, Float.parseFloat(info[0]));
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains(info[1]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }

        AlertDialog contact = dialogAfterTap(mine, 1076);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        contact.findViewById(R.id.tv_contact_qq).performClick();
        // Each copy replaces the primary clip, so item 0 holds the id copied last.
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("客服QQ已复制", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.tv_contact_wechat).performClick();
        assertEquals("example_service_id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("客服微信已复制", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.btn_contact_close).performClick();
        assertFalse(contact.isShowing());

        AlertDialog policy = dialogAfterTap(mine, 1139);
        ViewGroup host = policy.findViewById(R.id.privacy_content_container);
        // The WebView is expected as the container's second child and only counts once its last
        // loadDataWithBaseURL call used POLICY_URL as the base; the load is not immediate, so
        // waitUntil polls.
        waitUntil(() -> host.getChildAt(1) instanceof WebView
                && shadowOf((WebView) host.getChildAt(1)).getLastLoadDataWithBaseURL() != null
                && PrivacyPolicyLoader.POLICY_URL.equals(shadowOf((WebView) host.getChildAt(1)).getLastLoadDataWithBaseURL().baseUrl));
        WebView webView = (WebView) host.getChildAt(1);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("超爱喝水"));
        policy.findViewById(R.id.btn_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(policy.isShowing());
    }

    /**
     * Taps at x 200 and returns the latest dialog; if the tap opened none, the latest is the
     * previous, already closed dialog and the isShowing assertion fails.
     */
    private static AlertDialog dialogAfterTap(View view, float designY) {
        tap(view, 200, designY);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
