/*
 * Folder picker with two paths: showFileBrowserActivity sends the pick-directory action to an
 * installed app, whose answer arrives in the activity's onActivityResult under requestCode;
 * otherwise a dialog opens and the answer arrives through FileBrowserFailOverCallback. The boolean
 * result tells the caller which path was taken.
 */
package com.soldaro.tmpush.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;

/**
 * Lets the user pick a folder: through an installed file manager when there is one, else by
 * typing the path in a dialog.
 */
public class FileBrowserHelper {

	private static final String ACTION_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";

	private static FileBrowserHelper sInstance;

	public interface FileBrowserFailOverCallback {
		void onPathEntered(String path);

		void onCancel();
	}

	public static synchronized FileBrowserHelper getInstance() {
		if (sInstance == null) {
			sInstance = new FileBrowserHelper();
		}
		return sInstance;
	}

	/**
	 * Starts the file manager for a result under requestCode and returns true; with none
	 * installed, shows the path dialog and returns false.
	 */
	public boolean showFileBrowserActivity(Activity activity, File startPath, int requestCode,
			FileBrowserFailOverCallback callback) {
		Intent intent = new Intent(ACTION_PICK_DIRECTORY);
		// The start folder is sent as a file URI in the intent data.
		intent.setData(Uri.fromFile(startPath));
		// Checking for a handler first avoids the exception in the usual case; the catch still
		// covers a handler that goes away in between.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			try {
				activity.startActivityForResult(intent, requestCode);
				return true;
			} catch (ActivityNotFoundException e) {
				// falls through to the dialog
			}
		}
		showPathDialog(activity, startPath, callback);
		return false;
	}

	private void showPathDialog(Activity activity, File startPath,
			final FileBrowserFailOverCallback callback) {
		final EditText input = new EditText(activity);
		// The field starts with the start path, so OK without an edit hands that path back.
		input.setText(startPath.getPath());
		new AlertDialog.Builder(activity)
				.setTitle("请输入文件夹路径")
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text is passed as typed, without checks; it may name no existing
						// folder.
						callback.onPathEntered(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						callback.onCancel();
					}
				})
				.show();
	}
}
