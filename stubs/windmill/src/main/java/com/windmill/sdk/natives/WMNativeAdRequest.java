// Stand-in for the WindMill ad SDK (not served by any registry here): a native ad request. The
// stand-in always delivers one ad, whatever the count asked for.
package com.windmill.sdk.natives;

import java.util.Map;

public class WMNativeAdRequest {

    private final String placementId;

    public WMNativeAdRequest(String placementId, String userId, int adCount,
                             Map<String, Object> options) {
        this.placementId = placementId;
    }

    String getPlacementId() {
        return placementId;
    }
}
