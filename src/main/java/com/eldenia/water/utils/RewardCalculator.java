/*
 * Turns an ad's eCPM string into a reward amount and a total score, each rounded to two decimals
 * with HALF_UP. The score is eCPM divided by 100000. The reward also multiplies by the sharing
 * ratio from the user session, falling back to 0.50 when there is no context or the ratio does not
 * parse.
 */
package com.eldenia.water.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eldenia.water.user.UserSessionManager;
import com.windmill.sdk.models.AdInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 根据广告 SDK 返回的 eCPM 和用户会话中的分成比例统一计算奖励。
 */
public final class RewardCalculator {

    private static final double ECPM_DIVISOR = 100000.0;
    private static final double DEFAULT_SHARING_RATIO = 0.50;

    private RewardCalculator() {
    }

    @NonNull
    public static String calculateRewardAmount(@Nullable Context context, @Nullable AdInfo adInfo) {
        return calculateRewardAmount(context, adInfo == null ? null : adInfo.geteCPM());
    }

    @NonNull
    public static String calculateRewardAmount(@Nullable Context context, @Nullable String eCPM) {
        double ratio = DEFAULT_SHARING_RATIO;
        if (context != null) {
            try {
                String serverRatio = new UserSessionManager(context).getSharingRatio();
                ratio = Double.parseDouble(serverRatio);
            } catch (Exception ignored) {
                ratio = DEFAULT_SHARING_RATIO;
            }
        }
        // Example: eCPM "1234" with ratio 0.5 gives 1234 × 0.5 / 100000 = 0.00617, which rounds to
        // "0.01"; an unusable eCPM gives "0.00".
        BigDecimal reward = BigDecimal.valueOf(parseEcpm(eCPM) * ratio / ECPM_DIVISOR)
                .setScale(2, RoundingMode.HALF_UP);
        return reward.toPlainString();
    }

    public static double calculateTotalScore(@Nullable AdInfo adInfo) {
        return calculateTotalScore(adInfo == null ? null : adInfo.geteCPM());
    }

    public static double calculateTotalScore(@Nullable String eCPM) {
        // Example: eCPM "1234" gives 0.01234, which rounds to 0.01.
        return BigDecimal.valueOf(parseEcpm(eCPM) / ECPM_DIVISOR)
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Null, blank, unparseable, infinite, NaN, zero and negative values all become 0.0, so neither
     * result is ever negative.
     */
    private static double parseEcpm(@Nullable String eCPM) {
        if (eCPM == null || eCPM.trim().isEmpty()) {
            return 0.0;
        }
        try {
            double value = Double.parseDouble(eCPM);
            return Double.isFinite(value) && value > 0.0 ? value : 0.0;
        } catch (Exception ignored) {
            return 0.0;
        }
    }
}
