/*
 * Shows a list of music boards and opens the detail screen for the board the user taps. onCreate
 * sets up the layout, the action bar and a banner header. It then starts GetBoardListThread, which
 * calls FreeTrafficSDK.getBoardList off the UI thread with this activity as the listener.
 * onBoardListFetched parses the JSON into infoes and posts the view updates to the handler, which
 * hides the fetching text and installs a BoardListAdapter over the same list. A tap starts
 * BoardDetailActivity with the board's detail URL and, when a bitmap cover is already loaded, the
 * cover as PNG bytes.
 */
package com.soldaro.tmpush.activity.duomi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.activity.TmPushActivity;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;
import com.soldaro.tmpush.helper.duomi.MusicJsonParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BoardListActivity extends TmPushActivity implements FreeTrafficSDK.OnBoardListFetchedListener,
		AdapterView.OnItemClickListener {
	private static String LOG_TAG = "tmpush.boardList";
	/**
	 * Starts empty and is replaced as a whole in onBoardListFetched, so a tap before the list
	 * arrives finds no entries.
	 */
	protected List<MusicJsonParser.BoardInfo> infoes = new ArrayList<MusicJsonParser.BoardInfo>();

	/**
	 * The activity is built on the main thread, so this handler runs posted work there, where the
	 * views may be touched.
	 */
	private Handler handler = new Handler();
	public static void actionAuditionMusic(Context context) {
		Intent i = new Intent(context, BoardListActivity.class);
		context.startActivity(i);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duomi_music_board_list);
		
		initializeActionBar();

		View bannerView = getLayoutInflater().inflate(R.layout.duomi_music_board_list_banner, null);

		ListView list = (ListView) findViewById(R.id.musicBoardList);
		// The banner is not selectable and takes list position 0, so every board row's position is
		// one more than its index in infoes.
		list.addHeaderView(bannerView, null, false);
		
		list.setOnItemClickListener(this);
		
		// The network fetch runs on its own thread; the result comes back through
		// onBoardListFetched.
		new GetBoardListThread(this, this).start();
	}
	@Override
	public void onBoardListFetched(JSONObject json) {
		// The adapter created below wraps this same list object, so covers that the adapter stores
		// on each BoardInfo are visible here when a row is tapped.
		infoes = MusicJsonParser.parseBoardInfoes(json);
		handler.post(new Runnable() {
			public void run() {
				TextView fetchText = (TextView) findViewById(R.id.boardDetailFetchingText);
				fetchText.setVisibility(View.GONE);

				BoardListAdapter adapter = new BoardListAdapter(infoes);
				
				ListView list = (ListView) findViewById(R.id.musicBoardList);
				list.setAdapter(adapter);
			}
		});
	}
	
	private void initializeActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.action_bar_bd));
		TmPushActivityCommon.paddingLeftForHomeUp14(this);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom);
		((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_first))
				.setText(R.string.duomi_audition_music_btn);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.tmpush_ic_ab_back);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				goBack();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	private void goBack() {
		onBackPressed();
		finish();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's header wrapper subtracts the header count before asking BoardListAdapter for
		// an id, and that adapter returns the data position, so id is the infoes index. For
		// example, the first board row has position 1 and id 0.
		int index = (int)id;
		MusicJsonParser.BoardInfo info = infoes.get(index);
		Log.d(LOG_TAG, "tap on " + position + "[" + id + "]");
		
		if(info != null){
			Intent showBoard = new Intent(this, BoardDetailActivity.class);
			showBoard.putExtra("com.soldaro.tmpush.duomi.board_url", info.getDetailUrl());
			
			Drawable cover = info.getCover();
			// Only a BitmapDrawable can yield a bitmap here. A cover that is still downloading
			// (null) or of another drawable type is simply not sent.
			if(cover != null && cover instanceof BitmapDrawable){
				Bitmap coverBitmap = ((BitmapDrawable)cover).getBitmap();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless and ignores the quality value; the bytes travel in the intent
				// and are decoded by the detail screen.
				coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				showBoard.putExtra("com.soldaro.tmpush.duomi.board_cover", baos.toByteArray());
			}
			
			startActivity(showBoard);
		}
	}
}
