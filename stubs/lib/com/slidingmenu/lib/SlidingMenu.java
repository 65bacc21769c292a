// Stand-in for com.slidingmenu.lib.SlidingMenu of the SlidingMenu library (not served):
// a FrameLayout holding a menu view behind a content view; showing the menu hides the content.
// Written from its callers (AccountBehindMenuFragment, MessageList); no sliding animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Extends FrameLayout and flips visibility, whereas the library's SlidingMenu extends
 * RelativeLayout and leaves the content partly in view, slid aside, while the menu is open.
 */
public class SlidingMenu extends FrameLayout {
	private View mMenu;
	private View mContent;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The menu sits behind the content.
	 */
	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		detach(menu);
		addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		update();
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		detach(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		update();
	}

	public void showMenu() {
		mMenuShowing = true;
		update();
	}

	public void showContent() {
		mMenuShowing = false;
		update();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void update() {
		if (mMenu != null) {
			mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
		}
		if (mContent != null) {
			mContent.setVisibility(mMenuShowing ? GONE : VISIBLE);
		}
	}

	private static void detach(View v) {
		if (v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}
}
