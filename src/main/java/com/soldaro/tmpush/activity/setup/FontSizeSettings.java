/*
 * Preference screen for the message-list text size: onCreate selects TmPush's current size in the
 * list and keeps the summary matching each pick, and onPause parses the chosen value back into
 * TmPush and writes all TmPush settings to the shared preferences.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.TmPush;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.activity.TmPushPreferenceActivity;

/**
 * Text size of the message list, in sp. Saved into TmPush each time the activity pauses.
 */
public class FontSizeSettings extends TmPushPreferenceActivity {
	private static final String PREFERENCE_MESSAGE_LIST_TEXT_SIZE = "message_list_text_size";

	private ListPreference mMessageListTextSize;

	public static void actionEditSettings(Context context) {
		Intent i = new Intent(context, FontSizeSettings.class);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.font_preferences);

		mMessageListTextSize = (ListPreference) findPreference(PREFERENCE_MESSAGE_LIST_TEXT_SIZE);
		// The size is matched as text: 14 becomes "14", which has to equal one of the list's entry
		// values to be selected.
		mMessageListTextSize.setValue(Integer.toString(TmPush.getMessageListTextSize()));
		// A size outside the list has no entry and shows no summary.
		mMessageListTextSize.setSummary(mMessageListTextSize.getEntry());
		mMessageListTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = mMessageListTextSize.findIndexOfValue(newValue.toString());
				// findIndexOfValue gives the position of newValue among the entry values, and the
				// entry at that position becomes the summary.
				mMessageListTextSize.setSummary(mMessageListTextSize.getEntries()[index]);
				return true;
			}
		});

		TmPushActivityCommon.initializeActionBar(this, getSupportActionBar(), getText(R.string.font_size_settings_title));
	}

	private void saveSettings() {
		String value = mMessageListTextSize.getValue();
		// getValue is null when no value was ever set; the size is then left as it is, though the
		// settings are still written.
		if (value != null) {
			TmPush.setMessageListTextSize(Integer.parseInt(value));
		}
		SharedPreferences.Editor editor = Preferences.getPreferences(this).getPreferences().edit();
		TmPush.save(editor);
		// commit writes synchronously, so the values are on disk before the pause goes on.
		editor.commit();
	}

	@Override
	protected void onPause() {
		saveSettings();
		super.onPause();
	}
}
