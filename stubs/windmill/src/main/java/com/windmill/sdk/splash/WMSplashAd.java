// Stand-in for the WindMill ad SDK (not served by any registry here): a splash ad. loadAdAndShow
// posts, on the main thread: load success, a placeholder view added to the container, present,
// and WindMillStub.SHOW_DURATION_MS later close. Clicking the placeholder reports a click. With
// windmill.stub.fail=true it posts onSplashAdFailToLoad instead.
package com.windmill.sdk.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.WindMillStub;
import com.windmill.sdk.models.AdInfo;

public class WMSplashAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final WMSplashAdRequest request;
    private WMSplashAdListener listener;
    private View placeholder;

    public WMSplashAd(Activity activity, WMSplashAdRequest request, WMSplashAdListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadAdAndShow(ViewGroup container) {
        String placementId = request.getPlacementId();
        if (WindMillStub.shouldFail()) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onSplashAdFailToLoad(WindMillStub.loadError(), placementId);
                }
            });
            return;
        }
        AdInfo adInfo = WindMillStub.newAdInfo();
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onSplashAdSuccessLoad(placementId);
            }
        });
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            placeholder = WindMillStub.placeholder(activity, () -> {
                if (listener != null) {
                    listener.onSplashAdClicked(adInfo);
                }
            });
            container.addView(placeholder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onSplashAdSuccessPresent(adInfo);
        });
        mainHandler.postDelayed(() -> {
            if (listener == null) {
                return;
            }
            if (!request.isDisableAutoHideAd()) {
                removePlaceholder();
            }
            listener.onSplashClosed(adInfo, null);
        }, WindMillStub.SHOW_DURATION_MS);
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        removePlaceholder();
    }

    private void removePlaceholder() {
        if (placeholder != null && placeholder.getParent() instanceof ViewGroup) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
        placeholder = null;
    }
}
