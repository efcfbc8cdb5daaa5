package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;
import com.eldenia.water.ui.notifications.TrendDashboardView;

/**
 * View binding for fragment_notifications. Its single required view is the trend dashboard, which
 * sits inside an unnamed scroll view.
 */
public final class FragmentNotificationsBinding implements ViewBinding {
	@NonNull
	private final FrameLayout rootView;

	@NonNull
	public final TrendDashboardView trendDashboard;

	private FragmentNotificationsBinding(@NonNull FrameLayout rootView, @NonNull TrendDashboardView trendDashboard) {
		this.rootView = rootView;
		this.trendDashboard = trendDashboard;
	}

	@Override
	@NonNull
	public FrameLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates without attaching, then adds to parent only when asked. A null parent with
		// attachToParent true throws.
		View root = inflater.inflate(R.layout.fragment_notifications, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentNotificationsBinding bind(@NonNull View rootView) {
		// The lookup searches the whole tree under the root, so the scroll view in between is no
		// obstacle. Throws with the resource name if trend_dashboard is absent.
		int id = R.id.trend_dashboard;
		TrendDashboardView trendDashboard = ViewBindings.findChildViewById(rootView, id);
		if (trendDashboard == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The root must be a FrameLayout, or this cast throws ClassCastException.
		return new FragmentNotificationsBinding((FrameLayout) rootView, trendDashboard);
	}
}
