package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

/**
 * View binding for item_withdraw_amount, one amount tile of activity_withdraw. The root is the tile
 * itself; when included, it carries the include's id (btn_withdraw_030 and so on). Both texts are
 * required.
 */
public final class ItemWithdrawAmountBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final TextView tvAmount;

	@NonNull
	public final TextView tvCount;

	/**
	 * The amount comes before the count here. Both are TextView, so a swapped call would still
	 * compile.
	 */
	private ItemWithdrawAmountBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAmount,
			@NonNull TextView tvCount) {
		this.rootView = rootView;
		this.tvAmount = tvAmount;
		this.tvCount = tvCount;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemWithdrawAmountBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemWithdrawAmountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		// Inflates without attaching, then adds to parent only when asked. A null parent with
		// attachToParent true throws.
		View root = inflater.inflate(R.layout.item_withdraw_amount, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemWithdrawAmountBinding bind(@NonNull View rootView) {
		int id;
		// A missing text breaks out of this labeled block. id then names that view in the
		// exception.
		missingId: {
			id = R.id.tv_amount;
			TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
			if (tvAmount == null) {
				break missingId;
			}

			id = R.id.tv_count;
			TextView tvCount = ViewBindings.findChildViewById(rootView, id);
			if (tvCount == null) {
				break missingId;
			}

			// The root must be a LinearLayout, or this cast throws ClassCastException.
			return new ItemWithdrawAmountBinding((LinearLayout) rootView, tvAmount, tvCount);
		}
		// Reached only through a break, and reports the first view that was not found.
		throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
	}
}
