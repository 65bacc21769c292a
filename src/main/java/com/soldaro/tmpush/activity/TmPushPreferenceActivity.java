/*
 * Every preference screen extending this class gets onBackPressed when the action-bar home item is
 * picked, and true is returned so the item counts as handled; all other item ids go to the
 * Sherlock superclass.
 */
package com.soldaro.tmpush.activity;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base of the app's preference screens. Home on the action bar acts as back.
 */
public class TmPushPreferenceActivity extends SherlockPreferenceActivity {
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
