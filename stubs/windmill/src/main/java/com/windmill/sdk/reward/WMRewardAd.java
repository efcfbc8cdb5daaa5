// Stand-in for the WindMill ad SDK (not served by any registry here): a reward video ad. loadAd
// posts load success (or, with windmill.stub.fail=true, load error); then isReady() is true.
// show posts play start with a placeholder view over the activity's content (clicking it reports
// a click), and WindMillStub.SHOW_DURATION_MS later: rewarded, play end, closed. All callbacks
// run on the main thread; destroy drops any still pending.
package com.windmill.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillStub;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

public class WMRewardAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private AdInfo adInfo;
    private boolean ready;
    private View placeholder;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        String placementId = request.getPlacementId();
        if (WindMillStub.shouldFail()) {
            WindMillError error = WindMillStub.loadError();
            deliver(0, () -> listener.onVideoAdLoadError(error, placementId));
            return;
        }
        adInfo = WindMillStub.newAdInfo();
        ready = true;
        deliver(0, () -> listener.onVideoAdLoadSuccess(placementId));
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity, HashMap<String, String> options) {
        if (!ready) {
            WindMillError error = new WindMillError(WindMillStub.LOAD_ERROR_CODE, "Ad not ready");
            deliver(0, () -> listener.onVideoAdPlayError(error, request.getPlacementId()));
            return;
        }
        ready = false;
        AdInfo info = adInfo;
        deliver(0, () -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                placeholder = WindMillStub.placeholder(activity, () -> {
                    if (listener != null) {
                        listener.onVideoAdClicked(info);
                    }
                });
                content.addView(placeholder, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            listener.onVideoAdPlayStart(info);
        });
        long end = WindMillStub.SHOW_DURATION_MS;
        deliver(end, () -> listener.onVideoRewarded(info, new WMRewardInfo(true)));
        deliver(end, () -> listener.onVideoAdPlayEnd(info));
        deliver(end, () -> {
            removePlaceholder();
            listener.onVideoAdClosed(info);
        });
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        ready = false;
        removePlaceholder();
    }

    /**
     * Posts a callback to the main thread; it is skipped once the ad is destroyed.
     */
    private void deliver(long delayMs, Runnable callback) {
        mainHandler.postDelayed(() -> {
            if (listener != null) {
                callback.run();
            }
        }, delayMs);
    }

    private void removePlaceholder() {
        if (placeholder != null && placeholder.getParent() instanceof ViewGroup) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
        placeholder = null;
    }
}
