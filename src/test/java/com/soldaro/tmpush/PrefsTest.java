/*
 * Checks the global settings screen, Prefs, opened for one test account. setUp seeds TmPush's
 * static settings before any activity is built, so the screen must show them as its initial state.
 * Each test changes preferences and then drives the lifecycle, a dialog or the back key, and
 * checks what is written back to TmPush or which activity is started. The helpers look up a
 * preference by key, fire the attachment path's click listener, and press a button on the latest
 * dialog.
 */
package com.soldaro.tmpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.soldaro.tmpush.activity.MessageList;
import com.soldaro.tmpush.activity.setup.Prefs;
import com.soldaro.tmpush.search.LocalSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The global settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	/**
	 * Created anew in every setUp, so that its uuid exists in the Preferences that TestServers has
	 * just reloaded.
	 */
	private Account mAccount;

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
		mAccount = TestServers.addAccount("alice@wo.com.cn", "pw");
		// These three values are what the first test expects the checkboxes and the path summary
		// to show.
		TmPush.setNotificationHideSubject(TmPush.NotificationHideSubject.ALWAYS);
		TmPush.setThreadedViewEnabled(true);
		TmPush.setAttachmentDefaultPath("/sdcard/Download");
	}

	private ActivityController<Prefs> open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Prefs.class).putExtra("account", mAccount.getUuid());
		return Robolectric.buildActivity(Prefs.class, intent).setup();
	}

	private static Preference pref(Prefs prefs, String key) {
		return prefs.findPreference(key);
	}

	private static void clickPath(Prefs prefs) {
		Preference path = pref(prefs, "attachment_default_path");
		// Calls the click listener directly instead of clicking a view. With no directory picker
		// registered it shows a dialog holding an EditText; once a picker is registered it starts
		// an activity for a result.
		path.getOnPreferenceClickListener().onPreferenceClick(path);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets any work the button posts run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void valuesShowAreSavedAtPauseAndReadAtStart() {
		ActivityController<Prefs> controller = open();
		Prefs prefs = controller.get();
		assertTrue(((CheckBoxPreference) pref(prefs, "notification_hide_subject")).isChecked());
		assertTrue(((CheckBoxPreference) pref(prefs, "threaded_view")).isChecked());
		assertFalse(((CheckBoxPreference) pref(prefs, "quiet_time_enabled")).isChecked());
		assertEquals("/sdcard/Download", pref(prefs, "attachment_default_path").getSummary());
		((CheckBoxPreference) pref(prefs, "notification_hide_subject")).setChecked(false);
		((CheckBoxPreference) pref(prefs, "quiet_time_enabled")).setChecked(true);
		// Pausing is what saves the checkbox states. The test then overwrites TmPush's values and
		// reruns the application's onCreate, which must read back the saved ones: quiet time true
		// and hide-subject NEVER.
		controller.pause();

		TmPush.setQuietTimeEnabled(false);
		TmPush.setNotificationHideSubject(TmPush.NotificationHideSubject.ALWAYS);
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(TmPush.getQuietTimeEnabled());
		assertEquals(TmPush.NotificationHideSubject.NEVER, TmPush.getNotificationHideSubject());
	}

	@Test
	public void folderComesFromAFileManagerOrATypedPath() throws Exception {
		Prefs prefs = open().get();
		// A typed path is stored on the positive button. A later negative press leaves both the
		// stored path and the summary unchanged.
		clickPath(prefs);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("/sdcard/Mail");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("/sdcard/Mail", TmPush.getAttachmentDefaultPath());
		clickPath(prefs);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("/sdcard/Mail", pref(prefs, "attachment_default_path").getSummary());

		// Registers an activity that answers the pick-directory action for file URIs in the
		// default category. The next path click then starts that activity for a result instead of
		// showing the dialog.
		ComponentName files = new ComponentName("org.openintents.filemanager", "org.openintents.filemanager.Pick");
		shadowOf(prefs.getPackageManager()).addActivityIfNotPresent(files);
		IntentFilter filter = new IntentFilter("org.openintents.action.PICK_DIRECTORY");
		filter.addDataScheme("file");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(prefs.getPackageManager()).addIntentFilterForActivity(files, filter);
		clickPath(prefs);
		Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
		// A canceled result keeps "/sdcard/Mail". An OK result carrying a file URI sets both the
		// summary and TmPush's path to that URI's path.
		shadowOf(prefs).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("/sdcard/Mail", TmPush.getAttachmentDefaultPath());
		shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/Music"))));
		assertEquals("/sdcard/Music", pref(prefs, "attachment_default_path").getSummary());
		assertEquals("/sdcard/Music", TmPush.getAttachmentDefaultPath());
	}

	@Test
	public void backReopensTheAccountOnlyAfterAThreadingChange() {
		Prefs prefs = open().get();
		// With the threading setting unchanged, back only finishes the screen.
		prefs.onBackPressed();
		assertTrue(prefs.isFinishing());

		prefs = open().get();
		((CheckBoxPreference) pref(prefs, "threaded_view")).setChecked(false);
		prefs.onBackPressed();
		assertTrue(prefs.isFinishing());
		assertEquals(MessageList.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

		prefs = Robolectric.buildActivity(Prefs.class, new Intent().putExtra("account", "allAccounts")).setup().get();
		((CheckBoxPreference) pref(prefs, "threaded_view")).setChecked(false);
		prefs.onBackPressed();
		assertTrue(((LocalSearch) shadowOf(prefs).getNextStartedActivity().getSerializableExtra("search")).searchAllAccounts());
	}
}
