// Stand-in for the WindMill ad SDK (not served by any registry here): a banner view. loadAd puts
// a placeholder view inside this view and posts, on the main thread, load success and then shown
// (or, with windmill.stub.fail=true, load error). Clicking the placeholder reports a click. It
// never auto-refreshes or closes by itself; destroy drops pending callbacks and the placeholder.
package com.windmill.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillStub;
import com.windmill.sdk.models.AdInfo;

public class WMBannerView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WMBannerAdListener listener;

    public WMBannerView(Context context) {
        super(context);
    }

    public void setAdListener(WMBannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Accepted and ignored.
     */
    public void setAutoAnimation(boolean autoAnimation) {
    }

    public void loadAd(WMBannerAdRequest request) {
        String placementId = request.getPlacementId();
        if (WindMillStub.shouldFail()) {
            WindMillError error = WindMillStub.loadError();
            deliver(() -> listener.onAdLoadError(error, placementId));
            return;
        }
        AdInfo adInfo = WindMillStub.newAdInfo();
        deliver(() -> {
            removeAllViews();
            addView(WindMillStub.placeholder(getContext(), () -> {
                if (listener != null) {
                    listener.onAdClicked(adInfo);
                }
            }), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoadSuccess(placementId);
        });
        deliver(() -> listener.onAdShown(adInfo));
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        removeAllViews();
    }

    /**
     * Posts a callback to the main thread; it is skipped once the banner is destroyed.
     */
    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (listener != null) {
                callback.run();
            }
        });
    }
}
