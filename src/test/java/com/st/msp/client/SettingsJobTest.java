/*
 * Walks the system-settings tab end to end against FleetServer, after a fresh TestSupport.login.
 * It covers each row's target screen and version checking against a working and an unreachable
 * address. It also covers the refresh and stop-time preferences with their lower bounds and int
 * overflow, a password change after a plate login, and feedback. The helpers pair every click with
 * nextStarted or waitFor, so each intent the app starts is taken off Robolectric's queue in order,
 * and each dialog has closed before the next step. A changed system property or service address is
 * restored in finally, even when a wait times out.
 */
package com.st.msp.client;

import static com.st.msp.client.TestSupport.lastToast;
import static com.st.msp.client.TestSupport.nextStarted;
import static com.st.msp.client.TestSupport.waitFor;
import static com.st.msp.client.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.st.msp.client.conn.ConnConfigure;
import com.st.msp.client.conn.VersionConn;
import com.st.msp.client.viewcontroller.LoginActivity;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.TrucksListActivity;
import com.st.msp.client.viewcontroller.utility.ChangePasswordActivity;
import com.st.msp.client.viewcontroller.utility.FeedBackOfUserActivity;
import com.st.msp.client.viewcontroller.utility.OurInfoActivity;
import com.st.msp.client.viewcontroller.utility.RefrushingSettingActivity;
import com.st.msp.client.viewcontroller.utility.StopTimeSettingActivity;
import com.st.msp.client.viewcontroller.utility.SystemSettingActivity;
import com.st.msp.server.FleetServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	/** Clicks the view and returns the intent of the activity it starts. */
	private static Intent click(Activity activity, int id) {
		// nextStarted takes the oldest queued intent, so every earlier start must already have
		// been consumed for this to be the click's own intent.
		activity.findViewById(id).performClick();
		return nextStarted();
	}

	/** Clicks the settings row and starts the screen it opens. */
	private static <T extends Activity> T open(Activity settings, int row, Class<T> type) {
		// The intent is both checked and reused, so the started screen gets the extras the
		// settings row put on it.
		Intent intent = click(settings, row);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return TestSupport.start(type, intent);
	}

	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the dialog to close lets OK handlers that post to the main looper finish
		// before the next step.
		waitFor(() -> !dialog.isShowing());
	}

	/** Opens the preference's dialog from the list, enters the value and presses OK. */
	private static void enter(PreferenceActivity screen, String key, String value) {
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		ListView list = screen.getListView();
		// The adapter may not be bound right after start, so the loop waits for it. The preference
		// is matched by identity and clicked at its list position, which opens its edit dialog the
		// way a tap would.
		waitFor(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		preference.getEditText().setText(value);
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	@Test
	public void settingsRows() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		// Tab 4 holds a fleet user's settings; the office test below finds them at tab 5.
		Activity settings = TestSupport.startTab(main, 4);
		assertTrue(settings instanceof SystemSettingActivity);
		// A fleet user logged in by name sees neither the change-password row nor the
		// equipment-check row.
		assertEquals(View.GONE, settings.findViewById(R.id.system_setting_change_password).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.system_setting_equipment_check).getVisibility());
		int[] rows = { R.id.system_setting_map_refrushing_setting, R.id.system_stop_time_setting,
				R.id.system_setting_our_info, R.id.system_setting_user_feed_back };
		Class<?>[] screens = { RefrushingSettingActivity.class, StopTimeSettingActivity.class, OurInfoActivity.class,
				FeedBackOfUserActivity.class };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(screens[i].getName(), click(settings, rows[i]).getComponent().getClassName());
		}

		LoginActivity login = open(settings, R.id.system_setting_change_user, LoginActivity.class);
		// Change user reopens LoginActivity with CHANGE_USER_TYPE as its request type, and its
		// return button finishes it.
		assertEquals(LoginActivity.CHANGE_USER_TYPE, login.getIntent().getIntExtra(LoginActivity.REQUEST_TYPE, -1));
		login.findViewById(R.id.return_bt).performClick();
		assertTrue(login.isFinishing());

		Intent sms = click(settings, R.id.share_to_friend);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("我在用车队管理手机客户端"));

		settings.findViewById(R.id.system_setting_version_check).performClick();
		// Without the fleet.version.code property the check ends in the no-new-version toast; with
		// the property set to 2 it ends in the update dialog.
		waitForToast(settings.getString(R.string.app_has_no_new_version));
		System.setProperty("fleet.version.code", "2");
		try {
			settings.findViewById(R.id.system_setting_version_check).performClick();
			// The property is cleared only after the progress dialog has given way to another
			// dialog, so the check has already had its answer by then.
			waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		} finally {
			System.clearProperty("fleet.version.code");
		}
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.update_or_not), shadowOf(update).getTitle().toString());
		pressOk(update);
		// OK on the update dialog starts an activity whose data ends in /fleet-client.apk.
		assertTrue(nextStarted().getDataString().endsWith("/fleet-client.apk"));
		// Pointing the service name at a closed local port makes the version check end in the
		// network-error toast; setMyUrl follows each change of the name.
		ConnConfigure.COMMON_SERVICE_NAME = "http://127.0.0.1:9/msp/tc.mbo"; // nothing listens there
		VersionConn.setMyUrl();
		try {
			settings.findViewById(R.id.system_setting_version_check).performClick();
			waitForToast(settings.getString(R.string.net_error));
			// The progress dialog must also close after the failure rather than stay on screen.
			waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			// This runs in finally, so a timed-out wait does not leave the dead address in place
			// for later tests.
			ConnConfigure.normalSet();
			VersionConn.setMyUrl();
		}

		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.USERINFO_ACTIVITY, nextStarted().getIntExtra("index", -1));

		// noExit must be installed before the exit click: the first click only asks for
		// confirmation, and exited stays false until OK.
		TestSupport.noExit();
		settings.findViewById(R.id.system_setting_exit_app).performClick();
		assertFalse(TestSupport.exited);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.exit_app), shadowOf(exit).getMessage().toString());
		pressOk(exit);
		// exited is set on whichever thread calls System.exit, so the test waits for it rather
		// than reading it once.
		waitFor(() -> TestSupport.exited);
		assertTrue(main.isFinishing());
	}

	@Test
	public void officeUserHasEquipmentCheckAndNoFleetInterval() {
		// An office user logged in by name gets settings on tab 5, keeps the equipment-check row,
		// and still lacks the change-password row.
		MainActivity main = TestSupport.login("office1", "888888");
		Activity settings = TestSupport.startTab(main, 5);
		assertTrue(settings instanceof SystemSettingActivity);
		assertEquals(View.GONE, settings.findViewById(R.id.system_setting_change_password).getVisibility());
		assertEquals(MainActivity.EQUIPMENTCHECK_ACTIVITY,
				click(settings, R.id.system_setting_equipment_check).getIntExtra("index", -1));
		PreferenceActivity refresh = open(settings, R.id.system_setting_map_refrushing_setting,
				RefrushingSettingActivity.class);
		// For an office user the refresh screen has no fleet-info interval preference at all.
		assertNull(refresh.findPreference("fleet_info_refrush_interval"));
	}

	@Test
	public void refreshAndStopTimeSettings() throws Exception {
		MainActivity main = TestSupport.login("fleet1", "123456");
		Activity settings = TestSupport.startTab(main, 4);
		PreferenceActivity refresh = open(settings, R.id.system_setting_map_refrushing_setting,
				RefrushingSettingActivity.class);
		String map = "map_refrush_interval", fleet = "fleet_info_refrush_interval";
		assertEquals("0秒 0秒", summary(refresh, map) + " " + summary(refresh, fleet)); // a fresh install's
		// Below 15 s the map interval is refused with a toast and the stored value stays 0; 15 is
		// the smallest value accepted.
		enter(refresh, map, "14");
		assertEquals("设置的时间不能小于15s", lastToast());
		assertEquals(0, RefrushingSettingActivity.getMapRefrushInterval(refresh));
		enter(refresh, map, "15");
		assertEquals(refresh.getString(R.string.set_refrush_time_success), lastToast());
		assertEquals("15秒", summary(refresh, map));
		assertEquals(15, RefrushingSettingActivity.getMapRefrushInterval(refresh));
		enter(refresh, map, "99999999999"); // more than an int holds: refused
		assertEquals(15, RefrushingSettingActivity.getMapRefrushInterval(refresh));
		// 0 is accepted even though 14 is not, so 0 sits outside the 15-second floor.
		enter(refresh, map, "0");
		assertEquals("0秒", summary(refresh, map));
		// The fleet-info interval has a 120 s floor: 119 is refused, 300 is accepted, and the
		// overflowing value leaves 300 in place.
		enter(refresh, fleet, "119");
		assertEquals("设置的时间不能小于120s", lastToast());
		enter(refresh, fleet, "300");
		assertEquals("300秒", summary(refresh, fleet));
		enter(refresh, fleet, "99999999999");
		assertEquals("300秒", summary(refresh, fleet));
		// Starting the trucks list afterwards shows that it reads the new interval: 300 s becomes
		// 300000 ms in its private refrushInterval.
		Activity trucks = TestSupport.startTab(main, MainActivity.TRACKSLIST_ACTIVITY);
		Field interval = TrucksListActivity.class.getDeclaredField("refrushInterval");
		interval.setAccessible(true);
		assertEquals(300000L, interval.get(trucks));

		PreferenceActivity stop = open(settings, R.id.system_stop_time_setting, StopTimeSettingActivity.class);
		// The stop time is in minutes and is 1 on a fresh install. 0 is refused with its toast and
		// leaves 1, 10 is taken, and the overflowing value leaves 10.
		assertEquals("1分钟", summary(stop, StopTimeSettingActivity.KEY_SET_STOPTIME));
		enter(stop, StopTimeSettingActivity.KEY_SET_STOPTIME, "0");
		assertEquals("设置的时间不能小于1s", lastToast());
		assertEquals(1, StopTimeSettingActivity.getStopTime(stop));
		enter(stop, StopTimeSettingActivity.KEY_SET_STOPTIME, "10");
		assertEquals("10分钟", summary(stop, StopTimeSettingActivity.KEY_SET_STOPTIME));
		assertEquals(10, StopTimeSettingActivity.getStopTime(stop));
		enter(stop, StopTimeSettingActivity.KEY_SET_STOPTIME, "99999999999");
		assertEquals(10, StopTimeSettingActivity.getStopTime(stop));
	}

	/** Logs in by plate through the login screen, "save plate" left off; returns MainActivity's intent. */
	private static Intent loginByPlate(String password) {
		TestSupport.online(ConnectivityManager.TYPE_WIFI);
		LoginActivity login = TestSupport.start(LoginActivity.class, new Intent(TestSupport.app(), LoginActivity.class));
		login.findViewById(R.id.loginType_cph).performClick();
		((EditText) login.findViewById(R.id.cph)).setText("沪A81603");
		((EditText) login.findViewById(R.id.cph_psw)).setText(password);
		login.findViewById(R.id.login).performClick();
		Intent intent;
		// Intents for other screens started along the way are skipped until MainActivity's
		// arrives; nextStarted fails the test after 15 s if none comes.
		while (!MainActivity.class.getName().equals((intent = nextStarted()).getComponent().getClassName())) {
		}
		return intent;
	}

	@Test
	public void changePasswordAfterPlateLogin() {
		// Tab 4 of a plate login's MainActivity shows the change-password row that name logins
		// hide.
		Activity settings = TestSupport.startTab(TestSupport.start(MainActivity.class, loginByPlate("666666")), 4);
		Activity change = open(settings, R.id.system_setting_change_password, ChangePasswordActivity.class);
		int[] fields = { R.id.old_password, R.id.new_password, R.id.comfirm_password };
		// Five tries in order: a blank old password, a mismatched confirmation, a confirmation
		// differing only by a trailing space, a wrong old password, and a password with &, +,
		// space and %, which URL encoding would alter.
		String[][] tries = { { " ", "1", "1" }, { "666666", "1", "2" }, { "666666", "1 ", "1" },
				{ "000000", "666666", "666666" }, { "666666", "6&6+6 6%", "6&6+6 6%" } };
		String[] toasts = { "密码不能为空", "两次输入密码不一致", "两次输入密码不一致", "原密码错误，密码未修改", "密码修改成功" };
		for (int t = 0; t < tries.length; t++) {
			for (int f = 0; f < fields.length; f++) {
				((EditText) change.findViewById(fields[f])).setText(tries[t][f]);
			}
			// Reset because tries 2 and 3 share a toast; without it the third wait would pass on
			// the second try's toast.
			ShadowToast.reset();
			change.findViewById(R.id.change_psw_bt).performClick();
			waitForToast(toasts[t]);
			assertEquals(t == tries.length - 1, change.isFinishing());
		}
		// the new password, reserved characters and all, logs in; no password is in a URL
		loginByPlate("6&6+6 6%");
		// Every entry of FleetServer.queries is checked for psw= and password=, and the entry
		// itself serves as the failure message.
		for (String query : FleetServer.queries) {
			assertFalse(query, query.contains("psw=") || query.contains("password="));
		}
	}

	@Test
	public void feedback() {
		Activity settings = TestSupport.startTab(TestSupport.login("fleet1", "123456"), 4);
		Activity feedback = open(settings, R.id.system_setting_user_feed_back, FeedBackOfUserActivity.class);
		EditText text = (EditText) feedback.findViewById(R.id.your_feed_back);
		TextView counter = (TextView) feedback.findViewById(R.id.suggestion_expire_text_num);
		// 201 characters go in but the counter stops at 200/200, so the field holds at most 200.
		text.setText(new String(new char[201]).replace('\0', '好'));
		assertEquals("200/200", counter.getText().toString());
		text.setText("  ");
		feedback.findViewById(R.id.feed_back_bt).performClick();
		assertEquals(feedback.getString(R.string.user_feed_back_cannot_be_null), lastToast());
		text.setText("定位很准");
		assertEquals("4/200", counter.getText().toString());
		feedback.findViewById(R.id.feed_back_bt).performClick();
		waitForToast(feedback.getString(R.string.feed_back_success));
		// The sent text reaches FleetServer.advice followed by a tab, and the screen finishes
		// after the success toast.
		assertTrue(FleetServer.advice.contains("定位很准\t"));
		assertTrue(feedback.isFinishing());
	}
}
