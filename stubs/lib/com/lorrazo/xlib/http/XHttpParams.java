// Stand-in for com.lorrazo.xlib.http.XHttpParams of the lorrazo xlib library (not served):
// the device and app facts sent as headers with every request, and the signing pair.
// Written from its callers in com.lorrazo.xpstat.
package com.lorrazo.xlib.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class XHttpParams {
	private static XHttpParams instance;

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String signKey;
	private String signPass;

	public static synchronized XHttpParams getInstance() {
		if (instance == null) {
			instance = new XHttpParams();
		}
		return instance;
	}

	/**
	 * Collects package name, version, device model, OS release and SIM operator.
	 */
	public synchronized void init(Context context) {
		headers.clear();
		put("X-App-Package", context.getPackageName());
		try {
			put("X-App-Version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// no version header
		}
		put("X-Device-Model", Build.MODEL);
		put("X-OS-Version", Build.VERSION.RELEASE);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			put("X-Sim-Operator", tm.getSimOperator());
		}
	}

	/**
	 * Sets the signing pair; a null key or pass unsets it.
	 */
	public synchronized void setSign(String key, String pass) {
		if (key == null || pass == null) {
			signKey = null;
			signPass = null;
		} else {
			signKey = key;
			signPass = pass;
		}
	}

	public synchronized Map<String, String> getHeaders() {
		return new LinkedHashMap<String, String>(headers);
	}

	public synchronized String getSignKey() {
		return signKey;
	}

	public synchronized String getSignPass() {
		return signPass;
	}

	private void put(String name, String value) {
		if (value != null && value.length() > 0) {
			headers.put(name, value);
		}
	}
}
