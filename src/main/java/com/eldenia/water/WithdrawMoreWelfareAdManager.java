/*
 * Runs the extra-reward ad flow on the withdraw page. requestNext refreshes a config and runs a
 * security check. It then picks a reward video or an interstitial from a counter kept in shared
 * preferences, asks WithdrawAdReporter for a ticket, and loads and shows the ad through the
 * Windmill SDK. Closing a finished ad schedules complete() on a main-thread handler; it claims the
 * ticket, reports and records the reward, and shows an income dialog. Confirming that dialog adds
 * today's coins and runs revenueChanged. destroy() must be called when the page goes away, to
 * cancel pending completions and release the ads.
 */
package com.eldenia.water;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.eldenia.water.utils.IncomeDialogHelper;
import com.eldenia.water.utils.SecurityCheckUtil;
import com.eldenia.water.utils.SigmobSdkManager;
import com.eldenia.water.utils.TodayCoinManager;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.interstitial.WMInterstitialAd;
import com.windmill.sdk.interstitial.WMInterstitialAdListener;
import com.windmill.sdk.interstitial.WMInterstitialAdRequest;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.util.HashMap;

/**
 * Holds one ad flow at a time: ticket, currentType and the ad fields describe the request in
 * progress, and the next request overwrites them.
 */
final class WithdrawMoreWelfareAdManager {


  /**
   * Preference file and key for the alternation counter, which is written back only as 0 or 1.
   */
  private static final String PREFS = "lottery_benefit_ad";
  private static final String KEY_INDEX = "reward_interstitial_index";

  /**
   * Receives true when requestNext starts and false from finishLoading, which runs on refusal, on
   * failure and as soon as an ad has loaded.
   */
  interface LoadingListener {
    void onLoadingChanged(boolean loading);
  }

  private final FragmentActivity activity;
  private final LoadingListener loadingListener;
  private final Runnable revenueChanged;
  /**
   * Main-looper handler used only for the delayed completions, so destroy() can drop all of them
   * with one removeCallbacksAndMessages call.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WMRewardAd rewardAd;
  private WMInterstitialAd interstitialAd;
  private AdInfo rewardedInfo;
  /**
   * Ticket from the reporter's check for the current request; click reports read this field live,
   * while completions copy it at close time.
   */
  private WithdrawAdReporter.AdTicket ticket;
  /**
   * Chosen per request from the stored counter; it stays reward until the first request is made.
   */
  private String currentType = WithdrawAdReporter.TYPE_REWARD;
  private boolean loading;
  /**
   * Set by onVideoRewarded; only a closed reward ad with this flag set leads to complete(), and
   * every close resets it.
   */
  private boolean rewardReceived;

  WithdrawMoreWelfareAdManager(FragmentActivity activity, LoadingListener loadingListener, Runnable revenueChanged) {
    this.activity = activity;
    this.loadingListener = loadingListener;
    this.revenueChanged = revenueChanged;
  }

  /**
   * Ignored while a request is in flight or the activity is ending, so a second tap cannot start a
   * second load.
   */
  void requestNext() {
    if (loading || activity.isFinishing() || activity.isDestroyed()) return;
    loading = true;
    loadingListener.onLoadingChanged(true);

    // The security check runs after the refresh whatever its success value, and the result is
    // moved to the UI thread before any ad state is touched.
    CheckNumConfigManager.refresh(activity, success -> {
      boolean allowed = SecurityCheckUtil.canRequestAd(activity.getApplicationContext(), "WithdrawActivity.moreWelfare");
      activity.runOnUiThread(() -> continueRequestNext(allowed));
    });
  }

