// Stand-in for the WindMill ad SDK (not served by any registry here): a splash ad request.
package com.windmill.sdk.splash;

import java.util.Map;

public class WMSplashAdRequest {

    private final String placementId;
    private boolean disableAutoHideAd;

    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    /**
     * When true the placeholder stays in the container after close; the app removes it.
     */
    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
        this.disableAutoHideAd = disableAutoHideAd;
    }

    String getPlacementId() {
        return placementId;
    }

    boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }
}
