/*
 * Gives the Robolectric job tests their shared steps: bringing up FleetServer and a connected
 * network, pumping the main looper until a condition holds, and draining started-activity intents.
 * It also catches System.exit and logs in through the real login screen. Every wait goes through
 * waitFor, which idles the main looper between short sleeps so that results worker threads post
 * there are delivered on the test thread. login and startTab are chained: login yields a started
 * MainActivity, and startTab turns that activity's TabHost specs into running tab activities.
 */
package com.st.msp.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.st.msp.client.viewcontroller.LoginActivity;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.server.FleetServer;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What the job tests share: the server stand-in, the network, waiting for worker threads, logging in. */
public final class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server stand-in and puts the phone on the given network type (-1: none). */
	public static void online(int type) {
		FleetServer.start();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network; otherwise a connected NetworkInfo of that type
		// becomes the active one.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper (worker threads post to it) until the condition holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The 20 ms sleep gives worker threads time to post before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle after the condition holds runs anything posted in the same moment, such as
		// a dialog dismissal.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextStarted() {
		// A one-element array lets the lambda store the intent; getNextStartedActivity removes it
		// from the queue, so each intent is returned only once.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Set when the app tried to end the process; noExit() keeps it from ending the test JVM. */
	public static volatile boolean exited;

	/** Keeps the app's System.exit from ending the test JVM, and records it in exited. */
	@SuppressWarnings("removal")
	public static void noExit() {
		exited = false;
		// checkPermission allows everything, so only exits are affected.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// The handler's own frame belongs to TestSupport's anonymous class, which is why
				// TestSupport is excluded. Any other frame in the app package marks the exit as
				// the app's, and it is then recorded and blocked. Exits with no app frame pass
				// through.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.st.msp.client.")
							&& !e.getClassName().startsWith(TestSupport.class.getName())) {
						exited = true;
						throw new SecurityException("exit");
					}
				}
			}
		});
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with the given text. */
	public static void waitForToast(String text) {
		waitFor(() -> text.equals(lastToast()));
	}

	/** Starts the activity of the intent, as Android would. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, post-create and resume, then makes it
		// visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in through the login screen by user name and returns the MainActivity it opens. */
	public static MainActivity login(String user, String password) {
		online(ConnectivityManager.TYPE_WIFI);
		LoginActivity login = start(LoginActivity.class, new Intent(app(), LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.passwd)).setText(password);
		login.findViewById(R.id.login).performClick();
		Intent main;
		// Other screens the login starts first are skipped until the MainActivity intent arrives,
		// which is then started for real.
		while (!MainActivity.class.getName().equals((main = nextStarted()).getComponent().getClassName())) {
		}
		return start(MainActivity.class, main);
	}

	/**
	 * Starts the activity of MainActivity's tab, as the TabHost would (Robolectric's shadow starts none).
	 */
	public static Activity startTab(MainActivity main, int index) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tabs are looked up with their index as the tag, and the content intent of that spec
		// names the activity to start.
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(String.valueOf(index))).getContentAsIntent();
		try {
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			// A missing class fails the test as an AssertionError rather than a checked exception.
			throw new AssertionError(e);
		}
	}
}
