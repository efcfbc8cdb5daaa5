// Stand-in for the WindMill ad SDK (not served by any registry here): the splash "eye" ad handed
// to onSplashClosed. The stand-in has no eye ad and always passes null.
package com.windmill.sdk.splash;

public interface IWMSplashEyeAd {
}
