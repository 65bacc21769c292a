/*
 * An entry point rather than an assertion test. It starts the servers, resolves the app's launcher
 * activity from its manifest the way a home screen would, and opens it. It then prints the visible
 * view tree and the statistics batches the server received. print walks the tree depth first,
 * writing text views with their text and images with a description or id plus the drawable's
 * resource name.
 */
package com.soldaro.tmpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaro.tmpush.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the servers and the app through its launcher intent, then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		TestServers.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());
		// resolveActivity picks this package's activity whose intent filter declares both MAIN and
		// LAUNCHER.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Class<? extends Activity> activityClass =
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		System.out.println("Launcher: " + activityClass.getName());

		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(activity.getMainLooper()).idle();

		// The welcome screen posts a statistics event from the stats worker thread.
		StandInServer server = StandInServer.get();
		// Polls up to 50 times at 100 ms, about five seconds, and stops early once a batch
		// arrives. If none arrives, the run still goes on and prints zero batches.
		for (int i = 0; i < 50 && server.committedBatches().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Idles again so that anything the worker thread posted back to the main thread is applied
		// before printing.
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), 1);
		System.out.println("Statistics batches committed: " + server.committedBatches().size());
		for (String batch : server.committedBatches()) {
			System.out.println("  " + batch);
		}
	}

	private static void print(View view, int depth) {
		// Returning here also skips all children, since a hidden parent hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (view instanceof TextView) {
			// Button is a TextView
			line = view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"";
		} else if (view instanceof ImageView) {
			CharSequence description = view.getContentDescription();
			line = view.getClass().getSimpleName() + " "
					+ (description != null ? "\"" + description + "\"" : idName(view))
					+ imageName((ImageView) view);
		}
		if (line != null) {
			System.out.println("  ".repeat(depth) + line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}

	/** The resource that the shown image was made from, if any. */
	private static String imageName(ImageView view) {
		// A drawable that was not made from a resource reports an id of zero or less and gets no
		// suffix.
		if (view.getDrawable() == null || shadowOf(view.getDrawable()).getCreatedFromResId() <= 0) {
			return "";
		}
		return " showing " + view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private static String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return "(no id)";
		}
		return "#" + view.getResources().getResourceEntryName(view.getId());
	}
}
