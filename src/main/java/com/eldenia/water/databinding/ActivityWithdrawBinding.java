/*
 * Binds the activity_withdraw screen: after inflating, bind resolves a banner container, a back
 * button, two action texts, the pay and balance views and six amount tiles, each tile being an
 * included layout wrapped in its own ItemWithdrawAmountBinding. Lookups run in a fixed order
 * inside a labelled block, and the first absent id breaks out to a single throw that names it. A
 * binding is therefore built only when every view was found.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

public final class ActivityWithdrawBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final FrameLayout bannerAdContainer;

	@NonNull
	public final ImageView btnBack;

	@NonNull
	public final TextView btnImmediateWithdraw;

	@NonNull
	public final TextView btnMoreWelfare;

	/**
	 * Each amount tile is exposed as a nested binding rather than a raw view, so callers reach the
	 * tile's inner views through it.
	 */
	@NonNull
	public final ItemWithdrawAmountBinding btnWithdraw030;

	@NonNull
	public final ItemWithdrawAmountBinding btnWithdraw050;

	@NonNull
	public final ItemWithdrawAmountBinding btnWithdraw100;

	@NonNull
	public final ItemWithdrawAmountBinding btnWithdraw1000;

	@NonNull
	public final ItemWithdrawAmountBinding btnWithdraw200;

	@NonNull
	public final ItemWithdrawAmountBinding btnWithdraw500;

	@NonNull
	public final ImageView ivPayIcon;

	@NonNull
	public final LinearLayout llCashBalance;

	@NonNull
	public final TextView tvCashBalance;

	@NonNull
	public final TextView tvPayTitle;

	@NonNull
	public final TextView tvTodayEstimate;

	@NonNull
	public final TextView tvWithdrawTip;

	/**
	 * Private; instances come only from bind, which supplies every argument non-null.
	 */
	private ActivityWithdrawBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout bannerAdContainer,
			@NonNull ImageView btnBack, @NonNull TextView btnImmediateWithdraw, @NonNull TextView btnMoreWelfare,
			@NonNull ItemWithdrawAmountBinding btnWithdraw030, @NonNull ItemWithdrawAmountBinding btnWithdraw050,
			@NonNull ItemWithdrawAmountBinding btnWithdraw100, @NonNull ItemWithdrawAmountBinding btnWithdraw1000,
			@NonNull ItemWithdrawAmountBinding btnWithdraw200, @NonNull ItemWithdrawAmountBinding btnWithdraw500,
			@NonNull ImageView ivPayIcon, @NonNull LinearLayout llCashBalance, @NonNull TextView tvCashBalance,
			@NonNull TextView tvPayTitle, @NonNull TextView tvTodayEstimate, @NonNull TextView tvWithdrawTip) {
		this.rootView = rootView;
		this.bannerAdContainer = bannerAdContainer;
		this.btnBack = btnBack;
		this.btnImmediateWithdraw = btnImmediateWithdraw;
		this.btnMoreWelfare = btnMoreWelfare;
		this.btnWithdraw030 = btnWithdraw030;
		this.btnWithdraw050 = btnWithdraw050;
		this.btnWithdraw100 = btnWithdraw100;
		this.btnWithdraw1000 = btnWithdraw1000;
		this.btnWithdraw200 = btnWithdraw200;
		this.btnWithdraw500 = btnWithdraw500;
		this.ivPayIcon = ivPayIcon;
		this.llCashBalance = llCashBalance;
		this.tvCashBalance = tvCashBalance;
		this.tvPayTitle = tvPayTitle;
		this.tvTodayEstimate = tvTodayEstimate;
		this.tvWithdrawTip = tvWithdrawTip;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityWithdrawBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityWithdrawBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		// The inflater is told not to attach so it returns this layout's root, not the parent;
		// attaching, if requested, is done separately just below.
		View root = inflater.inflate(R.layout.activity_withdraw, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityWithdrawBinding bind(@NonNull View rootView) {
		// Declared outside the labelled block so that, after any break, it still holds the id of
		// the view that was missing when the throw runs.
		int id;
		// Labelled block used as a single exit for failures: a break skips the remaining lookups
		// and the return.
		missingId: {
			id = R.id.banner_ad_container;
			FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
			if (bannerAdContainer == null) {
				break missingId;
			}

			id = R.id.btn_back;
			ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
			if (btnBack == null) {
				break missingId;
			}

			id = R.id.btn_immediate_withdraw;
			TextView btnImmediateWithdraw = ViewBindings.findChildViewById(rootView, id);
			if (btnImmediateWithdraw == null) {
				break missingId;
			}

			id = R.id.btn_more_welfare;
			TextView btnMoreWelfare = ViewBindings.findChildViewById(rootView, id);
			if (btnMoreWelfare == null) {
				break missingId;
			}

			id = R.id.btn_withdraw_030;
			// Fetched as a plain View because it is the include's root; the null check has to come
			// before the view is handed to ItemWithdrawAmountBinding.bind.
			View btnWithdraw030 = ViewBindings.findChildViewById(rootView, id);
			if (btnWithdraw030 == null) {
				break missingId;
			}
			ItemWithdrawAmountBinding btnWithdraw030Binding = ItemWithdrawAmountBinding.bind(btnWithdraw030);

			id = R.id.btn_withdraw_050;
			View btnWithdraw050 = ViewBindings.findChildViewById(rootView, id);
			if (btnWithdraw050 == null) {
				break missingId;
			}
			ItemWithdrawAmountBinding btnWithdraw050Binding = ItemWithdrawAmountBinding.bind(btnWithdraw050);

			id = R.id.btn_withdraw_100;
			View btnWithdraw100 = ViewBindings.findChildViewById(rootView, id);
			if (btnWithdraw100 == null) {
				break missingId;
			}
			ItemWithdrawAmountBinding btnWithdraw100Binding = ItemWithdrawAmountBinding.bind(btnWithdraw100);

			// The 1000 tile is looked up before the 200 and 500 tiles, so when several tiles are
			// missing the error names the first one in this order.
			id = R.id.btn_withdraw_1000;
			View btnWithdraw1000 = ViewBindings.findChildViewById(rootView, id);
			if (btnWithdraw1000 == null) {
				break missingId;
			}
			ItemWithdrawAmountBinding btnWithdraw1000Binding = ItemWithdrawAmountBinding.bind(btnWithdraw1000);

			id = R.id.btn_withdraw_200;
			View btnWithdraw200 = ViewBindings.findChildViewById(rootView, id);
			if (btnWithdraw200 == null) {
				break missingId;
			}
			ItemWithdrawAmountBinding btnWithdraw200Binding = ItemWithdrawAmountBinding.bind(btnWithdraw200);

			id = R.id.btn_withdraw_500;
			View btnWithdraw500 = ViewBindings.findChildViewById(rootView, id);
			if (btnWithdraw500 == null) {
				break missingId;
			}
			ItemWithdrawAmountBinding btnWithdraw500Binding = ItemWithdrawAmountBinding.bind(btnWithdraw500);

			id = R.id.iv_pay_icon;
			ImageView ivPayIcon = ViewBindings.findChildViewById(rootView, id);
			if (ivPayIcon == null) {
				break missingId;
			}

			id = R.id.ll_cash_balance;
			LinearLayout llCashBalance = ViewBindings.findChildViewById(rootView, id);
			if (llCashBalance == null) {
				break missingId;
			}

			id = R.id.tv_cash_balance;
			TextView tvCashBalance = ViewBindings.findChildViewById(rootView, id);
			if (tvCashBalance == null) {
				break missingId;
			}

			id = R.id.tv_pay_title;
			TextView tvPayTitle = ViewBindings.findChildViewById(rootView, id);
			if (tvPayTitle == null) {
				break missingId;
			}

			id = R.id.tv_today_estimate;
			TextView tvTodayEstimate = ViewBindings.findChildViewById(rootView, id);
			if (tvTodayEstimate == null) {
				break missingId;
			}

			id = R.id.tv_withdraw_tip;
			TextView tvWithdrawTip = ViewBindings.findChildViewById(rootView, id);
			if (tvWithdrawTip == null) {
				break missingId;
			}

			// Reached only when all sixteen lookups succeeded; the root is cast to LinearLayout,
			// so a different root type throws ClassCastException.
			return new ActivityWithdrawBinding((LinearLayout) rootView, bannerAdContainer, btnBack,
					btnImmediateWithdraw, btnMoreWelfare, btnWithdraw030Binding,
					btnWithdraw050Binding, btnWithdraw100Binding, btnWithdraw1000Binding, btnWithdraw200Binding,
					btnWithdraw500Binding, ivPayIcon, llCashBalance, tvCashBalance, tvPayTitle, tvTodayEstimate, tvWithdrawTip);
		}
		// Turns the numeric id into its resource name for the message, so a missing back button,
		// for example, is reported by the btn_back id's full resource name.
		throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
	}
}
