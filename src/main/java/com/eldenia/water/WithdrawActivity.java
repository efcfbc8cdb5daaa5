/*
 * Runs the WeChat withdrawal page. It reads a comma-separated amount list and a matching list of
 * daily limits from the user session, shows up to five amount tiles, keeps per-day remaining
 * counts in SharedPreferences, and posts a withdrawal request; a successful request uses up one
 * count and passes the response to WithdrawTransferManager. Tiers unlock in order: a tile stays
 * locked while any earlier visible tile still has a count left. Balance refreshes go through a
 * login-index call that updates the session and then reloads config and views. A bottom ad slot
 * switches between banner and native formats, gated by a stored cooldown timestamp, a config
 * refresh, a security check and a WithdrawAdReporter ticket; a separate "more welfare" button runs
 * its own cooldown and delegates to WithdrawMoreWelfareAdManager.
 */
package com.eldenia.water;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.CheckNumConfigManager;
import com.eldenia.water.utils.IncomeDialogHelper;
import com.eldenia.water.utils.OaidHelper;
import com.eldenia.water.utils.SecurityCheckUtil;
import com.eldenia.water.utils.SigmobSdkManager;
import com.eldenia.water.utils.TodayCoinManager;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.banner.WMBannerAdListener;
import com.windmill.sdk.banner.WMBannerAdRequest;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.natives.WMNativeAd;
import com.windmill.sdk.natives.WMNativeAdContainer;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Most async callbacks here (network, ad SDK, config refresh) move their work back to the UI
 * thread. Before touching the page they re-check pageActive and the activity's finishing or
 * destroyed state.
 */
public class WithdrawActivity extends BaseActivity {

    private static final String TAG = "WithdrawActivity";
    /**
     * Holds one remaining-count entry per amount, keyed as "wx_amount_<cents>", plus the day and
     * year of the last daily reset.
     */
    private static final String COUNT_PREFS = "withdraw_count_prefs";
    private static final String PREFIX_WECHAT = "wx_";
    /**
     * Day-of-year and year are stored together because day-of-year alone repeats every year and
     * would skip a reset.
     */
    private static final String KEY_LAST_RESET_DATE = "last_reset_date";
    private static final String KEY_LAST_RESET_YEAR = "last_reset_year";
    /**
     * Six tile views are built but at most five are filled, so the sixth tile is always hidden.
     */
    private static final int MAX_WECHAT_OPTIONS = 5;

    private SharedPreferences countPrefs;
    private UserSessionManager session;
    private TextView tvCashBalance;
    private TextView tvTodayEstimate;
    private TextView btnImmediateWithdraw;
    private TextView tvPayTitle;
    private ImageView ivPayIcon;
    private TextView btnMoreWelfare;
    private FrameLayout bannerAdContainer;
    private WithdrawMoreWelfareAdManager moreWelfareAdManager;

    /**
     * Persisted counter advanced after each bottom ad shows or fails; even values mean banner, odd
     * values mean native, so the switching carries across visits.
     */
    private static final String KEY_BOTTOM_TYPE_INDEX = "withdraw_bottom_ad_type_index";
    /**
     * Timestamp of the last bottom ad show, failure or manual close; remainingAdTime pairs this
     * key with the separate HF countdown length.
     */
    private static final String KEY_BOTTOM_TIME = "withdraw_bottom_ad";
    /**
     * Timestamp of the last "more welfare" tap; remainingAdTime uses the general countdown length
     * for this key.
     */
    static final String KEY_MORE_WELFARE_TIME = "withdraw_more_welfare";
    static final String AD_PREFS = "withdraw_ad_prefs";

    private SharedPreferences adPrefs;
    /**
     * Both handlers post to the main looper, so their runnables can touch views. onDestroy clears
     * both queues.
     */
    private final Handler bottomAdHandler = new Handler(Looper.getMainLooper());
    private final Handler moreWelfareHandler = new Handler(Looper.getMainLooper());
    private final List<OptionView> optionViews = new ArrayList<>();
    private final List<Integer> configuredAmounts = new ArrayList<>();
    /**
     * Daily cap per amount in cents, rebuilt on each loadWithdrawConfig from the session's count
     * list or from fallbackCount.
     */
    private final Map<Integer, Integer> maxCountByAmount = new HashMap<>();
    /**
     * The first up-to-five configured amounts, in the same index order as optionViews; the tier
     * lock logic depends on this order.
     */
    private final List<Integer> visibleAmounts = new ArrayList<>();

    /**
     * Selected amount in cents; 30 matches the value preferredAmount returns when no tile is
     * visible.
     */
    private int selectedAmountCents = 30;
    /**
     * Balance in yuan, compared against cents divided by 100 in performWithdraw.
     */
    private float currentBalance = 0f;

    /**
     * Stops overlapping bottom-ad requests; each success, failure and discard path clears it
     * again.
     */
    private boolean bottomAdLoading;
    /**
     * True only between onResume and onPause; ad results that arrive while the page is inactive
     * are dropped.
     */
    private boolean pageActive;

    private WMBannerView bannerView;

    private WMNativeAd nativeAd;

