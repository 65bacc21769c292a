package com.soldaro.tmpush.helper.duomi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.helper.NetHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The music catalogue and the free-traffic subscription service. All calls block; run them off
 * the main thread where the caller allows it.
 */
public class FreeTrafficSDK {
	private static final String LOG_TAG = "tmpush.freeTraffic";

	private static final String MUSIC_URL = "http://media-server.example/tmpush-music/";
	private static final String SERVICE_URL = "http://freetraffic.example/freetraffic/";

	private static final String CODE_OK = "0";

	public interface OnBoardListFetchedListener {
		void onBoardListFetched(JSONObject json);
	}

	public interface OnBoardDetailFetchedListener {
		void onBoardDetailFetched(JSONObject json);
	}

	public interface OnSongUrlFetchedListener {
		void onSongUrlFetched(JSONObject json);
	}

	/**
	 * Names of the service's answer fields, also the prefixes of the saved keys.
	 */
	public static class InterfParamName {
		public static final String STATUS = "status";
		public static final String SUB_TIME = "subTime";
		public static final String UNSUB_TIME = "unsubTime";
	}

	/**
	 * Errors of the subscription service, by its answer code.
	 */
	public enum SubErrResultEnum {
		PARAM_ERROR("1", "请求参数错误"),
		VERIFY_CODE_ERROR("3", "短信验证码错误，请重新输入"),
		SUB_REFUSED("5", "订购失败，订购请求被拒绝"),
		NOT_SUBED("6", "您尚未订购该产品"),
		NET_ERROR(null, "网络连接失败，请稍后再试");

		private final String code;
		private final String description;

		private SubErrResultEnum(String code, String description) {
			this.code = code;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * null for "0"; an unknown code counts as no usable answer.
		 */
		static SubErrResultEnum fromCode(String code) {
			if (CODE_OK.equals(code)) {
				return null;
			}
			for (SubErrResultEnum e : values()) {
				if (e.code != null && e.code.equals(code)) {
					return e;
				}
			}
			return NET_ERROR;
		}
	}

	public static void getBoardList(Context context, OnBoardListFetchedListener listener) {
		JSONObject json = fetch(MUSIC_URL + "boardlist.json");
		if (json != null) {
			listener.onBoardListFetched(json);
		}
	}

	public static void getBoardDetail(Context context, OnBoardDetailFetchedListener listener, String url) {
		JSONObject json = fetch(url);
		if (json != null) {
			listener.onBoardDetailFetched(json);
		}
	}

	public static void getSongUrl(Context context, OnSongUrlFetchedListener listener, String songId) {
		JSONObject json = fetch(MUSIC_URL + "songs/" + encode(songId) + ".json");
		if (json != null) {
			listener.onSongUrlFetched(json);
		}
	}

	/**
	 * The JSON at url, or null (logged) when it can't be had.
	 */
	private static JSONObject fetch(String url) {
		try {
			return getJson(url);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error occurs while fetching " + url, e);
			return null;
		}
	}

	/**
	 * The products, keyed by id in resource order. With refresh, their status comes from the
	 * service and is saved; otherwise, or when the service fails, from the saved copy.
	 */
	public static Map<String, SubedProductInfo> getSubedProducts(Context context, boolean refresh) {
		Map<String, SubedProductInfo> products = loadProducts(context);
		SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
		if (refresh) {
			String imsi = NetHelper.getSubscriberId(context);
			try {
				if (imsi == null) {
					throw new IOException("no subscriber id");
				}
				for (SubedProductInfo info : products.values()) {
					JSONObject json = getJson(SERVICE_URL + "status?imsi=" + encode(imsi)
							+ "&productId=" + encode(info.getProductId()));
					info.setStatus(json.optString(InterfParamName.STATUS, ""));
					info.setSubTime(json.optString(InterfParamName.SUB_TIME, ""));
					info.setUnSubTime(json.optString(InterfParamName.UNSUB_TIME, ""));
				}
				SubInfoPreferencesUtil.saveSubedProductInfo(prefs, products, now());
				return products;
			} catch (Exception e) {
				Log.e(LOG_TAG, "error occurs while refreshing the products, using the saved status", e);
			}
		}
		return SubInfoPreferencesUtil.getSubedProductInfo(prefs, products);
	}

	public static SubErrResultEnum sendLoginCode(Context context, String phone) {
		return post("sendcode", "phone=" + encode(phone));
	}

	public static SubErrResultEnum checkLoginCode(Context context, String phone, String code) {
		return post("checkcode", "phone=" + encode(phone) + "&code=" + encode(code));
	}

	public static SubErrResultEnum subProduct(Context context, String productId, String number) {
		SubErrResultEnum result = post("sub", "productId=" + encode(productId) + "&phone=" + encode(number));
		if (result == null) {
			saveStatus(context, productId, SubedProductInfo.SubStatusEnum.SUBED);
		}
		return result;
	}

	public static SubErrResultEnum unSubProduct(Context context, String productId, String number) {
		SubErrResultEnum result = post("unsub", "productId=" + encode(productId) + "&phone=" + encode(number));
		if (result == null) {
			saveStatus(context, productId, SubedProductInfo.SubStatusEnum.UNSUBED);
		}
		return result;
	}

	/**
	 * Marks one product subscribed or unsubscribed in the saved copy, keeping the refresh date.
	 */
	private static void saveStatus(Context context, String productId, SubedProductInfo.SubStatusEnum status) {
		SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
		Map<String, SubedProductInfo> products = SubInfoPreferencesUtil.getSubedProductInfo(prefs,
				loadProducts(context));
		SubedProductInfo info = products.get(productId);
		if (info == null) {
			return;
		}
		info.setStatus(status.getStatus());
		if (status == SubedProductInfo.SubStatusEnum.SUBED) {
			info.setSubTime(now());
		} else {
			info.setUnSubTime(now());
		}
		SubInfoPreferencesUtil.saveSubedProductInfo(prefs, products, SubInfoPreferencesUtil.getRefreshDate(prefs));
	}

	private static Map<String, SubedProductInfo> loadProducts(Context context) {
		Resources res = context.getResources();
		String[] ids = res.getStringArray(R.array.duomi_product_ids);
		String[] names = res.getStringArray(R.array.duomi_product_names);
		int[] limits = res.getIntArray(R.array.duomi_product_user_limits);
		Map<String, SubedProductInfo> products = new LinkedHashMap<String, SubedProductInfo>();
		for (int i = 0; i < ids.length; i++) {
			products.put(ids[i], new SubedProductInfo(ids[i], names[i], limits[i]));
		}
		return products;
	}

	/**
	 * POSTs the form to the service; null on code "0", NET_ERROR when nothing usable answered.
	 */
	private static SubErrResultEnum post(String action, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(SERVICE_URL + action).openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + action);
				}
				JSONObject json = new JSONObject(NetHelper.read(conn.getInputStream()));
				return SubErrResultEnum.fromCode(json.optString("code", null));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error occurs while calling " + action, e);
			return SubErrResultEnum.NET_ERROR;
		}
	}

	private static JSONObject getJson(String url) throws Exception {
		return new JSONObject(NetHelper.httpStringGet(url));
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
