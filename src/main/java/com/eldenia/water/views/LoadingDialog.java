package com.eldenia.water.views;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.eldenia.water.R;

/**
 * Small floating loading dialog: a spinner and "加载中…" on a dark card (layout dialog_loading, style
 * CustomDialog, which gives an untitled window with a transparent background). The back key closes
 * it, a tap outside does not.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(@NonNull Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.dialog_loading);
		setCanceledOnTouchOutside(false);
	}
}
