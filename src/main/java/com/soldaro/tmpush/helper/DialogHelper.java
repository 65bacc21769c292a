/*
 * Builds and shows an alert dialog at once with a title, a message and positive and negative
 * buttons; the resource-id overload resolves its strings and calls the text overload.
 */
package com.soldaro.tmpush.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

	/**
	 * Shows a two-button confirmation dialog; a null listener just closes it.
	 */
	public static void Confirm(Context context, CharSequence title, CharSequence message,
			CharSequence yesText, DialogInterface.OnClickListener yesListener,
			CharSequence noText, DialogInterface.OnClickListener noListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yesText, yesListener)
				.setNegativeButton(noText, noListener)
				.show();
	}

	public static void Confirm(Context context, int titleId, int messageId,
			int yesTextId, DialogInterface.OnClickListener yesListener,
			int noTextId, DialogInterface.OnClickListener noListener) {
		// getText keeps any styling from the resources, and the text overload passes it on
		// unchanged.
		Confirm(context, context.getText(titleId), context.getText(messageId),
				context.getText(yesTextId), yesListener, context.getText(noTextId), noListener);
	}
}
