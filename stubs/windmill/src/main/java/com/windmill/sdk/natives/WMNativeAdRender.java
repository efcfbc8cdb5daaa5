// Stand-in for the WindMill ad SDK (not served by any registry here): the app's renderer for a
// non-express native ad, used by WMNativeAdData.connectAdToView.
package com.windmill.sdk.natives;

import android.content.Context;
import android.view.View;

public interface WMNativeAdRender<T extends WMNativeAdData> {
    View createView(Context context, int adPatternType);

    void renderAdView(View view, T adData);
}
