/*
 * Offers a fixed row of colour swatches in a dialog and hands the tapped colour to the listener
 * before closing. Each swatch is a coloured square inside a padded holder. The holder's grey
 * background shows only around the colour equal to the one passed in. Sizes are given in dp and
 * converted to pixels for the screen.
 */
package com.soldaro.tmpush.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.soldaro.tmpush.R;

/**
 * A row of colour swatches. A tap reports the swatch's colour to the listener and closes the
 * dialog. The current colour is framed.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = {
		0xff00008f, Color.BLACK, 0xff8f0000, 0xff008f00, 0xff8f008f, 0xff00708f, 0xff8f5f00
	};
	private static final int SWATCH_SIZE_DP = 36;
	private static final int FRAME_DP = 3;

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.color_picker_title);

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		int frame = dp(FRAME_DP);
		row.setPadding(frame, frame, frame, frame);

		for (int color : COLORS) {
			row.addView(createSwatch(color));
		}
		setContentView(row);
	}

	/**
	 * A square of the colour inside a frame that is grey for the current colour only.
	 */
	private View createSwatch(final int color) {
		int frame = dp(FRAME_DP);
		FrameLayout holder = new FrameLayout(getContext());
		holder.setPadding(frame, frame, frame, frame);
		// An exact int match, alpha included; a starting colour outside COLORS leaves every frame
		// clear.
		if (color == mInitialColor) {
			holder.setBackgroundColor(Color.GRAY);
		}

		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		// The holder's 3 dp padding on each side makes it 42 dp square, so the grey shows as a 3
		// dp border.
		holder.addView(swatch, new FrameLayout.LayoutParams(dp(SWATCH_SIZE_DP), dp(SWATCH_SIZE_DP)));
		holder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(color);
				dismiss();
			}
		});
		return holder;
	}

	private int dp(int value) {
		// The float is truncated, e.g. at density 1.5, 36 dp gives 54 px and 3 dp gives 4 px from
		// 4.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}
}
