/*
 * Wraps a LocalSearch in the BaseAccount interface so that a search can be listed and opened like
 * an account. The id, description and email are plain stored values. The unified inbox factory
 * builds one search that allows every account's inbox folder name.
 */
package com.soldaro.tmpush.search;

import android.content.Context;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.BaseAccount;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;

/**
 * A pseudo account that stands for a search, such as the unified inbox.
 */
public class SearchAccount implements BaseAccount {
    public static final String UNIFIED_INBOX = "unified_inbox";

    private String mId;
    private String mEmail;
    private String mDescription;
    private LocalSearch mSearch;

    /**
     * The inboxes of all accounts.
     */
    public static SearchAccount createUnifiedInboxAccount(Context context) {
        String name = context.getString(R.string.integrated_inbox_title);
        LocalSearch search = new LocalSearch(name);
        // Only folder names are added and no account ids, so the search spans all accounts and
        // matches any folder with one of these names. Accounts that share an inbox name add it
        // once.
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            search.addAllowedFolder(account.getInboxFolderName());
        }
        return new SearchAccount(UNIFIED_INBOX, search, name,
                context.getString(R.string.integrated_inbox_detail));
    }

    public SearchAccount(String id, LocalSearch search, String description, String email) {
        mId = id;
        mSearch = search;
        mDescription = description;
        mEmail = email;
    }

    public LocalSearch getRelatedSearch() {
        return mSearch;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public String getUuid() {
        return mId;
    }
}
