package com.soldaro.tmpush.activity;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

/**
 * Helpers shared by the app's screens.
 */
public class TmPushActivityCommon {
	/**
	 * Left padding of the home view, in dp.
	 */
	private static final int HOME_PADDING_LEFT_DP = 8;

	/**
	 * From API 14 on the native action bar draws the home icon flush with the left edge, so the
	 * back icon gets some room. Before 14, or without a home view, nothing changes.
	 */
	public static void paddingLeftForHomeUp14(Activity activity) {
		if (Build.VERSION.SDK_INT >= 14) {
			View home = activity.findViewById(android.R.id.home);
			if (home != null) {
				int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						HOME_PADDING_LEFT_DP, activity.getResources().getDisplayMetrics());
				home.setPadding(paddingLeft, home.getPaddingTop(), home.getPaddingRight(),
						home.getPaddingBottom());
			}
		}
	}
}
