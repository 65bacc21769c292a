/*
 * Lists a board's songs and plays them. onCreate shows the cover passed in as bytes and starts
 * GetBoardDetailThread with the board URL; onBoardDetailFetched parses the songs and posts them to
 * the UI thread, where the adapter is built. onItemClick either stops the playing song or starts
 * GetSongUrlThread, and onSongUrlFetched posts the answer back so play can hand the URL to a
 * MediaPlayer. Querying and playing flags live on each SongInfo and the adapter reads them, so
 * each change is followed by notifyDataSetChanged.
 */
package com.soldaro.tmpush.activity.duomi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldaro.tmpush.R;
import com.soldaro.tmpush.activity.TmPushActivity;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;
import com.soldaro.tmpush.helper.duomi.MusicJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows a board's cover and songs. A tap on a song asks for its file URL on a worker thread and
 * plays it; a tap on the playing song stops it. One URL query runs at a time.
 */
public class BoardDetailActivity extends TmPushActivity implements FreeTrafficSDK.OnBoardDetailFetchedListener,
		AdapterView.OnItemClickListener, FreeTrafficSDK.OnSongUrlFetchedListener {
	private static String LOG_TAG = "tmpush.boardDetail";
	private static final String EXTRA_BOARD_URL = "com.soldaro.tmpush.duomi.board_url";
	private static final String EXTRA_BOARD_COVER = "com.soldaro.tmpush.duomi.board_cover";

	/**
	 * Starts empty, so getCount is 0 until the fetched list replaces it on the UI thread.
	 */
	private List<MusicJsonParser.SongInfo> infoes = new ArrayList<MusicJsonParser.SongInfo>();
	private SongListAdapter mAdapter;

	/**
	 * The song whose URL is being asked for; null when no query runs. The answer does not name
	 * its song, so a tap on another song waits until this one is answered.
	 */
	private MusicJsonParser.SongInfo mQueryingSong;
	/**
	 * The song whose playing flag is set; stopPlayer clears both the flag and this field, so at
	 * most one row shows as playing.
	 */
	private MusicJsonParser.SongInfo mPlayingSong;
	private MediaPlayer mPlayer;

	/**
	 * Created with the activity, so posted work runs on the thread that owns the views.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duomi_music_board_detail);

		TmPushActivityCommon.initializeActionBar(this, getSupportActionBar(), getText(R.string.duomi_audition_music_btn));

		ImageView cover = (ImageView) findViewById(R.id.boardDetailCover);
		byte[] coverBytes = getIntent().getByteArrayExtra(EXTRA_BOARD_COVER);
		Bitmap coverBitmap = null;
		if (coverBytes != null) {
			// decodeByteArray returns null for bytes it cannot read, so an unreadable image also
			// leads to the hidden cover.
			coverBitmap = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length);
		}
		// BoardListActivity sends no cover when it was not downloaded yet.
		if (coverBitmap != null) {
			cover.setImageBitmap(coverBitmap);
		} else {
			cover.setVisibility(View.GONE);
		}

		ListView list = (ListView) findViewById(R.id.songList);
		list.setOnItemClickListener(this);

		String url = getIntent().getStringExtra(EXTRA_BOARD_URL);
		// The activity is passed in two argument positions; the board's data comes back through
		// onBoardDetailFetched.
		new GetBoardDetailThread(url, this, this).start();
	}

	@Override
	public void onBoardDetailFetched(JSONObject json) {
		// Parsed on the fetching thread; the views change on the handler's thread.
		final List<MusicJsonParser.SongInfo> songs = MusicJsonParser.parseBoardDetailInfoes(json);
		handler.post(new Runnable() {
			public void run() {
				// infoes is replaced only here, on the UI thread, so the adapter and onItemClick
				// never see the list change from the fetching thread.
				infoes = songs;
				findViewById(R.id.boardDetailFetchingText).setVisibility(View.GONE);
				mAdapter = new SongListAdapter();
				((ListView) findViewById(R.id.songList)).setAdapter(mAdapter);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index infoes directly; rows exist only once the adapter is set, so mAdapter is
		// non-null below.
		MusicJsonParser.SongInfo song = infoes.get(position);
		if (song.isPlaying()) {
			stopPlayer();
		} else if (mQueryingSong == null) {
			mQueryingSong = song;
			song.setQuerying(true);
			// The song's own query flag makes its row show the querying text until the answer is
			// handled.
			new GetSongUrlThread(this, this, song.getId()).start();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSongUrlFetched(JSONObject json) {
		final String url = MusicJsonParser.parseSongUrl(json);
		handler.post(new Runnable() {
			public void run() {
				MusicJsonParser.SongInfo song = mQueryingSong;
				mQueryingSong = null;
				// With no query waiting there is no song to attach the answer to, so it is
				// dropped.
				if (song == null) {
					return;
				}
				song.setQuerying(false);
				if (url == null) {
					Toast.makeText(BoardDetailActivity.this, R.string.duomi_song_url_unavailable,
							Toast.LENGTH_SHORT).show();
				} else {
					play(song, url);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Stops what plays and plays the song from url.
	 */
	private void play(MusicJsonParser.SongInfo song, String url) {
		// Stopping first releases any earlier player and clears the old song's flag, so switching
		// songs leaves one player and one playing row.
		stopPlayer();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(url);
			// prepare is synchronous: start runs only once the source is ready, and any failure on
			// the way lands in the catch below.
			mPlayer.prepare();
			mPlayer.start();
			song.setPlaying(true);
			mPlayingSong = song;
		} catch (Exception e) {
			Log.e(LOG_TAG, "error occurs while playing [" + url + "]", e);
			// mPlayingSong is still null after a failure here, so stopPlayer releases the new
			// player without calling stop on it.
			stopPlayer();
			Toast.makeText(this, R.string.duomi_song_play_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void stopPlayer() {
		if (mPlayer != null) {
			// stop is called only when a song was actually started; a player that failed during
			// setup is just released, because MediaPlayer does not accept stop in every state.
			if (mPlayingSong != null) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		if (mPlayingSong != null) {
			mPlayingSong.setPlaying(false);
			mPlayingSong = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Releasing the player here keeps sound from going on after the screen is destroyed.
		stopPlayer();
		super.onDestroy();
	}

	class SongListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return infoes.size();
		}

		@Override
		public Object getItem(int position) {
			return infoes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; onItemClick works from the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MusicJsonParser.SongInfo info = infoes.get(position);
			// Rows are recycled, so every field is set on each call, the empty status included,
			// and a reused row never keeps another song's text.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.duomi_music_board_detail_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.songName)).setText(info.getName());
			((TextView) convertView.findViewById(R.id.songSinger)).setText(info.getSinger());

			TextView status = (TextView) convertView.findViewById(R.id.songStatus);
			if (info.isQuerying()) {
				status.setText(R.string.duomi_song_querying);
			} else if (info.isPlaying()) {
				status.setText(R.string.duomi_song_playing);
			} else {
				status.setText("");
			}
			return convertView;
		}
	}
}
