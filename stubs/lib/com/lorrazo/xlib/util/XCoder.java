// Stand-in for com.lorrazo.xlib.util.XCoder of the lorrazo xlib library (not served):
// text encoding helpers; here only the XML escaping that StatItem uses.
// Written from its callers in com.lorrazo.xpstat.
package com.lorrazo.xlib.util;

public class XCoder {
	private static final XCoder instance = new XCoder();

	public static XCoder getInstance() {
		return instance;
	}

	/**
	 * Escapes & < > " ' for XML text and attributes.
	 */
	public String encodeXml(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
