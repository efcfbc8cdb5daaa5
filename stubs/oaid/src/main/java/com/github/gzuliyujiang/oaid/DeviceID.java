// Stand-in for Android_CN_OAID (com.github.gzuliyujiang.oaid, not served by any registry here):
// getOAID answers with a stable identifier derived from the device's Settings.Secure.ANDROID_ID
// (UUID.nameUUIDFromBytes of it), or with an error when ANDROID_ID is null or empty. The answer
// is posted to the main thread.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceID {

    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(androidId)) {
            mainHandler.post(() -> getter.onOAIDGetError(
                    new IllegalStateException("ANDROID_ID is unavailable")));
            return;
        }
        String id = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        mainHandler.post(() -> getter.onOAIDGetComplete(id));
    }
}
