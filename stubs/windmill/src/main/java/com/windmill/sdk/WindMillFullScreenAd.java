// Stand-in for the WindMill ad SDK (not served by any registry here): the steps that the
// stand-in reward video and interstitial ads share. loadAd posts load success (or, with
// windmill.stub.fail=true, load error); then isReady() is true. show posts play start with a
// placeholder view over the activity's content (clicking it reports a click), and
// WindMillStub.SHOW_DURATION_MS later: play end (after the reward, for a reward video), closed.
// All callbacks run on the main thread; destroy drops any still pending.
package com.windmill.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

public abstract class WindMillFullScreenAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdInfo adInfo;
    private boolean ready;
    private View placeholder;

    protected WindMillFullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    protected abstract boolean hasListener();

    protected abstract void onLoadSuccess(String placementId);

    protected abstract void onLoadError(WindMillError error, String placementId);

    protected abstract void onPlayStart(AdInfo info);

    protected abstract void onPlayError(WindMillError error, String placementId);

    protected abstract void onClicked(AdInfo info);

    protected abstract void onPlayEnd(AdInfo info);

    protected abstract void onClosed(AdInfo info);

    public void loadAd() {
        if (WindMillStub.shouldFail()) {
            WindMillError error = WindMillStub.loadError();
            deliver(0, () -> onLoadError(error, placementId));
            return;
        }
        adInfo = WindMillStub.newAdInfo();
        ready = true;
        deliver(0, () -> onLoadSuccess(placementId));
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity, HashMap<String, String> options) {
        if (!ready) {
            WindMillError error = new WindMillError(WindMillStub.LOAD_ERROR_CODE, "Ad not ready");
            deliver(0, () -> onPlayError(error, placementId));
            return;
        }
        ready = false;
        AdInfo info = adInfo;
        deliver(0, () -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                placeholder = WindMillStub.placeholder(activity, () -> {
                    if (hasListener()) {
                        onClicked(info);
                    }
                });
                content.addView(placeholder, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            onPlayStart(info);
        });
        long end = WindMillStub.SHOW_DURATION_MS;
        deliver(end, () -> onPlayEnd(info));
        deliver(end, () -> {
            removePlaceholder();
            onClosed(info);
        });
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        ready = false;
        removePlaceholder();
    }

    /**
     * Posts a callback to the main thread; it is skipped once the ad is destroyed.
     */
    private void deliver(long delayMs, Runnable callback) {
        mainHandler.postDelayed(() -> {
            if (hasListener()) {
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
