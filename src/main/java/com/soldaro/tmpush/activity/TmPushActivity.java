package com.soldaro.tmpush.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens that are not preference screens.
 */
public class TmPushActivity extends SherlockFragmentActivity {
}
