/*
 * Shows the income dialog fragment under a fixed tag, so isShowing can find it and no second copy
 * is added while one is present; show returns whether the dialog was actually shown.
 */
package com.eldenia.water.utils;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.eldenia.water.fragment.IncomeDiaFragment;

public final class IncomeDialogHelper {
    private static final String TAG = "IncomeDialogHelper";

    private IncomeDialogHelper() {
    }

    public static boolean isShowing(FragmentManager fragmentManager) {
        return fragmentManager != null && fragmentManager.findFragmentByTag(TAG) != null;
    }

    public static boolean show(FragmentManager fragmentManager,
                               String amountText,
                               Runnable onIncomeReceivedListener) {
        // Showing after the fragment manager has saved its state would throw, so it returns false
        // instead; a null manager also returns false.
        if (fragmentManager == null || fragmentManager.isStateSaved() || isShowing(fragmentManager)) {
            Log.d(TAG, "Income dialog is already showing or state is saved");
            return false;
        }

        // A null amount shows "0.00"; the 元 suffix is added when missing, e.g. " 1.50 " becomes
        // "1.50元".
        String displayAmount = amountText == null ? "0.00" : amountText.trim();
        if (!displayAmount.endsWith("元")) {
            displayAmount = displayAmount + "元";
        }

        IncomeDiaFragment dialog = IncomeDiaFragment.newInstance(displayAmount);
        if (onIncomeReceivedListener != null) {
            dialog.setOnIncomeReceivedListener(onIncomeReceivedListener::run);
        }
        try {
            dialog.show(fragmentManager, TAG);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to show income dialog", e);
            return false;
        }
    }
}