    /**
     * Ticket returned by WithdrawAdReporter.check for the current bottom ad, reused for both
     * reward and click reports.
     */
    private WithdrawAdReporter.AdTicket bottomTicket;
    /**
     * Kept so that a new schedule can cancel the previously posted reload.
     */
    private Runnable pendingBottomAdRunnable;

    private Runnable pendingMoreWelfareRunnable;

    private TextView bottomNativeCloseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        session = new UserSessionManager(this);
        countPrefs = getSharedPreferences(COUNT_PREFS, MODE_PRIVATE);
        adPrefs = getSharedPreferences(AD_PREFS, MODE_PRIVATE);

        // Order matters: views must exist before anything styles them, config must load before the
        // daily reset writes caps for those amounts, and the tiles are built only after both.
        initViews();
        loadWithdrawConfig();
        resetDailyCountIfNeeded();
        bindListeners();
        applyLoginType();
        updateBalanceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageActive = true;
        // The session may have changed while the page was away, so config, the daily reset and the
        // tiles are redone on every resume.
        loadWithdrawConfig();
        resetDailyCountIfNeeded();
        applyLoginType();
        fetchTodayMoney();
        updateMoreWelfareCountdownState();
        // Runs after pageActive is set above, because loadBottomAd refuses to start a request
        // while the page is inactive.
        loadBottomAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posted reload runnables are not removed here; if one fires while paused, loadBottomAd
        // returns at its pageActive check once the cooldown is over.
        pageActive = false;
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        tvCashBalance = findViewById(R.id.tv_cash_balance);
        tvTodayEstimate = findViewById(R.id.tv_today_estimate);
        btnImmediateWithdraw = findViewById(R.id.btn_immediate_withdraw);
        ivPayIcon = findViewById(R.id.iv_pay_icon);
        tvPayTitle = findViewById(R.id.tv_pay_title);

        btnMoreWelfare = findViewById(R.id.btn_more_welfare);
        bannerAdContainer = findViewById(R.id.banner_ad_container);
        // The loading callback disables the button and shows a loading label; when loading ends,
        // the countdown state decides the label again. The completion callback restarts the
        // countdown display and refreshes the balance.
        moreWelfareAdManager = new WithdrawMoreWelfareAdManager(this, isLoading ->
                runOnUiThread(() -> {
                    if (isLoading) {
                        btnMoreWelfare.setEnabled(false);
                        btnMoreWelfare.setAlpha(0.55f);
                        btnMoreWelfare.setText("广告加载中...");
                    } else {
                        updateMoreWelfareCountdownState();
                    }
                }),
                () -> runOnUiThread(() -> {
                    updateMoreWelfareCountdownState();
                    fetchTodayMoney();
                })
        );

