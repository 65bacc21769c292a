// Stand-in for com.lorrazo.xlib.util.XLog of the lorrazo xlib library (not served):
// the library's logger, writing to android.util.Log under the tag "xpstat".
// Written from its callers in com.lorrazo.xpstat.
package com.lorrazo.xlib.util;

import android.util.Log;

public class XLog {
	private static final String TAG = "xpstat";
	private static final XLog instance = new XLog();

	public static XLog getLog() {
		return instance;
	}

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
