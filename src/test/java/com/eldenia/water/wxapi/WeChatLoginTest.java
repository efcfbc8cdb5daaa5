/*
 * Robolectric tests of WeChat login. The first test checks that the Mine tab shows a default name
 * while logged out. After a login it expects a user id, an openid_ openid, a 微信用户 nickname and a
 * success toast, and after a pause and resume the Mine tab shows the nickname. The second test
 * feeds WXEntryActivity.onResp a cancelled reply and then an authorised reply with an empty code,
 * and checks the toasts, that the activity finishes, and that the user stays logged out.
 */
package com.eldenia.water.wxapi;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.drawn;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.eldenia.water.AppTestSupport;
import com.eldenia.water.MainActivity;
import com.eldenia.water.R;
import com.eldenia.water.user.UserSessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    @Test
    public void authorisedReplyLogsInAndMineTabShowsNickname() {
        AppTestSupport.consent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BottomNavigationView navView = main.get().findViewById(R.id.nav_view);
        navView.setSelectedItemId(R.id.navigation_mine);
        // Moving the clock 300 ms lets the Mine tab finish drawing before its text is read.
        advance(300);
        View settings = main.get().findViewById(R.id.settings_dashboard);
        // Before login the settings area shows the default name 爱喝水的你.
        assertTrue(drawn(settings).contains("爱喝水的你"));

        AppTestSupport.login("wechat-code-1");
        UserSessionManager session = new UserSessionManager(app());
        assertFalse(session.getUserId().isEmpty());
        // The value itself is the failure message, so a failing run shows what was actually
        // stored.
        assertTrue(session.getOpenId(), session.getOpenId().startsWith("openid_"));
        assertTrue(session.getNickname(), session.getNickname().startsWith("微信用户"));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming lets the Mine tab reload the session and show the new nickname.
        main.pause().resume();
        advance(300);
        assertTrue(drawn(settings).contains(session.getNickname()));
    }

    @Test
    public void cancelledOrFailedReplyLeavesUserLoggedOut() {
        AppTestSupport.consent();
        // A cancelled reply carries no usable code, so the code passed here is not checked.
        WXEntryActivity cancelled = reply(BaseResp.ErrCode.ERR_USER_CANCEL, "unused");
        waitUntil(cancelled::isFinishing);
        assertEquals("登录已取消", ShadowToast.getTextOfLatestToast());

        // The server refuses an empty code; its message reaches the toast.
        WXEntryActivity refused = reply(BaseResp.ErrCode.ERR_OK, "");
        // The server's refusal arrives asynchronously, so the test polls for the toast carrying
        // its message.
        waitUntil(() -> "登录失败：缺少授权code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(refused.isFinishing());
        // No session is kept after the refusal.
        assertFalse(new UserSessionManager(app()).isLoggedIn());
    }

    private static WXEntryActivity reply(int errCode, String code) {
        // The activity is only created, and onResp is called directly with a hand-built
        // SendAuth.Resp instead of going through the WeChat SDK's intent handling.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        entry.onResp(resp);
        return entry;
    }
}
