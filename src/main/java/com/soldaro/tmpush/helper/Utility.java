package com.soldaro.tmpush.helper;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class Utility {

	/**
	 * 联通号段
	 */
	private static final String[] UNICOM_PREFIXES = { "130", "131", "132", "145", "155", "156",
			"166", "175", "176", "185", "186" };

	/**
	 * An 11-digit number starting with a China Unicom prefix.
	 */
	public static boolean isUnicomPhone(String phone) {
		if (phone == null || !phone.matches("\\d{11}")) {
			return false;
		}
		for (String prefix : UNICOM_PREFIXES) {
			if (phone.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The size of the default display in pixels.
	 */
	public static Point getScreenDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Android before 4.0 (API 14).
	 */
	public static boolean isVersion4Low(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
