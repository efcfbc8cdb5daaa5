// Stand-in for the WindMill ad SDK (not served by any registry here): helpers shared by the
// stand-in ad classes. This class is not part of the SDK's API and the app never calls it.
//
// System properties, read each time an ad loads (never cached), so tests can change them
// between loads:
//   windmill.stub.ecpm            eCPM string returned by AdInfo.geteCPM() (default "1000")
//   windmill.stub.fail            "true" makes every ad load fail with a WindMillError
//                                 (code 204) delivered to the load-error callback
//   windmill.stub.native.express  "false" makes native ads non-express (isExpressAd() false);
//                                 any other value, or none, gives express natives
package com.windmill.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.windmill.sdk.models.AdInfo;

public final class WindMillStub {

    public static final String PROP_ECPM = "windmill.stub.ecpm";
    public static final String PROP_FAIL = "windmill.stub.fail";
    public static final String PROP_NATIVE_EXPRESS = "windmill.stub.native.express";
    public static final String DEFAULT_ECPM = "1000";
    public static final int LOAD_ERROR_CODE = 204;
    /** How long a splash, reward video or interstitial stays on screen before it closes. */
    public static final long SHOW_DURATION_MS = 1000L;
    /** Tag set on every placeholder ad view, so tests can find and click it. */
    public static final String PLACEHOLDER_TAG = "windmill.stub.placeholder";

    private WindMillStub() {
    }

    public static boolean shouldFail() {
        return "true".equalsIgnoreCase(System.getProperty(PROP_FAIL));
    }

    public static WindMillError loadError() {
        return new WindMillError(LOAD_ERROR_CODE, "No ad (stand-in, " + PROP_FAIL + "=true)");
    }

    public static AdInfo newAdInfo() {
        return new AdInfo(System.getProperty(PROP_ECPM, DEFAULT_ECPM));
    }

    public static boolean nativeExpress() {
        return !"false".equalsIgnoreCase(System.getProperty(PROP_NATIVE_EXPRESS));
    }

    /**
     * A plain coloured view reading "广告" that runs onClick when clicked.
     */
    public static TextView placeholder(Context context, Runnable onClick) {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        view.setGravity(Gravity.CENTER);
        view.setTag(PLACEHOLDER_TAG);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }
}
