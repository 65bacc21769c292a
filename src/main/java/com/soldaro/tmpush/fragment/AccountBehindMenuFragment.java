package com.soldaro.tmpush.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.slidingmenu.lib.SlidingMenu;
import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.AccountStats;
import com.soldaro.tmpush.BaseAccount;
import com.soldaro.tmpush.DomainEnum;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.TmPush;
import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.FolderList;
import com.soldaro.tmpush.activity.MessageList;
import com.soldaro.tmpush.activity.duomi.BoardListActivity;
import com.soldaro.tmpush.activity.duomi.SubFreeTrafficActivity;
import com.soldaro.tmpush.activity.setup.AccountSettings;
import com.soldaro.tmpush.activity.setup.AccountSetupBasicsTab;
import com.soldaro.tmpush.activity.setup.Prefs;
import com.soldaro.tmpush.helper.StringUtils;
import com.soldaro.tmpush.helper.duomi.SubedProductInfo;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.search.SearchAccount;
import com.soldaro.tmpush.search.SearchSpecification.Attribute;
import com.soldaro.tmpush.search.SearchSpecification.Searchfield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 名称：AccountBehindMenuFragment
 * 描述：侧面背景菜单中账户列表界面
 * 类型：class
 */
public class AccountBehindMenuFragment extends SherlockListFragment implements OnClickListener {
    /**
     * 数组：accounts，保存TmPush中所有的账户
     */
    private BaseAccount[] accounts = new BaseAccount[0];
    /**
     * 适配器：mAdapter，用于显示用户邮箱账户
     */
    private AccountsAdapter mAdapter = null;
    /**
     * 统一收件箱账户：mUnifiedInboxAccount
     */
    private SearchAccount mUnifiedInboxAccount = null;
    /**
     * 滑动菜单：mSlidingMenu
     */
    private SlidingMenu mSlidingMenu;
    /**
     * 邮箱账户：mSelectedContextAccount
     */
    private BaseAccount mSelectedContextAccount;
    /**
     * 当前账户唯一标识：mCurrentAccountUuid
     */
    private String mCurrentAccountUuid;
    /**
     * 删除账户对话框编号：DIALOG_REMOVE_ACCOUNT
     */
    public static final int DIALOG_REMOVE_ACCOUNT = 1;
    /**
     * 设置滑动菜单
     * @param slidingMenu 滑动菜单
     */
    public void setSlidingMenu(SlidingMenu slidingMenu){
    	this.mSlidingMenu = slidingMenu;
    }
    /**
     * 设置当前用户的邮箱UUID
     * @param currentAccountUuid 当前用户的邮箱UUID
     */
    public void setCurrentAccountUuid(String currentAccountUuid){
    	this.mCurrentAccountUuid = currentAccountUuid;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.accounts_sliding_menu, null);
		ImageButton addAccount= (ImageButton)result.findViewById(R.id.add_new_account);
		addAccount.setOnClickListener(this);
		ImageButton editPrefs= (ImageButton)result.findViewById(R.id.edit_prefs);
		editPrefs.setOnClickListener(this);
		Button subFreeTraffic=(Button)result.findViewById(R.id.sub_freetraffic_btn);
		subFreeTraffic.setOnClickListener(this);
		Button auditionMusicView=(Button)result.findViewById(R.id.duomi_audition_music_btn);
		auditionMusicView.setOnClickListener(this);
		refresh();
		return result;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnCreateContextMenuListener(this);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.accounts_context_menu_title);
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		BaseAccount account = mAdapter.getItem(info.position);

		if (account instanceof Account && !((Account)account).isEnabled()) {
			getActivity().getMenuInflater().inflate(R.menu.disabled_accounts_context,menu);
		} else {
			getActivity().getMenuInflater().inflate(R.menu.accounts_context, menu);
		}
		if (account instanceof SearchAccount || account instanceof SubedProductInfo) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
		} else {
			menu.findItem(R.id.delete_account).setEnabled(true);
		}
	}

	private void applyCustomMenuHeader(ContextMenu menu, int resourceId) {
		applyCustomMenuHeader(menu, getString(resourceId));
	}

	private void applyCustomMenuHeader(ContextMenu menu, CharSequence headerTitle) {
		View header = ((LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.accounts_sliding_menu_context_header, null);
		TextView title = (TextView) header.findViewById(R.id.header_textView);
		title.setText(headerTitle);
		menu.setHeaderView(header);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (isNotAccountContextItem(item)) {
			return false;
		}

		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		if (menuInfo != null) {
			mSelectedContextAccount = (BaseAccount)getListView().getItemAtPosition(menuInfo.position);
		}
		Account realAccount = null;
		if (mSelectedContextAccount instanceof Account) {
			realAccount = (Account)mSelectedContextAccount;
		}
		switch (item.getItemId()) {
		case R.id.edit_account_prefs: {
			onEditAccount(realAccount);
			break;
		}
		case R.id.delete_account: {
			onDeleteAccount(realAccount);
			break;
		}
		}
		return true;
	}

	private boolean isNotAccountContextItem(MenuItem item) {
		if (item.getItemId() == R.id.delete_account
				|| item.getItemId() == R.id.edit_account_prefs) {
			return false;
		} else {
			return true;
		}
	}

	private void onEditAccount(Account account) {
		AccountSettings.actionSettings(getActivity(), account);
	}

	private void onDeleteAccount(Account account) {
		mSelectedContextAccount = account;
		getActivity().showDialog(DIALOG_REMOVE_ACCOUNT);
	}

	public BaseAccount getSelectedContextAccount() {
		return mSelectedContextAccount;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		BaseAccount account = mAdapter.getItem(position);
		onOpenAccount(account);
	}

	private class AccountClickListener implements OnClickListener {
		final LocalSearch search;

		AccountClickListener(LocalSearch search) {
			this.search = search;
		}

		@Override
		public void onClick(View v) {
			MessageList.actionDisplaySearch(getActivity(), search,true, false);
            mSlidingMenu.showContent();
		}
	}

	/**
	 * 账户适配器
	 */
	class AccountsAdapter extends ArrayAdapter<BaseAccount> {
		public AccountsAdapter(BaseAccount[] accounts) {
			super(getActivity(), 0, accounts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BaseAccount account = getItem(position);
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = getActivity().getLayoutInflater().inflate(R.layout.accounts_sliding_menu_item, parent, false);
				view.setBackgroundColor(getResources().getColor(R.color.menu_background));
			}
			if(account instanceof SubedProductInfo){
				buildDuomiItemView((SubedProductInfo) account, view);
			}else{
				TextView title = (TextView) view.findViewById(R.id.title);
				int unreadMessageCount = 0;
				if (account instanceof Account) {
					Account realAccount = (Account) account;
					String name = realAccount.getName();
					String email = account.getEmail();
					if(StringUtils.isNullOrEmpty(name)){
						name = email.split("@")[0];
					}
					title.setText(name);
					try {
						AccountStats stats = realAccount.getStats(getActivity());
						unreadMessageCount = stats.unreadMessageCount;
					} catch (Exception e) {
						Log.e("tmpush", "Unable to get account stats", e);
					}
				} else {
					title.setText(account.getDescription());
				}
				TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
				subtitle.setText(account.getEmail());

				AccountViewHolder holder = (AccountViewHolder) view.getTag();
				if (holder == null) {
					holder = new AccountViewHolder();
					holder.currentIcon = view.findViewById(R.id.current_icon);
					holder.accountIconBtn = view.findViewById(R.id.account_icon_btn);
					holder.accountIcon = (ImageView) view.findViewById(R.id.account_icon);
					holder.unreadCount = (TextView) view.findViewById(R.id.unread_count);
					view.setTag(holder);
				}
				holder.accountIconBtn.setOnClickListener(null);
				holder.accountIconBtn.setClickable(false);
				if (account instanceof Account) {
					setDomainIcon(holder.accountIcon, (Account)account);
					if(unreadMessageCount > 0){
						String prefixUnreadCount = (unreadMessageCount > 9 ? "" : " ");
						holder.unreadCount.setText(prefixUnreadCount + unreadMessageCount);
						holder.unreadCount.setVisibility(View.VISIBLE);
						holder.accountIconBtn.setOnClickListener(createUnreadSearch(account));
					}else{
						holder.unreadCount.setVisibility(View.GONE);
					}
				} else {
					holder.accountIcon.setImageResource(R.drawable.account_all_avatar);
				}
				if (isCurrentAccount(account)) {
					holder.currentIcon.setVisibility(View.VISIBLE);
				} else {
					holder.currentIcon.setVisibility(View.INVISIBLE);
				}
			}

			return view;
		}
	}

	class AccountViewHolder {
		public View accountIconBtn;
		public TextView unreadCount;
		public View currentIcon;
		public ImageView accountIcon;
	}

	private void initAccountsAdapter() {
		List<BaseAccount> newAccounts;
		if (!TmPush.isHideSpecialAccounts() && accounts.length > 0) {
			if (mUnifiedInboxAccount == null) {
				createSpecialAccounts();
			}
			newAccounts = new ArrayList<BaseAccount>(accounts.length + 1);
			newAccounts.add(mUnifiedInboxAccount);
		} else {
			newAccounts = new ArrayList<BaseAccount>(accounts.length);
		}
		newAccounts.addAll(Arrays.asList(accounts));
		mAdapter = new AccountsAdapter(newAccounts.toArray(Accounts.EMPTY_BASE_ACCOUNT_ARRAY));
		setListAdapter(mAdapter);
	}

	private void initAccounts() {
		accounts = Preferences.getPreferences(getActivity()).getAccounts();
		if (accounts.length < 1) {
			AccountSetupBasicsTab.actionNewAccount(getActivity());
			getActivity().finish();
		}
	}

	public boolean onOpenAccount(BaseAccount account) {
		if (account instanceof SearchAccount) {
			SearchAccount searchAccount = (SearchAccount)account;
			MessageList.actionDisplaySearch(getActivity(), searchAccount.getRelatedSearch(), false, false);
		} else {
			Account realAccount = (Account)account;
			if (!realAccount.isAvailable(getActivity())) {
				String toastText = getString(R.string.account_unavailable, account.getDescription());
				Toast toast = Toast.makeText(getActivity().getApplication(), toastText, Toast.LENGTH_SHORT);
				toast.show();
				Log.i("tmpush", "refusing to open account that is not available");
				return false;
			}
			if ("-NONE-".equals(realAccount.getAutoExpandFolderName())) {
				FolderList.actionHandleAccount(getActivity(), realAccount);
			} else {
				LocalSearch search = new LocalSearch(realAccount.getAutoExpandFolderName());
				search.addAllowedFolder(realAccount.getAutoExpandFolderName());
				search.addAccountUuid(realAccount.getUuid());
				MessageList.actionDisplaySearch(getActivity(), search, false,true);
			}
		}
		mSlidingMenu.showContent();
		return true;
	}


	private void onAddNewAccount() {
		if(isAllowAddAccount()){
			AccountSetupBasicsTab.actionNewAccount(getActivity());			
		}
	}
	
	private boolean isAllowAddAccount(){
		return true;
	}
	
	private void onEditPrefs() {
		Prefs.actionPrefs(getActivity(),mCurrentAccountUuid);
	}
	private void onSubFreeTraffic(){
		SubFreeTrafficActivity.actionSubFreeTraffic(getActivity());
	}
	private void onAuditionMusic(){
		BoardListActivity.actionAuditionMusic(getActivity());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.duomi_audition_music_btn: {
			onAuditionMusic();
			break;
		}
		case R.id.sub_freetraffic_btn:{
			onSubFreeTraffic();
			break;
		}
		case R.id.add_new_account: {
			onAddNewAccount();
			break;
		}
		case R.id.edit_prefs: {
			onEditPrefs();
			break;
		}
		}
	}

	private void createSpecialAccounts() {
		mUnifiedInboxAccount = SearchAccount.createUnifiedInboxAccount(getActivity());
	}
	private void buildDuomiItemView(SubedProductInfo productInfo,View view){
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(productInfo.getProductName());

		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		subtitle.setVisibility(View.INVISIBLE);
	}
	/**
	 * 判断要更新的账户是否为现在登录的账户
	 * @param account 邮箱账户
	 * @return 是否为当前账户
	 */
	public boolean isCurrentAccount(BaseAccount account) {
		return mCurrentAccountUuid != null && (mCurrentAccountUuid.equals(account.getUuid()) || (account instanceof SearchAccount && mCurrentAccountUuid.equals("allAccounts")));
	}

	private void setDomainIcon(ImageView accountIcon,Account account){
		String domainName = StringUtils.splitEmail(account.getEmail())[1];
		int resId = DomainEnum.getDomainEnumByDomainName(domainName).getAccountSrcResId();
		accountIcon.setImageResource(resId);
	}
	
	private OnClickListener createUnreadSearch(BaseAccount account) {
		String searchTitle = getString(R.string.search_title, account.getDescription(), getString(R.string.unread_modifier));

		LocalSearch tmpSearch;
		if (account instanceof SearchAccount) {
			tmpSearch = ((SearchAccount)account).getRelatedSearch().clone();
			tmpSearch.setName(searchTitle);
		} else {
			tmpSearch = new LocalSearch(searchTitle);
			tmpSearch.addAccountUuid(account.getUuid());
			Account realAccount = (Account)account;
			realAccount.excludeSpecialFolders(tmpSearch);
			realAccount.limitToDisplayableFolders(tmpSearch);
		}
		tmpSearch.setUnreadSearch(true);
		tmpSearch.and(Searchfield.READ, "1", Attribute.NOT_EQUALS);
		return new AccountClickListener(tmpSearch);
	}
	
	public void refresh(){
		initAccounts();
		initAccountsAdapter();
	}
    
}
