// Stand-in for the WindMill ad SDK (not served by any registry here): facts about one loaded ad.
// The eCPM is the system property windmill.stub.ecpm read when the ad loaded ("1000" when unset);
// the app parses it as a number to compute rewards.
package com.windmill.sdk.models;

public class AdInfo {

    private final String eCPM;

    public AdInfo(String eCPM) {
        this.eCPM = eCPM;
    }

    public String geteCPM() {
        return eCPM;
    }
}
