// Stand-in for the WindMill ad SDK (not served by any registry here): one loaded native ad.
// Express: render() posts onADRenderSuccess with a placeholder view, then onADExposed.
// Non-express: connectAdToView runs the app's WMNativeAdRender into the container, then posts
// onADExposed. Clicking the placeholder, or a view passed to bindViewForInteraction, reports
// onADClicked. Callbacks run on the main thread and stop once the ad is destroyed.
package com.windmill.sdk.natives;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillStub;
import com.windmill.sdk.models.AdInfo;

import java.util.List;

public class WMNativeAdData {

    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo adInfo);

        void onADClicked(AdInfo adInfo);

        void onADError(AdInfo adInfo, WindMillError error);

        void onADRenderSuccess(AdInfo adInfo, View view, float width, float height);
    }

    /** A single image ad; the app's renderer treats 1 and 2 as single image. */
    private static final int PATTERN_TYPE = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final boolean express;
    private final AdInfo adInfo;
    private NativeAdInteractionListener listener;
    private boolean destroyed;
    private boolean exposed;

    WMNativeAdData(Context context, boolean express, AdInfo adInfo) {
        this.context = context;
        this.express = express;
        this.adInfo = adInfo;
    }

    public void setInteractionListener(NativeAdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isExpressAd() {
        return express;
    }

    /**
     * Express ads only; on a non-express ad it posts onADError.
     */
    public void render() {
        if (!express) {
            WindMillError error = new WindMillError(WindMillStub.LOAD_ERROR_CODE, "Not an express ad");
            deliver(() -> listener.onADError(adInfo, error));
            return;
        }
        deliver(() -> {
            View view = WindMillStub.placeholder(context, this::reportClick);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the app sizes the view itself.
            listener.onADRenderSuccess(adInfo, view, -1f, -2f);
        });
        deliver(this::reportExposed);
    }

    public void connectAdToView(Activity activity, WMNativeAdContainer container,
                                WMNativeAdRender<WMNativeAdData> adRender) {
        View view = adRender.createView(activity, getAdPatternType());
        adRender.renderAdView(view, this);
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        deliver(this::reportExposed);
    }

    public String getTitle() {
        return "广告";
    }

    public String getDesc() {
        return "Stand-in native ad";
    }

    /**
     * Empty: the stand-in has no icon.
     */
    public String getIconUrl() {
        return "";
    }

    /**
     * Null: the stand-in has no ad logo.
     */
    public Bitmap getAdLogo() {
        return null;
    }

    /**
     * Null: the stand-in has no AdChoice view.
     */
    public View getAdChoice() {
        return null;
    }

    public int getAdPatternType() {
        return PATTERN_TYPE;
    }

    /**
     * Clicks on any of clickViews or creativeViews report onADClicked. The dislike view is
     * left to the app.
     */
    public void bindViewForInteraction(Context context, View view, List<View> clickViews,
                                       List<View> creativeViews, View dislikeView) {
        if (clickViews != null) {
            for (View clickView : clickViews) {
                clickView.setOnClickListener(v -> reportClick());
            }
        }
        if (creativeViews != null) {
            for (View creativeView : creativeViews) {
                creativeView.setOnClickListener(v -> reportClick());
            }
        }
    }

    /**
     * Fills each image view with a plain colour.
     */
    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) {
        if (imageViews == null) {
            return;
        }
        for (ImageView imageView : imageViews) {
            if (imageView != null) {
                imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
            }
        }
    }

    /**
     * Puts a placeholder view in the media layout.
     */
    public void bindMediaView(Context context, ViewGroup mediaLayout) {
        mediaLayout.removeAllViews();
        mediaLayout.addView(WindMillStub.placeholder(context, this::reportClick),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void reportClick() {
        if (!destroyed && listener != null) {
            listener.onADClicked(adInfo);
        }
    }

    private void reportExposed() {
        if (exposed) {
            return;
        }
        exposed = true;
        listener.onADExposed(adInfo);
    }

    /**
     * Posts a callback to the main thread; it is skipped once the ad is destroyed or while no
     * listener is set.
     */
    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (!destroyed && listener != null) {
                callback.run();
            }
        });
    }
}
