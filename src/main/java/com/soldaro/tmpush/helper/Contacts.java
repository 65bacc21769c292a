/*
 * Singleton that queries the contacts provider for email rows, optionally filtered, and reads name
 * and address from a returned row by fixed column index; callers move through the cursor
 * themselves.
 */
package com.soldaro.tmpush.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * Email addresses from the phone's contacts. Cursors carry _id, the name and the address, in
 * that order.
 */
public class Contacts {

	private static final String[] PROJECTION = {
			Email._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			Email.DATA
	};

	/**
	 * These indexes depend on the order of PROJECTION.
	 */
	private static final int NAME_INDEX = 1;
	private static final int EMAIL_INDEX = 2;

	private static final String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME;

	private static Contacts sInstance;

	private final ContentResolver mContentResolver;

	public static synchronized Contacts getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the singleton does not hold on to an activity.
			sInstance = new Contacts(context.getApplicationContext());
		}
		return sInstance;
	}

	private Contacts(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * All contacts' addresses, or those whose name or address holds the constraint.
	 */
	public Cursor searchContacts(CharSequence constraint) {
		String selection = null;
		String[] args = null;
		if (constraint != null) {
			// Constraint "li" becomes "%li%", matching it anywhere in either column; it is a bound
			// argument, so a % or _ in it acts as a wildcard.
			String like = "%" + constraint + "%";
			selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + Email.DATA + " LIKE ?";
			args = new String[] { like, like };
		}
		return mContentResolver.query(Email.CONTENT_URI, PROJECTION, selection, args, SORT_ORDER);
	}

	/**
	 * The cursor must come from searchContacts and be on a row.
	 */
	public String getName(Cursor cursor) {
		return cursor.getString(NAME_INDEX);
	}

	public String getEmail(Cursor cursor) {
		return cursor.getString(EMAIL_INDEX);
	}
}
