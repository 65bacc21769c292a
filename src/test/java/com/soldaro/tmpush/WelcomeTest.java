/*
 * Checks the welcome screen's swiped intro images and its create-account button. Horizontal swipes
 * are sent to the ImageSwitcher as a down and an up event. shownImage reads which drawable
 * resource is currently set. The button shows only on the third image; clicking it starts setup,
 * finishes the screen, and must post an event carrying the SIM operator.
 */
package com.soldaro.tmpush;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.soldaro.tmpush.activity.setup.AccountSetupBasicsTab;
import com.soldaro.tmpush.activity.setup.WelcomeMessage;
import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
	}

	@Test
	public void swipesShowTheIntroAndTheButtonOpensSetup() throws Exception {
		// This operator value later appears in the posted event item as "active|46001".
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
		WelcomeMessage activity = Robolectric.buildActivity(WelcomeMessage.class).setup().get();
		ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(R.id.imageSwitcher);
		View button = activity.findViewById(R.id.create_account_btn);
		assertEquals(R.drawable.wel_img1, shownImage(switcher));
		assertEquals(View.GONE, button.getVisibility());

		// An 80 px right-to-left swipe goes forward and a left-to-right one goes back. A 40 px
		// swipe leaves the image unchanged, and the last swipe returns to the third image so the
		// button is visible again.
		swipe(switcher, 300, 220);
		assertEquals(R.drawable.wel_img2, shownImage(switcher));
		assertEquals(View.GONE, button.getVisibility());
		swipe(switcher, 300, 220);
		assertEquals(R.drawable.wel_img3, shownImage(switcher));
		assertEquals(View.VISIBLE, button.getVisibility());
		swipe(switcher, 220, 300);
		assertEquals(R.drawable.wel_img2, shownImage(switcher));
		assertEquals(View.GONE, button.getVisibility());
		swipe(switcher, 300, 260);
		assertEquals(R.drawable.wel_img2, shownImage(switcher));
		swipe(switcher, 300, 220);

		button.performClick();
		assertEquals(AccountSetupBasicsTab.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The click's statistics event is posted from another thread, so the test waits for the
		// first committed batch.
		String batch = TestServers.waitFor(() -> StandInServer.get().committedBatches().isEmpty()
				? null : StandInServer.get().committedBatches().get(0));
		assertTrue(batch, batch.contains("<item type=\"Event\"") && batch.contains(">active|46001</item>"));
	}

	/** The image last set. Robolectric's ViewAnimator keeps its own displayed index, so the
	 *  image is looked for in either child. */
	private static int shownImage(ImageSwitcher switcher) {
		// Returns the resource id of the first child that has a drawable, or 0 when neither child
		// has one.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			ImageView view = (ImageView) switcher.getChildAt(i);
			if (view.getDrawable() != null) {
				return shadowOf(view.getDrawable()).getCreatedFromResId();
			}
		}
		return 0;
	}

	private static void swipe(View view, int fromX, int toX) {
		// Only a down and an up at the same y are sent, with no move events, so the switcher sees
		// the x distance alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
