package com.soldaro.tmpush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.mail.store.LocalStore;
import com.soldaro.tmpush.search.LocalSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the local folders of one account with their counts. A tap opens that folder's messages.
 */
public class FolderList extends TmPushActivity implements AdapterView.OnItemClickListener {
	private static final String EXTRA_ACCOUNT = "account";

	private Account mAccount;
	private ListView mFolderList;

	public static void actionHandleAccount(Context context, Account account) {
		Intent i = new Intent(context, FolderList.class);
		i.putExtra(EXTRA_ACCOUNT, account.getUuid());
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
		if (mAccount == null) {
			// the account was deleted meanwhile
			finish();
			return;
		}
		setContentView(R.layout.folder_list);
		initializeActionBar();

		mFolderList = (ListView) findViewById(R.id.folder_list);
		mFolderList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAccount != null) {
			// Reloaded on each resume, as a sync may have added folders or messages.
			mFolderList.setAdapter(new FolderAdapter(loadFolders()));
		}
	}

	private List<FolderInfo> loadFolders() {
		List<FolderInfo> result = new ArrayList<FolderInfo>();
		try {
			LocalStore localStore = mAccount.getLocalStore();
			for (LocalStore.LocalFolder folder : localStore.getFolders()) {
				FolderInfo info = new FolderInfo();
				info.name = folder.getName();
				info.unreadCount = folder.getUnreadMessageCount();
				info.messageCount = folder.getMessageCount();
				result.add(info);
			}
		} catch (MessagingException e) {
			Log.e("tmpush", "Unable to list folders of " + mAccount.getDescription(), e);
		}
		return result;
	}

	private void initializeActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bd));
		TmPushActivityCommon.paddingLeftForHomeUp14(this);

		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_custom);
		((TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_title_first))
				.setText(mAccount.getDescription());
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.tmpush_ic_ab_back);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FolderInfo folder = (FolderInfo) parent.getItemAtPosition(position);
		LocalSearch search = new LocalSearch(folder.name);
		search.addAllowedFolder(folder.name);
		search.addAccountUuid(mAccount.getUuid());
		MessageList.actionDisplaySearch(this, search, false, false);
	}

	static class FolderInfo {
		String name;
		int unreadCount;
		int messageCount;
	}

	class FolderAdapter extends ArrayAdapter<FolderInfo> {
		public FolderAdapter(List<FolderInfo> folders) {
			super(FolderList.this, 0, folders);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderInfo folder = getItem(position);
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.folder_list_item, parent, false);
			}
			((TextView) view.findViewById(R.id.folder_name)).setText(folder.name);
			((TextView) view.findViewById(R.id.folder_count)).setText(
					getString(R.string.folder_list_count, folder.unreadCount, folder.messageCount));
			return view;
		}
	}
}