  /**
   * A refused check or an ending activity only clears loading, with no message.
   */
  private void continueRequestNext(boolean securityAllowed) {
    if (!securityAllowed || activity.isFinishing() || activity.isDestroyed()) {
      finishLoading();
      return;
    }

    // Alternate between reward video ("1") and interstitial ("3") on each request
    int index = activity.getSharedPreferences(PREFS, FragmentActivity.MODE_PRIVATE)
        .getInt(KEY_INDEX, 0);
    // The counter advances before the type is used, so a refused or failed request still flips the
    // next one: stored 0 gives a reward ad now and stores 1, stored 1 gives an interstitial and
    // stores 0.
    activity.getSharedPreferences(PREFS, FragmentActivity.MODE_PRIVATE)
        .edit()
        .putInt(KEY_INDEX, (index + 1) % 2)
        .apply();
    currentType = index % 2 == 0 ? WithdrawAdReporter.TYPE_REWARD : WithdrawAdReporter.TYPE_INTERSTITIAL;
    // The reporter decides whether this type may be shown and supplies the ticket that later
    // guards the reward.
    WithdrawAdReporter.check(activity, currentType, true, (canShow, message, adTicket) ->
        activity.runOnUiThread(() -> {
          // A check that answers after the page is gone (destroy() already ran) loads nothing.
          if (activity.isFinishing() || activity.isDestroyed()) return;
          if (!canShow) {
            finishLoading();
            // An empty message from the check falls back to a built-in notice.
            Toast.makeText(activity, message.isEmpty() ? "今日该广告次数已用完" : message, Toast.LENGTH_SHORT).show();
            return;
          }
          ticket = adTicket;
          ensureSdkAndLoad();
        }));
  }

  private void ensureSdkAndLoad() {
    // If the SDK is not ready, initialization is started and this request fails with a retry
    // notice, so the user has to tap again.
    if (!SigmobSdkManager.isInitialized()) {
      SigmobSdkManager.initializeAfterPrivacyConsent(activity);
      fail("广告初始化中，请稍后重试");
      return;
    }
    if (WithdrawAdReporter.TYPE_REWARD.equals(currentType)) {
      loadReward();
    } else {
      loadInterstitial();
    }
  }

  /**
   * Builds a reward request that carries the session user id both as the request user and in the
   * options, registers the listener and loads; the ad is shown from the load-success callback.
   */
  private void loadReward() {
    String userId = new UserSessionManager(activity).getUserId();
    HashMap<String, Object> options = new HashMap<>();
    options.put("user_id", userId);
    WMRewardAdRequest request = new WMRewardAdRequest("YOUR_REWARD_PLACEMENT_ID", userId, options);
    rewardAd = new WMRewardAd(activity, request);
    rewardAd.setRewardedAdListener(new WMRewardAdListener() {
      @Override public void onVideoAdLoadSuccess(String placementId) {
        // Loading ends once the ad has loaded, before it plays.
        finishLoading();
        // The null check covers destroy() having cleared the field before this callback arrived.
        if (rewardAd != null && rewardAd.isReady()) {
          HashMap<String, String> showOptions = new HashMap<>();
          showOptions.put("type", "1");
          showOptions.put("scene", "0");
          rewardAd.show(activity, showOptions);
        }
      }

      @Override public void onVideoAdPlayStart(AdInfo adInfo) {}
      @Override public void onVideoAdPlayEnd(AdInfo adInfo) {}
      @Override public void onVideoAdClicked(AdInfo adInfo) {
        WithdrawAdReporter.reportClick(activity, currentType, adInfo, ticket);
      }
      @Override public void onVideoRewarded(AdInfo adInfo, WMRewardInfo rewardInfo) {
        rewardReceived = true;
        rewardedInfo = adInfo;
      }
      @Override public void onVideoAdClosed(AdInfo adInfo) {
        destroyReward();
        // A rewarded close uses the AdInfo saved at reward time, or the close-time one if that was
        // null; a close without a reward gives null, so no completion is scheduled.
        AdInfo finalInfo = rewardReceived ? (rewardedInfo != null ? rewardedInfo : adInfo) : null;
        rewardReceived = false;
        rewardedInfo = null;
        if (finalInfo != null) {
          // The 500 ms delay runs on the handler, so destroy() can cancel a completion that is
          // still pending. The ticket and type of this ad are kept for it, since a new request may
          // replace the fields meanwhile.
          WithdrawAdReporter.AdTicket closedTicket = ticket;
          String closedType = currentType;
          handler.postDelayed(() -> complete(finalInfo, closedTicket, closedType), 500L);
        }
      }
      // Load and play errors both clear loading, show a message and release the ad.
      @Override public void onVideoAdLoadError(WindMillError error, String placementId) {
        fail("激励广告加载失败");
        destroyReward();
      }
      @Override public void onVideoAdPlayError(WindMillError error, String placementId) {
        fail("激励广告播放失败");
        destroyReward();
      }
    });
    rewardAd.loadAd();
  }

