/*
 * Covers the setup tab screen, account creation from a chosen domain, and the push registration
 * that follows. The tabs helper builds AccountSetupBasicsTab and idles its looper, and basics
 * chains a grid click on that screen into AccountSetupBasics and submits a name and password.
 * Results are checked in Preferences, in the account's store URI, in the registrations recorded by
 * the StandInServer, and in GreenMail mail synced into the local store. The last test calls
 * TmPushService.createPushAccount directly for each answer the proxy can give.
 */
package com.soldaro.tmpush;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.setup.AccountSetupBasics;
import com.soldaro.tmpush.activity.setup.AccountSetupBasicsDomain;
import com.soldaro.tmpush.activity.setup.AccountSetupBasicsTab;
import com.soldaro.tmpush.helper.TmPushService;
import com.soldaro.tmpush.helper.TmPushService.ProxyPushAccountResult;
import com.soldaro.tmpush.mail.ServerSettings;
import com.soldaro.tmpush.mail.Store;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The setup tabs, a new account and its push registration. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * A singleton shared by every test; TestServers.setUp clears its state before each one.
	 */
	private final StandInServer mServer = StandInServer.get();

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
	}

	private static AccountSetupBasicsTab tabs() {
		AccountSetupBasicsTab activity = Robolectric.buildActivity(AccountSetupBasicsTab.class).setup().get();
		// Lets work posted during activity setup run before the caller looks at the views.
		shadowOf(activity.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void tabsListTheDomainsAndThePortalButtonOpensThePortal() {
		AccountSetupBasicsTab activity = tabs();
		// actionNewAccount must start AccountSetupBasicsTab itself.
		AccountSetupBasicsDomain.actionNewAccount(activity);
		assertEquals(AccountSetupBasicsTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals("Domain", host.getCurrentTabTag());
		ListAdapter grid = ((GridView) activity.findViewById(R.id.domain_view)).getAdapter();
		// The grid holds one entry per DomainEnum value, in enum order. Each item is a map whose
		// "textItem" is the string from that value's text resource.
		assertEquals(DomainEnum.values().length, grid.getCount());
		for (int i = 0; i < grid.getCount(); i++) {
			assertEquals(activity.getString(DomainEnum.values()[i].getTextResId()),
					((Map<?, ?>) grid.getItem(i)).get("textItem"));
		}
		// With no account saved and no portal app installed, home is not enabled.
		assertFalse(homeEnabled(activity));
		host.setCurrentTab(1);
		assertEquals("Help", host.getCurrentTabTag());

		// Without the portal app, the button opens the portal web page with ACTION_VIEW and
		// finishes the screen.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.unicom_back_to_portal).performClick();
		Intent portal = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertEquals("http://portal.example/mobile_pj/app_zhgd/index.html", portal.getDataString());
		assertTrue(activity.isFinishing());

		// Once an account is saved and a launcher activity of the portal package is registered,
		// newly built tabs enable home, and the same button starts that activity instead.
		TestServers.addAccount("bob@126.com", "pw");
		ComponentName zhgd = new ComponentName("com.lorrazo.zhgd", "com.lorrazo.zhgd.Main");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(zhgd);
		packages.addIntentFilterForActivity(zhgd, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		activity = tabs();
		assertTrue(homeEnabled(activity));
		activity.getSupportActionBar().getCustomView().findViewById(R.id.unicom_back_to_portal).performClick();
		assertEquals(zhgd, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	/** The action bar enables the view around the home icon. */
	private static boolean homeEnabled(AccountSetupBasicsTab activity) {
		// Two getParent steps climb from the home icon to the view the action bar enables, so this
		// depends on that view hierarchy.
		return ((View) activity.findViewById(android.R.id.home).getParent().getParent()).isEnabled();
	}

	/**
	 * The domain comes from the grid position, so name is only the part before the domain. For
	 * example, position 1 with "alice" yields an account whose email ends in the domain at
	 * position 1.
	 */
	private AccountSetupBasics basics(int domainPosition, String name, String password) {
		AccountSetupBasicsTab tab = tabs();
		GridView grid = (GridView) tab.findViewById(R.id.domain_view);
		grid.performItemClick(null, domainPosition, domainPosition);
		AccountSetupBasics activity = Robolectric.buildActivity(AccountSetupBasics.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		((EditText) activity.findViewById(R.id.account_email)).setText(name);
		((EditText) activity.findViewById(R.id.account_password)).setText(password);
		((Button) activity.findViewById(R.id.next)).performClick();
		return activity;
	}

	@Test
	public void newAccountRegistersSyncsAndOpensTheHomeList() throws Exception {
		// The password holds ':' and '@', so the store URI must encode them for decodeStoreUri to
		// return it whole.
		TestServers.greenMail().setUser("alice@wo.com.cn", "alice@wo.com.cn", "se:c@ret");
		// One unseen and one seen message; the sync must bring both into the local INBOX.
		TestServers.deliver("alice@wo.com.cn", "bob@126.com", "hello", 1000000L, false);
		TestServers.deliver("alice@wo.com.cn", "carol@qq.com", "again", 2000000L, true);
		AccountSetupBasics activity = basics(1, "alice", "se:c@ret");

		Account account = Preferences.getPreferences(activity).getAccounts()[0];
		assertEquals("alice@wo.com.cn", account.getEmail());
		ServerSettings server = Store.decodeStoreUri(account.getStoreUri());
		assertEquals("imap.wo.com.cn:143:se:c@ret", server.host + ":" + server.port + ":" + server.password);
		// Registration is posted from another thread, so the test polls until the first one is
		// recorded. It carries the domain's POP server rather than the IMAP host.
		Map<String, String> registration = TestServers.waitFor(() ->
				mServer.registrations().isEmpty() ? null : mServer.registrations().get(0));
		assertEquals("pop.wo.com.cn alice@wo.com.cn se:c@ret", registration.get("server") + " "
				+ registration.get("user") + " " + registration.get("password"));
		// The home list is expected to start only after both delivered messages are in the local
		// store.
		TestServers.waitFor(() -> count(account) == 2 ? true : null);
		assertEquals(Accounts.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Wraps checked exceptions so the count can be used inside waitFor's Supplier.
	 */
	private static Integer count(Account account) {
		try {
			return account.getLocalStore().searchForMessages(new LocalSearch("INBOX")).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void autoPushDomainIsNotPostedAndEmptyFieldsCreateNothing() throws Exception {
		// An empty name shows a toast, an empty password does not create an account either, and no
		// account exists after both attempts.
		basics(0, "", "pw");
		assertEquals("请填写邮箱账号和密码", ShadowToast.getTextOfLatestToast());
		basics(0, "dave", "");
		assertFalse(Preferences.getPreferences(RuntimeEnvironment.getApplication()).hasAccounts());

		TestServers.greenMail().setUser("erin@qq.com", "erin@qq.com", "pw");
		// The domain at position 2 creates the account but posts nothing. The sleep gives any
		// registration time to arrive before the test checks that no request was made.
		basics(2, "erin", "pw");
		assertEquals("erin@qq.com", Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccounts()[0].getEmail());
		Thread.sleep(500);
		assertTrue(mServer.requests().isEmpty());
	}

	@Test
	public void createPushAccountMapsTheProxyAnswer() throws Exception {
		Account account = TestServers.addAccount("frank@163.com", "pw");
		// The normal answer maps to SUCESS, a pushAnswer of "1" to SERVICE_ERROR, and a stopped
		// server to NET_ERROR. The finally block restarts the server so later calls and tests
		// still reach it.
		assertEquals(ProxyPushAccountResult.SUCESS, TmPushService.createPushAccount(account, true));
		assertEquals("pop.163.com", mServer.registrations().get(0).get("server"));
		assertEquals("true", mServer.registrations().get(0).get("isDelXYJ"));
		mServer.pushAnswer = "1";
		assertEquals(ProxyPushAccountResult.SERVICE_ERROR, TmPushService.createPushAccount(account, true));
		mServer.stop();
		try {
			assertEquals(ProxyPushAccountResult.NET_ERROR, TmPushService.createPushAccount(account, true));
		} finally {
			mServer.start();
		}
		// An account whose store host is under the push host, and a second account on another
		// domain, both report SUCESS without posting, so the registration count stays at 1.
		account.setStoreUri("imap://u:p@mail.pushhost.example:143");
		assertEquals(ProxyPushAccountResult.SUCESS, TmPushService.createPushAccount(account, true));
		assertEquals(ProxyPushAccountResult.SUCESS, TmPushService.createPushAccount(TestServers.addAccount("g@sohu.com", "p"), true));
		assertEquals(1, mServer.registrations().size());
		// Replaces '@' with '_' and appends "@pushhost.example".
		assertEquals("a_b.com@pushhost.example", TmPushService.generateTmailerAccName("a@b.com"));
	}
}
