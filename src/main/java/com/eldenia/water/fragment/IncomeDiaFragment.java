/*
 * Shows an income notice as a centered dialog that cannot be cancelled, whose title is the text
 * passed to newInstance. The text travels through the fragment arguments and is read in
 * onViewCreated. The close button notifies the registered listener, if any, and then dismisses the
 * dialog. onCreateDialog, onStart, onResume and onDismiss all hide the navigation bar on the
 * dialog window, the host activity or both. onStart also sizes the window and removes the
 * not-focusable flag set at creation.
 */
package com.eldenia.water.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eldenia.water.R;
import com.eldenia.water.utils.ImmersiveModeUtil;

/**
 * 收益到账弹窗 Fragment。
 *
 * 功能说明：
 * - 以对话框形式展示收益信息，提供一个关闭按钮关闭弹窗
 * - 支持通过回调通知宿主在关闭时触发收益领取或后续操作
 *
 */
public class IncomeDiaFragment extends DialogFragment {

    /**
     * Bundle key that newInstance writes the income text under and onViewCreated reads it back
     * from.
     */
    private static final String ARG_INCOME_VALUE = "income_value";
    private static final String TAG = "IncomeDiaFragment";

    /**
     * May stay null, in which case the close button only dismisses the dialog.
     */
    private OnIncomeReceivedListener listener;
    /**
     * Stays empty when there are no arguments, so the title then shows an empty string.
     */
    private String incomeValue = "";

    /**
     * 设置收益领取监听器。
     * 当用户点击关闭按钮时会回调 onIncomeReceived()。
     */
    public void setOnIncomeReceivedListener(OnIncomeReceivedListener listener) {
        this.listener = listener;
    }

    /**
     * 创建弹窗实例并可附带收益数值。
     */
    public static IncomeDiaFragment newInstance(String incomeValue) {
        // The value goes into the arguments rather than a constructor parameter because the
        // framework recreates fragments through the no-argument constructor and restores their
        // arguments.
        IncomeDiaFragment fragment = new IncomeDiaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INCOME_VALUE, incomeValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // 创建时先设为不可获取焦点，onStart 中再清除
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            ImmersiveModeUtil.hideNavigationBar(window);
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The dialog already exists here because DialogFragment builds it before onCreateView. The
        // transparent background means only the inflated layout is visible.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.dialog_income_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // getString with a default also returns "" when newInstance was given null.
            incomeValue = getArguments().getString(ARG_INCOME_VALUE, "");
        }

        TextView titleTextView = view.findViewById(R.id.tv_dialog_title);
        if (titleTextView != null) {
            titleTextView.setText(incomeValue);
        }

        View closeButton = view.findViewById(R.id.iv_dialog_close);
        if (closeButton != null) {
            // The listener runs before dismiss, so the host is notified while the dialog is still
            // showing.
            closeButton.setOnClickListener(v -> {
                if (listener != null) {
                    Log.d(TAG, "用户点击开心收下，触发onIncomeReceived回调");
                    listener.onIncomeReceived();
                }
                dismiss();
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();

            // 先隐藏系统UI
            ImmersiveModeUtil.hideNavigationBar(window);
            // Hides the bar on the host activity too, not just on the dialog window.
            ImmersiveModeUtil.hideNavigationBar(getActivity());

            // 清除不可获取焦点标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Hiding again after the flag is cleared reapplies the hidden state once the window
            // can take focus.
            ImmersiveModeUtil.hideNavigationBar(window);

            // 监听系统UI可见性变化，确保始终隐藏
            window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
                ImmersiveModeUtil.hideNavigationBar(window);
            });

            // 设置窗口不可取消，只能通过按钮关闭
            getDialog().setCancelable(false);
            // Together with setCancelable(false), this stops the back key and outside taps from
            // closing the dialog. Only the close button's dismiss does.
            getDialog().setCanceledOnTouchOutside(false);

            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            int maxDialogWidth = (int) (520 * density);
            int minDialogWidth = (int) (320 * density);
            // The width is 90% of the screen, clamped between 320 and 520 dp. For example, 1080 px
            // at density 2.75 gives a range of 880 to 1430 px, and 972 px is used. At 720 px and
            // density 2, 648 px falls inside 640 to 1040 px.
            params.width = Math.max(minDialogWidth, Math.min(maxDialogWidth, (int) (screenWidth * 0.9)));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Dims the content behind the dialog by 30%.
            params.dimAmount = 0.3f;
            window.setAttributes(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 确保在Fragment恢复时系统UI仍然隐藏
        ImmersiveModeUtil.hideNavigationBar(getActivity());
        // This hides the dialog window's bar as well, as onStart does.
        if (getDialog() != null) {
            ImmersiveModeUtil.hideNavigationBar(getDialog().getWindow());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs after super.onDismiss, so the activity's bars are hidden again once the dialog is
        // gone.
        super.onDismiss(dialog);
        // Dialog关闭时，确保父Activity的系统UI保持隐藏
        ImmersiveModeUtil.hideNavigationBar(getActivity());
    }
    /**
     * 收益领取回调接口，用于弹窗关闭时通知宿主发放收益或刷新数据。
     */
    public interface OnIncomeReceivedListener {

        /**
         * 用户确认领取收益后调用。
         */
        void onIncomeReceived();
    }
}
