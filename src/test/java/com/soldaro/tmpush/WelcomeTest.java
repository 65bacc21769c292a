package com.soldaro.tmpush;

import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.soldaro.tmpush.activity.setup.WelcomeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Before
	public void setUp() throws Exception {
		TestServers.resetApp();
	}

	@Test
	public void launchWithoutAccountsShowsFirstIntroImage() {
		WelcomeMessage activity = Robolectric.buildActivity(WelcomeMessage.class).setup().get();
		ImageView image = (ImageView) ((ImageSwitcher) activity.findViewById(R.id.imageSwitcher)).getCurrentView();
		assertEquals(R.drawable.wel_img1, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.create_account_btn).getVisibility());
	}
}
