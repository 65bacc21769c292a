package com.soldaro.tmpush.activity;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Base of the app's preference screens.
 */
public class TmPushPreferenceActivity extends SherlockPreferenceActivity {
}
