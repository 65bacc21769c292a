/*
 * Preference screen for one account, found by the UUID extra that actionSettings puts in the
 * intent. onCreate loads the account, fills the preferences from it and attaches listeners that
 * only refresh summaries; saveSettings copies the preferences' current values back and saves the
 * account. When no account is found the screen finishes at once and mAccount stays null, so
 * nothing is written later.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.activity.TmPushPreferenceActivity;
import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.mail.store.LocalStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one account: description, sender name and the folder opened with the account.
 * The values are written to the account each time the activity pauses.
 */
public class AccountSettings extends TmPushPreferenceActivity {
	private static final String EXTRA_ACCOUNT = "account";

	private static final String PREFERENCE_DESCRIPTION = "account_description";
	private static final String PREFERENCE_NAME = "account_name";
	private static final String PREFERENCE_AUTO_EXPAND_FOLDER = "account_auto_expand_folder";

	/**
	 * Auto-expand value that opens the folder list instead of a folder.
	 */
	private static final String FOLDER_NONE = "-NONE-";

	private Account mAccount;

	private EditTextPreference mAccountDescription;
	private EditTextPreference mAccountName;
	private ListPreference mAutoExpandFolder;

	public static void actionSettings(Context context, Account account) {
		Intent i = new Intent(context, AccountSettings.class);
		i.putExtra(EXTRA_ACCOUNT, account.getUuid());
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
		// The screen closes before any preference is inflated, so the fields below stay unset.
		if (mAccount == null) {
			finish();
			return;
		}
		// The preferences are not persistent: the values live in the account, not in the
		// default SharedPreferences.
		addPreferencesFromResource(R.xml.account_settings_preferences);

		mAccountDescription = (EditTextPreference) findPreference(PREFERENCE_DESCRIPTION);
		mAccountDescription.setText(mAccount.getDescription());
		mAccountDescription.setSummary(mAccount.getDescription());
		// mSummaryUpdater is a field initializer, so it already exists here in onCreate even
		// though it is declared further down.
		mAccountDescription.setOnPreferenceChangeListener(mSummaryUpdater);

		mAccountName = (EditTextPreference) findPreference(PREFERENCE_NAME);
		mAccountName.setText(mAccount.getName());
		mAccountName.setSummary(mAccount.getName());
		mAccountName.setOnPreferenceChangeListener(mSummaryUpdater);

		mAutoExpandFolder = (ListPreference) findPreference(PREFERENCE_AUTO_EXPAND_FOLDER);
		initAutoExpandFolder();

		TmPushActivityCommon.initializeActionBar(this, getSupportActionBar(), getText(R.string.account_settings_title));
	}

	/**
	 * Offers "-NONE-" (shown as 无), the inbox and the folders of the local store.
	 */
	private void initAutoExpandFolder() {
		List<String> values = new ArrayList<String>();
		List<String> entries = new ArrayList<String>();
		// entries and values are filled in step, so index i of one belongs to index i of the
		// other, the pairing ListPreference relies on.
		values.add(FOLDER_NONE);
		entries.add(getString(R.string.account_settings_folder_none));
		values.add(mAccount.getInboxFolderName());
		entries.add(mAccount.getInboxFolderName());
		try {
			for (LocalStore.LocalFolder folder : mAccount.getLocalStore().getFolders()) {
				// Names already offered, such as the inbox added above, are skipped so each folder
				// appears once.
				if (!values.contains(folder.getName())) {
					values.add(folder.getName());
					entries.add(folder.getName());
				}
			}
		} catch (MessagingException e) {
			// On failure the list keeps only the none choice and the inbox, and the screen still
			// opens.
			Log.e("tmpush", "Unable to list folders of " + mAccount.getDescription(), e);
		}
		mAutoExpandFolder.setEntries(entries.toArray(new CharSequence[entries.size()]));
		mAutoExpandFolder.setEntryValues(values.toArray(new CharSequence[values.size()]));
		mAutoExpandFolder.setValue(mAccount.getAutoExpandFolderName());
		// getEntry looks up the entry for the current value; when the saved folder is not among
		// the values it is null and no summary shows.
		mAutoExpandFolder.setSummary(mAutoExpandFolder.getEntry());
		mAutoExpandFolder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Runs before the new value is stored, so the summary is taken from newValue;
				// returning true lets the preference keep it.
				int index = mAutoExpandFolder.findIndexOfValue(newValue.toString());
				mAutoExpandFolder.setSummary(mAutoExpandFolder.getEntries()[index]);
				return true;
			}
		});
	}

	/**
	 * Shows a text preference's new value as its summary.
	 */
	private final Preference.OnPreferenceChangeListener mSummaryUpdater = new Preference.OnPreferenceChangeListener() {
		// Returning true accepts the edit, so getText in saveSettings later reads the new text.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary(newValue.toString());
			return true;
		}
	};

	private void saveSettings() {
		// Reads the preferences, not the account, so every accepted edit is written; with no edit
		// the values set in onCreate go back unchanged.
		mAccount.setDescription(mAccountDescription.getText());
		mAccount.setName(mAccountName.getText());
		mAccount.setAutoExpandFolderName(mAutoExpandFolder.getValue());
		mAccount.save(Preferences.getPreferences(this));
	}

	@Override
	protected void onPause() {
		// mAccount is null when onCreate finished early, and then there is nothing to save.
		if (mAccount != null) {
			saveSettings();
		}
		super.onPause();
	}
}
