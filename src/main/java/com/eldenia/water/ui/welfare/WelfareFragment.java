/*
 * Runs a rewards screen with a once-a-day check-in, two capped ad tasks (rewarded video and
 * interstitial) that share one cooldown, and a bottom slot that alternates banner and native ads.
 * Daily counters, the check-in date and both cooldown deadlines are kept in SharedPreferences, and
 * render() turns them into balance text, progress labels and button states, re-posting itself each
 * second while a cooldown runs. A tap on an ad task goes through canStartAd, an asynchronous
 * CheckNumConfigManager.refresh, SecurityCheckUtil.canRequestAd, startPrimaryCooldown,
 * WelfareAdReporter.check for a ticket, the SDK load and show, and finally finishAdReward after
 * the ad closes. The bottom slot loops on its own timer: load, show, wait the bottom countdown,
 * advance the format index, load again. Callbacks from refresh and check are posted back through
 * runOnUi, and isAdded or null-preferences checks stop work once the view is gone.
 */
package com.eldenia.water.ui.welfare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.eldenia.water.R;
import com.eldenia.water.WithdrawActivity;
import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.eldenia.water.utils.IncomeDialogHelper;
import com.eldenia.water.utils.SecurityCheckUtil;
import com.eldenia.water.utils.SigmobSdkManager;
import com.eldenia.water.utils.TodayCoinManager;
import com.eldenia.water.views.LoadingDialog;
import com.google.android.material.button.MaterialButton;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.banner.WMBannerAdListener;
import com.windmill.sdk.banner.WMBannerAdRequest;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.interstitial.WMInterstitialAd;
import com.windmill.sdk.interstitial.WMInterstitialAdListener;
import com.windmill.sdk.interstitial.WMInterstitialAdRequest;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.natives.WMNativeAd;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRequest;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WelfareFragment extends Fragment {
    /**
     * KEY_DATE is the day the two ad counters belong to; KEY_COOLDOWN_UNTIL is one epoch-millis
     * deadline shared by the reward and interstitial tasks, while the bottom slot keeps its own
     * deadline and format index.
     */
    private static final String PREFS = "welfare_prefs";
    private static final String KEY_DATE = "counter_date";
    private static final String KEY_CHECKIN_DATE = "checkin_date";
    private static final String KEY_REWARD_COUNT = "reward_count";
    private static final String KEY_INTERSTITIAL_COUNT = "interstitial_count";
    private static final String KEY_COOLDOWN_UNTIL = "cooldown_until";
    /**
     * Parity picks the bottom format: an even index loads a banner and an odd one a native ad, and
     * every rotation adds one.
     */
    private static final String KEY_BOTTOM_AD_INDEX = "bottom_ad_index";
    private static final String KEY_BOTTOM_COOLDOWN_UNTIL = "bottom_cooldown_until";

    /**
     * All timers use this main-looper handler, so the single removeCallbacksAndMessages(null) in
     * onDestroyView cancels tickers, bottom rotations and delayed payouts together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * render() re-posts this every second while the cooldown is positive and drops it once the
     * countdown reaches zero.
     */
    private final Runnable cooldownTicker = this::render;
    /**
     * Fires at the next local midnight; render() calls resetDailyStateIfNeeded, which zeroes the
     * counters for the new date, and the ticker then schedules itself for the following midnight.
     */
    private final Runnable dailyResetTicker = () -> {
        render();
        scheduleDailyReset();
    };

    private SharedPreferences preferences;
    private UserSessionManager session;
    private TextView balanceView;
    private TextView todayView;
    private MaterialButton checkinButton;
    private MaterialButton rewardButton;
    private MaterialButton interstitialButton;
    private TextView rewardProgress;
    private TextView interstitialProgress;
    private WMRewardAd rewardAd;
    private WMInterstitialAd interstitialAd;
    private WelfareAdReporter.AdTicket rewardTicket;
    private WelfareAdReporter.AdTicket interstitialTicket;
    private WelfareAdReporter.AdTicket bannerTicket;
    private WelfareAdReporter.AdTicket nativeTicket;
    private LoadingDialog loadingDialog;
    private FrameLayout bannerContainer;
    private WMBannerView bannerView;
    private WMNativeAd nativeAd;
    private Runnable bottomAdRunnable;
    /**
     * Set only by onVideoRewarded; a null value when the video closes means the reward condition
     * was never reached and nothing is paid.
     */
    private AdInfo rewardedInfo;
    /**
     * True from the moment loadBottomAd starts its refresh until the banner or native availability
     * callback runs, so overlapping bottom requests are refused.
     */
    private boolean bottomAdChecking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welfare, container, false);
        // Many methods treat a null preferences field as meaning the view has not been created
        // yet, so this assignment must come before anything that renders.
        preferences = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        session = new UserSessionManager(requireContext());
        // Resets stale counters before the first render; render() repeats the check each time in
        // case the day changes while the screen is open.
        resetDailyStateIfNeeded();
        bindViews(view);
        bindTasks(view);
        bindClicks(view);
        render();
        return view;
    }

    private void bindViews(View view) {
        balanceView = view.findViewById(R.id.tv_welfare_balance);
        todayView = view.findViewById(R.id.tv_welfare_today);
        bannerContainer = view.findViewById(R.id.banner_ad_container);
    }

    private void bindTasks(View view) {
        View checkinTask = view.findViewById(R.id.task_checkin);
        // configureTask writes the hint into the progress view; for the two ad tasks render()
        // later replaces it with progress text, while the check-in row keeps its hint.
        configureTask(checkinTask, R.drawable.ic_welfare_calendar, "每日签到", "签到获得金币奖励");
        checkinButton = checkinTask.findViewById(R.id.btn_task_action);

        View rewardTask = view.findViewById(R.id.task_reward);
        configureTask(rewardTask, R.drawable.ic_welfare_video, "看视频领金币", "观看完整视频后领取收益");
        rewardButton = rewardTask.findViewById(R.id.btn_task_action);
        // Placeholder label only; render() sets the final text from the counter and cooldown.
        rewardButton.setText("开宝箱");
        rewardProgress = rewardTask.findViewById(R.id.tv_task_progress);

        View interstitialTask = view.findViewById(R.id.task_interstitial);
        configureTask(interstitialTask, R.drawable.ic_welfare_chest, "惊喜宝箱", "观看插屏广告领取金币");
        interstitialButton = interstitialTask.findViewById(R.id.btn_task_action);
        interstitialButton.setText("去开启");
        interstitialProgress = interstitialTask.findViewById(R.id.tv_task_progress);
    }

    private void configureTask(View taskView, int iconRes, String title, String hint) {
        ImageView imageView = taskView.findViewById(R.id.iv_task_icon);
        imageView.setImageResource(iconRes);
        TextView titleView = taskView.findViewById(R.id.tv_task_title);
        titleView.setText(title);
        TextView progressView = taskView.findViewById(R.id.tv_task_progress);
        progressView.setText(hint);
    }

    private void bindClicks(View view) {
        // Must run after bindTasks, because the three buttons are assigned there and are still
        // null before it.
        checkinButton.setOnClickListener(v -> checkIn());
        rewardButton.setOnClickListener(v -> requestRewardAd());
        interstitialButton.setOnClickListener(v -> requestInterstitialAd());
        view.findViewById(R.id.btn_welfare_withdraw).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), WithdrawActivity.class)));
    }

    private void checkIn() {
        // Allows one check-in per calendar day by comparing today's date string with the stored
        // one.
        if (isCheckedIn()) return;
        // The date is saved before coins are added, so a second tap on the same day stops at
        // isCheckedIn.
        preferences.edit().putString(KEY_CHECKIN_DATE, today()).apply();
        // A fixed amount is added to the local today total; no server call is made here.
        TodayCoinManager.addTodayCoins(requireContext(), "0.01");
        render();
        showIncome("0.01");
    }

    private void requestRewardAd() {
        // First gate, with a toast on failure; it runs again after the asynchronous refresh
        // because the count or cooldown can change while the check is pending.
        if (!canStartAd(getRewardCount(), session.getRewardMax())) return;
        showLoading("环境检测中…");
        CheckNumConfigManager.refresh(requireContext(), result -> {
            // Worked out inside the refresh callback before posting; isAdded is tested first so
            // requireContext is not called on a detached fragment.
            boolean allowed = isAdded() && SecurityCheckUtil.canRequestAd(requireContext(), "WelfareFragment.reward");
            runOnUi(() -> {
                // runOnUi posts whenever an activity exists, but the fragment can still detach
                // before the posted action runs.
                if (!isAdded()) return;
                if (!allowed) {
                    hideLoading();
                    render();
                    return;
                }
                if (!canStartAd(getRewardCount(), session.getRewardMax())) {
                    hideLoading();
                    return;
                }
                // The cooldown begins before the ad loads, so repeated taps are blocked during
                // loading; onAdError and finishAdReward each restart it later.
                startPrimaryCooldown();
                showLoading("激励视频加载中…");
                checkRewardAdAvailability();
            });
        });
    }

    private void checkRewardAdAvailability() {
        // The ticket returned here is kept in rewardTicket and used later for click reporting and
        // the reward claim.
        WelfareAdReporter.check(requireContext(), WelfareAdReporter.TYPE_REWARD, (canShow, message, ticket) ->
                runOnUi(() -> {
                    if (!canShow) {
                        hideLoading();
                        // A null or empty message falls back to the default completed-task text.
                        showUnavailable(message);
                        return;
                    }
                    rewardTicket = ticket;
                    loadRewardAd();
                }));
    }

    private void loadRewardAd() {
        // If the SDK is not initialized yet, initialization is started, the loading dialog is
        // hidden and the user is asked to retry, so no ad object is created.
        if (!ensureSdkReady()) return;
        String userId = userId();
        HashMap<String, Object> options = new HashMap<>();
        options.put("user_id", userId);
        // The user id goes both into the request itself and into the options map under "user_id".
        rewardAd = new WMRewardAd(requireActivity(), new WMRewardAdRequest("REWARD_PLACEMENT_ID", userId, options));
        // Clears any value left by an earlier ad, so closing this one without a reward callback
        // pays nothing.
        rewardedInfo = null;
        rewardAd.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                hideLoading();
                // The ad is shown as soon as it loads; nothing is cached for a later tap.
                if (rewardAd != null && rewardAd.isReady()) {
                    rewardAd.show(requireActivity(), new HashMap<>());
                }
            }

            @Override
            public void onVideoAdLoadError(WindMillError error, String placementId) {
                onAdError(error);
                destroyRewardAd();
            }

            @Override
            public void onVideoAdPlayStart(AdInfo info) {
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                onAdError(error);
                destroyRewardAd();
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo info) {
            }

            @Override
            public void onVideoAdClicked(AdInfo info) {
                WelfareAdReporter.reportClick(requireContext(), WelfareAdReporter.TYPE_REWARD, info, rewardTicket);
            }

            @Override
            public void onVideoRewarded(AdInfo info, WMRewardInfo rewardInfo) {
                // Only records the info; the payout waits until the video closes.
                rewardedInfo = info;
            }

            @Override
            public void onVideoAdClosed(AdInfo info) {
                // The value is copied and cleared before destroying the ad, so a repeated close
                // callback finds null and cannot schedule a second payout.
                AdInfo rewardInfo = rewardedInfo;
                rewardedInfo = null;
                destroyRewardAd();
                if (rewardInfo != null) {
                    // The payout runs 500 ms later on the shared handler, so onDestroyView cancels
                    // it; rewardTicket is a field and is read when the delayed task runs, not when
                    // the ad closes.
                    handler.postDelayed(() ->
                            finishAdReward(WelfareAdReporter.TYPE_REWARD, rewardInfo, rewardTicket,
                                    KEY_REWARD_COUNT), 500);
                }
            }
        });
        rewardAd.loadAd();
    }

    private void requestInterstitialAd() {
        // Same flow as requestRewardAd but with the interstitial counter and cap; both tasks share
        // KEY_COOLDOWN_UNTIL, so starting either one blocks the other.
        if (!canStartAd(getInterstitialCount(), session.getInterstitialMax())) return;
        showLoading("环境检测中…");
        CheckNumConfigManager.refresh(requireContext(), result -> {
            boolean allowed = isAdded() && SecurityCheckUtil.canRequestAd(requireContext(), "WelfareFragment.interstitial");
            runOnUi(() -> {
                if (!isAdded()) return;
                if (!allowed) {
                    hideLoading();
                    render();
                    return;
                }
                if (!canStartAd(getInterstitialCount(), session.getInterstitialMax())) {
                    hideLoading();
                    return;
                }
                startPrimaryCooldown();
                showLoading("插屏广告加载中…");
                checkInterstitialAdAvailability();
            });
        });
    }

    private void checkInterstitialAdAvailability() {
        WelfareAdReporter.check(requireContext(), WelfareAdReporter.TYPE_INTERSTITIAL, (canShow, message, ticket) ->
                runOnUi(() -> {
                    if (!canShow) {
                        hideLoading();
                        showUnavailable(message);
                        return;
                    }
                    interstitialTicket = ticket;
                    loadInterstitialAd();
                }));
    }

    private void loadInterstitialAd() {
        // Uses the same SDK-ready guard as the rewarded path, so an uninitialized SDK ends the
        // attempt with a toast.
        if (!ensureSdkReady()) return;
        String userId = userId();
        HashMap<String, Object> options = new HashMap<>();
        options.put("user_id", userId);
        interstitialAd = new WMInterstitialAd(requireActivity(),
                new WMInterstitialAdRequest("INTERSTITIAL_PLACEMENT_ID", userId, options));
        interstitialAd.setInterstitialAdListener(new WMInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoadSuccess(String placementId) {
                hideLoading();
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.show(requireActivity(), new HashMap<>());
                }
            }

            @Override
            public void onInterstitialAdLoadError(WindMillError error, String placementId) {
                onAdError(error);
                destroyInterstitialAd();
            }

            @Override
            public void onInterstitialAdPlayStart(AdInfo info) {
            }

            @Override
            public void onInterstitialAdPlayEnd(AdInfo info) {
            }

            @Override
            public void onInterstitialAdPlayError(WindMillError error, String placementId) {
                onAdError(error);
                destroyInterstitialAd();
            }

            @Override
            public void onInterstitialAdClicked(AdInfo info) {
                WelfareAdReporter.reportClick(requireContext(), WelfareAdReporter.TYPE_INTERSTITIAL, info,
                        interstitialTicket);
            }

            @Override
            public void onInterstitialAdClosed(AdInfo info) {
                // Unlike the rewarded video, any close that delivers non-null info leads to a
                // payout attempt, because this listener has no separate reward event.
                destroyInterstitialAd();
                if (info != null) {
                    handler.postDelayed(() ->
                            finishAdReward(WelfareAdReporter.TYPE_INTERSTITIAL, info, interstitialTicket,
                                    KEY_INTERSTITIAL_COUNT), 500);
                }
            }
        });
        interstitialAd.loadAd();
    }

    private void finishAdReward(String adType, AdInfo info, WelfareAdReporter.AdTicket ticket,
                                String countKey) {
        // Stops quietly if the fragment is detached, no ticket was issued, or claimReward returns
        // false; in those cases the counter does not move.
        if (!isAdded() || ticket == null || !ticket.claimReward()) return;
        String income = WelfareAdReporter.calculateReward(requireContext(), info);
        // Counter and cooldown are written in one edit; for example, a count of 2 becomes 3 and
        // the deadline becomes now plus getCountdownTimeMs, replacing the value set when the ad
        // started.
        preferences.edit().putInt(countKey, preferences.getInt(countKey, 0) + 1)
                .putLong(KEY_COOLDOWN_UNTIL, System.currentTimeMillis()
                        + CheckNumConfigManager.getCountdownTimeMs(requireContext())).apply();
        WelfareAdReporter.reportReward(requireContext(), adType, info, ticket);
        render();
        // The coins are added to the today total only when the income dialog is dismissed, inside
        // showAdIncome.
        showAdIncome(income);
    }

    /**
     * The daily cap is checked before the cooldown, so a finished task shows the completed toast
     * even during a countdown.
     */
    private boolean canStartAd(int count, int max) {
        if (count >= max) {
            Toast.makeText(requireContext(), "今日任务已完成", Toast.LENGTH_SHORT).show();
            return false;
        }
        // With no stored deadline the default 0 makes the difference negative, so the check
        // passes.
        if (preferences.getLong(KEY_COOLDOWN_UNTIL, 0) - System.currentTimeMillis() > 0) {
            Toast.makeText(requireContext(), "请等待倒计时结束", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void startPrimaryCooldown() {
        // Overwrites the shared deadline instead of extending it, so it always ends one full
        // countdown from now.
        preferences.edit().putLong(KEY_COOLDOWN_UNTIL, System.currentTimeMillis()
                + CheckNumConfigManager.getCountdownTimeMs(requireContext())).apply();
        render();
    }

    private boolean ensureSdkReady() {
        if (SigmobSdkManager.isInitialized()) return true;
        SigmobSdkManager.initializeAfterPrivacyConsent(requireContext());
        hideLoading();
        Toast.makeText(requireContext(), "广告服务初始化中，请稍后重试", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void loadBottomAd() {
        // Keeps one bottom ad at a time: it returns if a banner or native ad already exists, a
        // check is in flight, or the user is not logged in.
        if (!isAdded() || !session.isLoggedIn() || bannerView != null || nativeAd != null || bottomAdChecking) return;
        // A deadline saved earlier, for example before leaving the screen, is respected by waiting
        // only the remaining time.
        long waitMs = preferences.getLong(KEY_BOTTOM_COOLDOWN_UNTIL, 0) - System.currentTimeMillis();
        if (waitMs > 0) {
            scheduleBottomLoad(waitMs);
            return;
        }
        bottomAdChecking = true;
        // The refresh and security check use the application context captured here, so they don't
        // call requireContext after the fragment may have detached.
        Context context = requireContext().getApplicationContext();
        CheckNumConfigManager.refresh(context, result -> {
            boolean allowed = isAdded() && SecurityCheckUtil.canRequestAd(context, "WelfareFragment.bottom");
            runOnUi(() -> continueBottomAdRequest(allowed));
        });
    }

    /**
     * Every failure path clears bottomAdChecking; the not-allowed and SDK paths also call
     * rotateBottomAd, which starts a cooldown and schedules the next try, while the detached path
     * schedules nothing.
     */
    private void continueBottomAdRequest(boolean allowed) {
        if (!isAdded() || preferences == null) {
            bottomAdChecking = false;
            return;
        }
        if (!allowed) {
            bottomAdChecking = false;
            rotateBottomAd();
            return;
        }
        if (!SigmobSdkManager.isInitialized()) {
            bottomAdChecking = false;
            SigmobSdkManager.initializeAfterPrivacyConsent(requireContext());
            rotateBottomAd();
            return;
        }
        // Index 0 loads a banner, 1 a native ad, 2 a banner again, and so on.
        if (preferences.getInt(KEY_BOTTOM_AD_INDEX, 0) % 2 == 0) {
            loadBottomBanner();
        } else {
            loadBottomNative();
        }
    }

    private void loadBottomBanner() {
        WelfareAdReporter.check(requireContext(), WelfareAdReporter.TYPE_BANNER, (canShow, message, ticket) ->
                runOnUi(() -> {
                    // Cleared as soon as the availability answer arrives; from here on a non-null
                    // bannerView is what blocks re-entry.
                    bottomAdChecking = false;
                    if (!canShow || bannerView != null || !isAdded()) {
                        rotateBottomAd();
                        return;
                    }
                    bannerTicket = ticket;
                    String userId = userId();
                    bannerView = new WMBannerView(requireActivity());
                    // The container is emptied before the new banner is added, and it is only made
                    // visible once the load succeeds.
                    bannerContainer.removeAllViews();
                    bannerContainer.addView(bannerView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    bannerView.setAdListener(new WMBannerAdListener() {
                        @Override
                        public void onAdLoadSuccess(String placementId) {
                            bannerContainer.setVisibility(View.VISIBLE);
                            // The rotation timer starts after a successful load: the banner stays
                            // for one bottom countdown and is then replaced by the other format.
                            scheduleBottomRotation();
                        }

                        @Override
                        public void onAdLoadError(WindMillError error, String placementId) {
                            rotateBottomAd();
                        }

                        @Override
                        public void onAdShown(AdInfo info) {
                            // Each shown callback goes through handleBottomAdReward, whose
                            // claimReward check on the ticket decides whether it pays.
                            handleBottomAdReward(WelfareAdReporter.TYPE_BANNER, info, bannerTicket);
                        }

                        @Override
                        public void onAdClicked(AdInfo info) {
                            WelfareAdReporter.reportClick(requireContext(), WelfareAdReporter.TYPE_BANNER, info,
                                    bannerTicket);
                        }

                        @Override
                        public void onAdClosed(AdInfo info) {
                            rotateBottomAd();
                        }

                        @Override
                        public void onAdAutoRefreshFail(WindMillError error, String placementId) {
                        }

                        @Override
                        public void onAdAutoRefreshed(AdInfo info) {
                        }
                    });
                    bannerView.setAutoAnimation(true);
                    HashMap<String, Object> options = new HashMap<>();
                    options.put("ad_key_width", 360);
                    options.put("ad_key_height", 50);
                    options.put("ad_count", 3);
                    bannerView.loadAd(new WMBannerAdRequest("BANNER_PLACEMENT_ID", userId, options));
                }));
    }

    private void loadBottomNative() {
        WelfareAdReporter.check(requireContext(), WelfareAdReporter.TYPE_NATIVE, (canShow, message, ticket) ->
                runOnUi(() -> {
                    bottomAdChecking = false;
                    // The nativeAd check stops a second native request when one is already loaded.
                    if (!canShow || nativeAd != null || !isAdded()) {
                        rotateBottomAd();
                        return;
                    }
                    nativeTicket = ticket;
                    nativeAd = new WMNativeAd(requireContext(),
                            new WMNativeAdRequest("NATIVE_PLACEMENT_ID", userId(), 1, null));
                    nativeAd.loadAd(new WMNativeAd.NativeAdLoadListener() {
                        @Override
                        public void onError(WindMillError error, String placementId) {
                            rotateBottomAd();
                        }

                        @Override
                        public void onFeedAdLoad(String placementId) {
                            showBottomNative();
                        }
                    });
                }));
    }

    private void showBottomNative() {
        // Guards against the load callback arriving after a rotation has already destroyed the ad
        // or the view.
        if (nativeAd == null || !isAdded()) return;
        List<WMNativeAdData> list = nativeAd.getNativeADDataList();
        if (list == null || list.isEmpty()) {
            rotateBottomAd();
            return;
        }
        // Only the first returned ad is used.
        WMNativeAdData data = list.get(0);
        data.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
            @Override
            public void onADExposed(AdInfo info) {
                handleBottomAdReward(WelfareAdReporter.TYPE_NATIVE, info, nativeTicket);
            }

            @Override
            public void onADClicked(AdInfo info) {
                WelfareAdReporter.reportClick(requireContext(), WelfareAdReporter.TYPE_NATIVE, info, nativeTicket);
            }

            @Override
            public void onADError(AdInfo info, WindMillError error) {
                rotateBottomAd();
            }

            @Override
            public void onADRenderSuccess(AdInfo info, View view, float width, float height) {
                if (view == null || bannerContainer == null) return;
                ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
                // Converts 120 dp to pixels and rounds: at density 1.5 this gives 180 + 0.5 =
                // 180.5, stored as 180.
                params.height = (int) (120 * getResources().getDisplayMetrics().density + 0.5f);
                bannerContainer.setLayoutParams(params);
                bannerContainer.removeAllViews();
                bannerContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                bannerContainer.setVisibility(View.VISIBLE);
                scheduleBottomRotation();
            }
        });
        // Only express ads are rendered, and their view arrives in onADRenderSuccess; any other
        // kind counts as a failure and rotates.
        if (data.isExpressAd()) {
            data.render();
        } else {
            rotateBottomAd();
        }
    }

    /**
     * Failure path: both bottom ads are torn down, the index advances so the next try uses the
     * other format, and loadBottomAd runs only after a fresh bottom cooldown.
     */
    private void rotateBottomAd() {
        destroyBannerAd();
        // By this point bannerView is already null, so destroyNativeAd also clears and hides the
        // container.
        destroyNativeAd();
        if (preferences == null) return;
        preferences.edit().putInt(KEY_BOTTOM_AD_INDEX,
                preferences.getInt(KEY_BOTTOM_AD_INDEX, 0) + 1).apply();
        startBottomCooldown(this::loadBottomAd);
    }

    private void scheduleBottomRotation() {
        // Success path: after one countdown with the ad on screen, it does the same teardown and
        // index step as rotateBottomAd but loads straight away instead of starting a second
        // cooldown.
        startBottomCooldown(() -> {
            if (!isAdded() || preferences == null) return;
            destroyBannerAd();
            destroyNativeAd();
            preferences.edit().putInt(KEY_BOTTOM_AD_INDEX,
                    preferences.getInt(KEY_BOTTOM_AD_INDEX, 0) + 1).apply();
            loadBottomAd();
        });
    }

    private void startBottomCooldown(Runnable action) {
        // Writes the deadline before scheduling, so a loadBottomAd call after resume waits only
        // the time that is left; if the fragment is detached, the action is dropped.
        if (!isAdded() || preferences == null) return;
        long delayMs = CheckNumConfigManager.getCountdownHfTimeMs(requireContext());
        preferences.edit().putLong(KEY_BOTTOM_COOLDOWN_UNTIL,
                System.currentTimeMillis() + delayMs).apply();
        scheduleBottomAction(action, delayMs);
    }

    private void scheduleBottomLoad(long delayMs) {
        scheduleBottomAction(this::loadBottomAd, delayMs);
    }

    private void scheduleBottomAction(Runnable action, long delayMs) {
        // Only one bottom action can be pending; a new schedule replaces the previous runnable.
        if (bottomAdRunnable != null) handler.removeCallbacks(bottomAdRunnable);
        bottomAdRunnable = () -> {
            bottomAdRunnable = null;
            action.run();
        };
        // Negative delays are clamped to 0, and the extra 100 ms usually makes the run land after
        // the stored deadline, so loadBottomAd sees no remaining wait; a 30000 ms delay is posted
        // at 30100 ms.
        handler.postDelayed(bottomAdRunnable, Math.max(0, delayMs) + 100);
    }

    private void showIncome(String moneyStr) {
        if (!isAdded()) return;
        // Check-in coins were already added before the dialog, so dismissing it only re-renders.
        IncomeDialogHelper.show(getParentFragmentManager(), moneyStr, this::render);
    }

    private void showAdIncome(String moneyStr) {
        if (!isAdded()) return;
        IncomeDialogHelper.show(getParentFragmentManager(), moneyStr, () -> {
            // Ad coins are added when the dialog is dismissed, followed by a re-render to show the
            // new today total.
            TodayCoinManager.addTodayCoins(requireContext(), moneyStr);
            render();
        });
    }

    private void handleBottomAdReward(String adType, AdInfo info, WelfareAdReporter.AdTicket ticket) {
        // Bottom ads pay through the same ticket claim but leave the daily counters and the shared
        // task cooldown alone.
        if (!isAdded() || preferences == null || ticket == null || !ticket.claimReward()) return;
        String income = WelfareAdReporter.calculateReward(requireContext(), info);
        WelfareAdReporter.reportReward(requireContext(), adType, info, ticket);
        showAdIncome(income);
    }

    private void render() {
        // preferences is null before onCreateView, and the view fields are null too, so rendering
        // stops here.
        if (!isAdded() || preferences == null) return;
        resetDailyStateIfNeeded();
        balanceView.setText(formatMoney(session.getMoney()));
        todayView.setText(getTodayMoney());
        checkinButton.setText(isCheckedIn() ? "已签到" : "签到");
        checkinButton.setEnabled(!isCheckedIn());

        int rewardMax = session.getRewardMax();
        int interstitialMax = session.getInterstitialMax();
        rewardProgress.setText("今日进度 " + getRewardCount() + "/" + rewardMax);
        interstitialProgress.setText("今日进度 " + getInterstitialCount() + "/" + interstitialMax);
        long cooldown = Math.max(0,
                (preferences.getLong(KEY_COOLDOWN_UNTIL, 0) - System.currentTimeMillis() + 999) / 1000);

        boolean cooling = cooldown > 0;
        rewardButton.setEnabled(!cooling && getRewardCount() < rewardMax);
        interstitialButton.setEnabled(!cooling && getInterstitialCount() < interstitialMax);
        // The completed label takes priority over the countdown, so a finished task never shows
        // seconds.
        rewardButton.setText(getRewardCount() >= rewardMax ? "已完成" :
                (cooling ? cooldown + "s" : "开宝箱"));
        interstitialButton.setText(getInterstitialCount() >= interstitialMax ? "已完成" :
                (cooling ? cooldown + "s" : "去开启"));

        // Removing before re-posting keeps at most one ticker pending, and the ticker stops once
        // cooling turns false.
        handler.removeCallbacks(cooldownTicker);
        if (cooling) handler.postDelayed(cooldownTicker, 1000);
    }

    private void refreshAccountFromApi() {
        // Skipped for logged-out sessions or an empty openId.
        if (session == null || !session.isLoggedIn() || session.getOpenId().isEmpty()) return;
        ApiRequestParams params = UserSessionManager.loginIndexParams(requireContext(), session.getOpenId());
        EncryptedApiClient.post(ApiEndpoints.WECHAT_LOGIN_INDEX, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    // Only a code of 1 is treated as success; any other code, or a missing data
                    // object, leaves the session unchanged.
                    JSONObject data = root.optInt("code", 0) == 1 ? root.optJSONObject("data") : null;
                    if (data == null) return;
                    session.updateAccountData(data);
                    // The session is updated inside the network callback, and only the render is
                    // sent to the UI thread.
                    runOnUi(WelfareFragment.this::render);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Counters are tied to the stored date: a new date zeroes both ad counts and removes the
     * shared cooldown. The check-in date and the bottom cooldown are not touched, because
     * isCheckedIn compares dates directly.
     */
    private void resetDailyStateIfNeeded() {
        String today = today();
        if (today.equals(preferences.getString(KEY_DATE, ""))) return;
        preferences.edit()
                .putString(KEY_DATE, today)
                .putInt(KEY_REWARD_COUNT, 0)
                .putInt(KEY_INTERSTITIAL_COUNT, 0)
                .remove(KEY_COOLDOWN_UNTIL)
                .apply();
    }

    private void scheduleDailyReset() {
        handler.removeCallbacks(dailyResetTicker);
        // Adding a day and zeroing the time fields gives the next local midnight; at 23:59:30 the
        // delay is 30000 ms, and it is never less than 1000 ms.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        handler.postDelayed(dailyResetTicker, Math.max(1000,
                next.getTimeInMillis() - System.currentTimeMillis()));
    }

    private boolean isCheckedIn() {
        return today().equals(preferences.getString(KEY_CHECKIN_DATE, ""));
    }

    private int getRewardCount() {
        return preferences.getInt(KEY_REWARD_COUNT, 0);
    }

    private int getInterstitialCount() {
        return preferences.getInt(KEY_INTERSTITIAL_COUNT, 0);
    }

    private String getTodayMoney() {
        return TodayCoinManager.getTodayCoins(requireContext());
    }

    private static String formatMoney(String value) {
        try {
            // Null or empty input counts as 0; "12.345" becomes "12.35" with HALF_UP, and text
            // that cannot be parsed gives "0.00".
            BigDecimal amount = new BigDecimal(value == null || value.isEmpty() ? "0" : value);
            return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) {
            return "0.00";
        }
    }

    private String userId() {
        String value = session.getUserId();
        // Falls back to "0" so the ad requests always get a non-empty user id.
        return value == null || value.isEmpty() ? "0" : value;
    }

    private static String today() {
        // Every daily key uses this yyyy-MM-dd string, so day boundaries follow the device's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private void showLoading(String message) {
        if (!isAdded()) return;
        // A dialog that is already showing is reused and only its text changes, so the check step
        // and the load step share one dialog.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        }
        ((TextView) loadingDialog.findViewById(R.id.tv_loading)).setText(message);
    }

    private void hideLoading() {
        // The field is cleared so the next showLoading builds a fresh dialog.
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog = null;
    }

    private void showUnavailable(String message) {
        Toast.makeText(requireContext(), message == null || message.isEmpty() ? "今日任务已完成" : message,
                Toast.LENGTH_SHORT).show();
    }

    private void onAdError(WindMillError error) {
        hideLoading();
        // A failed load or play still starts the full cooldown, so retries are spaced the same way
        // as successful views.
        preferences.edit().putLong(KEY_COOLDOWN_UNTIL, System.currentTimeMillis()
                + CheckNumConfigManager.getCountdownTimeMs(requireContext())).apply();
        render();
        Toast.makeText(requireContext(), "暂无广告，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    private void runOnUi(Runnable action) {
        // The action is dropped when the fragment has no activity.
        if (getActivity() != null) getActivity().runOnUiThread(action);
    }

    private void destroyRewardAd() {
        if (rewardAd != null) rewardAd.destroy();
        rewardAd = null;
    }

    private void destroyInterstitialAd() {
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = null;
    }

    private void destroyBannerAd() {
        if (bannerView != null) bannerView.destroy();
        bannerView = null;
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void destroyNativeAd() {
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
        // The container is cleared only when no banner exists, so destroying a native ad leaves a
        // showing banner in place.
        if (bannerView == null && bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null preferences field means the view was never created, so nothing here can render.
        if (preferences == null) return;
        render();
        scheduleDailyReset();
        refreshAccountFromApi();
        // Repeated resumes do not stack requests, because loadBottomAd returns when an ad or a
        // check is already active.
        loadBottomAd();
    }

    @Override
    public void onPause() {
        // Only the midnight ticker stops here; the cooldown ticker and bottom timers keep running
        // while the fragment is paused.
        handler.removeCallbacks(dailyResetTicker);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared so a new view can start bottom checks again even if a callback was in flight.
        bottomAdChecking = false;
        // This removes every pending runnable, including delayed payouts and bottom rotations,
        // before the ad objects are destroyed.
        handler.removeCallbacksAndMessages(null);
        destroyRewardAd();
        destroyInterstitialAd();
        destroyBannerAd();
        destroyNativeAd();
        super.onDestroyView();
    }
}
