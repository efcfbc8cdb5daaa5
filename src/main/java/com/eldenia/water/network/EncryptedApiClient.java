/*
 * Public entry point for encrypted business API calls. After privacy consent, it creates one
 * OkHttp client shared with ApiCryptoSessionManager. post then waits for a valid AES session,
 * encrypts the parameters as JSON into a form body, and decrypts the JSON response. Calls fail at
 * once before initializeAfterPrivacyConsent has run with consent, and for any URL outside
 * ApiEndpoints' encrypted set.
 */
package com.eldenia.water.network;

import android.content.Context;
import android.util.Base64;

import com.eldenia.water.utils.PrivacyConsentManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class EncryptedApiClient {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    private static OkHttpClient client;
    private static Context appContext;

    private EncryptedApiClient() {
    }

    /**
     * Does nothing without consent. Repeated calls keep the first client. warmUp runs on each call
     * but starts no exchange while a valid session exists or one is in flight.
     */
    public static void initializeAfterPrivacyConsent(Context context) {
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return;
        }
        synchronized (LOCK) {
            if (client == null) {
                appContext = context.getApplicationContext();
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
                ApiCryptoSessionManager.initialize(appContext, client);
            }
        }
        ApiCryptoSessionManager.warmUp();
    }

    /**
     * A null callback drops the request, since there would be nowhere to report the result.
     */
    public static void post(String url, ApiRequestParams params, ApiCallback callback) {
        if (callback == null) {
            return;
        }
        if (client == null || appContext == null || !PrivacyConsentManager.hasConsent(appContext)) {
            callback.onFailure(new SecurityException("Network blocked before privacy consent"));
            return;
        }
        if (!ApiEndpoints.isEncryptedBusinessApi(url)) {
            callback.onFailure(new SecurityException(
                    "Only centrally configured encrypted business APIs are allowed"));
            return;
        }
        // Exceptions thrown while building or encrypting the request are routed to
        // callback.onFailure instead of escaping into the session manager's drain loop.
        ApiCryptoSessionManager.ensureSession(new ApiCryptoSessionManager.SessionCallback() {
            @Override public void onReady(ApiCryptoSessionManager.CryptoSession session) {
                try {
                    executeEncrypted(url, params, callback, session);
                } catch (Exception exception) {
                    callback.onFailure(exception);
                }
            }

            @Override public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Puts every parameter value into one JSON object and AES-encrypts it with a fresh IV. The
     * session id, IV and ciphertext are sent as form fields named by the session, and the id and
     * IV are repeated in the session's headers.
     */
    private static void executeEncrypted(String url, ApiRequestParams params, ApiCallback callback,
                                          ApiCryptoSessionManager.CryptoSession session) throws Exception {
        JSONObject payload = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.values().entrySet()) {
                payload.put(entry.getKey(), entry.getValue());
            }
        }
        // Each request gets a new random IV, and the same Base64 text goes into both the form
        // field and the header.
        byte[] iv = new byte[ApiConfig.AES_IV_LENGTH_BYTES];
        RANDOM.nextBytes(iv);
        String encodedIv = Base64.encodeToString(iv, Base64.NO_WRAP);

        FormBody encryptedBody = new FormBody.Builder()
                .add(session.sessionField, session.id)
                .add(session.ivField, encodedIv)
                .add(session.dataField, ApiCrypto.encryptAes(payload.toString(), session.key, iv))
                .build();
        // header() replaces any earlier value, so a caller header added below with the same name
        // as a session header overrides it.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(encryptedBody)
                .header(session.sessionHeader, session.id)
                .header(session.ivHeader, encodedIv)
                .header("X-App-Aes-Encrypted", "1");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.headers().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) {
                callback.onFailure(exception);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException exception) {
                    callback.onFailure(exception);
                    return;
                }
                if (!response.isSuccessful()) {
                    callback.onFailure(new IOException("API request failed: HTTP " + response.code()));
                    return;
                }
                try {
                    JSONObject encryptedResponse = new JSONObject(body);
                    // The response IV is read under the session's IV field name, falling back to
                    // plain "iv". A reply missing either the data or the IV is rejected as
                    // unencrypted.
                    String encryptedData = encryptedResponse.optString(session.dataField, "");
                    String responseIv = encryptedResponse.optString(
                            session.ivField,
                            encryptedResponse.optString("iv", ""));
                    if (encryptedData.isEmpty() || responseIv.isEmpty()) {
                        throw new SecurityException("Encrypted API returned a plaintext response");
                    }
                    // Base64.DEFAULT decoding accepts line breaks in the IV, and the decrypted
                    // text goes to onSuccess on OkHttp's callback thread.
                    callback.onSuccess(ApiCrypto.decryptAes(
                            encryptedData,
                            session.key,
                            Base64.decode(responseIv, Base64.DEFAULT)));
                } catch (Exception exception) {
                    callback.onFailure(exception);
                }
            }
        });
    }
}
