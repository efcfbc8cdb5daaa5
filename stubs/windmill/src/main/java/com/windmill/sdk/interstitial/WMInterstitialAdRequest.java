// Stand-in for the WindMill ad SDK (not served by any registry here): an interstitial request.
package com.windmill.sdk.interstitial;

import java.util.Map;

public class WMInterstitialAdRequest {

    private final String placementId;

    public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    String getPlacementId() {
        return placementId;
    }
}
