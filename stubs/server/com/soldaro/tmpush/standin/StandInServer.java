/*
 * Stand-in for the servers the app talks to, for tests and the Launch run (all host names resolve
 * to 127.0.0.1 through stubs/hosts; one HTTP server on port 80):
 * - the statistics server (/bistat/mobile/put-statistics, submit-statistics),
 * - the push proxy (/tmailerpush/CreatePushAccount.do),
 * - the update server (/check/update),
 * - the music catalogue on media-server.example (/tmpush-music/, files under data/music/),
 * - the free-traffic subscription and billing service (/freetraffic/),
 * - the ZHGD number service (/zhgd/subinfo, data/zhgd.properties).
 * Written from the app's callers; not the real servers' code.
 */
package com.soldaro.tmpush.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	private static StandInServer sShared;

	private final File mDataDir;
	private HttpServer mServer;
	private ExecutorService mExecutor;

	// every request as "METHOD /path?query", in arrival order
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	// statistics
	private String mPendingBatch;
	private final List<String> mCommitted = new ArrayList<String>();
	private int mPutFailCode;

	// push proxy
	private final List<Map<String, String>> mRegistrations = new ArrayList<Map<String, String>>();
	/** When not null, the push proxy answers this text and records nothing. */
	public volatile String pushAnswer;

	// update server
	private String mUpdateJson;

	// free traffic: "number|productId" -> {status, subTime, unsubTime}
	private final Map<String, String[]> mSubscriptions = new HashMap<String, String[]>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private boolean mAllowSubscriptions;
	private final SecureRandom mRandom = new SecureRandom();

	public StandInServer() {
		mDataDir = new File(System.getProperty("standin.data", "stubs/data"));
	}

	/** One instance for the test JVM (per Robolectric sandbox). */
	public static synchronized StandInServer get() {
		if (sShared == null) {
			sShared = new StandInServer();
		}
		return sShared;
	}

	public synchronized void start() throws IOException {
		if (mServer != null) {
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/bistat/mobile/", new Handler() {
			String answer(HttpExchange ex, String rest, byte[] body) {
				return statistics(rest, body);
			}
		});
		server.createContext("/tmailerpush/", new Handler() {
			String answer(HttpExchange ex, String rest, byte[] body) {
				return push(rest, form(new String(body, StandardCharsets.UTF_8)));
			}
		});
		server.createContext("/check/update", new Handler() {
			String answer(HttpExchange ex, String rest, byte[] body) throws IOException {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				return updateJson();
			}
		});
		server.createContext("/tmpush-music/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				log(ex);
				music(ex, ex.getRequestURI().getPath().substring("/tmpush-music/".length()));
			}
		});
		server.createContext("/freetraffic/", new Handler() {
			String answer(HttpExchange ex, String rest, byte[] body) {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				Map<String, String> params = form(ex.getRequestURI().getRawQuery());
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
				return freeTraffic(rest, params);
			}
		});
		server.createContext("/zhgd/", new Handler() {
			String answer(HttpExchange ex, String rest, byte[] body) throws IOException {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				return zhgd(rest, form(ex.getRequestURI().getRawQuery()).get("imsi"));
			}
		});
		mExecutor = Executors.newCachedThreadPool();
		server.setExecutor(mExecutor);
		server.start();
		mServer = server;
		System.out.println("[stand-in] listening on 127.0.0.1:80, data " + mDataDir.getAbsolutePath());
	}

	public synchronized void stop() {
		if (mServer == null) {
			return;
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
		mServer = null;
	}

	/** Clears all state and test switches. */
	public synchronized void reset() {
		mRequests.clear();
		mPendingBatch = null;
		mCommitted.clear();
		mPutFailCode = 0;
		mRegistrations.clear();
		pushAnswer = null;
		mUpdateJson = null;
		mSubscriptions.clear();
		mCodes.clear();
		mAllowSubscriptions = false;
	}

	/** Requests seen since the last reset, each "METHOD /path?query". */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	// ---- statistics ----

	public synchronized List<String> committedBatches() {
		return new ArrayList<String>(mCommitted);
	}

	/** put-statistics answers code (and keeps nothing) until called again with 0 or reset. */
	public synchronized void failPuts(int code) {
		mPutFailCode = code;
	}

	synchronized String statistics(String action, byte[] body) {
		if ("put-statistics".equals(action)) {
			if (mPutFailCode != 0) {
				return String.valueOf(mPutFailCode);
			}
			String xml = new String(body, StandardCharsets.UTF_8).trim();
			if (xml.length() == 0 || !xml.contains("<xps>") || !xml.contains("<statistics>")
					|| !xml.endsWith("</xps>")) {
				return "1";
			}
			mPendingBatch = xml;
			return "0";
		}
		if ("submit-statistics".equals(action)) {
			if (mPendingBatch == null) {
				return "3";
			}
			mCommitted.add(mPendingBatch);
			mPendingBatch = null;
			return "0";
		}
		return "2";
	}

	// ---- push proxy ----

	private static final String[] PUSH_PARAMS = { "server", "port", "type", "user", "password", "isDelXYJ" };

	public synchronized List<Map<String, String>> registrations() {
		return new ArrayList<Map<String, String>>(mRegistrations);
	}

	synchronized String push(String action, Map<String, String> params) {
		if (!"CreatePushAccount.do".equals(action)) {
			return "1";
		}
		if (pushAnswer != null) {
			return pushAnswer;
		}
		for (String name : PUSH_PARAMS) {
			String value = params.get(name);
			if (value == null || value.length() == 0) {
				return "1";
			}
		}
		mRegistrations.add(params);
		return "0";
	}

	// ---- update server ----

	/** Replaces data/update.json's answer; null goes back to the file. */
	public synchronized void setUpdateJson(String json) {
		mUpdateJson = json;
	}

	synchronized String updateJson() throws IOException {
		if (mUpdateJson != null) {
			return mUpdateJson;
		}
		return new String(Files.readAllBytes(new File(mDataDir, "update.json").toPath()),
				StandardCharsets.UTF_8);
	}

	// ---- music catalogue ----

	void music(HttpExchange ex, String path) throws IOException {
		File root = new File(mDataDir, "music").getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = "application/octet-stream";
		if (path.endsWith(".json")) {
			type = "application/json; charset=utf-8";
		} else if (path.endsWith(".png")) {
			type = "image/png";
		}
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	// ---- free traffic ----

	/** Lets sub succeed (the billing stand-in refuses by default). */
	public synchronized void allowSubscriptions(boolean allow) {
		mAllowSubscriptions = allow;
	}

	/** Sets a subscription directly (status "1", subscribed now). */
	public synchronized void subscribe(String number, String productId) {
		mSubscriptions.put(number + "|" + productId, new String[] { "1", now(), "" });
	}

	/** The last code "sent" to the number, or null. */
	public synchronized String lastCode(String number) {
		return mCodes.get(number);
	}

	synchronized String freeTraffic(String action, Map<String, String> p) {
		if ("status".equals(action)) {
			String number = numberOf(p.get("imsi"));
			String productId = p.get("productId");
			if (number == null || empty(productId)) {
				return code("1");
			}
			String[] sub = mSubscriptions.get(number + "|" + productId);
			if (sub == null) {
				sub = new String[] { "", "", "" };
			}
			return "{\"code\":\"0\",\"status\":\"" + sub[0] + "\",\"subTime\":\"" + sub[1]
					+ "\",\"unsubTime\":\"" + sub[2] + "\"}";
		}
		String phone = p.get("phone");
		if (empty(phone)) {
			return code("1");
		}
		if ("sendcode".equals(action)) {
			String code = String.format("%06d", mRandom.nextInt(1000000));
			mCodes.put(phone, code);
			System.out.println("[stand-in] SMS code for " + phone + ": " + code);
			return code("0");
		}
		if ("checkcode".equals(action)) {
			if (empty(p.get("code"))) {
				return code("1");
			}
			return code(p.get("code").equals(mCodes.get(phone)) ? "0" : "3");
		}
		String productId = p.get("productId");
		if (empty(productId)) {
			return code("1");
		}
		String key = phone + "|" + productId;
		if ("sub".equals(action)) {
			if (!mAllowSubscriptions) {
				return code("5");
			}
			mSubscriptions.put(key, new String[] { "1", now(), "" });
			return code("0");
		}
		if ("unsub".equals(action)) {
			String[] sub = mSubscriptions.get(key);
			if (sub == null || !"1".equals(sub[0])) {
				return code("6");
			}
			sub[0] = "2";
			sub[2] = now();
			return code("0");
		}
		return code("1");
	}

	// ---- ZHGD number service ----

	String zhgd(String action, String imsi) throws IOException {
		String[] entry = "subinfo".equals(action) ? zhgdEntry(imsi) : null;
		if (entry == null) {
			return code("1");
		}
		return "{\"code\":\"0\",\"number\":\"" + entry[0] + "\",\"hasSubZHGD\":"
				+ Boolean.parseBoolean(entry[1]) + "}";
	}

	/** {number, hasSubZHGD} for the subscriber id, or null when unknown. */
	private String[] zhgdEntry(String imsi) {
		if (empty(imsi)) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(mDataDir, "zhgd.properties"))) {
			props.load(in);
		} catch (IOException e) {
			return null;
		}
		String value = props.getProperty(imsi);
		if (value == null) {
			return null;
		}
		String[] parts = value.split(",");
		return new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : "false" };
	}

	private String numberOf(String imsi) {
		String[] entry = zhgdEntry(imsi);
		return entry == null ? null : entry[0];
	}

	// ---- plumbing ----

	/** Answers a text body with 200; subclasses give the body for the path after the prefix. */
	private abstract class Handler implements HttpHandler {
		abstract String answer(HttpExchange ex, String rest, byte[] body) throws IOException;

		public void handle(HttpExchange ex) throws IOException {
			log(ex);
			byte[] body = ex.getRequestBody().readAllBytes();
			String rest = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			if (rest.startsWith("/")) {
				rest = rest.substring(1);
			}
			String answer;
			try {
				answer = answer(ex, rest, body);
			} catch (IOException e) {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String type = ex.getResponseHeaders().getFirst("Content-Type");
			send(ex, 200, type != null ? type : "text/plain; charset=utf-8",
					answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void log(HttpExchange ex) {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		mRequests.add(line);
		System.out.println("[stand-in] " + line);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Decodes a=b&c=d (query or form body). */
	static Map<String, String> form(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.length() == 0) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			try {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return map;
	}

	private static String code(String code) {
		return "{\"code\":\"" + code + "\"}";
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
