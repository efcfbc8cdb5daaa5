/*
 * Binds the activity_withdraw_detail layout, which holds a back button, a RecyclerView and a
 * TextView found by id; a labelled block lets any failed lookup jump to one throw that names the
 * missing id.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

public final class ActivityWithdrawDetailBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final ImageView btnBack;

	@NonNull
	public final RecyclerView rvList;

	@NonNull
	public final TextView tvEmpty;

	/**
	 * Reached only through bind, so all three views are non-null here.
	 */
	private ActivityWithdrawDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
			@NonNull RecyclerView rvList, @NonNull TextView tvEmpty) {
		this.rootView = rootView;
		this.btnBack = btnBack;
		this.rvList = rvList;
		this.tvEmpty = tvEmpty;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityWithdrawDetailBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityWithdrawDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		// Inflating unattached yields this layout's own root for bind; a requested attach follows
		// via addView.
		View root = inflater.inflate(R.layout.activity_withdraw_detail, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityWithdrawDetailBinding bind(@NonNull View rootView) {
		int id;
		// Lookups run back button, list, then text; a break leaves id on the view that failed, so
		// the message below names it.
		missingId: {
			id = R.id.btn_back;
			ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
			if (btnBack == null) {
				break missingId;
			}

			id = R.id.rv_list;
			RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
			if (rvList == null) {
				break missingId;
			}

			id = R.id.tv_empty;
			TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
			if (tvEmpty == null) {
				break missingId;
			}

			// Casting the root to LinearLayout throws ClassCastException if the layout's root is
			// another type.
			return new ActivityWithdrawDetailBinding((LinearLayout) rootView, btnBack, rvList, tvEmpty);
		}
		throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
	}
}
