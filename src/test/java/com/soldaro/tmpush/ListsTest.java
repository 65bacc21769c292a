/*
 * Robolectric tests of the home account list, the message list with its account menu, the folder
 * list, and local message search. setUp makes two accounts and syncs three messages to the first
 * and one to the second; two of the first account's messages form a thread. next takes the intent
 * the previous screen started, checks its target and builds that activity, so every navigation is
 * asserted before the screen is used. rows renders each message row as its subject plus any shown
 * thread count.
 */
package com.soldaro.tmpush;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.FolderList;
import com.soldaro.tmpush.activity.MessageList;
import com.soldaro.tmpush.activity.duomi.BoardListActivity;
import com.soldaro.tmpush.activity.duomi.SubFreeTrafficActivity;
import com.soldaro.tmpush.activity.setup.AccountSetupBasicsTab;
import com.soldaro.tmpush.activity.setup.Prefs;
import com.soldaro.tmpush.controller.MessageDateComparator;
import com.soldaro.tmpush.fragment.AccountBehindMenuFragment;
import com.soldaro.tmpush.mail.Message;
import com.soldaro.tmpush.mail.store.LocalStore;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.search.SearchSpecification.Attribute;
import com.soldaro.tmpush.search.SearchSpecification.Searchfield;
import com.soldaro.tmpush.standin.StandInServer;
import com.soldaro.tmpush.view.AccountListItemBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home list, the message list with its account menu, the folder list. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private Account mWo;
	private Account mQq;

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
		mWo = TestServers.addAccount("alice@wo.com.cn", "pw");
		mQq = TestServers.addAccount("bob@qq.com", "pw");
		// Dates order the rows newest first: the second account's message at 4000000, the reply at
		// 3000000, Other at 2000000 and Hi at 1000000. A thread row shows the reply's subject.
		TestServers.deliver("alice@wo.com.cn", "Carol <carol@126.com>", "Hi", 1000000L, false);
		// The only delivery with true as its last argument. The unread search and the menu's
		// unread count of 2 both leave it out.
		TestServers.deliver("alice@wo.com.cn", "dave@163.com", "Re: Hi", 3000000L, true);
		TestServers.deliver("alice@wo.com.cn", "erin@qq.com", "Other", 2000000L, false);
		TestServers.deliver("bob@qq.com", "frank@sohu.com", "Lunch", 4000000L, false);
		TestServers.sync(mWo);
		TestServers.sync(mQq);
	}

	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		shadowOf(activity.getMainLooper()).idle();
		return activity;
	}

	/** Each row's subject, with its thread count when shown. */
	private static String rows(MessageList list) {
		ListView view = (ListView) list.findViewById(R.id.message_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Passing null for the view to reuse builds each row afresh.
			View row = view.getAdapter().getView(i, null, view);
			TextView count = (TextView) row.findViewById(R.id.thread_count);
			rows.append(((TextView) row.findViewById(R.id.subject)).getText())
					.append(count.getVisibility() == View.VISIBLE ? "(" + count.getText() + ")" : "").append(";");
		}
		return rows.toString();
	}

	@Test
	public void homeListShowsTheAccountsAndOpensOne() throws Exception {
		Accounts home = Robolectric.buildActivity(Accounts.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.accounts_list);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("alice@wo.com.cn", ((TextView) first.findViewById(R.id.accounts_item_email)).getText());
		// Reads the private field of the row background: the first of two rows is TOP and the
		// second MIDDLE.
		assertEquals(Accounts.ACCOUNT_LOCATION.TOP, ReflectionHelpers.getField(
				(AccountListItemBackground) first.getBackground(), "mAccountLocation"));
		assertEquals(Accounts.ACCOUNT_LOCATION.MIDDLE, ReflectionHelpers.getField(
				list.getAdapter().getView(1, null, list).getBackground(), "mAccountLocation"));
		// Waits until the home screen's update check has reached the server before clicking.
		TestServers.waitFor(() -> StandInServer.get().requests().contains("GET /check/update?p=android") ? true : null);

		list.performItemClick(null, 1, 1);
		assertEquals("Lunch;", rows(next(home, MessageList.class)));
	}

	@Test
	public void messageListThreadsAndItsMenuOpensAccounts() throws Exception {
		// Robolectric records started intents for the whole application, so next can read the
		// intent from a different home activity than the one that opened the account.
		Accounts.openAccount(Robolectric.buildActivity(Accounts.class).get(), mWo.getUuid());
		MessageList list = next(Robolectric.buildActivity(Accounts.class).get(), MessageList.class);
		// The reply and Hi make one row with count 2; Other stands alone.
		assertEquals("Re: Hi(2);Other;", rows(list));

		AccountBehindMenuFragment menu = (AccountBehindMenuFragment) list.getSupportFragmentManager()
				.findFragmentById(R.id.menu_frame);
		ListView menuList = menu.getListView();
		ListAdapter accounts = menuList.getAdapter();
		// The rows are the unified inbox, then each account in order.
		assertEquals(3, accounts.getCount());
		View unified = accounts.getView(0, null, menuList);
		View wo = accounts.getView(1, null, menuList);
		assertEquals("统一收件箱", ((TextView) unified.findViewById(R.id.title)).getText());
		// The first account has two unread messages, Hi and Other; the count text starts with a
		// space.
		assertEquals(" 2", ((TextView) wo.findViewById(R.id.unread_count)).getText());
		assertEquals(View.VISIBLE, wo.findViewById(R.id.current_icon).getVisibility());
		assertEquals(View.INVISIBLE, accounts.getView(2, null, menuList).findViewById(R.id.current_icon).getVisibility());
		assertEquals(R.drawable.account_wo_avatar, shadowOf(((android.widget.ImageView) wo.findViewById(
				R.id.account_icon)).getDrawable()).getCreatedFromResId());

		menuList.performItemClick(null, 2, 2);
		assertEquals("Lunch;", rows(next(list, MessageList.class)));
		menuList.performItemClick(null, 0, 0);
		// The unified inbox lists every account's inbox together, newest first.
		assertEquals("Lunch;Re: Hi(2);Other;", rows(next(list, MessageList.class)));
		// The account icon button lists that account's unread messages: Other and Hi, without the
		// reply.
		wo.findViewById(R.id.account_icon_btn).performClick();
		assertEquals("Other;Hi;", rows(next(list, MessageList.class)));

		int[] buttons = { R.id.add_new_account, R.id.edit_prefs, R.id.sub_freetraffic_btn, R.id.duomi_audition_music_btn };
		List<Class<?>> opened = Arrays.asList(AccountSetupBasicsTab.class, Prefs.class, SubFreeTrafficActivity.class,
				BoardListActivity.class);
		for (int i = 0; i < buttons.length; i++) {
			menu.getView().findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(opened.get(i).getName(), intent.getComponent().getClassName());
			// Only the preferences button, at index 1, puts the current account's uuid in the
			// account extra.
			assertEquals(i == 1 ? mWo.getUuid() : null, intent.getStringExtra("account"));
		}

		// With threading off, the same intent lists all three messages singly, newest first.
		TmPush.setThreadedViewEnabled(false);
		list = Robolectric.buildActivity(MessageList.class, list.getIntent()).setup().get();
		assertEquals("Re: Hi;Other;Hi;", rows(list));
	}

	@Test
	public void folderListOpensTheFolderOfAnAccountWithoutAutoExpand() throws Exception {
		// With no auto-expand folder, opening the account shows its folder list, which here holds
		// one folder.
		mWo.setAutoExpandFolderName("-NONE-");
		mWo.save(Preferences.getPreferences(Robolectric.buildActivity(Accounts.class).get()));
		Accounts home = Robolectric.buildActivity(Accounts.class).get();
		Accounts.openAccount(home, mWo.getUuid());
		FolderList folders = next(home, FolderList.class);
		ListView list = (ListView) folders.findViewById(R.id.folder_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("Re: Hi(2);Other;", rows(next(folders, MessageList.class)));
	}

	@Test
	public void searchConditionsPickTheMessages() throws Exception {
		LocalStore store = mWo.getLocalStore();
		// Adds one unread message in Sent dated now and one in Trash with a null date, to exercise
		// the folder filters and date sorting.
		store.getFolder("Sent").storeMessage("9", "Sent mail", null, null, new Date(), false, false, null);
		store.getFolder("Trash").storeMessage("9", "Old", null, null, null, false, true, null);
		LocalSearch search = new LocalSearch("unread");
		// After these two calls the Sent and Trash messages are missing from the result, leaving
		// only inbox messages.
		mWo.excludeSpecialFolders(search);
		mWo.limitToDisplayableFolders(search);
		// A condition of not equal to "1" on READ selects the unread messages: Other and Hi,
		// newest first.
		search.and(Searchfield.READ, "1", Attribute.NOT_EQUALS);
		List<String> subjects = new ArrayList<String>();
		for (Message message : store.searchForMessages(search)) {
			subjects.add(message.getSubject());
		}
		assertEquals(Arrays.asList("Other", "Hi"), subjects);
		// The statistics count 4 unread against the search's 2, so they include the Sent and Trash
		// messages that the search filtered out.
		assertEquals(4, mWo.getStats(RuntimeEnvironment.getApplication()).unreadMessageCount);
		assertEquals(1, mWo.getStats(RuntimeEnvironment.getApplication()).flaggedMessageCount);

		List<Message> all = new ArrayList<Message>(store.searchForMessages(new LocalSearch("all")));
		// Shuffling first makes the assertions depend on the comparator, not on the store's order.
		Collections.shuffle(all);
		Collections.sort(all, new MessageDateComparator());
		// The Sent message, dated now, sorts first and the Trash message with a null date sorts
		// last, so the comparator puts newest first and a missing date at the end.
		assertEquals("Sent mail", all.get(0).getSubject());
		Message old = all.get(all.size() - 1);
		assertEquals("Old", old.getSubject());
		// A message compares equal to itself even when its date is null.
		assertEquals(0, new MessageDateComparator().compare(old, old));
	}
}
