/*
 * Saves and reloads each product's subscription status in SharedPreferences. A product's status,
 * subscribe time and unsubscribe time are stored under keys made of a FreeTrafficSDK parameter
 * name followed by the product id. A single refresh-date entry is stored alongside them. Saving
 * writes everything in one editor batch. Loading fills in the caller's SubedProductInfo objects in
 * place, so the caller must supply a map already keyed by product id.
 */
package com.soldaro.tmpush.helper.duomi;

import android.content.SharedPreferences;
import android.util.Log;

import com.soldaro.tmpush.helper.StringUtils;

import java.util.Map;

public class SubInfoPreferencesUtil {
	
	private final static String PREF_REFRESH_DATE="duomi_refreshDate";
	
	
	// Keys are the interface parameter name followed by the product id
	public static void saveSubedProductInfo(SharedPreferences sharedPreferences,Map<String, SubedProductInfo> subedProducts,String date){
		// With a null or empty map nothing is written, not even the refresh date.
		if(sharedPreferences==null || subedProducts==null || subedProducts.isEmpty()){
			return;
		}
		
		try{
			SharedPreferences.Editor editor=sharedPreferences.edit();
			for(Map.Entry<String, SubedProductInfo> e : subedProducts.entrySet()) {  
				String productId=e.getKey();
				String status=e.getValue().getStatus();
				String subTime=e.getValue().getSubTime();
				String unSubTime=e.getValue().getUnSubTime();
				// An empty status removes all three keys instead of storing blanks, so a later
				// load returns null for each field.
				if(!StringUtils.isNullOrEmpty(status)){
					editor.putString(FreeTrafficSDK.InterfParamName.STATUS+productId, status);
					editor.putString(FreeTrafficSDK.InterfParamName.SUB_TIME+productId, subTime);
					editor.putString(FreeTrafficSDK.InterfParamName.UNSUB_TIME+productId, unSubTime);
				}else{
					editor.remove(FreeTrafficSDK.InterfParamName.STATUS+productId);
					editor.remove(FreeTrafficSDK.InterfParamName.SUB_TIME+productId);
					editor.remove(FreeTrafficSDK.InterfParamName.UNSUB_TIME+productId);
				}
			}
			
			// The date is written on every save that gets past the guard, even when every product
			// was removed.
			editor.putString(PREF_REFRESH_DATE, date);
			
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}catch(Exception e){
			Log.e("tmpush","saveSubedProductInfo error!",e);
		}
		
	}
	
	
	/**
	 * This overwrites every field of each value in the map; a product with no stored keys ends up
	 * with null status and times.
	 */
	public static Map<String, SubedProductInfo> getSubedProductInfo(SharedPreferences sharedPreferences,Map<String, SubedProductInfo> subedProducts){
		if(sharedPreferences==null || subedProducts==null){
			return subedProducts;
		}else{
			for(Map.Entry<String, SubedProductInfo> e : subedProducts.entrySet()) {  
				String productId=e.getKey();
				e.getValue().setStatus(sharedPreferences.getString(FreeTrafficSDK.InterfParamName.STATUS+productId, null));
				e.getValue().setSubTime(sharedPreferences.getString(FreeTrafficSDK.InterfParamName.SUB_TIME+productId, null));
				e.getValue().setUnSubTime(sharedPreferences.getString(FreeTrafficSDK.InterfParamName.UNSUB_TIME+productId, null));
			}
		}
		
		return subedProducts;
	}
	
	
	/**
	 * Returns null until the first save that gets past the guard; unlike the other methods, it
	 * does not check sharedPreferences for null.
	 */
	public static String getRefreshDate(SharedPreferences sharedPreferences){
		return sharedPreferences.getString(PREF_REFRESH_DATE, null);
	}

}
