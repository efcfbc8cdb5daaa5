package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;
import com.eldenia.water.ui.mine.SettingsDashboardView;

/**
 * View binding for fragment_mine: a scroll view around the settings dashboard, which is taller than
 * the screen. The dashboard is required.
 */
public final class FragmentMineBinding implements ViewBinding {
	@NonNull
	private final NestedScrollView rootView;

	@NonNull
	public final SettingsDashboardView settingsDashboard;

	private FragmentMineBinding(@NonNull NestedScrollView rootView, @NonNull SettingsDashboardView settingsDashboard) {
		this.rootView = rootView;
		this.settingsDashboard = settingsDashboard;
	}

	@Override
	@NonNull
	public NestedScrollView getRoot() {
		return rootView;
	}

	@NonNull
	public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates without attaching, then adds to parent only when asked. A null parent with
		// attachToParent true throws.
		View root = inflater.inflate(R.layout.fragment_mine, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentMineBinding bind(@NonNull View rootView) {
		// Throws with the resource name if settings_dashboard is absent.
		int id = R.id.settings_dashboard;
		SettingsDashboardView settingsDashboard = ViewBindings.findChildViewById(rootView, id);
		if (settingsDashboard == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The root must be a NestedScrollView, or this cast throws ClassCastException.
		return new FragmentMineBinding((NestedScrollView) rootView, settingsDashboard);
	}
}
