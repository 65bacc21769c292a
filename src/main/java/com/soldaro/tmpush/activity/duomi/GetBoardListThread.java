/*
 * Runs FreeTrafficSDK.getBoardList on its own thread once start() is called. The result goes to
 * the given listener, as BoardListActivity does with itself.
 */
package com.soldaro.tmpush.activity.duomi;

import android.content.Context;

import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;

public class GetBoardListThread extends Thread{
	private Context context;
	private FreeTrafficSDK.OnBoardListFetchedListener listener;
	public GetBoardListThread(Context context, FreeTrafficSDK.OnBoardListFetchedListener listener){
		this.context = context;
		this.listener = listener;
	}
	@Override
	public void run(){
		FreeTrafficSDK.getBoardList(context, listener);
	}
}
