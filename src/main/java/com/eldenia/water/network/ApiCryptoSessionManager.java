/*
 * Keeps one shared AES session for the encrypted API: when no valid session is held, it fetches an
 * RSA public key, generates a random key, sends that key RSA-encrypted to the exchange endpoint
 * and keeps the session id the server returns along with the key. Callers go through
 * ensureSession. The first caller to find no valid session starts the two-step asynchronous
 * exchange; later callers only queue their callback until succeed or fail drains the queue and
 * clears the refreshing flag. The session is saved to SharedPreferences and reloaded by
 * initialize, which must run first; until it does, ensureSession reports failure because no
 * context is stored. The form-field and header names later used to wrap encrypted requests come
 * from the server's key response, with fixed defaults.
 */
package com.eldenia.water.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.eldenia.water.utils.PrivacyConsentManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class ApiCryptoSessionManager {
    /**
     * Receives the outcome of ensureSession. It is called on the caller's thread when the answer
     * is immediate, or on an OkHttp callback thread once a queued refresh finishes.
     */
    interface SessionCallback {
        void onReady(CryptoSession session);
        void onFailure(Throwable throwable);
    }

    /**
     * One negotiated session: the server-issued id, the raw AES key bytes, the field and header
     * names that requests must use, and the expiry in epoch milliseconds.
     */
    static final class CryptoSession {
        final String id;
        /**
         * isValid accepts only exactly ApiConfig.AES_KEY_LENGTH_BYTES bytes here.
         */
        final byte[] key;
        final String sessionField;
        final String ivField;
        final String dataField;
        final String sessionHeader;
        final String ivHeader;
        /**
         * Set to creation time plus 86,400,000 ms (24 hours), and treated as expired one minute
         * early by isValid.
         */
        final long expiresAt;

        CryptoSession(String id, byte[] key, String sessionField, String ivField, String dataField,
                      String sessionHeader, String ivHeader, long expiresAt) {
            this.id = id;
            this.key = key;
            this.sessionField = sessionField;
            this.ivField = ivField;
            this.dataField = dataField;
            this.sessionHeader = sessionHeader;
            this.ivHeader = ivHeader;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * One preference file holds both the persisted session and the install client id.
     */
    private static final String PREFS = "api_crypto_session";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Guards CALLBACKS and refreshing together, so queueing a callback and checking for an
     * in-flight exchange happen as one step.
     */
    private static final Object LOCK = new Object();
    private static final List<SessionCallback> CALLBACKS = new ArrayList<>();

    private static Context appContext;
    private static OkHttpClient client;
    /**
     * Set by restore at startup and replaced after each successful exchange.
     */
    private static CryptoSession session;
    /**
     * True while an exchange is in flight; it stops concurrent ensureSession calls from starting a
     * second one.
     */
    private static boolean refreshing;

    private ApiCryptoSessionManager() {
    }

    /**
     * Loading a still-valid saved session here lets an app restart within the expiry window skip
     * the key exchange.
     */
    static void initialize(Context context, OkHttpClient okHttpClient) {
        appContext = context.getApplicationContext();
        client = okHttpClient;
        restore();
    }

    /**
     * Starts a refresh ahead of any request when no valid session exists. No callback is passed,
     * so the result only lands in the session field and preferences.
     */
    static void warmUp() {
        ensureSession(null);
    }

    static void ensureSession(SessionCallback callback) {
        if (appContext == null || !PrivacyConsentManager.hasConsent(appContext)) {
            if (callback != null) {
                callback.onFailure(new SecurityException("Privacy policy has not been accepted"));
            }
            return;
        }
        // Valid means a non-empty id, the right key length and more than a minute left.
        if (isValid(session)) {
            if (callback != null) {
                callback.onReady(session);
            }
            return;
        }
        // Because the callback is added while refreshing is checked, a caller arriving during an
        // exchange is always drained by that exchange; if the drain has already run, refreshing is
        // false and this caller starts a new exchange.
        synchronized (LOCK) {
            if (callback != null) {
                CALLBACKS.add(callback);
            }
            if (refreshing) {
                return;
            }
            refreshing = true;
        }
        // Runs outside the lock and returns at once, because the request is enqueued
        // asynchronously.
        requestPublicKey();
    }

    /**
     * First step: GET the RSA key and the server's naming of fields and headers, then pass them to
     * exchangeKey. Every failure goes to fail, which drains all waiting callbacks.
     */
    private static void requestPublicKey() {
        Request request = new Request.Builder().url(ApiEndpoints.RSA_GET).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) {
                fail(exception);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // string() also closes the body, so the response is released even when the
                    // status check below fails.
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException exception) {
                    fail(exception);
                    return;
                }
                if (!response.isSuccessful()) {
                    fail(new IOException("RSA public-key request failed: HTTP " + response.code()));
                    return;
                }
                try {
                    JSONObject root = new JSONObject(body);
                    JSONObject data = root.optJSONObject("data");
                    // The key may arrive as text under public_key or Base64-encoded under
                    // public_key_base64; the plain form wins when both are present.
                    String publicKey = normalizePublicKey(
                            value(root, data, "public_key"),
                            value(root, data, "public_key_base64"));
                    if (TextUtils.isEmpty(publicKey)) {
                        throw new IOException("RSA public key is empty");
                    }
                    // Body field names are looked up under the default plus "_field", and header
                    // names under the default header name itself, falling back to the default. For
                    // example, with no session_id_field in the reply, the session body field stays
                    // session_id.
                    exchangeKey(
                            publicKey,
                            fieldName(root, data, "session_id"),
                            fieldName(root, data, "iv"),
                            fieldName(root, data, "data"),
                            headerName(root, data, "x-aes-session-id"),
                            headerName(root, data, "x-aes-iv")
                    );
                } catch (Exception exception) {
                    fail(exception);
                }
            }
        });
    }

    /**
     * Second step: generate a fresh key and send it RSA-encrypted with the install client id. On a
     * reply that carries a session id, publish the new session to the static field, then to
     * preferences, then to every queued callback.
     */
    private static void exchangeKey(String publicKey, String sessionField, String ivField,
                                    String dataField, String sessionHeader, String ivHeader) throws Exception {
        byte[] key = new byte[ApiConfig.AES_KEY_LENGTH_BYTES];
        // Each key byte is a character drawn at random from the 62 letters and digits, so the
        // bytes also form the UTF-8 string that is RSA-encrypted below.
        for (int index = 0; index < key.length; index++) {
            key[index] = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                    .charAt(RANDOM.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
                            .length()));
        }
        JSONObject payload = new JSONObject();
        payload.put("encrypted_key", ApiCrypto.encryptRsa(new String(key, StandardCharsets.UTF_8), publicKey));
        payload.put("client_id", clientId());
        // One day, the same span as the local expiry set below.
        payload.put("expire", ApiConfig.SESSION_EXPIRE_SECONDS);

        Request request = new Request.Builder()
                .url(ApiEndpoints.RSA_EXCHANGE)
                .post(RequestBody.create(JSON, payload.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) {
                fail(exception);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException exception) {
                    fail(exception);
                    return;
                }
                if (!response.isSuccessful()) {
                    fail(new IOException("RSA key exchange failed: HTTP " + response.code()));
                    return;
                }
                try {
                    JSONObject root = new JSONObject(body);
                    JSONObject data = root.optJSONObject("data");
                    // The id is sought under the server-chosen field name, trying the top level,
                    // then data, then data.data.
                    String id = value(root, data, sessionField);
                    if (TextUtils.isEmpty(id) && data != null) {
                        JSONObject nested = data.optJSONObject("data");
                        if (nested != null) {
                            id = nested.optString(sessionField, "");
                        }
                    }
                    if (TextUtils.isEmpty(id)) {
                        throw new IOException("AES session id is empty");
                    }
                    // Expiry comes from the local clock, not from the server reply.
                    CryptoSession created = new CryptoSession(
                            id,
                            key,
                            sessionField,
                            ivField,
                            dataField,
                            sessionHeader,
                            ivHeader,
                            System.currentTimeMillis() + 86_400_000L
                    );
                    // Published before callbacks run, so a request started from onReady, or any
                    // later ensureSession call, finds the session valid.
                    session = created;
                    persist(created);
                    succeed(created);
                } catch (Exception exception) {
                    fail(exception);
                }
            }
        });
    }

    /**
     * Returns "android-install-" followed by a 32-hex-character dashless UUID. The UUID is created
     * and saved on first use and kept under its own key, so session refreshes reuse it.
     */
    private static String clientId() {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installId = preferences.getString("install_client_id", "");
        if (TextUtils.isEmpty(installId)) {
            installId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("install_client_id", installId).apply();
        }
        return "android-install-" + installId;
    }

    /**
     * Returns the first non-empty string for name, trying the top level, then data, then
     * data.data, or an empty string if none is found. root and data may each be null.
     */
    private static String value(JSONObject root, JSONObject data, String name) {
        String value = root == null ? "" : root.optString(name, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = data == null ? "" : data.optString(name, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        JSONObject nested = data == null ? null : data.optJSONObject("data");
        return nested == null ? "" : nested.optString(name, "");
    }

    /**
     * Reads the server's override from fallback plus "_field", for example iv_field, and keeps
     * fallback when that entry is absent or empty.
     */
    private static String fieldName(JSONObject root, JSONObject data, String fallback) {
        String value = value(root, data, fallback + "_field");
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * The lookup key is the default header name itself, for example x-aes-iv, and its value
     * renames the header.
     */
    private static String headerName(JSONObject root, JSONObject data, String fallback) {
        String value = value(root, data, fallback);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Prefers the plain value. Otherwise it returns the Base64-decoded text of encoded, or encoded
     * unchanged if decoding throws, and an empty string when both are empty.
     */
    private static String normalizePublicKey(String value, String encoded) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            return encoded;
        }
    }

    /**
     * The one-minute margin keeps a session from being handed out just before it lapses in the
     * middle of a request.
     */
    private static boolean isValid(CryptoSession candidate) {
        return candidate != null && !TextUtils.isEmpty(candidate.id)
                && candidate.key.length == ApiConfig.AES_KEY_LENGTH_BYTES
                && candidate.expiresAt > System.currentTimeMillis() + 60_000L;
    }

    /**
     * apply writes asynchronously; the in-memory field is already set, so reads in this process do
     * not wait on it.
     */
    private static void persist(CryptoSession current) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("id", current.id)
                .putString("key", Base64.encodeToString(current.key, Base64.NO_WRAP))
                .putString("session_field", current.sessionField)
                .putString("iv_field", current.ivField)
                .putString("data_field", current.dataField)
                .putString("session_header", current.sessionHeader)
                .putString("iv_header", current.ivHeader)
                .putLong("expires_at", current.expiresAt)
                .apply();
    }

    /**
     * Missing entries give an empty id or key, which isValid rejects. A malformed key string makes
     * Base64.decode throw, which leaves session null. The name defaults match those used in
     * requestPublicKey.
     */
    private static void restore() {
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            CryptoSession restored = new CryptoSession(
                    preferences.getString("id", ""),
                    Base64.decode(preferences.getString("key", ""), Base64.DEFAULT),
                    preferences.getString("session_field", "session_id"),
                    preferences.getString("iv_field", "iv"),
                    preferences.getString("data_field", "data"),
                    preferences.getString("session_header", "x-aes-session-id"),
                    preferences.getString("iv_header", "x-aes-iv"),
                    preferences.getLong("expires_at", 0L)
            );
            if (isValid(restored)) {
                session = restored;
            }
        } catch (Exception ignored) {
            session = null;
        }
    }

    private static void succeed(CryptoSession current) {
        for (SessionCallback callback : drainCallbacks()) {
            callback.onReady(current);
        }
    }

    private static void fail(Throwable throwable) {
        for (SessionCallback callback : drainCallbacks()) {
            callback.onFailure(throwable);
        }
    }

    /**
     * Copies and empties the queue and clears refreshing in one locked step. Callbacks then run
     * outside the lock, so one that calls ensureSession again can start a new refresh without
     * deadlocking.
     */
    private static List<SessionCallback> drainCallbacks() {
        synchronized (LOCK) {
            List<SessionCallback> copy = new ArrayList<>(CALLBACKS);
            CALLBACKS.clear();
            refreshing = false;
            return copy;
        }
    }
}
