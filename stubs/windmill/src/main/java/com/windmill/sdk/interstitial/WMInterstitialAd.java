// Stand-in for the WindMill ad SDK (not served by any registry here): an interstitial ad, shown
// as WindMillFullScreenAd says.
package com.windmill.sdk.interstitial;

import android.app.Activity;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillFullScreenAd;
import com.windmill.sdk.models.AdInfo;

public class WMInterstitialAd extends WindMillFullScreenAd {

    private WMInterstitialAdListener listener;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        super(request.getPlacementId());
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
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
        listener.onInterstitialAdLoadSuccess(placementId);
    }

    @Override
    protected void onLoadError(WindMillError error, String placementId) {
        listener.onInterstitialAdLoadError(error, placementId);
    }

    @Override
    protected void onPlayStart(AdInfo info) {
        listener.onInterstitialAdPlayStart(info);
    }

    @Override
    protected void onPlayError(WindMillError error, String placementId) {
        listener.onInterstitialAdPlayError(error, placementId);
    }

    @Override
    protected void onClicked(AdInfo info) {
        listener.onInterstitialAdClicked(info);
    }

    @Override
    protected void onPlayEnd(AdInfo info) {
        listener.onInterstitialAdPlayEnd(info);
    }

    @Override
    protected void onClosed(AdInfo info) {
        listener.onInterstitialAdClosed(info);
    }
}
