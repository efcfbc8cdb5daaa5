/*
 * Drives the drink tab and its one-off popup reward. Cup taps and the cup dialog write through
 * WaterRepository, and refresh then re-reads the goal, today's total, the custom cup and the
 * reminder flag into the dashboard. The ad runs as a chain: a server check hands back a ticket,
 * the environment check and SDK state gate the request, and the loaded video is shown at once. A
 * close after a reward posts finishAdReward, which claims the ticket, reports the income and shows
 * it. onDestroyView cancels posted work and destroys the ad.
 */
package com.eldenia.water.ui.home;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.eldenia.water.BuildConfig;
import com.eldenia.water.R;
import com.eldenia.water.data.WaterRepository;
import com.eldenia.water.databinding.DialogCreateCupBinding;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.ImmersiveModeUtil;
import com.eldenia.water.utils.IncomeDialogHelper;
import com.eldenia.water.utils.SecurityCheckUtil;
import com.eldenia.water.utils.SigmobSdkManager;
import com.eldenia.water.utils.TodayCoinManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Drink tab: logs a drink per cup tap, edits the custom cup, and once per app start offers the
 * home popup reward video to a logged-in user.
 */
public class HomeFragment extends Fragment {
    /**
     * Static, so the popup ad is tried at most once per process, however often the tab reopens.
     */
    private static boolean homeDialogAdRequested;

    /**
     * Main-looper handler used only for the delayed reward step, so onDestroyView can cancel that
     * step.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HomeDashboardView dashboard;
    private WaterRepository repository;
    private UserSessionManager session;
    /**
     * The current ad, or null once destroyed. The load callback checks it before showing.
     */
    private WMRewardAd rewardAd;
    /**
     * Set by onVideoRewarded and consumed by onVideoAdClosed, so it marks whether this play earned
     * a reward.
     */
    private AdInfo rewardedInfo;
    /**
     * Ticket from HomeDialogAdReporter.check, kept for the click report and the reward claim.
     */
    private HomeDialogAdReporter.AdTicket rewardTicket;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        dashboard = root.findViewById(R.id.water_dashboard);
        repository = new WaterRepository(requireContext());
        session = new UserSessionManager(requireContext());
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dashboard.setOnCupActionListener(new HomeDashboardView.OnCupActionListener() {
            @Override
            public void onDrinkSelected(int amountMl, String cupName) {
                logDrink(amountMl, cupName);
            }

            @Override
            public void onCreateCupRequested() {
                showCupDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first, so the dashboard shows drinks logged on other tabs.
        if (dashboard != null) refresh();
        // A logged-out resume leaves the flag unset, so logging in later still gets one try. Once
        // set, every outcome, including a refused check, ends the tries for this process.
        if (!homeDialogAdRequested && session.isLoggedIn()) {
            homeDialogAdRequested = true;
            requestHomeDialogAd();
        }
    }

    /**
     * Every value is read fresh from the repository; the total is always today's, whatever day
     * another tab has selected.
     */
    private void refresh() {
        dashboard.setDailyGoalMl(repository.getDailyGoal());
        dashboard.setConsumedMl(repository.getTodayTotal());
        dashboard.setCustomCup(repository.getCustomCup());
        dashboard.setReminderEnabled(repository.isReminderEnabled());
    }

    private void logDrink(int amountMl, String cupName) {
        // The same Calendar is used for the undo, so an undo after midnight still takes the drink
        // off the day it was logged on.
        Calendar day = Calendar.getInstance();
        repository.addDrink(day, amountMl);
        refresh();
        Snackbar.make(dashboard, getString(R.string.drink_recorded, amountMl, cupName), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, v -> {
                    // The undo can run after the view is gone, hence the null check before
                    // refresh.
                    repository.undoDrink(day, amountMl);
                    if (dashboard != null) refresh();
                })
                // Kept above the bottom navigation instead of covering it.
                .setAnchorView(requireActivity().findViewById(R.id.nav_view))
                .show();
    }

    private void showCupDialog() {
        DialogCreateCupBinding cupBinding = DialogCreateCupBinding.inflate(getLayoutInflater());
        // A null cup means none has been saved yet: the fields start empty and the title offers
        // create rather than edit.
        WaterRepository.CustomCup cup = repository.getCustomCup();
        if (cup != null) {
            cupBinding.inputCupName.setText(cup.name);
            cupBinding.inputCupAmount.setText(String.valueOf(cup.amountMl));
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(cup == null ? R.string.create_cup : R.string.edit_custom_cup)
                .setView(cupBinding.getRoot())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Rebound after showing so a validation failure keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = cupBinding.inputCupName.getText().toString().trim();
            // The name is checked before the amount, so an empty name is reported even when the
            // amount is also wrong.
            if (name.isEmpty()) {
                cupBinding.inputCupName.setError(getString(R.string.cup_name_required));
                return;
            }
            int amount;
            try {
                // Unparsable text becomes 0, which the range check rejects; for example, 9 and
                // 5001 are refused, while 10 and 5000 are saved.
                amount = Integer.parseInt(cupBinding.inputCupAmount.getText().toString().trim());
            } catch (NumberFormatException e) {
                amount = 0;
            }
            // Both bounds are inclusive, as in the Mine tab's cup dialog.
            if (amount < 10 || amount > 5000) {
                cupBinding.inputCupAmount.setError(getString(R.string.cup_amount_invalid));
                return;
            }
            // Saving replaces the single custom cup, which the dashboard then picks up through
            // refresh.
            repository.saveCustomCup(name, amount);
            if (dashboard != null) refresh();
            dialog.dismiss();
        }));
        ImmersiveModeUtil.showDialog(dialog, requireActivity(), false);
    }

