// Stand-in for the WindMill ad SDK (not served by any registry here): the consent status the
// app passes to WindMillAd. Only the value the app uses is declared.
package com.windmill.sdk;

public enum WindMillConsentStatus {
    ACCEPT
}
