/*
 * Binds the activity_main layout: it inflates the layout, finds the bottom navigation view by id
 * and wraps the root, throwing a NullPointerException that names the id if that view is absent.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainBinding implements ViewBinding {
	@NonNull
	private final ConstraintLayout rootView;

	/**
	 * The root view itself, cast again, so it is the same object as rootView.
	 */
	@NonNull
	public final ConstraintLayout container;

	@NonNull
	public final BottomNavigationView navView;

	private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout container, @NonNull BottomNavigationView navView) {
		this.rootView = rootView;
		this.container = container;
		this.navView = navView;
	}

	@Override
	@NonNull
	public ConstraintLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
		// Inflating without attaching makes the inflater return the layout's own root rather than
		// the parent, which bind needs; the optional attach happens afterwards.
		View root = inflater.inflate(R.layout.activity_main, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivityMainBinding bind(@NonNull View rootView) {
		ConstraintLayout container = (ConstraintLayout) rootView;

		int id = R.id.nav_view;
		// Returns null when no view in the inflated tree carries the id, which triggers the
		// exception below.
		BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
		if (navView == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		return new ActivityMainBinding((ConstraintLayout) rootView, container, navView);
	}
}
