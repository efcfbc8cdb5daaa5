/*
 * Runs the launch screen. If no consent is stored it shows a privacy dialog first. After consent
 * it initializes SDKs, requests an OAID, refreshes a config, runs a background security check and
 * a server check, waits for the ad SDK, and shows a full-screen splash ad before starting
 * MainActivity. Control passes callback to callback from beginPostConsentFlow through
 * refreshCheckNumThenContinue, checkSplashAvailability, waitForSdkAndLoad and loadAndShowSplashAd,
 * and a failing stage calls openMainActivity instead. The boolean fields let each stage run at
 * most once and gate the jump: once an ad is presented, leaving waits until it closes and the
 * activity is resumed.
 */
package com.eldenia.water;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.eldenia.water.utils.ErrorReportManager;
import com.eldenia.water.utils.ImmersiveModeUtil;
import com.eldenia.water.utils.OaidHelper;
import com.eldenia.water.utils.PrivacyConsentManager;
import com.eldenia.water.utils.PrivacyPolicyLoader;
import com.eldenia.water.utils.SecurityCheckUtil;
import com.eldenia.water.utils.SigmobSdkManager;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.splash.IWMSplashEyeAd;
import com.windmill.sdk.splash.WMSplashAd;
import com.windmill.sdk.splash.WMSplashAdListener;
import com.windmill.sdk.splash.WMSplashAdRequest;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    /**
     * waitForSdkAndLoad polls every 300 ms, so this allows about 3 seconds of waiting for SDK
     * initialization.
     */
    private static final int MAX_AD_INIT_WAIT_TRIES = 10;
    /**
     * Caps the time from consent to ad presentation; it is cancelled when an ad presents or when
     * openMainActivity clears the handler.
     */
    private static final long FLOW_TIMEOUT_MS = 15_000L;

    /**
     * Main-looper handler, so the timeout and SDK polling run on the UI thread;
     * removeCallbacksAndMessages(null) clears both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout adContainer;
    private WMSplashAd splashAd;
    private AlertDialog privacyDialog;
    private boolean flowStarted;
    private boolean adLoadStarted;
    /**
     * Together with splashAdFinished, blocks every jump request while an ad is on screen and not
     * yet closed.
     */
    private boolean splashAdPresented;
    private boolean splashAdFinished;
    private boolean activityResumed;
    /**
     * Set when the ad closes while the activity is paused; onResume consumes it.
     */
    private boolean pendingJumpAfterResume;
    /**
     * One-shot guard: once true, every later stage returns early and openMainActivity does
     * nothing.
     */
    private boolean jumped;
    private int adInitWaitTries;
    private PrivacyPolicyLoader privacyPolicyLoader;
    private SplashAdReporter.AdTicket adTicket;
    private boolean pendingClickReport;
    private boolean clickReported;
    private boolean displayReportCompleted;
    /**
     * Ends the splash only if no ad was presented; after presentation the runnable is removed in
     * onSplashAdSuccessPresent.
     */
    private final Runnable flowTimeout = () -> {
        if (!splashAdPresented) {
            openMainActivity();
        }
    };

    @Override
    protected boolean useLightStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        adContainer = findViewById(R.id.splash_container);

        if (PrivacyConsentManager.hasConsent(this)) {
            beginPostConsentFlow();
        } else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null, false);
        FrameLayout contentContainer = dialogView.findViewById(R.id.privacy_content_container);
        
        privacyPolicyLoader = new PrivacyPolicyLoader();
        privacyPolicyLoader.load(this, contentContainer);

        // Not cancelable, so the back key cannot close the dialog; only the agree and disagree
        // buttons end it.
        privacyDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        Button agreeButton = dialogView.findViewById(R.id.btn_agree);
        Button disagreeButton = dialogView.findViewById(R.id.btn_disagree);

        agreeButton.setOnClickListener(v -> {
            // Consent must be stored first, because beginPostConsentFlow re-checks hasConsent and
            // would return without starting.
            PrivacyConsentManager.grantConsent(this);
            privacyDialog.dismiss();
            beginPostConsentFlow();
        });
        disagreeButton.setOnClickListener(v -> finish());
        // Runs for the agree dismissal and again for the onDestroy dismissal; the null check in
        // destroyPrivacyPolicyContent makes repeats harmless.
        privacyDialog.setOnDismissListener(dialog -> destroyPrivacyPolicyContent());
        ImmersiveModeUtil.showDialog(privacyDialog, this, false);
    }

    private void destroyPrivacyPolicyContent() {
        if (privacyPolicyLoader == null) {
            return;
        }
        privacyPolicyLoader.destroy();
        privacyPolicyLoader = null;
    }

    private void beginPostConsentFlow() {
        // Guards against a second start, since both onCreate and the agree button lead here.
        if (flowStarted || !PrivacyConsentManager.hasConsent(this)) {
            return;
        }
        flowStarted = true;
        // Posted before any asynchronous step, so a stall anywhere later still ends on
        // MainActivity after 15 seconds.
        handler.postDelayed(flowTimeout, FLOW_TIMEOUT_MS);
        EncryptedApiClient.initializeAfterPrivacyConsent(this);
        ErrorReportManager.uploadPendingReport(this);
        SigmobSdkManager.initializeAfterPrivacyConsent(this);

        // The OAID value is not used here; success and failure both continue the same way.
        OaidHelper.getOaid(this, new OaidHelper.OaidCallback() {
            @Override
            public void onSuccess(String oaid) {
                refreshCheckNumThenContinue();
            }
            @Override
            public void onFailure(String error) {
                Log.w(TAG, "Continue splash flow without OAID: " + error);
                refreshCheckNumThenContinue();
            }
        });
    }

    private void refreshCheckNumThenContinue() {
        // The success flag is ignored, so a failed refresh does not stop the flow; the callback is
        // moved to the UI thread before continuing.
        CheckNumConfigManager.refresh(this, success -> runOnUiThread(this::checkSplashAvailability));
    }

    private void checkSplashAvailability() {
        if (jumped || isFinishing()) {
            return;
        }
        // canRequestAd returns its answer synchronously, so it runs on a worker thread and the
        // result is posted back to the UI thread.
        new Thread(() -> {
            boolean securityAllows = SecurityCheckUtil.canRequestAd(
                    getApplicationContext(), "SplashActivity.check/index");
            runOnUiThread(() -> {
                if (!securityAllows) {
                    openMainActivity();
                    return;
                }
                SplashAdReporter.check(SplashActivity.this,
                        (allowed, message, ticket) -> runOnUiThread(() -> {
                            // Re-checked because the timeout may have already jumped while the
                            // server check was in flight.
                            if (jumped || isFinishing()) return;
                            if (!allowed) {
                                Log.d(TAG, "Splash check blocked: " + message);
                                openMainActivity();
                                return;
                            }
                            // Kept for the later display and click reports.
                            adTicket = ticket;
                            waitForSdkAndLoad();
                        }));
            });
        }, "splash-security-check").start();
    }

    private void waitForSdkAndLoad() {
        if (jumped || adLoadStarted) {
            return;
        }
        if (SigmobSdkManager.isInitialized()) {
            loadAndShowSplashAd();
        } else if (adInitWaitTries++ < MAX_AD_INIT_WAIT_TRIES) {
            handler.postDelayed(this::waitForSdkAndLoad, 300);
        } else {
            Log.w(TAG, "Sigmob initialization timed out; skip splash ad");
            openMainActivity();
        }
    }

    private void loadAndShowSplashAd() {
        // adLoadStarted prevents a second load if a retry and another path both reach here.
        if (jumped || adLoadStarted || adContainer == null) {
            return;
        }
        adLoadStarted = true;
        adContainer.setVisibility(View.VISIBLE);
        String userId = new UserSessionManager(this).getUserId();
        // A missing or empty user id is sent as "0" in both the request and its options.
        if (userId == null || userId.isEmpty()) {
            userId = "0";
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes system bar areas, so the ad request receives the full physical
        // screen size.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        Map<String, Object> options = new HashMap<>();
        options.put("user_id", userId);
        options.put("ad_key_width", metrics.widthPixels);
        options.put("ad_key_height", metrics.heightPixels);

        try {
            WMSplashAdRequest request = new WMSplashAdRequest(
                    "YOUR_SPLASH_PLACEMENT_ID", userId, options);
            request.setDisableAutoHideAd(true);
            splashAd = new WMSplashAd(this, request, new WMSplashAdListener() {
                @Override
                public void onSplashAdSuccessPresent(AdInfo info) {
                    if (jumped) return;
                    // Marks the ad as on screen and cancels the flow timeout, so from here only
                    // onSplashClosed can lead to MainActivity.
                    splashAdPresented = true;
                    splashAdFinished = false;
                    handler.removeCallbacks(flowTimeout);
                    findViewById(R.id.splash_holder).setVisibility(View.GONE);
                    reportSplashDisplay(info);
                }

                @Override
                public void onSplashAdFailToPresent(WindMillError error, String placementId) {
                    Log.w(TAG, "Splash present failed: " + error + ", " + placementId);
                    // A failure reported after presentation is only logged; the close callback
                    // still drives the jump.
                    if (!splashAdPresented) {
                        openMainActivity();
                    }
                }

                @Override
                public void onSplashAdSuccessLoad(String placementId) {
                    Log.d(TAG, "Splash loaded: " + placementId);
                }

                @Override
                public void onSplashAdFailToLoad(WindMillError error, String placementId) {
                    Log.w(TAG, "Splash load failed: " + error + ", " + placementId);
                    if (!splashAdPresented) {
                        openMainActivity();
                    }
                }

                @Override
                public void onSplashAdClicked(AdInfo info) {
                    if (clickReported) {
                        return;
                    }
                    // A click is only reported after the display report has succeeded.
                    if (displayReportCompleted) {
                        clickReported = true;
                        SplashAdReporter.reportClick(SplashActivity.this, adTicket);
                    } else {
                        // Deferred until reportSplashDisplay learns the display report succeeded.
                        pendingClickReport = true;
                    }
                }

                @Override
                public void onSplashClosed(AdInfo info, IWMSplashEyeAd eyeAd) {
                    // Must be set before jumping, because openMainActivity returns while an ad is
                    // presented but unfinished.
                    splashAdFinished = true;
                    jumpAfterSplashFinished();
                }
            });
            splashAd.loadAdAndShow(adContainer);
        } catch (Exception e) {
            // Any exception while building or starting the ad request skips the ad entirely.
            Log.e(TAG, "Unable to load splash ad", e);
            openMainActivity();
        }
    }

    private void reportSplashDisplay(AdInfo info) {
        // The server check may not have supplied a ticket, so a ticket with empty fields is
        // created to pass to the reports.
        if (adTicket == null) {
            adTicket = new SplashAdReporter.AdTicket("", "");
        }
        SplashAdReporter.reportDisplay(this, info, adTicket, reported -> runOnUiThread(() -> {
            // If the display report fails, displayReportCompleted stays false and a held click is
            // never sent.
            if (!reported) {
                return;
            }
            displayReportCompleted = true;
            // Sends a click that arrived before the display report finished, at most once.
            if (pendingClickReport && !clickReported) {
                pendingClickReport = false;
                clickReported = true;
                SplashAdReporter.reportClick(SplashActivity.this, adTicket);
            }
        }));
    }

    private void jumpAfterSplashFinished() {
        // A close that happens while paused is held until onResume rather than starting
        // MainActivity from the background.
        if (activityResumed) {
            openMainActivity();
        } else {
            pendingJumpAfterResume = true;
        }
    }

    private void openMainActivity() {
        // Checked first so timeouts and failure callbacks cannot cut short an ad that is showing.
        if (splashAdPresented && !splashAdFinished) {
            return;
        }
        if (jumped || isFinishing()) {
            return;
        }
        jumped = true;
        // Drops the pending flow timeout and any queued SDK polling.
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // splashAdFinished must also be true, so the pending flag alone never triggers the jump.
        if (pendingJumpAfterResume && splashAdFinished) {
            pendingJumpAfterResume = false;
            openMainActivity();
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the timeout and polling so they cannot fire after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (splashAd != null) {
            splashAd.destroy();
        }
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        destroyPrivacyPolicyContent();
        super.onDestroy();
    }
}
