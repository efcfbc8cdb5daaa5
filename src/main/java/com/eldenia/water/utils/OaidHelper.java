/*
 * Obtains the device OAID only after privacy consent, and caches it in private preferences with a
 * label naming the provider that supplied it. getOaid answers from the cache when it holds a valid
 * value. Otherwise it queues the callback and, if no fetch is running, starts one through the MSA
 * SDK. When MSA is unsupported, returns an invalid value, reports an unexpected init code or
 * throws, the fetch moves on to the Android_CN_OAID library. Both paths end in finishSuccess or
 * finishFailure, which take all queued callbacks under LOCK, clear fetching and notify each one.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用符合 MSA 规范的 SDK 1.0.25 获取 OAID，并在 Sigmob 初始化前完成准备。
 *
 * <p>当 MSA SDK 不可用或未返回有效 OAID 时，改用 Android_CN_OAID 获取。
 */
public final class OaidHelper {

    private static final String TAG = "OaidHelper";
    /**
     * PREF_NAME, KEY_OAID and KEY_SOURCE name the preference file and the two entries that
     * finishSuccess writes together and clearSavedOaid removes together.
     */
    private static final String PREF_NAME = "oaid_prefs";
    private static final String KEY_OAID = "device_oaid";
    private static final String KEY_SOURCE = "device_oaid_source";

    /**
     * Guards both CALLBACKS and fetching; every access to either happens in a block synchronized
     * on it.
     */
    private static final Object LOCK = new Object();
    /**
     * Callbacks waiting for the fetch in progress; drainCallbacks hands each one out once and then
     * empties the list.
     */
    private static final List<OaidCallback> CALLBACKS = new ArrayList<>();
    /**
     * Stays true from the first queued callback until drainCallbacks runs, so concurrent getOaid
     * calls join one fetch instead of starting another.
     */
    private static boolean fetching;

    /**
     * A getOaid call that passes its null check reports through one of these two methods; the
     * failure reason is an empty string when the provider gave none.
     */
    public interface OaidCallback {
        void onSuccess(@NonNull String oaid);
        void onFailure(@NonNull String reason);
    }

    private OaidHelper() {
    }

    /**
     * A value that is null, empty, or made only of '0' characters and '-' separators is invalid.
     * For example, "000" and "0000-0000" are invalid and "0a0" is valid.
     */
    public static boolean isInvalidOaid(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) != '0' && value.charAt(index) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * The fetch paths check this before calling finishSuccess, so an all-zero value is never
     * cached.
     */
    public static boolean isValidOaid(@Nullable String value) {
        return !isInvalidOaid(value);
    }

    /**
     * Returns silently on a null context or callback; without consent it fails at once, before
     * reading the cache or touching any SDK.
     */
    public static void getOaid(@Nullable Context context, @Nullable OaidCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        // Only the application context is used from here on, because the SDK listeners below
        // capture it.
        final Context appContext = context.getApplicationContext();
        if (!PrivacyConsentManager.hasConsent(appContext)) {
            callback.onFailure("Privacy policy has not been accepted");
            return;
        }

        // A cached valid value is delivered synchronously on the caller's thread and nothing is
        // queued.
        String savedOaid = getSavedOaid(appContext);
        if (isValidOaid(savedOaid)) {
            callback.onSuccess(savedOaid);
            return;
        }

        // The callback is queued before fetching is checked, so a fetch already running delivers
        // to it too; only the caller that turns fetching from false to true starts the MSA
        // request, and it does so outside the lock.
        synchronized (LOCK) {
            CALLBACKS.add(callback);
            if (fetching) {
                return;
            }
            fetching = true;
        }

        fetchWithMsa(appContext);
    }

    @NonNull
    public static String getSavedOaid(@Nullable Context context) {
        // Returns an empty string when there is no context or no consent, even if a value is
        // stored.
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String oaid = preferences.getString(KEY_OAID, "");
        // A stored invalid value such as "0000-0000" is removed together with its source; an empty
        // entry needs no write.
        if (!isValidOaid(oaid)) {
            if (!TextUtils.isEmpty(oaid)) {
                clearSavedOaid(context);
            }
            return "";
        }
        return oaid;
    }

