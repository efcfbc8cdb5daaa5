/*
 * Turns uncaught exceptions into a text report, saves it synchronously to preferences and tries to
 * upload it; uploadPendingReport sends a saved report again on a later call. install wraps
 * whatever default handler was set before it and always hands the crash on to it. Two static flags
 * guard the flow: HANDLING_CRASH lets only the first crash in a process build a report, and
 * UPLOAD_IN_FLIGHT allows one upload at a time and is reset by both callbacks. A saved report is
 * removed only when the server answers with code 1 and the stored text still equals what was sent.
 */
package com.eldenia.water.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ErrorReportManager {
    private static final String PREFS_NAME = "diagnostic_reports";
    private static final String KEY_PENDING_CRASH_MSG = "pending_crash_msg";
    /**
     * Counted in chars; the message is cut before it is saved and again before each upload.
     */
    private static final int MAX_MESSAGE_LENGTH = 10_000;
    private static final int MAX_FILE_NAME_LENGTH = 180;
    /**
     * Set by the first crash and never reset in this class, so later crashes in the same process
     * skip building a report.
     */
    private static final AtomicBoolean HANDLING_CRASH = new AtomicBoolean(false);
    private static final AtomicBoolean UPLOAD_IN_FLIGHT = new AtomicBoolean(false);

    private ErrorReportManager() {
    }

    public static void install(Application application) {
        if (application == null) {
            return;
        }
        // Captured before replacement so the crash can still reach the earlier handler once the
        // report is saved.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Any crash that arrives while this flag is set, from another thread or from inside
            // report building, goes straight to the previous handler.
            if (HANDLING_CRASH.compareAndSet(false, true)) {
                // Exceptions from building, saving or uploading are swallowed so the hand-off
                // below always runs.
                try {
                    String message = limit(buildCrashMessage(application, thread, throwable), MAX_MESSAGE_LENGTH);
                    // Persist synchronously before attempting upload.
                    savePendingReport(application, message);
                    // The process is about to end, so this post may not finish; the saved copy is
                    // what uploadPendingReport sends later.
                    uploadReport(application, message);
                } catch (Exception ignored) {
                }
            }
            if (previous != null) {
                // The earlier handler keeps the usual crash handling; with none, the process is
                // killed directly and System.exit(10) follows.
                previous.uncaughtException(thread, throwable);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    /**
     * Does nothing without consent or when no report is stored.
     */
    public static void uploadPendingReport(Context context) {
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return;
        }
        String pendingMessage = preferences(context).getString(KEY_PENDING_CRASH_MSG, "");
        if (pendingMessage == null || pendingMessage.isEmpty()) {
            return;
        }
        uploadReport(context.getApplicationContext(), pendingMessage);
    }

    private static void uploadReport(Context context, String message) {
        // Consent is checked here too because the crash path calls this directly; while one upload
        // is running, a second call returns without sending and any stored report waits for a
        // later call.
        if (!PrivacyConsentManager.hasConsent(context) || !UPLOAD_IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        ApiRequestParams params = new ApiRequestParams()
                .put("msg", limit(message, MAX_MESSAGE_LENGTH))
                .put("file_name", buildErrorLogFileName(context));
        EncryptedApiClient.post(ApiEndpoints.COLLECT_LOGIN_ERROR_LOG, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Only code 1 counts as accepted; any other code, or a body that fails to
                    // parse, leaves the report stored.
                    if (json.optInt("code", 0) == 1) {
                        // Remove only the exact report that reached the server so a newer crash is never lost.
                        clearPendingReportIfUnchanged(context, message);
                    }
                } catch (Exception ignored) {
                } finally {
                    // In finally so a parse failure cannot leave the flag stuck and block every
                    // later upload.
                    UPLOAD_IN_FLIGHT.set(false);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                UPLOAD_IN_FLIGHT.set(false);
            }
        });
    }

    private static void savePendingReport(Context context, String message) {
        // commit writes to disk before returning, unlike apply, which is needed because the
        // process ends right after this runs.
        preferences(context).edit().putString(KEY_PENDING_CRASH_MSG, message).commit();
    }

    private static void clearPendingReportIfUnchanged(Context context, String message) {
        SharedPreferences preferences = preferences(context);
        // Compares the full text, e.g. if report A is uploading when a new crash saves B, A's
        // success leaves B in place.
        if (message.equals(preferences.getString(KEY_PENDING_CRASH_MSG, ""))) {
            preferences.edit().remove(KEY_PENDING_CRASH_MSG).apply();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Built as package_brand_user with unsafe characters replaced, e.g. a model "Model X" becomes
     * "Model_X"; an empty id becomes "empty_user" and the whole name is capped at 180 chars.
     */
    private static String buildErrorLogFileName(Context context) {
        String brand = sanitize(Build.MANUFACTURER + "_" + Build.MODEL);
        String userId = sanitize(new UserSessionManager(context).getUserId());
        if (userId.isEmpty()) {
            userId = "empty_user";
        }
        return limit(context.getPackageName() + "_" + brand + "_" + userId, MAX_FILE_NAME_LENGTH);
    }

    /**
     * Layout: key=value header lines, a blank line, the throwable's toString, a newline, then the
     * stack trace; the oaid is included only with consent.
     */
    private static String buildCrashMessage(Context context, Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(stackTrace));
        }
        UserSessionManager session = new UserSessionManager(context);
        StringBuilder builder = new StringBuilder()
                .append("time=").append(System.currentTimeMillis()).append('\n')
                .append("thread=").append(thread == null ? "" : thread.getName()).append('\n')
                .append("user_id=").append(session.getUserId()).append('\n')
                .append("oaid=").append(PrivacyConsentManager.hasConsent(context) ? OaidHelper.getSavedOaid(context) : "").append('\n')
                .append("package=").append(context.getPackageName()).append('\n')
                .append("version=101.0.1").append('\n')
                .append("sdk=").append(Build.VERSION.SDK_INT).append('\n')
                .append("manufacturer=").append(Build.MANUFACTURER).append('\n')
                .append("model=").append(Build.MODEL).append("\n\n");
        if (throwable != null) {
            builder.append(throwable);
        }
        return builder.append('\n').append(stackTrace).toString();
    }

    private static String sanitize(String value) {
        // The + makes each run of disallowed characters a single underscore, e.g. "a  b/c" gives
        // "a_b_c".
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    private static String limit(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Keeps the first maxLength chars, e.g. a 12,000-char message becomes its first 10,000
        // chars.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
