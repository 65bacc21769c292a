package com.soldaro.tmpush.helper.zhgd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.helper.NetHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This phone's number and ZHGD subscription, from the ZHGD number service by subscriber id;
 * the last answer is kept in the app's preferences.
 */
public class GetZHGDSubInfo {
	private static final String LOG_TAG = "tmpush.zhgd";

	private static final String SUBINFO_URL = "http://zhgd.example/zhgd/subinfo?imsi=";

	private static final String PREF_NUMBER = "zhgd_number";
	private static final String PREF_HAS_SUB_ZHGD = "zhgd_hasSubZHGD";

	public static class SubInfo {
		private String number;
		private boolean hasSubZHGD;

		public SubInfo(String number, boolean hasSubZHGD) {
			this.number = number;
			this.hasSubZHGD = hasSubZHGD;
		}

		public String getNumber() {
			return number;
		}

		public boolean isHasSubZHGD() {
			return hasSubZHGD;
		}
	}

	/**
	 * No number has been saved yet.
	 */
	public static boolean isFirstGetNumber(Context context) {
		return getPrefs(context).getString(PREF_NUMBER, null) == null;
	}

	/**
	 * Asks the service and saves its answer. On failure returns the saved info when
	 * fallbackToLocal, else null.
	 */
	public static SubInfo getSubInfo_remote(Context context, boolean fallbackToLocal) {
		try {
			String imsi = NetHelper.getSubscriberId(context);
			if (imsi == null) {
				throw new IllegalStateException("no subscriber id");
			}
			JSONObject json = new JSONObject(NetHelper.httpStringGet(SUBINFO_URL + URLEncoder.encode(imsi, "UTF-8")));
			if ("0".equals(json.optString("code"))) {
				SubInfo info = new SubInfo(json.getString("number"), json.optBoolean("hasSubZHGD"));
				getPrefs(context).edit()
						.putString(PREF_NUMBER, info.getNumber())
						.putBoolean(PREF_HAS_SUB_ZHGD, info.isHasSubZHGD())
						.commit();
				return info;
			}
			Log.w(LOG_TAG, "zhgd service answered " + json);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error occurs while getting the zhgd info", e);
		}
		return fallbackToLocal ? getSubInfo_local(context) : null;
	}

	/**
	 * The saved info, or null when none was saved.
	 */
	public static SubInfo getSubInfo_local(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String number = prefs.getString(PREF_NUMBER, null);
		if (number == null) {
			return null;
		}
		return new SubInfo(number, prefs.getBoolean(PREF_HAS_SUB_ZHGD, false));
	}

	private static SharedPreferences getPrefs(Context context) {
		return Preferences.getPreferences(context).getPreferences();
	}
}
