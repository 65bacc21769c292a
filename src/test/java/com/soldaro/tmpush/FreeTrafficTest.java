/*
 * Robolectric tests of the free-traffic subscription screen running against StandInServer. setUp
 * gives the phone a subscriber id, and from it the screen looks up the phone number in the
 * background. open waits until that lookup fills the number field. click presses a view and
 * returns the latest toast, so the outcome of each step is checked through its message.
 */
package com.soldaro.tmpush;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldaro.tmpush.activity.duomi.SubFreeTrafficActivity;
import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;
import com.soldaro.tmpush.helper.duomi.SubedProductInfo.SubStatusEnum;
import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Free-traffic subscription through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreeTrafficTest {
	private static final String NUMBER = "18600000001";
	private final StandInServer mServer = StandInServer.get();

	@Before
	public void setUp() throws Exception {
		TestServers.setUp();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460010000000001");
	}

	/** Opens the screen and waits for the number lookup. */
	private SubFreeTrafficActivity open() throws Exception {
		SubFreeTrafficActivity activity = Robolectric.buildActivity(SubFreeTrafficActivity.class).setup().get();
		// waitFor is polled until it returns non-null. Idling the main looper on each poll lets
		// the lookup's posted result reach the number field.
		TestServers.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return text(activity, R.id.phone_num).isEmpty() ? null : true;
		});
		return activity;
	}

	private static String text(SubFreeTrafficActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String click(SubFreeTrafficActivity activity, int id) {
		activity.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void typedNumberIsCheckedWithAnSmsCodeAndSubscribed() throws Exception {
		// This test needs the server to accept subscriptions; the second test leaves this unset
		// and expects its subscription to be refused.
		mServer.allowSubscriptions(true);
		SubFreeTrafficActivity activity = open();
		assertEquals("订购畅听免流量包", text(activity, R.id.sub_2));
		activity.findViewById(R.id.sub_2).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.verify_phone_block).getVisibility());
		EditText phone = (EditText) activity.findViewById(R.id.phone_num);
		assertEquals(NUMBER, phone.getText().toString());
		phone.setText("13800000000");
		// A typed number that differs from the looked-up one is refused before any code is
		// requested.
		assertEquals("请您填写订购所属的联通手机号码", click(activity, R.id.get_code));
		phone.setText(NUMBER);
		click(activity, R.id.get_code);
		// The server records the code it sent, and the test later types that code back.
		assertFalse(mServer.lastCode(NUMBER) == null);
		assertEquals("请您填写完整短信验证码", click(activity, R.id.confirm_code));
		EditText code = (EditText) activity.findViewById(R.id.verify_code);
		code.setText("x");
		assertEquals("短信验证码错误，请重新输入", click(activity, R.id.confirm_code));
		code.setText(mServer.lastCode(NUMBER));
		assertEquals("订购成功", click(activity, R.id.confirm_code));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedSubscriptionUnsubscribeAndTheSavedStatus() throws Exception {
		open();
		SubFreeTrafficActivity activity = open();
		activity.findViewById(R.id.sub_1).performClick();
		assertTrue(text(activity, R.id.phone_info).contains(NUMBER));
		assertEquals("订购失败，订购请求被拒绝", click(activity, R.id.confirm));

		// Marks the number as subscribed to product 1002 on the server, so the next screen offers
		// the unsubscribe option.
		mServer.subscribe(NUMBER, "1002");
		synchronized (Preferences.class) {
			// This screen is built without open's wait and clicked while the Preferences class
			// lock is held, so no background step that locks on that class can run in between. The
			// click is expected to end in the parameter-error toast.
			assertEquals("请求参数错误", click(Robolectric.buildActivity(SubFreeTrafficActivity.class).setup().get(), R.id.sub_2));
		}
		activity = open();
		Button unsub = (Button) activity.findViewById(R.id.sub_2);
		assertEquals("退订畅听免流量包", unsub.getText().toString());
		// While one product is subscribed, the other product's button is disabled.
		assertFalse(activity.findViewById(R.id.sub_1).isEnabled());
		assertTrue(text(activity, R.id.description).contains("无限"));
		assertEquals("退订成功", click(activity, R.id.sub_2));

		// After unsubscribing, the saved record for product 1002 reads UNSUBED, and a freshly
		// opened screen offers to subscribe again.
		assertEquals(SubStatusEnum.UNSUBED, FreeTrafficSDK.getSubedProducts(activity, false).get("1002").getSubStatusEnum());
		assertEquals("重新开通畅听免流量包", text(open(), R.id.sub_2));
	}
}
