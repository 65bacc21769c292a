/*
 * Runs FreeTrafficSDK.getBoardDetail for one board URL on its own thread once start() is called.
 * The result goes to the listener supplied in the constructor.
 */
package com.soldaro.tmpush.activity.duomi;

import android.content.Context;

import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;

public class GetBoardDetailThread extends Thread{
	private String url;
	private FreeTrafficSDK.OnBoardDetailFetchedListener listener;
	private Context context;

	public GetBoardDetailThread(String url, FreeTrafficSDK.OnBoardDetailFetchedListener listener, Context context){
		this.url = url;
		this.listener = listener;
		this.context = context;
	}
	@Override
	public void run(){
		FreeTrafficSDK.getBoardDetail(context, listener, url);
	}
}
