/*
 * Inflates the help_message layout as the whole view of this fragment, without attaching it to the
 * container.
 */
package com.soldaro.tmpush.activity.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.soldaro.tmpush.R;

public class HelpMessge extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.help_message, null);
	}
	
}
