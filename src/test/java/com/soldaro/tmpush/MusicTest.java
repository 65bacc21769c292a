/*
 * Drives the music screens under Robolectric against the StandInServer that TestServers starts and
 * clears before each test. Each screen's worker thread fetches JSON over HTTP. The loaded helper
 * idles the main looper until the fetching text is hidden, and row inflates one adapter row to
 * read a TextView from it. The first test goes from the board list into a board's songs, then
 * plays and stops a song. The second checks the toast for a song that has no audio URL, and the
 * third calls MusicJsonParser directly.
 */
package com.soldaro.tmpush;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldaro.tmpush.activity.duomi.BoardDetailActivity;
import com.soldaro.tmpush.activity.duomi.BoardListAdapter;
import com.soldaro.tmpush.activity.duomi.BoardListActivity;
import com.soldaro.tmpush.helper.duomi.MusicJsonParser;
import com.soldaro.tmpush.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Music boards, board detail and playback. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Prefix of the song audio URLs. The first test registers one of these URLs with
	 * ShadowMediaPlayer, with a 1000 ms duration and no preparation delay, so the player can
	 * prepare it.
	 */
	private static final String AUDIO = "http://media-server.example/tmpush-music/audio/";

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
	}

	/** Waits for a worker thread's list to reach the screen. */
	private static ListView loaded(Activity activity, int listId) throws InterruptedException {
		// The lambda returns null while the fetch is still running, so waitFor keeps polling.
		// Idling the main looper on each poll lets work posted from the worker thread run. The
		// board list layout is also searched for boardDetailFetchingText, so both layouts must
		// contain that id.
		TestServers.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return activity.findViewById(R.id.boardDetailFetchingText).getVisibility() == View.GONE ? true : null;
		});
		return (ListView) activity.findViewById(listId);
	}

	private static String row(ListView list, int position, int id) {
		// A null convertView makes the adapter inflate a fresh row on every call, so the text read
		// always reflects the adapter's current data for that position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void boardsOpenTheirSongsWhichPlayAndStop() throws Exception {
		BoardListActivity boards = Robolectric.buildActivity(BoardListActivity.class).setup().get();
		ListView list = loaded(boards, R.id.musicBoardList);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("欧美流行榜", row(list, 2, R.id.boardTitle));
		// Waits until the third board's cover image has been requested. It then sleeps and idles
		// once more so the image is loaded, because the click's intent is expected to carry the
		// cover bytes.
		TestServers.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return StandInServer.get().requests().contains("GET /tmpush-music/images/board2.png") ? true : null;
		});
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 2 is the third board. The started intent must carry that board's detail URL and
		// its cover as a byte array.
		list.performItemClick(null, 2, 1);
		Intent intent = shadowOf(boards).getNextStartedActivity();
		assertEquals("http://media-server.example/tmpush-music/board2.json",
				intent.getStringExtra("com.soldaro.tmpush.duomi.board_url"));
		assertNotNull(intent.getByteArrayExtra("com.soldaro.tmpush.duomi.board_cover"));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + "s201.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		BoardDetailActivity detail = Robolectric.buildActivity(BoardDetailActivity.class, intent).setup().get();
		ListView songs = loaded(detail, R.id.songList);
		assertEquals(2, songs.getAdapter().getCount());
		assertEquals("昨日重现 卡朋特", row(songs, 0, R.id.songName) + " " + row(songs, 0, R.id.songSinger));
		// The first click shows the querying status at once while the song URL is fetched. Once
		// playback starts the status changes, and a second click on the same row stops playback
		// and clears the status.
		songs.performItemClick(null, 0, 0);
		assertEquals("查询中...", row(songs, 0, R.id.songStatus));
		TestServers.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return row(songs, 0, R.id.songStatus).equals("播放中") ? true : null;
		});
		songs.performItemClick(null, 0, 0);
		assertEquals("", row(songs, 0, R.id.songStatus));
		list.setAdapter(new BoardListAdapter(MusicJsonParser.parseBoardInfoes(new JSONObject("{}"))));
	}

	@Test
	public void songWithoutAUrlGivesAToast() throws Exception {
		Intent intent = new Intent().putExtra("com.soldaro.tmpush.duomi.board_url",
				"http://media-server.example/tmpush-music/board3.json");
		BoardDetailActivity detail = Robolectric.buildActivity(BoardDetailActivity.class, intent).setup().get();
		ListView songs = loaded(detail, R.id.songList);
		// On board3, the song at position 1 has no URL. waitFor returns as soon as any toast
		// exists, and that toast must carry the expected error text.
		songs.performItemClick(null, 1, 1);
		TestServers.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.getTextOfLatestToast();
		});
		assertEquals("无法获取歌曲地址", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parserKeepsWhatCameBeforeABrokenEntry() throws Exception {
		assertEquals(1, MusicJsonParser.parseBoardInfoes(new JSONObject(
				"{\"boardInfos\":[{\"imageh\":\"a\",\"detail\":\"a.json\"},{\"imageh\":\"b\"},{\"imageh\":\"c\",\"detail\":\"c\"}]}")).size());
		assertEquals(0, MusicJsonParser.parseBoardDetailInfoes(new JSONObject("{}")).size());
		assertEquals("u2", MusicJsonParser.parseSongUrl(new JSONObject("{\"songFiles\":[{\"url\":\"u1\"},{\"url\":\"u2\"}]}")));
		assertNull(MusicJsonParser.parseSongUrl(new JSONObject("{\"songFiles\":[{\"url\":\"u1\"},{}]}")));
		assertNull(MusicJsonParser.parseSongUrl(new JSONObject("{}")));
	}
}