    private void requestHomeDialogAd() {
        // Application context, because the check and ad callbacks may outlive this fragment.
        Context context = requireContext().getApplicationContext();
        HomeDialogAdReporter.check(context, (allowed, message, ticket) -> {
            // The environment check does file and process work, so it runs here, off the main
            // thread, before switching back.
            boolean secure = allowed && SecurityCheckUtil.canRequestAd(context, "HomeFragment.dialog");
            runOnUi(() -> {
                // isAdded is tested on the UI thread, since the fragment may have been detached
                // while the check ran. A refused check ends the chain silently.
                if (!secure || !isAdded()) return;
                if (!SigmobSdkManager.isInitialized()) {
                    // Only starts the SDK; the popup is not retried in this app start.
                    SigmobSdkManager.initializeAfterPrivacyConsent(context);
                    return;
                }
                // The ticket is stored only when an ad is actually requested.
                rewardTicket = ticket;
                loadRewardAd();
            });
        });
    }

    private void loadRewardAd() {
        String userId = session.getUserId();
        // An empty user id is sent as "0".
        if (userId == null || userId.isEmpty()) userId = "0";
        HashMap<String, Object> options = new HashMap<>();
        // The user id goes both into the request and into its options map under user_id.
        options.put("user_id", userId);
        rewardAd = new WMRewardAd(requireActivity(),
                new WMRewardAdRequest(BuildConfig.SIGMOB_AD_ID_HOME_DIALOG, userId, options));
        // Cleared so a reward flag left from an earlier ad cannot pay out for this one.
        rewardedInfo = null;
        rewardAd.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                // Shown as soon as it loads, but only if the ad was not destroyed meanwhile and
                // the fragment is still attached.
                if (rewardAd != null && rewardAd.isReady() && isAdded()) {
                    rewardAd.show(requireActivity(), new HashMap<>());
                }
            }

            @Override
            public void onVideoAdLoadError(WindMillError error, String placementId) {
                // Load and play errors both destroy the ad, with no retry.
                destroyRewardAd();
            }

            @Override
            public void onVideoAdPlayStart(AdInfo info) {
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                destroyRewardAd();
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo info) {
            }

            @Override
            public void onVideoAdClicked(AdInfo info) {
                // Clicks are reported with the stored ticket; a click after detach is not
                // reported.
                if (isAdded()) HomeDialogAdReporter.reportClick(requireContext(), rewardTicket);
            }

            @Override
            public void onVideoRewarded(AdInfo info, WMRewardInfo rewardInfo) {
                rewardedInfo = info;
            }

            @Override
            public void onVideoAdClosed(AdInfo info) {
                // Only a close that follows onVideoRewarded pays out.
                AdInfo rewardInfo = rewardedInfo;
                rewardedInfo = null;
                destroyRewardAd();
                // The AdInfo is captured now, since rewardedInfo was just cleared. rewardTicket is
                // read only when the posted step runs, after the 500 ms delay.
                if (rewardInfo != null) {
                    // onDestroyView removes all handler callbacks, which also drops a pending
                    // reward.
                    handler.postDelayed(() -> finishAdReward(rewardInfo, rewardTicket), 500);
                }
            }
        });
        rewardAd.loadAd();
    }

    private void finishAdReward(AdInfo info, HomeDialogAdReporter.AdTicket ticket) {
        // When claimReward returns false, nothing is calculated, reported or shown; the same holds
        // for a detached fragment or a missing ticket.
        if (!isAdded() || ticket == null || !ticket.claimReward()) return;
        Context context = requireContext().getApplicationContext();
        // The income is a String computed from the ad's info and passed unchanged to the report
        // and the dialog.
        String income = HomeDialogAdReporter.calculateReward(context, info);
        HomeDialogAdReporter.reportReward(context, info, ticket, income);
        // The income is added to today's coins only when the dialog's callback runs.
        IncomeDialogHelper.show(getParentFragmentManager(), income, () ->
                TodayCoinManager.addTodayCoins(context, income));
    }

    /**
     * Does nothing when the fragment has no activity, so callbacks arriving after detach are
     * dropped.
     */
    private void runOnUi(Runnable action) {
        if (getActivity() != null) getActivity().runOnUiThread(action);
    }

    private void destroyRewardAd() {
        if (rewardAd != null) rewardAd.destroy();
        // Clearing the field lets the load callback and later calls see that there is no ad.
        rewardAd = null;
    }

    @Override
    public void onDestroyView() {
        // Pending reward steps are dropped before the ad is destroyed and the view is let go.
        handler.removeCallbacksAndMessages(null);
        destroyRewardAd();
        super.onDestroyView();
        dashboard = null;
    }
}
