/*
 * Starts and clears the servers the tests share: the StandInServer HTTP server and GreenMail
 * serving IMAP on port 143. Every test's setUp calls setUp here, which starts the servers if
 * needed, clears them, and drops the app's cached Preferences before rerunning the application's
 * onCreate. Tests then seed data with addAccount and deliver, and wait for background work with
 * waitFor or sync. GreenMail is held in a static field, so addAccount, deliver and greenMail need
 * start to have run first.
 */
package com.soldaro.tmpush;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.soldaro.tmpush.standin.StandInServer;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.soldaro.tmpush.controller.MessageRetrievalListener;
import com.soldaro.tmpush.controller.MessagingController;
import com.soldaro.tmpush.mail.Message;
import com.soldaro.tmpush.mail.ServerSettings;
import com.soldaro.tmpush.mail.Store;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** The servers of tests and the Launch run: the stand-in HTTP server and GreenMail IMAP on 143. */
public class TestServers {

	/**
	 * Null until the first start; after that the same instance is kept and only reset.
	 */
	private static GreenMail sGreenMail;

	/** Starts both once per JVM (per Robolectric sandbox); later calls reuse them. */
	public static synchronized void start() throws IOException {
		// Called on every start; GreenMail alone is guarded by the null check.
		StandInServer.get().start();
		if (sGreenMail == null) {
			// Bound to loopback on port 143, the port the accounts' store URIs use.
			sGreenMail = new GreenMail(new ServerSetup(143, "127.0.0.1", "imap"));
			sGreenMail.start();
		}
	}

	/** Before each test: the servers up and cleared, and the app's per-process Preferences
	 *  dropped, which would keep an earlier test's application; TmPush then reads them anew. */
	public static void setUp() throws Exception {
		start();
		reset();
		// Clears the static "preferences" field by reflection, so the next getPreferences builds
		// one for the current application. onCreate then reloads TmPush's settings from it.
		java.lang.reflect.Field field = Preferences.class.getDeclaredField("preferences");
		field.setAccessible(true);
		field.set(null, null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Polls until the supplier gives a value (another thread's work), for at most 10 s. */
	public static <T> T waitFor(java.util.function.Supplier<T> value) throws InterruptedException {
		// 200 tries with a 50 ms sleep gives about 10 s. A null from the supplier means "not ready
		// yet".
		for (int i = 0; i < 200; i++) {
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Saves an account as AccountSetupBasics does, with its IMAP user on GreenMail. */
	public static Account addAccount(String email, String password) {
		Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());
		Account account = preferences.newAccount();
		account.setDescription(email);
		account.setEmail(email);
		account.setStoreUri(Store.createStoreUri(new ServerSettings("imap", "imap." + email.split("@")[1],
				143, email, password)));
		account.save(preferences);
		// The GreenMail user takes the email as both login and address, with the same password as
		// the store URI.
		sGreenMail.setUser(email, email, password);
		return account;
	}

	/** Puts a message into the user's INBOX on GreenMail. */
	public static void deliver(String to, String from, String subject, long date, boolean seen) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(javax.mail.Message.RecipientType.TO, to);
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date(date));
		message.setText("body of " + subject, "UTF-8");
		// Appends straight into the INBOX with the given date as the internal date, flagged SEEN
		// when asked. The recipient must already be a GreenMail user.
		ImapHostManager imap = sGreenMail.getManagers().getImapHostManager();
		imap.getInbox(sGreenMail.getManagers().getUserManager().getUser(to))
				.appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), new Date(date));
	}

	/** Syncs the account's inbox and waits for the sync to end. */
	public static void sync(Account account) throws Exception {
		// The latch is released when messagesFinished is called. The await result is ignored, so
		// the caller goes on after 10 s even if the sync has not finished.
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		MessagingController.getInstance(RuntimeEnvironment.getApplication()).synchronizeMailbox(account,
				account.getInboxFolderName(), new MessageRetrievalListener() {
					public void messageStarted(String message, int number, int ofTotal) {}
					public void messageFinished(Message message, int number, int ofTotal) {}
					public void messagesFinished(int total) { done.countDown(); }
				}, null);
		done.await(10, java.util.concurrent.TimeUnit.SECONDS);
	}

	public static GreenMail greenMail() {
		return sGreenMail;
	}

	/** Clears the stand-in's state and GreenMail's users and mail (GreenMail restarts). */
	public static synchronized void reset() {
		StandInServer.get().reset();
		if (sGreenMail != null) {
			sGreenMail.reset();
		}
	}
}
