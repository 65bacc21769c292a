/*
 * Shows a prompt with a white title, a message, and confirm and cancel buttons, all inflated from
 * one layout. Both constructors inflate it at once, so the setters work straight after
 * construction.
 */
package com.soldaro.tmpush.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldaro.tmpush.R;

public class NormailDialog extends Dialog {

	private TextView mTitleView;
	private TextView mMessageView;
	private Button confirmBtn;
	private Button cancelBtn;

	public NormailDialog(Context context) {
		super(context);
		initView();
	}

	public NormailDialog(Context context, int theme) {
		super(context, theme);
		initView();
	}

	
	/**
	 * Must run before any setter, since they write to the views stored here. The button captions
	 * are fixed here.
	 */
	private void initView() {
		View v = this.getLayoutInflater().inflate(R.layout.prompt_dialog_normal,
				null);
		setContentView(v);
		mTitleView = (TextView) v.findViewById(R.id.title);
		mTitleView.setTextColor(Color.WHITE);
		mMessageView = (TextView) v.findViewById(R.id.message);
		confirmBtn = (Button) v.findViewById(R.id.button1);
		confirmBtn.setText(R.string.okay_action);
		cancelBtn = (Button) v.findViewById(R.id.button2);
		cancelBtn.setText(R.string.cancel_action);
	}
	/**
	 * Writes into the layout's own title view rather than the window title.
	 */
	@Override
	public void setTitle(int titleId) {
		mTitleView.setText(titleId);
	}

	/**
	 * Set the confirm content.
	 */
	public void setMessage(CharSequence msg) {
		mMessageView.setText(msg);
	}

	/**
	 * Nothing here closes the dialog, so a listener that should close it has to call dismiss
	 * itself.
	 */
	public void setOkButtonListen(View.OnClickListener onclickListener){
		confirmBtn.setOnClickListener(onclickListener);
	}

	public void setCancelButtonListen(View.OnClickListener onclickListener){
		cancelBtn.setOnClickListener(onclickListener);
	}
}
