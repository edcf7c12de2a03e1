package com.evtetec.istorytime.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A full-screen dialog over a see-through background, so a tap outside its message box lands on
 * the layout's own root view.
 */
public class EvtetecDialog extends Dialog {

	public EvtetecDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
}
