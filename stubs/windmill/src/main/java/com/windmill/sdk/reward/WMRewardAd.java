// Stand-in for the WindMill ad SDK (not served by any registry here): a reward video ad, shown as
// WindMillFullScreenAd says; at the end of play it reports rewarded, then play end, then closed.
package com.windmill.sdk.reward;

import android.app.Activity;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillFullScreenAd;
import com.windmill.sdk.models.AdInfo;

public class WMRewardAd extends WindMillFullScreenAd {

    private WMRewardAdListener listener;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        super(request.getPlacementId());
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        super.destroy();
        listener = null;
    }

    @Override
    protected boolean hasListener() {
        return listener != null;
    }

    @Override
    protected void onLoadSuccess(String placementId) {
        listener.onVideoAdLoadSuccess(placementId);
    }

    @Override
    protected void onLoadError(WindMillError error, String placementId) {
        listener.onVideoAdLoadError(error, placementId);
    }

    @Override
    protected void onPlayStart(AdInfo info) {
        listener.onVideoAdPlayStart(info);
    }

    @Override
    protected void onPlayError(WindMillError error, String placementId) {
        listener.onVideoAdPlayError(error, placementId);
    }

    @Override
    protected void onClicked(AdInfo info) {
        listener.onVideoAdClicked(info);
    }

    @Override
    protected void onPlayEnd(AdInfo info) {
        listener.onVideoRewarded(info, new WMRewardInfo());
        if (listener != null) {
            listener.onVideoAdPlayEnd(info);
        }
    }

    @Override
    protected void onClosed(AdInfo info) {
        listener.onVideoAdClosed(info);
    }
}
