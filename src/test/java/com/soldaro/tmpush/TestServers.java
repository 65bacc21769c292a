package com.soldaro.tmpush;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.soldaro.tmpush.standin.StandInServer;

import java.io.IOException;

/** The servers of tests and the Launch run: the stand-in HTTP server and GreenMail IMAP on 143. */
public class TestServers {

	private static GreenMail sGreenMail;

	/** Starts both once per JVM (per Robolectric sandbox); later calls reuse them. */
	public static synchronized void start() throws IOException {
		StandInServer.get().start();
		if (sGreenMail == null) {
			sGreenMail = new GreenMail(new ServerSetup(143, "127.0.0.1", "imap"));
			sGreenMail.start();
		}
	}

	/** Drops the app's per-process singletons, which would keep an earlier test's application. */
	public static void resetApp() throws Exception {
		java.lang.reflect.Field field = Preferences.class.getDeclaredField("preferences");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Polls until the supplier gives a value (another thread's work), for at most 10 s. */
	public static <T> T waitFor(java.util.function.Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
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
