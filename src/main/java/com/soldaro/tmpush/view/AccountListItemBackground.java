/*
 * Paints a white fill with a one-pixel grey outline over the area the canvas allows, as the
 * background of an account list row. The area is taken from the canvas clip bounds on the first
 * draw and cached. The row's location picks the shape: TOP gets a rounded rectangle with 15-pixel
 * corner radii, and every other location gets a plain rectangle.
 */
package com.soldaro.tmpush.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.soldaro.tmpush.activity.Accounts;

public class AccountListItemBackground extends Drawable {
	private final Paint paint;
	private final Paint sidePaint;
	private final int padding = 0;
	private final int width = 1;
	/**
	 * Null until the first draw; after that, every draw reuses and changes this same Rect.
	 */
	private Rect bounds;
	private Accounts.ACCOUNT_LOCATION mAccountLocation;

	public AccountListItemBackground(Accounts.ACCOUNT_LOCATION accountLocation) {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		sidePaint = new Paint();
		sidePaint.setColor(Color.parseColor("#C7C6C4"));
		sidePaint.setStyle(Paint.Style.STROKE);
		sidePaint.setStrokeWidth(1);
		mAccountLocation = accountLocation;
	}

	@Override
	public void draw(Canvas canvas) {
		if (bounds == null) {
			bounds = canvas.getClipBounds();
			// Rect right and bottom are exclusive, so a 0..100 clip becomes 0..99, which keeps the
			// outline's last pixel row and column inside the clip.
			fixedRightAndBottomOffset(bounds);
			scaleRect(bounds);
		}

		canvas.save();
		switch (mAccountLocation) {
		case TOP:
			// The change is made to the cached bounds, so it carries over to every later draw.
			bounds.bottom = bounds.right;
			canvas.drawRoundRect(new RectF(bounds), 15, 15, paint);
			canvas.drawRoundRect(new RectF(bounds), 15, 15, sidePaint);
			break;
		default:
			canvas.drawRect(bounds, paint);
			canvas.drawRect(bounds, sidePaint);
			break;
		}
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		// Zero is PixelFormat.UNKNOWN.
		return 0;
	}

	private void fixedRightAndBottomOffset(Rect rect) {
		rect.right--;
		rect.bottom--;
	}

	private void scaleRect(Rect rect) {
		rect.top += padding;
		rect.left += padding;
		rect.bottom += padding;
		rect.right += padding;
	}
}
