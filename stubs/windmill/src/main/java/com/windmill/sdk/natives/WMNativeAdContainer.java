// Stand-in for the WindMill ad SDK (not served by any registry here): the view a non-express
// native ad is connected to.
package com.windmill.sdk.natives;

import android.content.Context;
import android.widget.FrameLayout;

public class WMNativeAdContainer extends FrameLayout {

    public WMNativeAdContainer(Context context) {
        super(context);
    }
}
