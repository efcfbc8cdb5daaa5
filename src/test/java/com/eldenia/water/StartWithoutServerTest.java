/*
 * Runs the start flow and the encrypted API client while no server answers, so every call fails,
 * stalls or is cut short. The tests check four things: a first start shows the load-failure text
 * in the privacy dialog; a returning user still reaches MainActivity when every call fails; the
 * splash gives up on a silent server after 15 s; and a truncated response body fails each call
 * rather than hanging. returningUser seeds consent, phone state and a stored login before the
 * splash is built. The last test runs its own HttpsServer on port 443 of the app's host, using
 * StubServer's SSL context.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.advance;
import static com.eldenia.water.AppTestSupport.app;
import static com.eldenia.water.AppTestSupport.findText;
import static com.eldenia.water.AppTestSupport.nextStarted;
import static com.eldenia.water.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;

import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.PrivacyConsentManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import example.server.StubServer;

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
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The server replacement is never started here. */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @Test
    public void firstStartShowsLoadFailureInPrivacyDialog() {
        // Without stored consent the splash shows the privacy dialog. Its content cannot be loaded
        // here, so the test polls for the failure string inside the dialog's content container.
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
        // A one-element array lets the polling lambda hand out the intent it found.
        waitUntil(() -> (next[0] = nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The check/index failure shows only as a log line under the AdCheckClient tag, and it may
        // come after navigation, hence a second wait.
        waitUntil(() -> ShadowLog.getLogsForTag("AdCheckClient").stream()
                .anyMatch(log -> log.msg.equals("check/index failed")));
    }

    @Test
    public void serverThatNeverAnswersIsCutOffAfterFifteenSeconds() throws Exception {
        returningUser();
        // Takes connections and never answers them (the client's read timeout is 30 s).
        try (ServerSocket silent = new ServerSocket()) {
            // The socket is bound but never accepted from, so the client's request gets no answer
            // and waits until some timeout ends it.
            silent.bind(new InetSocketAddress(InetAddress.getByName("server.example"), 443));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // At 14 s no activity has started, and one more second starts MainActivity. The splash
            // therefore gives up at 15 s, well before the 30 s read timeout.
            advance(14_000);
            assertNull(nextStarted(splash));
            advance(1_000);
            assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        }
    }

    @Test
    public void answerCutOffMidBodyFailsTheCallInsteadOfHanging() throws Exception {
        PrivacyConsentManager.grantConsent(app());
        // The response needs a parseable key, so a fresh 2048-bit RSA public key is sent as Base64
        // of its X.509 encoding.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        String publicKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPublic().getEncoded());
        // The first answer on each path announces more bytes than it sends, then the connection closes.
        Set<String> cut = ConcurrentHashMap.newKeySet();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("server.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubServer.sslContext()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Reads the whole request body before replying.
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"code\":1,\"data\":{\"public_key\":\"" + publicKey + "\",\"session_id\":\"s1\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            // cut.add returns true only the first time a path is seen, so that first answer
            // declares 100 bytes more than it writes. For example, a 120-byte body goes out with a
            // length of 220 and the exchange closes after 120. Later answers on the same path
            // carry the true length.
            exchange.sendResponseHeaders(200, body.length + (cut.add(path) ? 100 : 0));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            EncryptedApiClient.initializeAfterPrivacyConsent(app());
            // Key fetch, key exchange, then the call itself are each cut once; every call still fails.
            for (int i = 0; i < 3; i++) {
                CompletableFuture<String> answer = AppTestSupport.post(ApiEndpoints.CHECK_INDEX, new ApiRequestParams());
                try {
                    answer.get(20, TimeUnit.SECONDS);
                    fail("answered: " + answer.get());
                } catch (ExecutionException expected) {
                }
            }
            // All three paths (key fetch, key exchange and check/index) were reached and cut once
            // each.
            assertEquals(Set.of("/api/rsa/get", "/api/rsa/exchange", "/api/check/index"), cut);
        } finally {
            // stop(0) shuts the server down without waiting, which frees port 443.
            server.stop(0);
        }
    }

    /** Consent and a login stored by an earlier run, on a phone. */
    private static void returningUser() throws Exception {
        PrivacyConsentManager.grantConsent(app());
        AppTestSupport.phone();
        // Stores an openid, a name, an empty third argument, and account data with an id and
        // token, as a login from an earlier run would leave them.
        new UserSessionManager(app()).saveLogin("openid_returning", "老用户", "",
                new JSONObject().put("id", "10001").put("token", "t0ken"));
    }
}
