/*
 * Covers startup and login: the splash screen's network and version checks, LoginActivity's field
 * checks and remembered options (saved password, VIP host, auto login, plate login), the cached
 * bottom text, the redirect after a session timeout, MainActivity's tab sets for the two user
 * types, and the exit dialog on back. click presses a button of the latest dialog and idles the
 * looper so its effects run. splashOpens advances the clock until the splash starts something.
 * Static state changed here (the VIP host, the bottom-text host, fleet.version.code) is restored
 * before each test ends, so that other tests see the normal setup.
 */
package com.st.msp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.st.msp.client.conn.ConnConfigure;
import com.st.msp.client.conn.TextConn;
import com.st.msp.client.conn.UserInfoConn;
import com.st.msp.client.record.UserInfoRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.EquipmentCheckActivity;
import com.st.msp.client.viewcontroller.LoginActivity;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.ManagementActivity;
import com.st.msp.client.viewcontroller.StartingActivity;
import com.st.msp.client.viewcontroller.TrucksListActivity;
import com.st.msp.client.viewcontroller.UserInfoActivity;
import com.st.msp.client.viewcontroller.map.TruckPositionInBaiduMapActivity;
import com.st.msp.client.viewcontroller.track.TrackTruckPositionInBaiduMapActivity;
import com.st.msp.client.viewcontroller.utility.SystemSettingActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	private static LoginActivity loginScreen() {
		return TestSupport.start(LoginActivity.class, new Intent(TestSupport.app(), LoginActivity.class));
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the button posted before the test checks its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Runs the clock on until the splash opens something; returns its intent. */
	private static Intent splashOpens() {
		// Advances the clock 100 ms per check until an activity is started; peek leaves it queued,
		// and getNextStartedActivity below then takes it.
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(TestSupport.app()).peekNextStartedActivity() != null;
		});
		return shadowOf(TestSupport.app()).getNextStartedActivity();
	}

	@Test
	public void splashChecksVersionThenOpensLoginAfterTwoSeconds() {
		// A 360×640 dp screen at xhdpi (2×) is 720×1280 px, which selects the matching splash
		// background.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
		TestSupport.online(ConnectivityManager.TYPE_WIFI);
		StartingActivity splash = TestSupport.start(StartingActivity.class, new Intent());
		assertEquals(R.drawable.start_bg_720_1280, shadowOf(((ImageView) splash.findViewById(R.id.bg_img))
				.getDrawable()).getCreatedFromResId());
		// On Wi-Fi the splash only shows a toast before going on.
		assertEquals(splash.getString(R.string.wifi_opened), TestSupport.lastToast());
		long shown = SystemClock.uptimeMillis();
		assertEquals(LoginActivity.class.getName(), splashOpens().getComponent().getClassName());
		// At least 2000 ms of clock passed between showing the splash and opening login.
		assertTrue(SystemClock.uptimeMillis() - shown >= 2000);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashAsksOnMobileOffersSettingsWithoutNetworkAndOffersNewVersion() {
		// On mobile data the splash asks first: negative finishes it and positive goes on to
		// login.
		TestSupport.online(ConnectivityManager.TYPE_MOBILE);
		StartingActivity splash = TestSupport.start(StartingActivity.class, new Intent());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
		splash = TestSupport.start(StartingActivity.class, new Intent());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), splashOpens().getComponent().getClassName());

		// -1 means no network: positive opens the wireless settings and negative finishes the
		// splash.
		TestSupport.online(-1);
		splash = TestSupport.start(StartingActivity.class, new Intent());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, TestSupport.nextStarted().getAction());
		splash = TestSupport.start(StartingActivity.class, new Intent());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());

		// With fleet.version.code set to 2 the splash shows an update dialog; the finally block
		// clears it so later tests see none.
		System.setProperty("fleet.version.code", "2");
		try {
			TestSupport.online(ConnectivityManager.TYPE_WIFI);
			for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Object before = ShadowAlertDialog.getLatestAlertDialog();
				TestSupport.start(StartingActivity.class, new Intent());
				// Waits for a new dialog object, since the previous iteration's dialog is still
				// the latest until this one appears.
				TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
				assertEquals("版本描述：修复若干问题，提升定位速度", dialogMessage());
				click(button);
				Intent next = splashOpens();
				// Accepting opens the download link with ACTION_VIEW, and declining goes on to
				// login.
				if (button == DialogInterface.BUTTON_POSITIVE) {
					assertEquals(Intent.ACTION_VIEW, next.getAction());
					assertEquals("http://m.fleet-service.example:8080/msp/download/fleet-client.apk",
							next.getDataString());
				} else {
					assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
				}
			}
		} finally {
			System.clearProperty("fleet.version.code");
		}
	}

	@Test
	public void loginByUserNameOpensHomeTab() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		// A successful login lands on tab 2.
		assertEquals(2, main.getIntent().getIntExtra("index", -1));
		assertEquals("张国强", Constants.CurrentUser.getUserChineseName());
	}

	@Test
	public void loginChecksFieldsSavesPasswordVipAndAutoLogin() {
		TestSupport.online(ConnectivityManager.TYPE_WIFI);
		LoginActivity login = loginScreen();
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.username_or_passwd_cannot_be_null), TestSupport.lastToast());
		((EditText) login.findViewById(R.id.username)).setText("fleet1");
		((EditText) login.findViewById(R.id.passwd)).setText("000000");
		login.findViewById(R.id.login).performClick();
		// A wrong password keeps the login screen open.
		TestSupport.waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());

		// save password off, VIP on, auto login on
		((CheckBox) login.findViewById(R.id.save_passwd)).setChecked(false);
		((CheckBox) login.findViewById(R.id.vip_pass)).setChecked(true);
		// Checking VIP switches the host at once, before any login.
		assertTrue(ConnConfigure.COMMON_SERVICE_NAME.startsWith(ConnConfigure.VIP_HOST_NAME));
		((CheckBox) login.findViewById(R.id.auto_login)).setChecked(true);
		((EditText) login.findViewById(R.id.passwd)).setText("123456");
		login.findViewById(R.id.login).performClick();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertTrue(UserInfoConn.LOGIN_URL.startsWith(ConnConfigure.VIP_HOST_NAME));
		// With save password off, the stored password is blank.
		assertEquals("", new UserInfoRecord(login).getPasswd());

		// the next screen is on the VIP host and logs in by itself, here with the blanked password
		ConnConfigure.normalSet();
		login = loginScreen();
		assertTrue(((CheckBox) login.findViewById(R.id.vip_pass)).isChecked());
		assertTrue(ConnConfigure.COMMON_SERVICE_NAME.startsWith(ConnConfigure.VIP_HOST_NAME));
		// Auto login runs with the blank saved password and is refused as empty.
		assertEquals(login.getString(R.string.username_or_passwd_cannot_be_null), TestSupport.lastToast());
		((CheckBox) login.findViewById(R.id.save_passwd)).setChecked(true);
		((EditText) login.findViewById(R.id.passwd)).setText("123456");
		login.findViewById(R.id.login).performClick();
		TestSupport.nextStarted();
		// With the current user cleared and the password now saved, opening the login screen logs
		// in by itself.
		Constants.CurrentUser = null;
		loginScreen();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertEquals("张国强", Constants.CurrentUser.getUserChineseName());
	}

	@Test
	public void loginByPlate() {
		TestSupport.online(ConnectivityManager.TYPE_WIFI);
		LoginActivity login = loginScreen();
		// Switches to login by plate, whose user name is the plate itself.
		login.findViewById(R.id.loginType_cph).performClick();
		((CheckBox) login.findViewById(R.id.save_cph)).setChecked(true);
		((EditText) login.findViewById(R.id.cph)).setText("沪A12345");
		((EditText) login.findViewById(R.id.cph_psw)).setText("111111");
		login.findViewById(R.id.login).performClick();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertEquals("沪A12345", Constants.CurrentUser.getUserChineseName());

		// The plate choice, the plate and its password are remembered for the next screen.
		login = loginScreen();
		assertTrue(((RadioButton) login.findViewById(R.id.loginType_cph)).isChecked());
		assertEquals("沪A12345", ((EditText) login.findViewById(R.id.cph)).getText().toString());
		assertEquals("111111", ((EditText) login.findViewById(R.id.cph_psw)).getText().toString());
		((EditText) login.findViewById(R.id.cph)).setText("");
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.cph_cannot_be_null), TestSupport.lastToast());
	}

	@Test
	public void bottomTextIsFetchedOnceThenShownFromMemory() {
		// Clears the cached text so the first screen has to fetch it.
		LoginActivity.dealloc();
		TestSupport.online(ConnectivityManager.TYPE_WIFI);
		TextView bottom = (TextView) loginScreen().findViewById(R.id.bottom_text);
		TestSupport.waitFor(() -> bottom.getVisibility() == View.VISIBLE);
		String text = "欢迎使用车队管理服务，客服热线400-820-1234，服务时间8:00-20:00";
		assertEquals(text, bottom.getText().toString());
		// Pointing the text request at a dead host shows that the second screen takes the text
		// from memory.
		ConnConfigure.COMMON_SERVICE_NAME = "http://127.0.0.1:1/none";
		TextConn.setMyUrl();
		try {
			assertEquals(text, ((TextView) loginScreen().findViewById(R.id.bottom_text)).getText().toString());
		} finally {
			ConnConfigure.normalSet();
			TextConn.setMyUrl();
		}
	}

	@Test
	public void sessionTimeoutBringsLoginBack() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		// An expired cookie makes the next tab request send the user back to login with the
		// session-timeout type.
		Constants.Cookie = "JSESSIONID=EXPIRED";
		TestSupport.startTab(main, MainActivity.TRACKSLIST_ACTIVITY);
		Intent intent = TestSupport.nextStarted();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LoginActivity.SESSION_TIMEOUT_TYPE, intent.getIntExtra(LoginActivity.REQUEST_TYPE, -1));
	}

	private static void assertTabs(MainActivity main, Class<?>... activities) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		// Both user types start on tab 2.
		assertEquals(2, tabHost.getCurrentTab());
		for (int i = 0; i < activities.length; i++) {
			Activity tab = TestSupport.startTab(main, i);
			assertEquals(activities[i], tab.getClass());
		}
		// No tab exists at the next index, so the tab count is exact.
		assertNull(shadowOf(tabHost).getSpecByTag(String.valueOf(activities.length)));
	}

	@Test
	public void mainTabsOfFleetOwnerAndOfficeUserIndexAndBack() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		assertTabs(main, ManagementActivity.class, TrucksListActivity.class, UserInfoActivity.class,
				TruckPositionInBaiduMapActivity.class, SystemSettingActivity.class);
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab 1 of the fleet owner carries type_flag 1.
		assertEquals(1, shadowOf(shadowOf(tabHost).getSpecByTag("1")).getContentAsIntent().getIntExtra("type_flag", 0));

		main = TestSupport.login("office1", "888888");
		assertTabs(main, ManagementActivity.class, EquipmentCheckActivity.class, UserInfoActivity.class,
				TruckPositionInBaiduMapActivity.class, TrackTruckPositionInBaiduMapActivity.class,
				SystemSettingActivity.class);
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		// A new intent with INDEX 3 switches tabs, and one without INDEX leaves the current tab
		// unchanged.
		main = again.newIntent(new Intent().putExtra(MainActivity.INDEX, 3)).get();
		assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		again.newIntent(new Intent());
		assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());

		// The final exit is observed through TestSupport.exited.
		TestSupport.noExit();
		// Back on the main screen asks for confirmation, and positive exits and finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_app), dialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> TestSupport.exited);
		assertTrue(main.isFinishing());
	}
}
