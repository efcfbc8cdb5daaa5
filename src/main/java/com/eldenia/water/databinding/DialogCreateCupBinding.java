/*
 * Binds the two EditTexts of the dialog_create_cup layout by id, amount first and then name; the
 * first one absent stops the lookups and leads to a NullPointerException naming its id.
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

public final class DialogCreateCupBinding implements ViewBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final EditText inputCupAmount;

	@NonNull
	public final EditText inputCupName;

	/**
	 * Parameter order is amount then name, matching the lookup order in bind; swapping the two
	 * EditTexts would still compile yet mix up the fields.
	 */
	private DialogCreateCupBinding(@NonNull LinearLayout rootView, @NonNull EditText inputCupAmount,
			@NonNull EditText inputCupName) {
		this.rootView = rootView;
		this.inputCupAmount = inputCupAmount;
		this.inputCupName = inputCupName;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static DialogCreateCupBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static DialogCreateCupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		// Unattached inflation returns the layout's own root, which bind expects; an attach, if
		// requested, is done afterwards.
		View root = inflater.inflate(R.layout.dialog_create_cup, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static DialogCreateCupBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.input_cup_amount;
			EditText inputCupAmount = ViewBindings.findChildViewById(rootView, id);
			if (inputCupAmount == null) {
				break missingId;
			}

			id = R.id.input_cup_name;
			EditText inputCupName = ViewBindings.findChildViewById(rootView, id);
			if (inputCupName == null) {
				break missingId;
			}

			return new DialogCreateCupBinding((LinearLayout) rootView, inputCupAmount, inputCupName);
		}
		// Reached only after a break; getResourceName turns the numeric id held in id into a
		// readable name for the message.
		throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
	}
}
