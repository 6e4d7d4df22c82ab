/*
 * Walks the app from its launcher intent. Each started screen is opened, given time to run, and
 * printed, and then the next intent it started is followed until none is left. For MainActivity,
 * the activity of its current tab is also opened and printed, through TestSupport.startTab.
 */
package com.st.msp.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.st.msp.client.viewcontroller.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, as Android would: the fleet server stand-in, Wi-Fi, the manifest's
 * launcher activity, then each screen the app opens, printing what each one shows. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() {
		TestSupport.online(ConnectivityManager.TYPE_WIFI);
		Intent next = TestSupport.app().getPackageManager()
				.getLaunchIntentForPackage(TestSupport.app().getPackageName());
		while (next != null) {
			Activity screen = open(next);
			if (screen instanceof MainActivity) {
				TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
				open(TestSupport.startTab((MainActivity) screen, tabs.getCurrentTab()).getIntent());
			}
			// Each call takes one intent off the queue, so a screen that started two activities is
			// followed through both, one per pass.
			next = shadowOf(TestSupport.app()).getNextStartedActivity();
		}
	}

	/** Starts the screen, lets it run for 3 s (its worker threads and timers), then prints it. */
	private static Activity open(Intent intent) {
		Activity screen;
		try {
			screen = TestSupport.start(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Each of up to 30 rounds advances the main looper by 100 ms and also sleeps 100 ms of
		// real time, so worker threads can finish and post back. A screen that finishes ends the
		// wait early.
		for (int i = 0; i < 30 && !screen.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		print(screen.getWindow().getDecorView());
		return screen;
	}

	private static void print(View view) {
		// Hidden views are skipped together with their children; non-empty texts print in
		// view-tree order.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