  /**
   * Same flow as loadReward, but an interstitial has no reward event, so any close with a non-null
   * AdInfo counts as finished.
   */
  private void loadInterstitial() {
    String userId = new UserSessionManager(activity).getUserId();
    HashMap<String, Object> options = new HashMap<>();
    options.put("user_id", userId);
    WMInterstitialAdRequest request = new WMInterstitialAdRequest("YOUR_INTERSTITIAL_PLACEMENT_ID", userId, options);
    interstitialAd = new WMInterstitialAd(activity, request);
    interstitialAd.setInterstitialAdListener(new WMInterstitialAdListener() {
      @Override public void onInterstitialAdLoadSuccess(String placementId) {
        finishLoading();
        if (interstitialAd != null && interstitialAd.isReady()) {
          HashMap<String, String> showOptions = new HashMap<>();
          showOptions.put("type", "1");
          showOptions.put("scene", "0");
          interstitialAd.show(activity, showOptions);
        }
      }
      @Override public void onInterstitialAdPlayStart(AdInfo adInfo) {}
      @Override public void onInterstitialAdPlayEnd(AdInfo adInfo) {}
      @Override public void onInterstitialAdClicked(AdInfo adInfo) {
        WithdrawAdReporter.reportClick(activity, currentType, adInfo, ticket);
      }
      @Override public void onInterstitialAdClosed(AdInfo adInfo) {
        destroyInterstitial();
        if (adInfo != null) {
          WithdrawAdReporter.AdTicket closedTicket = ticket;
          String closedType = currentType;
          handler.postDelayed(() -> complete(adInfo, closedTicket, closedType), 500L);
        }
      }
      @Override public void onInterstitialAdLoadError(WindMillError error, String placementId) {
        fail("插屏广告加载失败");
        destroyInterstitial();
      }
      @Override public void onInterstitialAdPlayError(WindMillError error, String placementId) {
        fail("插屏广告播放失败");
        destroyInterstitial();
      }
    });
    interstitialAd.loadAd();
  }

  /**
   * Runs on the handler after a close, using the ticket and type copied at that moment. Nothing
   * happens without a ticket or if claimReward returns false. Otherwise it computes the amount
   * from the ad info, reports it with this page's source tag, stores the grant time under the
   * withdraw page's keys and shows the dialog. Coins are added and revenueChanged runs only from
   * the dialog's callback.
   */
  private void complete(AdInfo adInfo, WithdrawAdReporter.AdTicket ticket, String type) {
    if (ticket == null || !ticket.claimReward()) return;
    String reward = WithdrawAdReporter.calculateReward(activity, adInfo);
    WithdrawAdReporter.reportReward(activity, type, reward, adInfo, ticket, "withdraw_more_welfare", true);
    activity.getSharedPreferences(WithdrawActivity.AD_PREFS, FragmentActivity.MODE_PRIVATE)
        .edit()
        .putLong(WithdrawActivity.KEY_MORE_WELFARE_TIME, System.currentTimeMillis())
        .apply();
    IncomeDialogHelper.show(activity.getSupportFragmentManager(), reward, () -> {
      TodayCoinManager.addTodayCoins(activity, reward);
      revenueChanged.run();
    });
  }

  /**
   * Clears loading before showing the toast, so the listener is told even when the message is the
   * only other effect.
   */
  private void fail(String message) {
    finishLoading();
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  private void finishLoading() {
    loading = false;
    loadingListener.onLoadingChanged(false);
  }

  private void destroyReward() {
    if (rewardAd != null) rewardAd.destroy();
    rewardAd = null;
  }

  private void destroyInterstitial() {
    if (interstitialAd != null) interstitialAd.destroy();
    interstitialAd = null;
  }

  /**
   * Cancels every pending completion and releases both ads; loading is cleared without notifying
   * the listener.
   */
  void destroy() {
    handler.removeCallbacksAndMessages(null);
    destroyReward();
    destroyInterstitial();
    loading = false;
  }
}
