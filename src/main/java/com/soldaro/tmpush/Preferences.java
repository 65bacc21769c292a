/*
 * Keeps one Preferences per process over the "TmPush" SharedPreferences file and tracks the
 * account list as one comma-joined string of uuids under "accountUuids". Every lookup reparses
 * that string and builds a new Account from its keys, so callers never share Account instances.
 * newAccount and deleteAccount rewrite the list and commit it at once.
 */
package com.soldaro.tmpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * One per process. Keeps the accounts, in the order they were added, under "accountUuids" in the
 * app's SharedPreferences.
 */
public class Preferences {
    private static Preferences preferences;

    private final Context mContext;
    private final SharedPreferences mStorage;

    public static synchronized Preferences getPreferences(Context context) {
        if (preferences == null) {
            // The application context is stored so the process-wide instance holds no activity.
            preferences = new Preferences(context.getApplicationContext());
        }
        return preferences;
    }

    private Preferences(Context context) {
        mContext = context;
        mStorage = context.getSharedPreferences("TmPush", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return mStorage;
    }

    public synchronized Account[] getAccounts() {
        List<Account> accounts = new ArrayList<Account>();
        for (String uuid : getAccountUuids()) {
            accounts.add(new Account(this, uuid));
        }
        return accounts.toArray(new Account[accounts.size()]);
    }

    public boolean hasAccounts() {
        return getAccountUuids().size() > 0;
    }

    public synchronized Account getAccount(String uuid) {
        // Returns null for a uuid not in the list, even if keys for it remain in storage.
        return getAccountUuids().contains(uuid) ? new Account(this, uuid) : null;
    }

    public synchronized Account newAccount() {
        Account account = new Account(this, java.util.UUID.randomUUID().toString());
        List<String> uuids = getAccountUuids();
        uuids.add(account.getUuid());
        saveAccountUuids(uuids);
        return account;
    }

    /**
     * Drops the account's settings and its local store.
     */
    public synchronized void deleteAccount(Account account) {
        List<String> uuids = getAccountUuids();
        // The uuid leaves the list before Account.delete removes its keys and local store.
        uuids.remove(account.getUuid());
        saveAccountUuids(uuids);
        account.delete(this);
    }

    Context getContext() {
        return mContext;
    }

    private List<String> getAccountUuids() {
        List<String> uuids = new ArrayList<String>();
        // Splitting "" yields one empty string, which the length check drops, so no stored list
        // means no accounts; "a,b" gives [a, b].
        for (String uuid : mStorage.getString("accountUuids", "").split(",")) {
            if (uuid.length() > 0) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }

    private void saveAccountUuids(List<String> uuids) {
        StringBuilder sb = new StringBuilder();
        for (String uuid : uuids) {
            // No comma goes before the first uuid: [a, b] is stored as "a,b" and an empty list as
            // "".
            sb.append(sb.length() == 0 ? "" : ",").append(uuid);
        }
        mStorage.edit().putString("accountUuids", sb.toString()).commit();
    }
}
