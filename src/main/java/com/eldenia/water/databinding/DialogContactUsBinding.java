/*
 * Binds the dialog_contact_us layout: a close Button and two TextViews are resolved by id and
 * checked in order inside a labelled block, so the first missing id reaches one throw that names
 * it.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

public final class DialogContactUsBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	/**
	 * Typed as Button, so the view under btn_contact_close must be a Button or a subclass;
	 * otherwise the generic lookup fails with ClassCastException when its result is assigned.
	 */
	@NonNull
	public final Button btnContactClose;

	@NonNull
	public final TextView tvContactQq;

	@NonNull
	public final TextView tvContactWechat;

	private DialogContactUsBinding(@NonNull LinearLayout rootView, @NonNull Button btnContactClose,
			@NonNull TextView tvContactQq, @NonNull TextView tvContactWechat) {
		this.rootView = rootView;
		this.btnContactClose = btnContactClose;
		this.tvContactQq = tvContactQq;
		this.tvContactWechat = tvContactWechat;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static DialogContactUsBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static DialogContactUsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		// Inflating with attach off returns the dialog's own root for bind; addView then attaches
		// it when asked.
		View root = inflater.inflate(R.layout.dialog_contact_us, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static DialogContactUsBinding bind(@NonNull View rootView) {
		// Kept outside the block so the throw can read the id of whichever lookup broke out.
		int id;
		missingId: {
			id = R.id.btn_contact_close;
			Button btnContactClose = ViewBindings.findChildViewById(rootView, id);
			if (btnContactClose == null) {
				break missingId;
			}

			id = R.id.tv_contact_qq;
			TextView tvContactQq = ViewBindings.findChildViewById(rootView, id);
			if (tvContactQq == null) {
				break missingId;
			}

			id = R.id.tv_contact_wechat;
			TextView tvContactWechat = ViewBindings.findChildViewById(rootView, id);
			if (tvContactWechat == null) {
				break missingId;
			}

			// Every view was found, and only now is the binding built, with the root cast to
			// LinearLayout.
			return new DialogContactUsBinding((LinearLayout) rootView, btnContactClose, tvContactQq, tvContactWechat);
		}
		throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
	}
}