    @Nullable
    public static String getSavedOaidSource(@Nullable Context context) {
        // Returns the label stored by finishSuccess, or an empty string when there is no context,
        // no consent or no label.
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return "";
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SOURCE, "");
    }

    /**
     * apply() updates the in-memory preferences at once, so the next read already sees both
     * entries gone.
     */
    public static void clearSavedOaid(@Nullable Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_OAID)
                .remove(KEY_SOURCE)
                .apply();
    }

    /**
     * Any MSA outcome other than a supported, valid value hands over to fetchWithAndroidCn, so
     * this path never calls finishFailure itself.
     */
    private static void fetchWithMsa(@NonNull Context context) {
        try {
            int initResult = MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupported, @Nullable IdSupplier supplier) {
                    try {
                        // A null supplier counts as an empty result; an exception from getOAID is
                        // caught below and also falls through.
                        String oaid = supplier == null ? "" : supplier.getOAID();
                        if (isSupported && isValidOaid(oaid)) {
                            finishSuccess(context, oaid, "msa_oaid_sdk_1.0.25");
                        } else {
                            fetchWithAndroidCn(context);
                        }
                    } catch (Throwable failure) {
                        fetchWithAndroidCn(context);
                    }
                }
            });
            // 0 与 1008614 表示结果将通过回调返回，其余返回码直接改用备用方案
            if (initResult != 0 && initResult != 1008614) {
                fetchWithAndroidCn(context);
            }
        } catch (Throwable failure) {
            // Catches Throwable, so errors thrown by InitSdk itself, including linkage errors,
            // also lead to the fallback.
            fetchWithAndroidCn(context);
        }
    }

    /**
     * The last provider: each outcome it reports ends in finishSuccess or finishFailure, and
     * either one releases the queued callbacks.
     */
    private static void fetchWithAndroidCn(@NonNull Context context) {
        try {
            DeviceID.getOAID(context, new IGetter() {
                @Override
                public void onOAIDGetComplete(@Nullable String result) {
                    if (isValidOaid(result)) {
                        finishSuccess(context, result, "android_cn_oaid");
                    } else {
                        finishFailure("OAID is empty or all zero");
                    }
                }

                @Override
                public void onOAIDGetError(@Nullable Exception exception) {
                    // finishFailure turns a null message into an empty reason string.
                    finishFailure(exception == null ? "OAID unavailable" : exception.getMessage());
                }
            });
        } catch (Throwable failure) {
            finishFailure(failure.getMessage());
        }
    }

    /**
     * The value and its label are stored before notifying, so a callback that reads
     * getSavedOaidSource, as SigmobSdkManager does, sees the new label.
     */
    private static void finishSuccess(@NonNull Context context, @NonNull String oaid,
                                      @NonNull String source) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_OAID, oaid)
                .putString(KEY_SOURCE, source)
                .apply();
        // Callbacks run after drainCallbacks has released LOCK, so a callback can call getOaid
        // again without blocking on the lock.
        for (OaidCallback callback : drainCallbacks()) {
            callback.onSuccess(oaid);
        }
    }

    private static void finishFailure(@Nullable String reason) {
        Log.w(TAG, "OAID unavailable: " + (reason == null ? "" : reason));
        for (OaidCallback callback : drainCallbacks()) {
            callback.onFailure(reason == null ? "" : reason);
        }
    }

    @NonNull
    private static List<OaidCallback> drainCallbacks() {
        synchronized (LOCK) {
            // Copying, clearing and resetting fetching in one locked step means a getOaid call
            // arriving right after starts a new fetch instead of waiting on a finished one.
            List<OaidCallback> callbacks = new ArrayList<>(CALLBACKS);
            CALLBACKS.clear();
            fetching = false;
            return callbacks;
        }
    }
}
