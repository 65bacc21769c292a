/*
 * Holds one mail account's settings in memory, loaded from SharedPreferences keys of the form
 * "<uuid>.<name>" when built and written back only by save. Preferences builds a fresh Account for
 * each lookup, so a change made through one instance shows in another only after save and a new
 * lookup. The local store, reached through LocalStore.getInstance, supplies folders and counts for
 * stats and searches, and delete drops both the keys and that store.
 */
package com.soldaro.tmpush;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.mail.store.LocalStore;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.search.SearchSpecification.Attribute;
import com.soldaro.tmpush.search.SearchSpecification.Searchfield;

/**
 * A mail account, stored in Preferences under its uuid.
 */
public class Account implements BaseAccount {
    /**
     * Folders that the unread search leaves out.
     */
    private static final String[] SPECIAL_FOLDERS = { "Drafts", "Sent", "Trash", "Spam" };

    private final String mUuid;
    private final Context mContext;
    private String mDescription;
    private String mEmail;
    private String mName;
    private String mStoreUri;
    private boolean mEnabled;
    private String mInboxFolderName;
    private String mAutoExpandFolderName;
    private boolean mNotifyNewMail;

    /**
     * A uuid with no stored keys gives null description, email, name and store uri, enabled and
     * new-mail notification on, and "INBOX" for both folder names, as for an account fresh from
     * Preferences.newAccount.
     */
    Account(Preferences preferences, String uuid) {
        mUuid = uuid;
        mContext = preferences.getContext();
        SharedPreferences prefs = preferences.getPreferences();
        mDescription = prefs.getString(uuid + ".description", null);
        mEmail = prefs.getString(uuid + ".email", null);
        mName = prefs.getString(uuid + ".name", null);
        mStoreUri = prefs.getString(uuid + ".storeUri", null);
        mEnabled = prefs.getBoolean(uuid + ".enabled", true);
        mInboxFolderName = prefs.getString(uuid + ".inboxFolderName", "INBOX");
        mAutoExpandFolderName = prefs.getString(uuid + ".autoExpandFolderName", "INBOX");
        mNotifyNewMail = prefs.getBoolean(uuid + ".notifyNewMail", true);
    }

    /**
     * Writes every field under the uuid prefix and commits before returning, so a later
     * constructor call with the same uuid reads these values.
     */
    public synchronized void save(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        editor.putString(mUuid + ".description", mDescription);
        editor.putString(mUuid + ".email", mEmail);
        editor.putString(mUuid + ".name", mName);
        editor.putString(mUuid + ".storeUri", mStoreUri);
        editor.putBoolean(mUuid + ".enabled", mEnabled);
        editor.putString(mUuid + ".inboxFolderName", mInboxFolderName);
        editor.putString(mUuid + ".autoExpandFolderName", mAutoExpandFolderName);
        editor.putBoolean(mUuid + ".notifyNewMail", mNotifyNewMail);
        editor.commit();
    }

    synchronized void delete(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        // Scans every stored key; the trailing dot keeps a key whose uuid merely starts with this
        // one from being removed.
        for (String key : preferences.getPreferences().getAll().keySet()) {
            if (key.startsWith(mUuid + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
        // Runs after the commit, so the keys are already gone even if removing the store fails.
        LocalStore.removeInstance(this, mContext);
    }

    public String getUuid() {
        return mUuid;
    }

    public synchronized String getDescription() {
        return mDescription;
    }

    public synchronized void setDescription(String description) {
        mDescription = description;
    }

    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized void setEmail(String email) {
        mEmail = email;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized void setName(String name) {
        mName = name;
    }

    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    public synchronized void setStoreUri(String storeUri) {
        mStoreUri = storeUri;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized String getInboxFolderName() {
        return mInboxFolderName;
    }

    public synchronized String getAutoExpandFolderName() {
        return mAutoExpandFolderName;
    }

    public synchronized void setAutoExpandFolderName(String name) {
        mAutoExpandFolderName = name;
    }

    public synchronized void setNotifyNewMail(boolean notifyNewMail) {
        mNotifyNewMail = notifyNewMail;
    }

    /**
     * Each call asks LocalStore.getInstance; the Account keeps no store reference of its own.
     */
    public LocalStore getLocalStore() throws MessagingException {
        return LocalStore.getInstance(this, mContext);
    }

    /**
     * Unread and flagged counts and the database size, from the local store.
     */
    public AccountStats getStats(Context context) throws MessagingException {
        AccountStats stats = new AccountStats();
        LocalStore localStore = getLocalStore();
        stats.size = localStore.getSize();
        stats.unreadMessageCount = localStore.getUnreadMessageCount();
        stats.flaggedMessageCount = localStore.getFlaggedMessageCount();
        // isAvailable may create the database folder as a side effect of filling this flag.
        stats.available = isAvailable(context);
        return stats;
    }

    /**
     * The local store lives in the app's database folder, which can be used when it exists or
     * can be made.
     */
    public boolean isAvailable(Context context) {
        // Only the parent of the would-be database file is checked, e.g. for uuid "abc" the folder
        // that would hold "abc.db"; the file itself need not exist.
        java.io.File dir = context.getDatabasePath(mUuid + ".db").getParentFile();
        // mkdirs runs only when the folder is missing, and a false result from it reports the
        // account unavailable.
        return dir.isDirectory() || dir.mkdirs();
    }

    public void excludeSpecialFolders(LocalSearch search) {
        for (String folder : SPECIAL_FOLDERS) {
            // Adds one NOT_EQUALS condition per folder name through search.and, one call for each
            // of the four names.
            search.and(Searchfield.FOLDER, folder, Attribute.NOT_EQUALS);
        }
    }

    /**
     * Keeps the search to the folders that the local store holds.
     */
    public void limitToDisplayableFolders(LocalSearch search) {
        // If listing fails partway, folders added before the failure stay allowed and the error is
        // only logged.
        try {
            for (LocalStore.LocalFolder folder : getLocalStore().getFolders()) {
                search.addAllowedFolder(folder.getName());
            }
        } catch (MessagingException e) {
            android.util.Log.e("tmpush", "Unable to list folders", e);
        }
    }

    @Override
    public String toString() {
        // Returns the description, which is null for an account never given one.
        return mDescription;
    }
}
