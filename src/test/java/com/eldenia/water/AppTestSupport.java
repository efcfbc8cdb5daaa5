package com.eldenia.water;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.utils.PrivacyConsentManager;
import com.eldenia.water.utils.SigmobSdkManager;
import com.eldenia.water.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.windmill.sdk.WindMillStub;

import example.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the server replacement, consent, a phone-like device, a login. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StubServer server() {
        return StubServer.start();
    }

    /** Consent as the privacy dialog stores it, and the app's start-up steps that follow it. */
    public static void consent() {
        server();
        PrivacyConsentManager.grantConsent(app());
        com.eldenia.water.network.EncryptedApiClient.initializeAfterPrivacyConsent(app());
    }

    /** A phone, not an emulator: Build, an ANDROID_ID (the OAID derives from it), features, the four sensors and a battery. */
    public static void phone() {
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c2a91d07b4e68");
        ShadowBuild.setBrand("xiaomi");
        ShadowBuild.setDevice("cupid");
        ShadowBuild.setModel("2201123C");
        ShadowBuild.setProduct("cupid");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setFingerprint("Xiaomi/cupid/cupid:13/TKQ1.220807.001/V14.0.1:user/release-keys");
        ShadowBuild.setBoard("taro");
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "HOST", "c4-miui-ota-bd");
        ShadowBuild.setTags("release-keys");
        PackageManager pm = app().getPackageManager();
        for (String feature : new String[]{PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_TELEPHONY,
                PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_LOCATION}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
        SensorManager sensors = app().getSystemService(SensorManager.class);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true);
        app().sendStickyBroadcast(battery);
    }

    /** A phone after consent, with the ad SDK started as the splash screen starts it. */
    public static void startedPhone() {
        consent();
        phone();
        SigmobSdkManager.initializeAfterPrivacyConsent(app());
        waitUntil(SigmobSdkManager::isInitialized);
    }

    /** A started phone with a user logged in through WeChat. */
    public static void loggedInPhone(String code) {
        startedPhone();
        login(code);
    }

    /** Puts the ad stand-in's settings back to their defaults (they are system properties). */
    public static void clearAdSettings() {
        System.clearProperty(WindMillStub.PROP_ECPM);
        System.clearProperty(WindMillStub.PROP_FAIL);
        System.clearProperty(WindMillStub.PROP_NATIVE_EXPRESS);
    }

    /** WeChat's authorised reply, handed to the app's WXEntryActivity as the SDK delivers it. */
    public static void login(String code) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        entry.onResp(resp);
        waitUntil(() -> new com.eldenia.water.user.UserSessionManager(app()).isLoggedIn());
    }

    /** Runs the main looper until the condition holds; background threads (network) go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper's clock forward, for the app's and the ad stand-in's delays. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The first view under root whose text contains the given text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A tap on a dashboard view at a point of its 393-unit-wide design; the main looper then runs. */
    public static void tap(View view, float designX, float designY) {
        tap(view, designX, designY, 0);
    }

    /** A finger on a dashboard view at a point of its 393-unit-wide design, held for holdMs. */
    public static void tap(View view, float designX, float designY, long holdMs) {
        float scale = view.getWidth() / 393f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long eventTime = action == MotionEvent.ACTION_UP ? down + holdMs : down;
            MotionEvent event = MotionEvent.obtain(down, eventTime, action, designX * scale, designY * scale, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the view draws, in order. */
    public static List<String> drawn(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** One call through the app's client, answered off the main thread. */
    public static CompletableFuture<String> post(String url, ApiRequestParams params) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        EncryptedApiClient.post(url, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                answer.complete(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                answer.completeExceptionally(throwable);
            }
        });
        return answer;
    }
}
