/*
 * Shows the global preferences screen and keeps four of its settings in step with the static
 * TmPush settings. onCreate copies the current values into three checkboxes and into the
 * attachment-path summary. onPause reads them back through saveSettings, hands them to TmPush and
 * commits them to the shared preferences, so the values are stored each time the screen leaves the
 * foreground. The attachment summary also holds the chosen path: the folder browser's result and
 * the callback's entered path both write it there and into TmPush. When the screen is opened for
 * an account, Back can reopen that account instead of just closing.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.TmPush;
import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.ColorPickerDialog;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.activity.TmPushPreferenceActivity;
import com.soldaro.tmpush.helper.FileBrowserHelper;
import com.soldaro.tmpush.helper.StringUtils;

import java.io.File;

public class Prefs extends TmPushPreferenceActivity {
    private static final CharSequence[] EMPTY_CHAR_SEQUENCE_ARRAY = {};
    /**
     * Request code that ties the folder browser started from the attachment path preference to its
     * result in onActivityResult.
     */
    private static final int ACTIVITY_CHOOSE_FOLDER = 1;

    private static final String PREFERENCE_THREADED_VIEW = "threaded_view";

    private static final String PREFERENCE_QUIET_TIME_ENABLED = "quiet_time_enabled";
    private static final String PREFERENCE_ATTACHMENT_DEF_PATH = "attachment_default_path";
    private static final String PREFERENCE_NOTIFICATION_HIDE_SUBJECT = "notification_hide_subject";
	private static final String PREFERENCE_START_INTEGRATED_INBOX = "start_integrated_inbox";

    private static final String EXTRA_ACCOUNT = "account";

    /**
     * Account UUID from the launching intent. It is null when the screen is opened through the
     * one-argument actionPrefs, which turns off the account reopening in onBackPressed.
     */
    private String mAccountUuid;

    private CheckBoxPreference mNotificationHideSubject;
    private CheckBoxPreference mThreadedView;
    private CheckBoxPreference mQuietTimeEnabled;
    private Preference mAttachmentPathPreference;

    public static void actionPrefs(Context context) {
        Intent i = new Intent(context, Prefs.class);
        context.startActivity(i);
    }

    /**
     * Passing an account lets onBackPressed reopen that account if the threaded view checkbox is
     * changed on this screen.
     */
    public static void actionPrefs(Context context, String accountUuid) {
        Intent i = new Intent(context, Prefs.class);
        i.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
        addPreferencesFromResource(R.xml.global_preferences);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	setTheme(R.style.CustomTheme);
        }
		
        mNotificationHideSubject = (CheckBoxPreference) findPreference(PREFERENCE_NOTIFICATION_HIDE_SUBJECT);
        // Only ALWAYS shows as checked. Any other value shows unchecked, and saving an unchecked
        // box stores NEVER.
        mNotificationHideSubject.setChecked(TmPush.getNotificationHideSubject()
                                            .equals(TmPush.NotificationHideSubject.ALWAYS));

        mThreadedView = (CheckBoxPreference) findPreference(PREFERENCE_THREADED_VIEW);
        mThreadedView.setChecked(TmPush.isThreadedViewEnabled());

        mQuietTimeEnabled = (CheckBoxPreference) findPreference(PREFERENCE_QUIET_TIME_ENABLED);
        mQuietTimeEnabled.setChecked(TmPush.getQuietTimeEnabled());

        mAttachmentPathPreference = findPreference(PREFERENCE_ATTACHMENT_DEF_PATH);
        mAttachmentPathPreference.setSummary(TmPush.getAttachmentDefaultPath());
        mAttachmentPathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

            	// The request code ACTIVITY_CHOOSE_FOLDER routes the picked folder back through
            	// onActivityResult. Returning true marks the click as handled.
            	FileBrowserHelper.getInstance().showFileBrowserActivity(Prefs.this, new File(TmPush.getAttachmentDefaultPath()), ACTIVITY_CHOOSE_FOLDER, callback);
                return true;
            }

            // onPathEntered applies a path the same way onActivityResult does, to both the summary
            // and TmPush. onCancel leaves the current path unchanged.
            FileBrowserHelper.FileBrowserFailOverCallback callback = new FileBrowserHelper.FileBrowserFailOverCallback() {
                public void onPathEntered(String path) {
                	mAttachmentPathPreference.setSummary(path);
                	TmPush.setAttachmentDefaultPath(path);
                }

                public void onCancel() {
                    // canceled, do nothing
                }
            };
        });
        
        initializeActionBar();
    }
    
    private void initializeActionBar() {
    	final ActionBar actionBar = getSupportActionBar();
    	actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bd));
    	TmPushActivityCommon.paddingLeftForHomeUp14(this);
		
    	actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom);
		TextView actionTitle = (TextView)actionBar.getCustomView().findViewById(R.id.actionbar_title_first);
		actionTitle.setText(R.string.prefs_title);
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.tmpush_ic_ab_back);
    }

    /**
     * Translate theme ID to human-readable name. Return light theme if unknown
     * id.
     */
    private static String themeIdToName(TmPush.Theme theme) {
        String themeName;

        switch (theme) {
            case DARK: themeName = "dark"; break;
            case USE_GLOBAL: themeName = "global"; break;
            default: {
                themeName = "light";
            }
        }
        return themeName;
    }

    /**
     * Translate human-readable name to theme ID. Return LIGHT for unknown
     * names.
     */
    private static TmPush.Theme themeNameToId(String themeName) {
        TmPush.Theme themeId;

        // TextUtils.equals accepts null, so a null name also ends up as LIGHT. The three names
        // round-trip with themeIdToName.
        if (TextUtils.equals(themeName, "dark")) {
            themeId = TmPush.Theme.DARK;
        } else if (TextUtils.equals(themeName, "global")) {
            themeId = TmPush.Theme.USE_GLOBAL;
        } else {
            // unrecognized values => light theme
            themeId = TmPush.Theme.LIGHT;
        }

        return themeId;
    }

    private void saveSettings() {
        SharedPreferences prefs = Preferences.getPreferences(this).getPreferences();

        if (mNotificationHideSubject.isChecked()) {
            TmPush.setNotificationHideSubject(TmPush.NotificationHideSubject.ALWAYS);
        } else {
            TmPush.setNotificationHideSubject(TmPush.NotificationHideSubject.NEVER);
        }

        TmPush.setThreadedViewEnabled(mThreadedView.isChecked());
        TmPush.setQuietTimeEnabled(mQuietTimeEnabled.isChecked());
        // The path is read back from the summary, so whatever onPathEntered or onActivityResult
        // wrote there last is what gets saved.
        TmPush.setAttachmentDefaultPath(mAttachmentPathPreference.getSummary().toString());

        SharedPreferences.Editor editor = prefs.edit();
        // TmPush.save fills the editor from TmPush's current values, and commit then writes them
        // synchronously.
        TmPush.save(editor);

        editor.commit();
    }

    @Override
    protected void onPause() {
        // Saving before super.onPause means every way of leaving this screen, including Back and
        // the action bar home button, keeps the checkbox values.
        saveSettings();
        super.onPause();
    }

    private void onFontSizeSettings() {
        FontSizeSettings.actionEditSettings(this);
    }

    private void onChooseContactNameColor() {
        // The dialog opens with the current contact-name color, and the chosen color is set on
        // TmPush right away, outside saveSettings.
        new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
            public void colorChanged(int color) {
                TmPush.setContactNameColor(color);
            }
        }, TmPush.getContactNameColor()).show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      
        switch (requestCode) {
            case ACTIVITY_CHOOSE_FOLDER:
                // result of the folder browser started from the attachment path preference
                if (resultCode == RESULT_OK && data != null) {
                	// Uri.getPath can return null, for example for an opaque URI, so both the Uri
                	// and its path are checked before the summary and TmPush change.
                	Uri fileUri = data.getData();
                	if(fileUri!=null){
	                	String filePath = fileUri.getPath();
	                	if(filePath != null){
	                		mAttachmentPathPreference.setSummary(filePath);
	                		TmPush.setAttachmentDefaultPath(filePath);
	                	}
                	}
                }
                break;
        }
        // super runs for every request code, including ones not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home icon, shown as the back arrow set in initializeActionBar, behaves like Back.
		case android.R.id.home:
			goBack();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void goBack() {
		onBackPressed();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// reopen the account when the threaded view setting has changed
		boolean isOpenMsgList = (!StringUtils.isNullOrEmpty(mAccountUuid) && TmPush.isThreadedViewEnabled() != mThreadedView.isChecked());
		if(isOpenMsgList){
			Accounts.openAccount(Prefs.this, mAccountUuid);
			finish();
		}else{
			super.onBackPressed();
		}
	}
}
