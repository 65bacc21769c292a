/*
 * One statistics record, serialized into Stat's queue file and written as one XML item element
 * when posted.
 */
package com.lorrazo.xpstat;

import com.lorrazo.xlib.util.XCoder;

import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatItem implements Serializable {
	/**
	 * Fixed so records saved in the file can still be read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public static final String TYPE_APP = "App";
	public static final String TYPE_ERROR = "Error";
	public static final String TYPE_EVENT = "Event";

	public String type;
	public Date beginDate;
	public int duration;

	public String event;
	public String label1;
	public String label2;
	public String label3;

	/**
	 * Type, begin date (English names, zone offset) and duration in seconds become attributes. The
	 * body is the encoded event, then "|" and the label for each non-null label1 and label2, so
	 * with only label2 set one "|" appears. label3 is never written, and write errors are ignored.
	 */
	protected void toXml(OutputStream out) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		final StringBuilder sb = new StringBuilder(256);

		sb.append("<item type=\"");
		sb.append(type);
		sb.append("\" date=\"");
		sb.append(fmt.format(beginDate));
		sb.append("\" duration=\"" + duration);
		sb.append("\">");

		if (event != null) {
			sb.append(XCoder.getInstance().encodeXml(event));
		}
		if (label1 != null) {
			sb.append('|');
			sb.append(XCoder.getInstance().encodeXml(label1));
		}
		if (label2 != null) {
			sb.append('|');
			sb.append(XCoder.getInstance().encodeXml(label2));
		}
		sb.append("</item>");

		try {
			out.write(sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}
}
