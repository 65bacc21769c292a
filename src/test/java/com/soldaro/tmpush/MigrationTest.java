/*
 * Robolectric tests of the mail-server migration that the welcome screen runs at launch, driven by
 * a status saved in preferences. setUp syncs an old message into both inboxes, then resets the
 * mail server and delivers a new message to each. Which inboxes were reloaded therefore shows in
 * their local subjects. launch saves a status, opens the welcome screen, checks that it moves on
 * to the account list exactly when accounts exist, and returns the saved status.
 */
package com.soldaro.tmpush;

import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.setup.WelcomeMessage;
import com.soldaro.tmpush.mail.Message;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mail-server migration at launch. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
	private final StandInServer mServer = StandInServer.get();
	private Account mWo;
	private Account mQq;

	/** Both inboxes synced, then the server holds other messages. */
	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
		mWo = TestServers.addAccount("alice@wo.com.cn", "pw");
		mQq = TestServers.addAccount("bob@qq.com", "pw");
		TestServers.deliver("alice@wo.com.cn", "x@126.com", "old wo", 1000000L, false);
		TestServers.deliver("bob@qq.com", "x@126.com", "old qq", 1000000L, false);
		TestServers.sync(mWo);
		TestServers.sync(mQq);
		TestServers.reset();
		// The users are set again after the reset so that both accounts can still log in with
		// their stored passwords.
		TestServers.greenMail().setUser("alice@wo.com.cn", "alice@wo.com.cn", "pw");
		TestServers.greenMail().setUser("bob@qq.com", "bob@qq.com", "pw");
		TestServers.deliver("alice@wo.com.cn", "x@126.com", "new wo", 2000000L, false);
		TestServers.deliver("bob@qq.com", "x@126.com", "new qq", 2000000L, false);
	}

	private static String subjects(Account account) {
		StringBuilder subjects = new StringBuilder();
		try {
			for (Message message : account.getLocalStore().searchForMessages(new LocalSearch("all"))) {
				subjects.append(message.getSubject()).append(";");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return subjects.toString();
	}

	/** Launches with the status saved and returns the status saved after it. */
	private static int launch(int status) {
		TmPush.setMigrateServer(status);
		WelcomeMessage welcome = Robolectric.buildActivity(WelcomeMessage.class).setup().get();
		shadowOf(welcome.getMainLooper()).idle();
		assertEquals(Preferences.getPreferences(welcome).hasAccounts(), welcome.isFinishing());
		if (welcome.isFinishing()) {
			assertEquals(Accounts.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		}
		// Returns -1 if the status key was never written.
		return Preferences.getPreferences(welcome).getPreferences().getInt("migrateServer", -1);
	}

	@Test
	public void launchRegistersAndReloadsTheInboxesNotPushedAlready() throws Exception {
		// Status 0 ends at 2. Only the first account is registered, and only its inbox is reloaded
		// to the new message; the second account keeps its old one.
		assertEquals(2, launch(0));
		assertEquals(1, mServer.registrations().size());
		assertEquals("alice@wo.com.cn", mServer.registrations().get(0).get("user"));
		TestServers.waitFor(() -> subjects(mWo).equals("new wo;") ? true : null);
		assertEquals("old qq;", subjects(mQq));

		mServer.reset();
		// At status 2 a launch sends no request and keeps 2.
		assertEquals(2, launch(2));
		assertTrue(mServer.requests().isEmpty());
	}

	@Test
	public void statusSavedAfterAFailure() throws Exception {
		// A push answer of "1" fails the registration, so the status stays 0.
		mServer.pushAnswer = "1";
		assertEquals(0, launch(0));

		mServer.reset();
		Account broken = TestServers.addAccount("carol@126.com", "pw");
		// A directory placed at the new account's database path stands in its store's way.
		// Launching at status 1 still ends at 1 and sends no request, yet both other inboxes are
		// reloaded.
		RuntimeEnvironment.getApplication().getDatabasePath(broken.getUuid() + ".db").mkdirs();
		assertEquals(1, launch(1));
		assertTrue(mServer.requests().isEmpty());
		TestServers.waitFor(() -> subjects(mQq).equals("new qq;") && subjects(mWo).equals("new wo;") ? true : null);

		Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());
		for (Account account : preferences.getAccounts()) {
			preferences.deleteAccount(account);
		}
		// With no accounts left, status 0 goes straight to 2.
		assertEquals(2, launch(0));
	}
}
