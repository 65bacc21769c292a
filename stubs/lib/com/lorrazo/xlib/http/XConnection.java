// Stand-in for com.lorrazo.xlib.http.XConnection of the lorrazo xlib library (not served):
// POSTs a body for an action and keeps the server's integer answer in result.
// Written from its callers in com.lorrazo.xpstat.
package com.lorrazo.xlib.http;

import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public class XConnection {
	/**
	 * The server's code (0 ok), the HTTP status when not 200, -1 when nothing usable answered.
	 */
	public int result = -1;

	public void doPost(String url, String action, byte[] body) {
		if (body == null) {
			body = new byte[0];
		}
		result = -1;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + action).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

			XHttpParams params = XHttpParams.getInstance();
			for (Map.Entry<String, String> h : params.getHeaders().entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			String key = params.getSignKey();
			if (key != null) {
				conn.setRequestProperty("X-Sign-Key", key);
				conn.setRequestProperty("X-Sign", sign(key, params.getSignPass(), body));
			}

			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				result = status;
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				answer.write(buf, 0, n);
			}
			in.close();
			result = Integer.parseInt(answer.toString("UTF-8").trim());
		} catch (Exception e) {
			XLog.getLog().error("XConnection.doPost " + action + " failed: ", e);
			result = -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * MD5 hex of key, pass and body.
	 */
	private static String sign(String key, String pass, byte[] body) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(key.getBytes("UTF-8"));
		md5.update(pass.getBytes("UTF-8"));
		md5.update(body);
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
