/*
 * Binds the activity_splash layout, resolving its container and image views by id after inflation
 * and failing with a NullPointerException that names the first id not found.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

public final class ActivitySplashBinding implements ViewBinding {
	@NonNull
	private final FrameLayout rootView;

	@NonNull
	public final FrameLayout splashContainer;

	/**
	 * Both children are required; bind checks the container first, so a layout missing both
	 * reports the container's id.
	 */
	@NonNull
	public final ImageView splashHolder;

	private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout splashContainer, @NonNull ImageView splashHolder) {
		this.rootView = rootView;
		this.splashContainer = splashContainer;
		this.splashHolder = splashHolder;
	}

	@Override
	@NonNull
	public FrameLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
		// attachToParent is handled by addView after inflating, so the view passed to bind is this
		// layout's root even when a parent is supplied.
		View root = inflater.inflate(R.layout.activity_splash, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivitySplashBinding bind(@NonNull View rootView) {
		// id is reused for each lookup so the error message can name the view that failed.
		int id = R.id.splash_container;
		FrameLayout splashContainer = ViewBindings.findChildViewById(rootView, id);
		if (splashContainer == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.splash_holder;
		ImageView splashHolder = ViewBindings.findChildViewById(rootView, id);
		if (splashHolder == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The root must be a FrameLayout; any other root type fails this cast with
		// ClassCastException.
		return new ActivitySplashBinding((FrameLayout) rootView, splashContainer, splashHolder);
	}
}
