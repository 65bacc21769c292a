/*
 * Static helpers that style a Sherlock action bar for a screen: initializeActionBar sets the
 * background, shows a custom layout holding the title, enables home with a back icon, and calls
 * paddingLeftForHomeUp14 to pad the native home view. No state is held; each call works on the
 * activity passed in.
 */
package com.soldaro.tmpush.activity;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.soldaro.tmpush.R;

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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View home = activity.findViewById(android.R.id.home);
			if (home != null) {
				// dp become pixels by the screen density, and the cast drops the fraction: at
				// density 1.5, 8 dp gives 12 px; at 1.33 it gives 10.64, stored as 10.
				int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						HOME_PADDING_LEFT_DP, activity.getResources().getDisplayMetrics());
				// Only the left padding changes; the other three sides are read back so they keep
				// their values.
				home.setPadding(paddingLeft, home.getPaddingTop(), home.getPaddingRight(),
						home.getPaddingBottom());
			}
		}
	}

	/**
	 * The screens' action bar: its background, the title in the custom view, and the back icon
	 * on the home button.
	 */
	public static void initializeActionBar(Activity activity, ActionBar actionBar, CharSequence title) {
		actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar_bd));
		paddingLeftForHomeUp14(activity);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom);
		((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_first)).setText(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.tmpush_ic_ab_back);
	}
}
