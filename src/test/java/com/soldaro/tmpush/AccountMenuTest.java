/*
 * Robolectric tests of the message list's sliding account menu and of the recipient autocomplete
 * adapter. setUp creates one account holding a single synced message. The menu test edits and
 * deletes a second account, and the autocomplete test expects that message's sender among its
 * suggestions. The helpers open the message list for an account, show its menu and long-press a
 * row. They idle the main looper between steps so that posted work runs before anything is
 * asserted.
 */
package com.soldaro.tmpush;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.FolderList;
import com.soldaro.tmpush.activity.MessageList;
import com.soldaro.tmpush.activity.setup.AccountSettings;
import com.soldaro.tmpush.fragment.AccountBehindMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The account context menu and recipient autocomplete. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {
	private Account mWo;
	/**
	 * Holds the selection arguments of the last contacts query. The provider below records them so
	 * the test can check the filter pattern.
	 */
	private String[] mArgs;

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
		mWo = TestServers.addAccount("alice@wo.com.cn", "pw");
		TestServers.deliver("alice@wo.com.cn", "Carol <carol@126.com>", "Hi", 1000000L, false);
		TestServers.sync(mWo);
	}

	private static ActivityController<MessageList> messageList(Account account) {
		Accounts home = Robolectric.buildActivity(Accounts.class).get();
		// openAccount only starts an intent from the home activity; the message list is then built
		// from that recorded intent.
		Accounts.openAccount(home, account.getUuid());
		ActivityController<MessageList> controller = Robolectric.buildActivity(MessageList.class,
				shadowOf(home).getNextStartedActivity()).setup();
		((com.slidingmenu.lib.SlidingMenu) controller.get().findViewById(R.id.menu_frame).getParent()).showMenu();
		shadowOf(controller.get().getMainLooper()).idle();
		return controller;
	}

	/** Long-presses a row of the menu and returns the context menu's dialog. */
	private static AlertDialog longPress(MessageList list, int position) {
		shadowOf(list.getMainLooper()).idle();
		ListView rows = menu(list).getListView();
		// Clearing the dialog record first makes getLatestDialog return the context menu opened
		// next rather than an earlier dialog.
		ShadowDialog.reset();
		rows.showContextMenuForChild(rows.getChildAt(position));
		shadowOf(list.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static AccountBehindMenuFragment menu(MessageList list) {
		return (AccountBehindMenuFragment) list.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	@Test
	public void editAndDeleteAnAccountFromTheMenu() throws Exception {
		TestServers.addAccount("bob@qq.com", "pw");
		ActivityController<MessageList> controller = messageList(mWo);
		MessageList list = controller.get();
		// Row 2 is the added account, after the unified inbox at 0 and the first account at 1.
		// Item 0 of its context menu opens the account settings.
		shadowOf(longPress(list, 2)).clickOnItem(0);
		ActivityController<AccountSettings> edit = Robolectric.buildActivity(AccountSettings.class,
				shadowOf(list).getNextStartedActivity()).setup();
		((EditTextPreference) edit.get().findPreference("account_name")).setText("Bob");
		((ListPreference) edit.get().findPreference("account_auto_expand_folder")).setValue("-NONE-");
		// Pausing the settings screen and then pausing and resuming the message list comes before
		// reading the menu row, which the test expects to show the edited name.
		edit.pause();
		controller.pause().resume();
		ListView rows = menu(list).getListView();
		// The row at 1 is passed as the view to reuse when building row 2, so the adapter's
		// convertView path is the one that gets checked.
		TextView title = (TextView) rows.getAdapter().getView(2, rows.getAdapter().getView(1, null, rows), rows).findViewById(R.id.title);
		assertEquals("Bob", title.getText().toString());
		// Auto-expand was set to none, so clicking the account opens its folder list instead of a
		// message list.
		rows.performItemClick(null, 2, 2);
		assertEquals(FolderList.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list = messageList(mWo).get();
		// Item 1 asks to delete and button1 confirms. One account remains, and the menu shrinks to
		// two rows: the unified inbox and that account.
		shadowOf(longPress(list, 2)).clickOnItem(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertEquals(1, Preferences.getPreferences(list).getAccounts().length);
		assertEquals(2, menu(list).getListAdapter().getCount());
	}

	@Test
	public void recipientsComeFromContactsAndFromTwoCharactersTheLocalMessages() {
		final MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name", "data1" });
		contacts.addRow(new Object[] { 1, "Smith, Ann", "ann@wo.com.cn" });
		contacts.addRow(new Object[] { 2, "No Mail", null });
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			// The provider returns the same two rows whatever the query, so every count below is
			// those two contact rows plus any matching local senders.
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { mArgs = a; return contacts; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		AutoCompleteTextView to = new AutoCompleteTextView(RuntimeEnvironment.getApplication());
		to.setAdapter(new EmailAddressAdapter(RuntimeEnvironment.getApplication(), mWo));
		EmailAddressAdapter adapter = (EmailAddressAdapter) to.getAdapter();
		// A one-character filter yields only the two contact rows, so local messages join the
		// results only from the second character on.
		assertEquals(2, adapter.runQueryOnBackgroundThread("c").getCount());
		Cursor rows = adapter.runQueryOnBackgroundThread("ca");
		// The filter reaches the provider wrapped in percent signs for a substring match.
		assertEquals("%ca%", mArgs[0]);
		assertEquals(3, rows.getCount());
		rows.moveToPosition(0);
		assertEquals("\"Smith, Ann\" <ann@wo.com.cn>", adapter.convertToString(rows));
		rows.moveToPosition(1);
		// The contact with no address converts to an empty string.
		assertEquals("", adapter.convertToString(rows));
		rows.moveToPosition(2);
		assertEquals("Carol <carol@126.com>", adapter.convertToString(rows));
		// A filter of "12" matches the synced sender's address and adds it as a third row, while
		// "zz" matches no local sender and leaves the two contact rows.
		assertEquals(3, adapter.runQueryOnBackgroundThread("12").getCount());
		assertEquals(2, adapter.runQueryOnBackgroundThread("zz").getCount());
	}
}
