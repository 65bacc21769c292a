/*
 * Lists the folder names of one account from its local store and opens a message list for a tapped
 * folder. Only the account uuid travels in the Intent, and the Account is looked up again in
 * onCreate, so an account deleted meanwhile closes the screen at once.
 */
package com.soldaro.tmpush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.mail.store.LocalStore;
import com.soldaro.tmpush.search.LocalSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the local folders of one account. A tap opens that folder's messages.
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
		TmPushActivityCommon.initializeActionBar(this, getSupportActionBar(), mAccount.getDescription());

		mFolderList = (ListView) findViewById(R.id.folder_list);
		mFolderList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mFolderList is assigned only when the account was found, so this check keeps it from
		// being used unset.
		if (mAccount != null) {
			// Reloaded on each resume, as a sync may have added folders.
			mFolderList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, loadFolders()));
		}
	}

	private List<String> loadFolders() {
		List<String> result = new ArrayList<String>();
		try {
			for (LocalStore.LocalFolder folder : mAccount.getLocalStore().getFolders()) {
				result.add(folder.getName());
			}
		} catch (MessagingException e) {
			Log.e("tmpush", "Unable to list folders of " + mAccount.getDescription(), e);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String folder = (String) parent.getItemAtPosition(position);
		// One folder of one account, so MessageList treats this account as current in its menu.
		LocalSearch search = new LocalSearch(folder);
		search.addAllowedFolder(folder);
		search.addAccountUuid(mAccount.getUuid());
		// Threading stays allowed and no new task is made, so the list opens above this screen.
		MessageList.actionDisplaySearch(this, search, false, false);
	}
}
