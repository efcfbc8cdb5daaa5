package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.post;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.windmill.sdk.models.AdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    @Test
    public void encryptedCheckNumIsAnsweredAndApplied() throws Exception {
        AppTestSupport.consent();
        assertEquals(30_000L, CheckNumConfigManager.getCountdownHfTimeMs(app()));
        CompletableFuture<Boolean> applied = new CompletableFuture<>();
        CheckNumConfigManager.refresh(app(), applied::complete);
        assertTrue(applied.get(20, TimeUnit.SECONDS));
        assertEquals(60_000L, CheckNumConfigManager.getCountdownHfTimeMs(app()));
    }

    @Test
    public void endpointOutsideTheAllowlistIsRefusedByTheApp() {
        AppTestSupport.consent();
        Throwable refused = post(ApiEndpoints.HOME_POSTER, new ApiRequestParams())
                .handle((answer, failure) -> failure).getNow(null);
        assertTrue(String.valueOf(refused), refused instanceof SecurityException);
    }

    @Test
    public void rewardIsCreditedOnceAndAShortWithdrawalIsRefused() throws Exception {
        AppTestSupport.consent();
        AppTestSupport.phone();
        AppTestSupport.login("round-trip-user");
        UserSessionManager session = new UserSessionManager(app());
        CompletableFuture<SplashAdReporter.AdTicket> ticket = new CompletableFuture<>();
        SplashAdReporter.check(app(), (allowed, message, issued) -> ticket.complete(allowed ? issued : null));
        waitUntil(ticket::isDone);
        for (int report = 0; report < 2; report++) {
            CompletableFuture<Boolean> reported = new CompletableFuture<>();
            SplashAdReporter.reportDisplay(app(), new AdInfo("3000"), ticket.get(20, TimeUnit.SECONDS),
                    reported::complete);
            assertTrue(reported.get(20, TimeUnit.SECONDS));
        }
        assertEquals("0.02", balance(session));

        JSONObject withdraw = new JSONObject(post(ApiEndpoints.PAYMENT_WECHAT_APPLY, new ApiRequestParams()
                .put("user_id", session.getUserId()).put("money", "30").put("packagename", app().getPackageName()))
                .get(20, TimeUnit.SECONDS));
        assertEquals(0, withdraw.getInt("code"));
        assertEquals("余额不足，无法提现", withdraw.getString("msg"));
        assertEquals("0.02", balance(session));
    }

    /** The balance as the server holds it, through the app's check_num refresh. */
    private static String balance(UserSessionManager session) throws Exception {
        CompletableFuture<Boolean> refreshed = new CompletableFuture<>();
        CheckNumConfigManager.refresh(app(), refreshed::complete);
        assertTrue(refreshed.get(20, TimeUnit.SECONDS));
        return session.getMoney();
    }
}
