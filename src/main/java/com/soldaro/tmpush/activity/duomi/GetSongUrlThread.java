/*
 * Runs FreeTrafficSDK.getSongUrl for one song id on its own thread once start() is called, and
 * hands the result to the listener given in the constructor.
 */
package com.soldaro.tmpush.activity.duomi;

import android.content.Context;

import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;

public class GetSongUrlThread extends Thread{
	private String id;
	private FreeTrafficSDK.OnSongUrlFetchedListener listener;
	private Context context;

	public GetSongUrlThread(FreeTrafficSDK.OnSongUrlFetchedListener listener, Context context, String id){
		this.id = id;
		this.listener = listener;
		this.context = context;
	}
	
	@Override
	public void run(){
		FreeTrafficSDK.getSongUrl(context, listener, id);
	}
}
