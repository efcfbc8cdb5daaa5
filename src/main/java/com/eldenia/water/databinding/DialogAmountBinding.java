/*
 * Binds the dialog_amount layout, whose only required child is an EditText found by id after
 * inflation; without it, bind throws a NullPointerException naming the id.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

public final class DialogAmountBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final EditText inputAmount;

	private DialogAmountBinding(@NonNull LinearLayout rootView, @NonNull EditText inputAmount) {
		this.rootView = rootView;
		this.inputAmount = inputAmount;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static DialogAmountBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static DialogAmountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates unattached so the layout root, not the parent, reaches bind; attaching is a
		// separate step.
		View root = inflater.inflate(R.layout.dialog_amount, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static DialogAmountBinding bind(@NonNull View rootView) {
		// A failed lookup throws at once, since there is no second view to check.
		int id = R.id.input_amount;
		EditText inputAmount = ViewBindings.findChildViewById(rootView, id);
		if (inputAmount == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The LinearLayout cast assumes that root type; any other root throws ClassCastException.
		return new DialogAmountBinding((LinearLayout) rootView, inputAmount);
	}
}
