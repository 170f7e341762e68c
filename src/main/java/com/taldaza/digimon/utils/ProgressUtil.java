package com.taldaza.digimon.utils;

import android.app.ProgressDialog;

public class ProgressUtil {

	// Dismisses the given progress dialog, if there is one and it shows.
	public static void dismiss(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
