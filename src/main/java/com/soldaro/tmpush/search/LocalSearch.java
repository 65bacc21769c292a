/*
 * Holds one search as plain lists that callers fill through the add methods and and, then read
 * back through the getters. The getters return the lists themselves, so a caller that changes a
 * returned list changes the search. The account and folder lists refuse duplicates, while
 * conditions may repeat.
 */
package com.soldaro.tmpush.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search over the local stores: the accounts (none means all), the allowed folders (none means
 * all), conditions joined with and, and whether it lists unread messages. Passed in an Intent as
 * a Serializable.
 */
public class LocalSearch implements SearchSpecification {
    private static final long serialVersionUID = 1L;

    private String mName;
    private ArrayList<String> mAccountUuids = new ArrayList<String>();
    private ArrayList<String> mFolderNames = new ArrayList<String>();
    private ArrayList<SearchCondition> mConditions = new ArrayList<SearchCondition>();
    private boolean mUnreadSearch = false;

    public LocalSearch(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addAccountUuid(String uuid) {
        // Adding the same id twice leaves one entry, so searchAllAccounts still turns false after
        // the first add.
        if (!mAccountUuids.contains(uuid)) {
            mAccountUuids.add(uuid);
        }
    }

    public List<String> getAccountUuids() {
        return mAccountUuids;
    }

    public boolean searchAllAccounts() {
        return mAccountUuids.isEmpty();
    }

    public void addAllowedFolder(String name) {
        if (!mFolderNames.contains(name)) {
            mFolderNames.add(name);
        }
    }

    public List<String> getFolderNames() {
        return mFolderNames;
    }

    /**
     * The argument order differs from the SearchCondition constructor, which takes the attribute
     * before the value. Each call appends, so two calls on one field must both hold.
     */
    public void and(Searchfield field, String value, Attribute attribute) {
        mConditions.add(new SearchCondition(field, attribute, value));
    }

    public List<SearchCondition> getConditions() {
        return mConditions;
    }

    public void setUnreadSearch(boolean unreadSearch) {
        mUnreadSearch = unreadSearch;
    }

    @SuppressWarnings("unchecked")
    @Override
    public LocalSearch clone() {
        // Each list is copied, so adding to the copy leaves this search unchanged. The
        // SearchCondition objects are shared, but their fields are final, so neither search can
        // change the other's conditions.
        LocalSearch copy = new LocalSearch(mName);
        copy.mAccountUuids = (ArrayList<String>) mAccountUuids.clone();
        copy.mFolderNames = (ArrayList<String>) mFolderNames.clone();
        copy.mConditions = (ArrayList<SearchCondition>) mConditions.clone();
        copy.mUnreadSearch = mUnreadSearch;
        return copy;
    }
}
