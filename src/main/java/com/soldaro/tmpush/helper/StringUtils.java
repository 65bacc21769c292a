package com.soldaro.tmpush.helper;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Splits an address into {local part, domain}; the domain is "" when there is no "@".
	 */
	public static String[] splitEmail(String email) {
		if (email == null) {
			return new String[] { "", "" };
		}
		int at = email.lastIndexOf('@');
		if (at < 0) {
			return new String[] { email, "" };
		}
		return new String[] { email.substring(0, at), email.substring(at + 1) };
	}
}
