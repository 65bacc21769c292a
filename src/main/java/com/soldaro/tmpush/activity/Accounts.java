/*
 * Shows every account as a row and routes a tap to openAccount, which other screens also call with
 * a uuid. The adapter is rebuilt from Preferences on each resume. onStart asks UpdateManager for
 * an update check every time the screen becomes visible.
 */
package com.soldaro.tmpush.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.BaseAccount;
import com.soldaro.tmpush.DomainEnum;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.helper.StringUtils;
import com.soldaro.tmpush.helper.UpdateManager;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.search.SearchAccount;
import com.soldaro.tmpush.view.AccountListItemBackground;

/**
 * Home screen: one row per account. A tap opens the account; each start checks for an update.
 */
public class Accounts extends TmPushActivity implements AdapterView.OnItemClickListener {
	public static final BaseAccount[] EMPTY_BASE_ACCOUNT_ARRAY = new BaseAccount[0];

	/**
	 * Where a row sits in the list; AccountListItemBackground rounds only the TOP row.
	 */
	public enum ACCOUNT_LOCATION {
		TOP, MIDDLE
	}

	private ListView mAccountList;

	/**
	 * Opens the account as the sliding menu does: the folder list when its auto-expand folder is
	 * "-NONE-", else the messages of that folder; "allAccounts" opens the unified inbox. An unknown
	 * uuid opens nothing.
	 */
	public static void openAccount(Context context, String uuid) {
		// Handled before the account lookup, which knows only the uuids stored in the account
		// list.
		if (MessageList.ALL_ACCOUNTS.equals(uuid)) {
			// Threading stays allowed, and the list opens as a new task with the screens above any
			// existing one cleared.
			MessageList.actionDisplaySearch(context,
					SearchAccount.createUnifiedInboxAccount(context).getRelatedSearch(), false, true);
			return;
		}
		Account account = Preferences.getPreferences(context).getAccount(uuid);
		if (account == null) {
			// A uuid missing from the account list, such as one just deleted, returns without any
			// message.
			return;
		}
		// Unavailable means the database folder neither exists nor could be made; the user gets a
		// short toast and nothing opens.
		if (!account.isAvailable(context)) {
			String toastText = context.getString(R.string.account_unavailable, account.getDescription());
			Toast.makeText(context.getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
			Log.i("tmpush", "refusing to open account that is not available");
			return;
		}
		String folderName = account.getAutoExpandFolderName();
		if ("-NONE-".equals(folderName)) {
			FolderList.actionHandleAccount(context, account);
		} else {
			// The search covers one folder of one account, so MessageList marks this account as
			// current in its menu.
			LocalSearch search = new LocalSearch(folderName);
			search.addAllowedFolder(folderName);
			search.addAccountUuid(account.getUuid());
			MessageList.actionDisplaySearch(context, search, false, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);

		initializeActionBar();

		mAccountList = (ListView) findViewById(R.id.accounts_list);
		mAccountList.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// UpdateManager itself skips a check made within its interval of the last one.
		new UpdateManager(this).checkUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each resume so an account added or deleted elsewhere shows.
		mAccountList.setAdapter(new AccountsAdapter(Preferences.getPreferences(this).getAccounts()));
	}

	private void initializeActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bd));

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom);
		((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_first))
				.setText(R.string.accounts_title);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter holds Account objects, so the row item casts back directly.
		Account account = (Account) parent.getItemAtPosition(position);
		openAccount(this, account.getUuid());
	}

	class AccountsAdapter extends ArrayAdapter<Account> {
		public AccountsAdapter(Account[] accounts) {
			// Resource 0 is passed because getView inflates its own layout and never uses the
			// adapter's.
			super(Accounts.this, 0, accounts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Account account = getItem(position);
			View view = convertView;
			// A recycled row keeps its inflated layout; only its contents and background are reset
			// below.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.accounts_item, parent, false);
			}
			// A new drawable each time: AccountListItemBackground keeps the bounds of its first
			// draw, and a reused row may change position.
			view.setBackgroundDrawable(new AccountListItemBackground(
					position == 0 ? ACCOUNT_LOCATION.TOP : ACCOUNT_LOCATION.MIDDLE));

			// Element 1 of StringUtils.splitEmail's result is the domain name that DomainEnum maps
			// to the row's icon resource.
			String domainName = StringUtils.splitEmail(account.getEmail())[1];
			((ImageView) view.findViewById(R.id.accounts_item_icon)).setImageResource(
					DomainEnum.getDomainEnumByDomainName(domainName).getDomainSrcResId());
			((TextView) view.findViewById(R.id.accounts_item_description)).setText(account.getDescription());
			((TextView) view.findViewById(R.id.accounts_item_email)).setText(account.getEmail());
			return view;
		}
	}
}
