/*
 * Checks the Stat library posting batches of statistics XML to the StandInServer. The config
 * helper reads the post URL from the xpstat.url system property and chooses between queued and
 * realtime posting. The committed helper waits for the n-th batch the server accepts. The tests
 * cover queued items that survive into a new Stat, a failed post keeping its batch, realtime
 * posting of single items, and durations of timed events.
 */
package com.soldaro.tmpush;

import android.content.Context;

import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xpstat.Stat;
import com.lorrazo.xpstat.StatConfig;
import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The statistics library posting to the statistics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final StandInServer mServer = StandInServer.get();

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
	}

	private static StatConfig config(boolean realtime) {
		StatConfig config = new StatConfig();
		// The URL comes from the xpstat.url system property; batches are expected to reach
		// mServer.
		config.setUrl(System.getProperty("xpstat.url"));
		config.setAppDesc("tmpush 1.0");
		config.setRealtime(realtime);
		return config;
	}

	/**
	 * Waits until at least count batches are committed and returns the count-th one, counting from
	 * 1.
	 */
	private String committed(int count) throws InterruptedException {
		return TestServers.waitFor(() -> mServer.committedBatches().size() >= count
				? mServer.committedBatches().get(count - 1) : null);
	}

	@Test
	public void queuedItemsAreKeptInTheFileAndPostedByANewStat() throws Exception {
		Stat stat = new Stat(mContext, config(false));
		// Without realtime, items are only queued and nothing is requested. A new Stat's startPost
		// later posts them. The expected batch shows '&', '<', '>' and '"' escaped, and onApp's
		// 1000000 to 1090000 ms gives a duration of 90 s.
		stat.onEvent("open", "a&b", "<c>", 3);
		stat.onError(7, "bad \"x\"");
		stat.onApp(mContext, 1000000L, 1090000L);
		Thread.sleep(300);
		assertTrue(mServer.requests().isEmpty());

		new Stat(mContext, config(false)).startPost();
		String batch = committed(1);
		assertTrue(batch, batch.matches(".*<item type=\"Event\" [^>]*duration=\"3\">open\\|a&amp;b\\|&lt;c&gt;</item>"
				+ "<item type=\"Error\" [^>]*>7\\|bad &quot;x&quot;</item>"
				+ "<item type=\"App\" [^>]*duration=\"90\">tmpush 1.0</item></statistics></xps>"));
		// A further Stat posts nothing, since the committed batch is no longer queued.
		Thread.sleep(300);
		new Stat(mContext, config(false)).startPost();
		Thread.sleep(300);
		assertEquals(1, mServer.committedBatches().size());
	}

	@Test
	public void failedPostKeepsTheBatchForTheNextPost() throws Exception {
		// The first post fails and exactly one request is seen, so there is no retry within 300
		// ms. After puts succeed, the next batch holds "first" ahead of "second".
		mServer.failPuts(4);
		Stat stat = new Stat(mContext, config(false));
		stat.onEvent("first", null, null, 0);
		stat.startPost();
		TestServers.waitFor(() -> mServer.requests().isEmpty() ? null : true);
		Thread.sleep(300);
		assertEquals(1, mServer.requests().size());

		mServer.failPuts(0);
		stat.onEvent("second", null, null, 0);
		stat.startPost();
		String batch = committed(1);
		assertTrue(batch, batch.indexOf(">first</item>") < batch.indexOf(">second</item>")
				&& batch.indexOf(">first</item>") > 0);
	}

	@Test
	public void realtimePostsAfterEachItem() throws Exception {
		Stat stat = new Stat(mContext, config(true));
		// Both events are recorded while the test holds the XHttpParams instance's monitor. The
		// asserts expect one batch per item: the first holds "one" and the second holds only
		// "two".
		synchronized (XHttpParams.getInstance()) {
			stat.onEvent("one", null, null, 0);
			Thread.sleep(300);
			stat.onEvent("two", null, null, 0);
		}
		assertTrue(committed(1).contains(">one</item>"));
		String second = committed(2);
		assertTrue(second.contains(">two</item>") && !second.contains(">one</item>"));
	}

	@Test
	public void timedEventsLastWholeSeconds() throws Exception {
		Stat stat = new Stat(mContext, config(false));
		// Ending id 3, which was never begun, adds nothing. After 1100 ms, ending id 1 and then
		// onEventAllEnd give both events a duration of 1 s. The second onEventAllEnd must not log
		// "read" again.
		stat.onEventBegin(1, "read", "inbox", null);
		stat.onEventBegin(2, "write", null, null);
		stat.onEventEnd(3);
		Thread.sleep(1100);
		stat.onEventEnd(1);
		stat.onEventAllEnd();
		stat.onEventAllEnd();
		stat.startPost();
		String batch = committed(1);
		assertTrue(batch, batch.matches(".*duration=\"1\">read\\|inbox</item><item [^>]*duration=\"1\">write</item></statistics>.*"));
		assertFalse(batch.matches(".*>read.*>read.*"));
	}
}
