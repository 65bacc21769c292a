/*
 * Holds the settings Stat reads: the post URL, the sign key and pass set on the HTTP params before
 * each post, the app description used as the event of app records, and the realtime flag.
 */
package com.lorrazo.xpstat;

public class StatConfig {
	/**
	 * When true, each new record wakes the posting worker.
	 */
	private boolean realtime;
	private String url = "http://203.0.113.10:10086/bistat/mobile/";

	private String appDesc;
	private String signKey;
	private String signPass;

	public String getUrl() {
		return url;
	}

	public void setUrl(String serverUrl) {
		this.url = serverUrl;
	}

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

	public String getSignPass() {
		return signPass;
	}

	public void setSignPass(String signPass) {
		this.signPass = signPass;
	}

	public boolean isRealtime() {
		return realtime;
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}
}
