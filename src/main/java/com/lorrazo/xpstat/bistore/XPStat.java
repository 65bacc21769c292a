/*
 * Builds one Stat for the whole process on the first event and reuses it afterwards; every
 * statEvent records an "active" event with the caller's label and then asks for an immediate post.
 */
package com.lorrazo.xpstat.bistore;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorrazo.xpstat.Stat;
import com.lorrazo.xpstat.StatConfig;

/**
 * The app's entry to the statistics: one Stat for the process, made on first use.
 */
public class XPStat {
	private static Stat stat;

	/**
	 * Records an "active" event with the label and posts at once.
	 */
	public static void statEvent(Context context, String label) {
		Stat s = getStat(context);
		s.onEvent("active", label, null, 0);
		s.startPost();
	}

	/**
	 * Synchronized so two first calls cannot build two Stat objects, and the application context
	 * is taken because the Stat lives as long as the process.
	 */
	private static synchronized Stat getStat(Context context) {
		if (stat == null) {
			Context app = context.getApplicationContext();
			String versionName = "";
			try {
				versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// left empty
			}
			StatConfig config = new StatConfig();
			// With no version found the description is the package name followed by a single
			// space.
			config.setAppDesc(app.getPackageName() + " " + versionName);
			config.setRealtime(false);
			// The server address is a setting; without it StatConfig's own is used.
			String url = System.getProperty("xpstat.url");
			if (url != null) {
				config.setUrl(url);
			}
			stat = new Stat(app, config);
		}
		return stat;
	}
}