        // The order of these tiles sets the indices used by isAmountUnlocked and by the mapping
        // from visibleAmounts.
        int[] ids = {
                R.id.btn_withdraw_030, R.id.btn_withdraw_050, R.id.btn_withdraw_100,
                R.id.btn_withdraw_200, R.id.btn_withdraw_500, R.id.btn_withdraw_1000
        };
        for (int id : ids) {
            optionViews.add(new OptionView(findViewById(id)));
        }
    }

    private void bindListeners() {
        findViewById(R.id.ll_cash_balance).setOnClickListener(v -> startActivity(new Intent(this, WithdrawDetailActivity.class)));
        for (int i = 0; i < optionViews.size(); i++) {
            final int index = i;
            OptionView optionView = optionViews.get(i);
            // A tap passes three checks in turn: the earlier tiers must be exhausted, the tile
            // must carry an amount tag (hidden tiles have a null tag), and that amount must have a
            // count left.
            optionView.root.setOnClickListener(v -> {
                if (!isAmountUnlocked(index)) {
                    toast("请先完成上一档提现");
                    return;
                }
                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int cents = (Integer) tag;
                if (remainingCount(cents) <= 0) {
                    toast("今日该金额提现次数已用完");
                    return;
                }
                selectAmount(cents);
            });
        }
        btnImmediateWithdraw.setOnClickListener(v -> performWithdraw());

        btnMoreWelfare.setOnClickListener(v -> {
            // A tap during the cooldown only refreshes the label. Otherwise the timestamp is
            // written before the ad request, so the countdown starts at once whatever the ad
            // outcome.
            long remainingMore = remainingAdTime(KEY_MORE_WELFARE_TIME);
            if (remainingMore > 0) {
                updateMoreWelfareCountdownState();
                return;
            }
            adPrefs.edit().putLong(KEY_MORE_WELFARE_TIME, System.currentTimeMillis()).apply();
            updateMoreWelfareCountdownState();
            moreWelfareAdManager.requestNext();
        });
    }

    private void updateMoreWelfareCountdownState() {
        if (btnMoreWelfare == null) return;
        // Cancels any pending tick so that only one countdown chain runs at a time.
        if (pendingMoreWelfareRunnable != null) {
            moreWelfareHandler.removeCallbacks(pendingMoreWelfareRunnable);
            pendingMoreWelfareRunnable = null;
        }
        long remaining = remainingAdTime(KEY_MORE_WELFARE_TIME);
        if (remaining <= 0) {
            btnMoreWelfare.setEnabled(true);
            btnMoreWelfare.setAlpha(1f);
            btnMoreWelfare.setText("更多福利");
            return;
        }
        // Rounds remaining milliseconds up to whole seconds, so a label of 00:00 never shows while
        // time remains; for example, 61500 ms becomes 62 s and shows "01:02".
        long totalSeconds = Math.max(1L, (remaining + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        btnMoreWelfare.setEnabled(false);
        btnMoreWelfare.setAlpha(0.55f);
        btnMoreWelfare.setText(String.format(Locale.CHINA, "%02d:%02d后可领", minutes, seconds));
        pendingMoreWelfareRunnable = this::updateMoreWelfareCountdownState;
        // The next tick comes after at most one second, or sooner when less remains; 400 ms
        // remaining re-runs after 400 ms and then re-enables the button.
        moreWelfareHandler.postDelayed(pendingMoreWelfareRunnable, Math.min(1000L, remaining));
    }

    private void applyLoginType() {
        // Always applies WeChat styling, then rebuilds the tiles from the current config.
        ivPayIcon.setImageResource(R.drawable.ic_wechat_pay_check);
        tvPayTitle.setText("微信提现");
        btnImmediateWithdraw.setBackgroundResource(R.drawable.withdraw_button_background_wechat);
        applyConfigToViews();
    }

    private void loadWithdrawConfig() {
        String moneyRaw = session.getWithdrawMoney();
        String numRaw = session.getWithdrawNum();

        // Amounts arrive as yuan strings and are stored in cents.
        List<Integer> amounts = parseAmounts(moneyRaw); // 分
        List<Integer> counts = parseCounts(numRaw);

        configuredAmounts.clear();
        configuredAmounts.addAll(amounts);

        maxCountByAmount.clear();
        for (int i = 0; i < amounts.size(); i++) {
            int cents = amounts.get(i);
            // Counts are matched to amounts by position, and amounts beyond the end of the count
            // list use fallbackCount. With money "0.3,0.5,1" and num "3,2" the caps are 30→3,
            // 50→2, 100→1. Non-numeric count entries are dropped by parseCounts, so the later
            // counts move one position left. Negative caps become 0.
            int count = i < counts.size() ? counts.get(i) : fallbackCount(cents);
            maxCountByAmount.put(cents, Math.max(0, count));
        }
    }

    private void applyConfigToViews() {
        visibleAmounts.clear();
        int displayCount = Math.min(MAX_WECHAT_OPTIONS, configuredAmounts.size());
        for (int i = 0; i < displayCount; i++) {
            visibleAmounts.add(configuredAmounts.get(i));
        }
        for (int i = 0; i < optionViews.size(); i++) {
            OptionView view = optionViews.get(i);
            if (i >= visibleAmounts.size()) {
                view.root.setVisibility(View.GONE);
                view.root.setTag(null);
            } else {
                int cents = visibleAmounts.get(i);
                view.root.setVisibility(View.VISIBLE);
                // The tag carries the tile's amount in cents; click handling and selectAmount read
                // it back from here.
                view.root.setTag(cents);
                view.amount.setText(formatAmount(cents) + "元");
            }
        }
        // Every rebuild replaces the user's current choice with the preferred amount.
        selectedAmountCents = preferredAmount();
        selectAmount(selectedAmountCents);
    }

    /**
     * 默认选中：第一个 remainingCount>0 的档位，没有就选第一个
     */
    private int preferredAmount() {
        for (int amount : visibleAmounts) {
            if (remainingCount(amount) > 0) return amount;
        }
        // With no visible tiles this returns 30, although no tile carries that tag.
        return visibleAmounts.isEmpty() ? 30 : visibleAmounts.get(0);
    }

    private void selectAmount(int amountCents) {
        selectedAmountCents = amountCents;
        for (int i = 0; i < optionViews.size(); i++) {
            OptionView view = optionViews.get(i);
            Object tag = view.root.getTag();
            // Hidden tiles have no Integer tag and are left unstyled.
            if (!(tag instanceof Integer)) continue;
            int cents = (Integer) tag;

            boolean selected = cents == amountCents;
            int remaining = remainingCount(cents);
            boolean unlocked = isAmountUnlocked(i);

            view.root.setBackgroundResource(selected ? R.drawable.withdraw_amount_selected_wechat : R.drawable.withdraw_amount_normal);
            // A tile is clickable only when it is unlocked and still has a count left.
            view.root.setEnabled(unlocked && remaining > 0);
            // Alpha shows three states: 0.5 for locked, 0.6 for unlocked but used up, and 1 for
            // available.
            view.root.setAlpha(!unlocked ? 0.5f : (remaining > 0 ? 1f : 0.6f));

            // The selected tile always gets white text, even when it is locked or used up.
            int textColor = selected ? Color.WHITE : (unlocked && remaining > 0 ? Color.parseColor("#666666") : Color.DKGRAY);
            view.amount.setTextColor(textColor);
            view.count.setTextColor(textColor);
            view.count.setText("剩余" + remaining + "次");
            applyAmountLockIcon(view.amount, !unlocked);
        }
    }

    /**
     * A tier opens only when every earlier visible tier has zero remaining. With counts 3, 2, 1,
     * only index 0 is open at first; index 1 opens after all three 0.3 withdrawals are used.
     */
    private boolean isAmountUnlocked(int index) {
        if (index <= 0) {
            return true;
        }
        for (int i = 0; i < index && i < visibleAmounts.size(); i++) {
            if (remainingCount(visibleAmounts.get(i)) > 0) {
                return false;
            }
        }
        return true;
    }

    private void applyAmountLockIcon(TextView amountView, boolean locked) {
        if (!locked) {
            amountView.setCompoundDrawables(null, null, null, null);
            return;
        }
        Drawable lockDrawable = ContextCompat.getDrawable(this, R.drawable.ic_withdraw_lock);
        if (lockDrawable != null) {
            // The drawable is wrapped and mutated so that tinting it does not change other users
            // of the same drawable resource.
            lockDrawable = DrawableCompat.wrap(lockDrawable).mutate();
            DrawableCompat.setTint(lockDrawable, ContextCompat.getColor(this, android.R.color.darker_gray));
            // The icon is 14dp square, converted to pixels with the screen density.
            int size = Math.round(14f * getResources().getDisplayMetrics().density);
            lockDrawable.setBounds(0, 0, size, size);
        }
        amountView.setCompoundDrawablePadding(Math.round(3f * getResources().getDisplayMetrics().density));
        // If the drawable failed to load, null is passed and the tile simply shows no icon.
        amountView.setCompoundDrawables(lockDrawable, null, null, null);
    }

    /**
     * Does not change the UI directly; it starts the async refresh, which updates the views when
     * it completes.
     */
    public void updateBalanceUI() {
        fetchTodayMoney();
    }

    public void recordWithdrawSuccess() {
        fetchTodayMoney();
    }

    private void updateBalanceInfo() {
        try {
            String moneyStr = session.getMoney();
            // An empty or unparsable money string shows as a 0.00 balance.
            currentBalance = Float.parseFloat(TextUtils.isEmpty(moneyStr) ? "0" : moneyStr);
        } catch (Exception e) {
            currentBalance = 0;
        }
        tvCashBalance.setText(String.format(Locale.getDefault(), "%.2f", currentBalance));
        tvTodayEstimate.setText(TodayCoinManager.getTodayCoins(this));
    }

    private void fetchTodayMoney() {
        String openid = session.getOpenId();
        // Without an openid no request is made, and the cached session values are shown instead.
        if (TextUtils.isEmpty(openid)) {
            updateBalanceInfo();
            return;
        }
        // Sends the login-index request with only openid, oaid and the package name filled in; the
        // other fields go as empty strings.
        EncryptedApiClient.post(ApiEndpoints.WECHAT_LOGIN_INDEX, new ApiRequestParams()
                .put("openid", openid).put("mobile", "").put("invite_code", "")
                .put("oaid", OaidHelper.getSavedOaid(this)).put("package_name", "com.eldenia.water")
                .put("mac_address", "").put("latitude", "").put("longitude", ""), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.optJSONObject("data");
                    // A response without a data object leaves the session and views unchanged, and
                    // parse exceptions are ignored silently.
                    if (data == null) return;
                    session.updateAccountData(data);
                    // The session is updated on the callback's thread; the config reload and view
                    // updates are moved to the UI thread.
                    runOnUiThread(() -> {
                        loadWithdrawConfig();
                        applyLoginType();
                        updateBalanceInfo();
                    });
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On network failure the page falls back to the cached session balance.
                runOnUiThread(WithdrawActivity.this::updateBalanceInfo);
            }
        });
    }

    private void performWithdraw() {
        int amount = selectedAmountCents;
        // The small tolerance absorbs float error; a balance of 0.30 covers a 30-cent request even
        // if the float parse lands slightly below 0.3.
        if (currentBalance + 0.0001f < amount / 100f) {
            toast("余额不足，无法提现");
            return;
        }

        // indexOf returns -1 for an amount that is not visible, and index 0 is always open, so
        // only later visible tiers need the lock check here.
        int selectedIndex = visibleAmounts.indexOf(amount);
        if (selectedIndex > 0 && !isAmountUnlocked(selectedIndex)) {
            toast("请先完成上一档提现");
            return;
        }
        if (remainingCount(amount) <= 0) {
            toast("今日该金额提现次数已用完");
            return;
        }
        String userId = session.getUserId();
        if (TextUtils.isEmpty(userId)) {
            toast("请先登录账号");
            return;
        }

        // The button stays disabled until resetWithdrawButton runs at the end of either callback.
        btnImmediateWithdraw.setText("提现中...");
        btnImmediateWithdraw.setEnabled(false);

        String endpoint = ApiEndpoints.PAYMENT_WECHAT_APPLY;
        // The amount is sent in cents as a decimal string.
        ApiRequestParams params = new ApiRequestParams()
                .put("user_id", userId)
                .put("money", String.valueOf(amount))
                .put("packagename", getPackageName());

        EncryptedApiClient.post(endpoint, params, new ApiCallback() {


            @Override
            public void onSuccess(String response) {
                try {
                    String body = response == null ? "" : response.trim();
                    Log.e(TAG, "[WITHDRAW_RESPONSE] body=" + body);

                    if (body.isEmpty()) {
                        toast("提现失败：服务器返回为空");
                        return;
                    }

                    JSONObject json = new JSONObject(body);
                    int code = json.optInt("code", 0);

                    // Only code 1 counts as success. The local count is used up before the
                    // transfer result is handled, so it stays used even if the transfer callback
                    // later reports an error.
                    if (code == 1) {
                        consumeCount(amount);

                        WithdrawTransferManager.handleTransferResponse(
                                WithdrawActivity.this,
                                json,
                                new WithdrawTransferManager.TransferCallback() {
                                    @Override
                                    public void onSuccess(String transferNo, String message) {
                                        toast(TextUtils.isEmpty(message)
                                                ? "提现申请成功"
                                                : message);
                                        // Posted on bottomAdHandler so that onDestroy's queue
                                        // clear also cancels this delayed balance refresh.
                                        bottomAdHandler.postDelayed(() -> fetchTodayMoney(), 15000);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        toast(message);
                                    }

                                    @Override
                                    public void onUserConfirmRequired(String packageInfo) {
                                        WithdrawTransferManager.launchWeChatConfirmPage(
                                                WithdrawActivity.this,
                                                packageInfo);
                                        bottomAdHandler.postDelayed(() -> fetchTodayMoney(), 15000);
                                    }
                                }
                        );
                    } else {
                        toast(json.optString("msg", "提现失败"));
                    }

                } catch (Exception e) {
                    Log.e(TAG, "提现响应异常", e);
                    toast("提现响应异常");
                } finally {
                    // Runs once this callback's own work finishes, on every path, including an
                    // empty body, a non-1 code and a parse error.
                    resetWithdrawButton();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "提现请求失败", throwable);
                toast("提现失败，请稍后重试");
                resetWithdrawButton();
            }
        });
    }


    private void consumeCount(int amountCents) {
        int remain = remainingCount(amountCents);
        // Decrements the stored count, clamped so it never goes below 0.
        countPrefs.edit().putInt(countKey(amountCents), Math.max(remain - 1, 0)).apply();
        // Reselects the preferred amount, so after the last count of a tier is used the selection
        // moves to the next tier that has counts left.
        runOnUiThread(() -> selectAmount(preferredAmount()));
    }

    private int remainingCount(int amountCents) {
        // An amount missing from the config map uses fallbackCount.
        int max = maxCountByAmount.containsKey(amountCents) ? maxCountByAmount.get(amountCents) : fallbackCount(amountCents);
        // Returns the stored remaining count, or the full cap when nothing has been stored yet for
        // this amount today.
        return countPrefs.getInt(countKey(amountCents), max);
    }

    private int fallbackCount(int amountCents) {
        // Default daily caps: 30 cents allows 3, 50 cents allows 2, and any other amount allows 1.
        if (amountCents == 30) return 3;
        if (amountCents == 50) return 2;
        return 1;
    }

    private String countKey(int amountCents) {
        return PREFIX_WECHAT + "amount_" + amountCents;
    }

    /**
     * Resets at most once per calendar day. On first run both stored markers default to -1, so a
     * reset always happens then.
     */
    private void resetDailyCountIfNeeded() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_YEAR);
        int year = now.get(Calendar.YEAR);
        if (countPrefs.getInt(KEY_LAST_RESET_DATE, -1) == today && countPrefs.getInt(KEY_LAST_RESET_YEAR, -1) == year) {
            return;
        }
        SharedPreferences.Editor editor = countPrefs.edit();
        // Only the currently configured amounts are reset to their caps; keys for amounts no
        // longer configured are left as they are.
        for (int amount : configuredAmounts) {
            editor.putInt(countKey(amount), maxCountByAmount.containsKey(amount) ? maxCountByAmount.get(amount) : fallbackCount(amount));
        }
        editor.putInt(KEY_LAST_RESET_DATE, today).putInt(KEY_LAST_RESET_YEAR, year).apply();
    }

    private List<Integer> parseAmounts(String raw) {
        List<Integer> result = new ArrayList<>();
        Set<Integer> unique = new HashSet<>();
        if (raw == null) return result;
        for (String part : raw.split(",")) {
            try {
                // Converts yuan to cents with half-up rounding: "1" becomes 100 and "0.305"
                // becomes 31. Non-positive values, duplicates and unparsable parts are skipped,
                // and the first occurrence keeps its position.
                int cents = new BigDecimal(part.trim()).multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP).intValue();
                if (cents > 0 && unique.add(cents)) {
                    result.add(cents);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private List<Integer> parseCounts(String raw) {
        List<Integer> result = new ArrayList<>();
        if (raw == null) return result;
        for (String part : raw.split(",")) {
            try {
                // Unparsable entries are skipped instead of being replaced, so they do not take up
                // a slot.
                result.add(Integer.parseInt(part.trim()));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private String formatAmount(int cents) {
        // Formats cents as yuan with two decimals: 30 becomes "0.30" and 1000 becomes "10.00".
        return new BigDecimal(cents).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP).toPlainString();
    }

    private void resetWithdrawButton() {
        // Moved to the UI thread because it is called from network callbacks; it also re-applies
        // tile styling, since the counts may have changed.
        runOnUiThread(() -> {
            btnImmediateWithdraw.setText("立即提现");
            btnImmediateWithdraw.setEnabled(true);
            selectAmount(selectedAmountCents);
        });
    }

    private void toast(String text) {
        // Safe to call from any thread, because the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * Holds a tile's root, which carries the amount tag, and its amount and count text views.
     */
    private static final class OptionView {
        final ViewGroup root;
        final TextView amount;
        final TextView count;

        OptionView(ViewGroup root) {
            this.root = root;
            amount = root.findViewById(R.id.tv_amount);
            count = root.findViewById(R.id.tv_count);
        }
    }

    private BottomAdType currentBottomAdType() {
        int index = adPrefs.getInt(KEY_BOTTOM_TYPE_INDEX, 0);
        // Uses the parity of the persisted counter: index 0 gives banner, 1 gives native, 2 gives
        // banner again.
        return index % 2 == 0 ? BottomAdType.BANNER : BottomAdType.NATIVE;
    }

    private void moveToNextBottomAdType() {
        adPrefs.edit().putInt(KEY_BOTTOM_TYPE_INDEX, adPrefs.getInt(KEY_BOTTOM_TYPE_INDEX, 0) + 1).apply();
    }

    private long remainingAdTime(String key) {
        // With no stored timestamp the difference is the full current time, so no cooldown
        // remains. For example, with a 60000 ms countdown and the last event 20000 ms ago, 40000
        // ms remain.
        long diff = System.currentTimeMillis() - adPrefs.getLong(key, 0);
        long countdownMs = KEY_BOTTOM_TIME.equals(key)
                ? CheckNumConfigManager.getCountdownHfTimeMs(this)
                : CheckNumConfigManager.getCountdownTimeMs(this);
        return Math.max(0, countdownMs - diff);
    }

    private void loadBottomAd() {
        if (isFinishing() || isDestroyed()) return;
        if (bannerAdContainer == null || !session.isLoggedIn()) return;

        boolean hasBanner = bannerView != null;
        // A native ad counts as shown only while its view is still attached to the container.
        boolean hasNative = nativeAd != null && bannerAdContainer.getChildCount() > 0;
        // If an ad is already held, it is made visible again and no new request starts.
        if (hasBanner || hasNative) {
            bannerAdContainer.setVisibility(View.VISIBLE);
            return;
        }

        if (bottomAdLoading) return;
        long remaining = remainingAdTime(KEY_BOTTOM_TIME);
        // While the cooldown runs, a reload is scheduled for the moment it ends, and nothing is
        // requested now.
        if (remaining > 0) {
            scheduleBottomAdAfterCountdown(remaining);
            return;
        }

        if (!pageActive) {
            return;
        }

        bottomAdLoading = true;
        // The config is refreshed first so the security check sees current settings; whatever the
        // refresh result, the check runs and the decision moves to the UI thread.
        CheckNumConfigManager.refresh(this, success -> {
            final boolean adAllowed = SecurityCheckUtil.canRequestAd(
                    getApplicationContext(),
                    "WithdrawActivity.bottom");
            runOnUiThread(() -> continueBottomAdRequest(adAllowed));
        });
    }

    private void continueBottomAdRequest(boolean adAllowed) {
        // Checked again because the page may have been paused or closed during the async refresh.
        if (isFinishing() || isDestroyed() || !pageActive) {
            bottomAdLoading = false;
            return;
        }
        if (!adAllowed) {
            onBottomAdLoadFailed();
            return;
        }
        // If the SDK is not ready, initialization is started and this attempt counts as a failure,
        // so the next try waits a full cooldown.
        if (!SigmobSdkManager.isInitialized()) {
            SigmobSdkManager.initializeAfterPrivacyConsent(this);
            onBottomAdLoadFailed();
            return;
        }
        BottomAdType type = currentBottomAdType();
        // Banner flows report under TYPE_BANNER and native flows under TYPE_NATIVE, both for this
        // check and for the later reward and click reports.
        String adType = type == BottomAdType.BANNER ? WithdrawAdReporter.TYPE_BANNER : WithdrawAdReporter.TYPE_NATIVE;
        WithdrawAdReporter.check(this, adType, false, (allowed, reason, ticket) -> runOnUiThread(() -> {
            if (!allowed) {
                onBottomAdLoadFailed();
                return;
            }
            // The ticket is stored before loading, so the later show, exposure and click callbacks
            // can report against it.
            bottomTicket = ticket;
            if (type == BottomAdType.BANNER) {
                loadBottomBanner();
            } else {
                loadBottomNative();
            }
        }));
    }

    private void loadBottomBanner() {
        // Clears any native ad first, so that only one ad format is held at a time.
        destroyNativeAd();
        setBottomAdContainerHeight(90);
        String userId = session.getUserId();
        Map<String, Object> options = new HashMap<>();
        options.put("ad_key_width", 360);
        options.put("ad_key_height", 50);
        options.put("ad_count", 1);
        // The new view is stored in bannerView only on success; a discarded or failed view is
        // destroyed instead.
        WMBannerView newBannerView = new WMBannerView(this);
        newBannerView.setAdListener(new WMBannerAdListener() {
            @Override
            public void onAdLoadSuccess(String placeId) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !pageActive) {
                        newBannerView.destroy();
                        bottomAdLoading = false;
                        return;
                    }
                    // The cooldown timestamp is written only when a banner actually loads, so the
                    // next request waits a full HF countdown from this moment.
                    adPrefs.edit().putLong(KEY_BOTTOM_TIME, System.currentTimeMillis()).apply();
                    bannerView = newBannerView;
                    bannerAdContainer.removeAllViews();
                    bannerAdContainer.addView(newBannerView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    bannerAdContainer.setBackgroundColor(Color.WHITE);
                    bannerAdContainer.setVisibility(View.VISIBLE);
                    bottomAdLoading = false;
                    moveToNextBottomAdType();
                });
            }

            @Override
            public void onAdLoadError(WindMillError error, String placeId) {
                runOnUiThread(() -> {
                    newBannerView.destroy();
                    onBottomAdLoadFailed();
                });
            }

            @Override
            public void onAdShown(AdInfo adInfo) {
                // Fires on display; handleBottomAdReward's ticket claim limits the reward for this
                // ticket.
                handleBottomAdReward(WithdrawAdReporter.TYPE_BANNER, adInfo);
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                WithdrawAdReporter.reportClick(WithdrawActivity.this,
                        WithdrawAdReporter.TYPE_BANNER, adInfo, bottomTicket);
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                runOnUiThread(() -> {
                    destroyBannerAd();
                    hideBanner();
                    // The close stamp is recent, so this call normally just schedules the next ad
                    // for the end of the cooldown.
                    loadBottomAd();
                });
            }

            @Override
            public void onAdAutoRefreshed(AdInfo adInfo) {
            }

            @Override
            public void onAdAutoRefreshFail(WindMillError error, String placeId) {
            }
        });
        newBannerView.setAutoAnimation(true);
        newBannerView.loadAd(new WMBannerAdRequest("YOUR_BANNER_PLACEMENT_ID", userId, options));
    }

    private void loadBottomNative() {
        // Both ad formats are released before the new native request, so only one ad is held at a
        // time.
        destroyBannerAd();
        destroyNativeAd();
        // Requests a single native ad for the current user.
        nativeAd = new WMNativeAd(this, new WMNativeAdRequest("YOUR_NATIVE_PLACEMENT_ID", session.getUserId(),
                1, null));
        nativeAd.loadAd(new WMNativeAd.NativeAdLoadListener() {
            @Override
            public void onFeedAdLoad(String placeId) {
                runOnUiThread(WithdrawActivity.this::showBottomNative);
            }

            @Override
            public void onError(WindMillError error, String placeId) {
                runOnUiThread(WithdrawActivity.this::onBottomAdLoadFailed);
            }
        });
    }

    private void showBottomNative() {
        if (isFinishing() || isDestroyed() || !pageActive || nativeAd == null || bannerAdContainer == null) {
            bottomAdLoading = false;
            return;
        }
        // Only the first returned ad is used.
        List<WMNativeAdData> dataList = nativeAd.getNativeADDataList();
        if (dataList == null || dataList.isEmpty()) {
            onBottomAdLoadFailed();
            return;
        }
        WMNativeAdData data = dataList.get(0);
        data.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
            @Override
            public void onADExposed(AdInfo adInfo) {
                handleBottomAdReward(WithdrawAdReporter.TYPE_NATIVE, adInfo);
            }

            @Override
            public void onADClicked(AdInfo adInfo) {
                WithdrawAdReporter.reportClick(WithdrawActivity.this,
                        WithdrawAdReporter.TYPE_NATIVE, adInfo, bottomTicket);
            }

            @Override
            public void onADRenderSuccess(AdInfo adInfo, View view, float width, float height) {
                // A missing render view, or a page that became inactive, ends loading without
                // starting a cooldown or advancing the format.
                if (view == null || !pageActive) {
                    bottomAdLoading = false;
                    return;
                }
                // Cooldown timing and format switching follow the same success steps as the banner
                // path.
                adPrefs.edit().putLong(KEY_BOTTOM_TIME, System.currentTimeMillis()).apply();
                addBottomNativeAdView(view);
                bottomAdLoading = false;
                moveToNextBottomAdType();
            }

            @Override
            public void onADError(AdInfo adInfo, WindMillError error) {
                runOnUiThread(WithdrawActivity.this::onBottomAdLoadFailed);
            }
        });
        // Express ads render in the SDK and deliver their view through onADRenderSuccess. Other
        // ads are bound at once into a container through NativeAdRender and shown straight away.
        if (data.isExpressAd()) {
            data.render();
        } else {
            WMNativeAdContainer container = new WMNativeAdContainer(this);
            data.connectAdToView(this, container, new NativeAdRender());
            adPrefs.edit().putLong(KEY_BOTTOM_TIME, System.currentTimeMillis()).apply();
            addBottomNativeAdView(container);
            bottomAdLoading = false;
            moveToNextBottomAdType();
        }
    }

    private void addBottomNativeAdView(View view) {
        // Native ads get a 120dp slot; the banner and hidden states use 90dp.
        setBottomAdContainerHeight(120);
        bannerAdContainer.removeAllViews();
        bannerAdContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Adds a 28dp "×" button in the top-right corner, drawn over the ad, which closes the ad
        // by hand.
        TextView closeView = new TextView(this);
        closeView.setText("×");
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(16);
        closeView.setGravity(android.view.Gravity.CENTER);
        closeView.setBackgroundColor(0x99000000);
        closeView.setOnClickListener(v -> closeBottomNativeAdManually());
        int size = dp(28);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
        params.topMargin = dp(4);
        params.rightMargin = dp(4);
        bannerAdContainer.addView(closeView, params);
        bottomNativeCloseView = closeView;
        bannerAdContainer.setBackgroundColor(Color.WHITE);
        bannerAdContainer.setVisibility(View.VISIBLE);
    }

    private void closeBottomNativeAdManually() {
        destroyNativeAd();
        hideBanner();
        bottomAdLoading = false;
        // Closing by hand starts a full cooldown. The format index is not advanced here because it
        // already moved when the ad was shown.
        adPrefs.edit().putLong(KEY_BOTTOM_TIME, System.currentTimeMillis()).apply();
        scheduleBottomAdAfterCountdown(remainingAdTime(KEY_BOTTOM_TIME));
    }

    private void onBottomAdLoadFailed() {
        hideBanner();
        // A failure switches to the other format and starts a full cooldown, so the retry uses the
        // other ad type. For example, a failed banner is retried as a native ad.
        moveToNextBottomAdType();
        bottomAdLoading = false;
        adPrefs.edit().putLong(KEY_BOTTOM_TIME, System.currentTimeMillis()).apply();
        scheduleBottomAdAfterCountdown(remainingAdTime(KEY_BOTTOM_TIME));
    }

    private void scheduleBottomAdAfterCountdown(long delayMs) {
        if (pendingBottomAdRunnable != null) {
            bottomAdHandler.removeCallbacks(pendingBottomAdRunnable);
        }
        pendingBottomAdRunnable = () -> {
            pendingBottomAdRunnable = null;
            if (!isFinishing() && !isDestroyed()) {
                loadBottomAd();
            }
        };
        // The extra 200 ms lets remainingAdTime reach 0 by the time this fires; a 5000 ms delay
        // fires after 5200 ms.
        bottomAdHandler.postDelayed(pendingBottomAdRunnable, Math.max(0, delayMs) + 200L);
    }

    private void handleBottomAdReward(String adType, AdInfo adInfo) {
        WithdrawAdReporter.AdTicket ticket = bottomTicket;
        // Without a ticket, or once claimReward returns false, no reward is reported or shown.
        if (ticket == null || !ticket.claimReward()) return;
        try {
            String reward = WithdrawAdReporter.calculateReward(this, adInfo);
            WithdrawAdReporter.reportReward(this, adType, reward, adInfo, ticket, "提现页", false);
            // Today's coins are added, and the balance refreshed, only from the dialog's callback.
            IncomeDialogHelper.show(getSupportFragmentManager(), reward,
                    () -> {
                        TodayCoinManager.addTodayCoins(this, reward);
                        updateBalanceInfo();
                        fetchTodayMoney();
                    });
        } catch (Exception e) {
            Log.e(TAG, "handle withdraw bottom ad reward failed", e);
        }
    }

    private void hideBanner() {
        if (bannerAdContainer != null) {
            // Resets the slot to the 90dp banner height and makes it transparent and gone.
            setBottomAdContainerHeight(90);
            bannerAdContainer.removeAllViews();
            bannerAdContainer.setBackgroundColor(Color.TRANSPARENT);
            bannerAdContainer.setVisibility(View.GONE);
        }
        bottomNativeCloseView = null;
    }

    private void setBottomAdContainerHeight(int heightDp) {
        ViewGroup.LayoutParams params = bannerAdContainer.getLayoutParams();
        // If the container has no layout params yet, its height is left unchanged.
        if (params == null) return;
        params.height = dp(heightDp);
        bannerAdContainer.setLayoutParams(params);
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to nearest; 28dp at density 3.0 gives 84.5, which
        // becomes 84.
        return (int) (value * density + 0.5f);
    }

    private void destroyBannerAd() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    private void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        // Also drops the close button reference, since that button was a child of the native ad
        // slot.
        bottomNativeCloseView = null;
    }

    @Override
    protected void onDestroy() {
        // Queued callbacks are cleared first, so that no delayed reload or balance refresh runs on
        // a destroyed activity.
        bottomAdHandler.removeCallbacksAndMessages(null);
        moreWelfareHandler.removeCallbacksAndMessages(null);
        if (moreWelfareAdManager != null) {
            moreWelfareAdManager.destroy();
        }
        destroyBannerAd();
        destroyNativeAd();
        hideBanner();
        super.onDestroy();
    }

    /**
     * The two bottom ad formats chosen in turn by currentBottomAdType.
     */
    private enum BottomAdType {
        BANNER,
        NATIVE
    }
}
