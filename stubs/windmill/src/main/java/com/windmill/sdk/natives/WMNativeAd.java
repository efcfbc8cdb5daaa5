// Stand-in for the WindMill ad SDK (not served by any registry here): a native (feed) ad loader.
// loadAd posts, on the main thread, onFeedAdLoad with one WMNativeAdData in
// getNativeADDataList() (or, with windmill.stub.fail=true, onError). The data is express unless
// windmill.stub.native.express=false at load time.
package com.windmill.sdk.natives;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillStub;

import java.util.ArrayList;
import java.util.List;

public class WMNativeAd {

    public interface NativeAdLoadListener {
        void onError(WindMillError error, String placementId);

        void onFeedAdLoad(String placementId);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final WMNativeAdRequest request;
    private final List<WMNativeAdData> dataList = new ArrayList<>();
    private boolean destroyed;

    public WMNativeAd(Context context, WMNativeAdRequest request) {
        this.context = context;
        this.request = request;
    }

    public void loadAd(NativeAdLoadListener listener) {
        String placementId = request.getPlacementId();
        if (WindMillStub.shouldFail()) {
            WindMillError error = WindMillStub.loadError();
            mainHandler.post(() -> {
                if (!destroyed) {
                    listener.onError(error, placementId);
                }
            });
            return;
        }
        WMNativeAdData data = new WMNativeAdData(context, WindMillStub.nativeExpress(),
                WindMillStub.newAdInfo());
        mainHandler.post(() -> {
            if (destroyed) {
                data.destroy();
                return;
            }
            dataList.clear();
            dataList.add(data);
            listener.onFeedAdLoad(placementId);
        });
    }

    public List<WMNativeAdData> getNativeADDataList() {
        return new ArrayList<>(dataList);
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        for (WMNativeAdData data : dataList) {
            data.destroy();
        }
        dataList.clear();
    }
}
