/*
 * Checks UpdateManager's update check against the answer the StandInServer returns for CHECK.
 * checked waits for a given number of recorded requests, then sleeps and idles the main looper so
 * the answer posted from the worker thread is shown. One test expects a dialog whose button opens
 * the market and no second request right away. The other expects no dialog for the same version or
 * a truncated answer, and a VIEW intent from downloadPackage.
 */
package com.soldaro.tmpush;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.helper.UpdateManager;
import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String CHECK = "GET /check/update?p=android";
	private final StandInServer mServer = StandInServer.get();

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
	}

	/** Waits for the check's answer to reach the main thread. */
	private void checked(int requests) throws InterruptedException {
		// Waits for exactly the given request count; the sleep and idle let the answer reach the
		// main thread.
		TestServers.waitFor(() -> mServer.requests().size() == requests ? true : null);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionShowsTheDialogWhoseButtonOpensTheMarket() throws Exception {
		// An answer with verCode 9 is expected to produce a dialog naming "9.9".
		mServer.setUpdateJson("{\"gduv\":{\"verCode\":9,\"verName\":\"9.9\",\"downUrl\":\"http://x.example/a.apk\"}}");
		Accounts home = Robolectric.buildActivity(Accounts.class).setup().get();
		checked(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("9.9"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals("market://search?q=pname:com.soldaro.tmpush", market.getDataString());

		ShadowAlertDialog.reset();
		// Right after the first check, a new check makes no request, because the recorded last
		// update time is positive.
		new UpdateManager(home).checkUpdate();
		Thread.sleep(300);
		assertEquals(1, mServer.requests().size());
		assertTrue(TmPush.getLastUpdateTime() > 0);
	}

	@Test
	public void sameVersionOrAMalformedAnswerShowsNothing() throws Exception {
		Accounts home = Robolectric.buildActivity(Accounts.class).get();
		mServer.setUpdateJson("{\"gduv\":{\"verCode\":1,\"verName\":\"1.0\",\"downUrl\":\"http://mail.pushupdates.example/check/update\"}}");
		UpdateManager manager = new UpdateManager(home);
		manager.checkUpdate();
		checked(1);
		// downloadPackage makes a request of its own and starts an ACTION_VIEW activity.
		manager.downloadPackage();
		checked(2);
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
		// Setting the time to 0 allows another check, and the truncated JSON must not produce a
		// dialog.
		TmPush.setLastUpdateTime(0);
		mServer.setUpdateJson("{\"gduv\":");
		new UpdateManager(home).checkUpdate();
		checked(3);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
