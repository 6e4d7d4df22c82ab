/*
 * Replays a truck's recorded path on TruckHistoryPathActivity, which is reached from the history
 * row of the management tab. open logs in and starts the screen, pick sets a time through the
 * field's date-time dialog, query presses search and waits for the result toast, and later
 * advances the main looper in 10 ms steps so that timed playback steps run. One test plays back
 * the default period for a fleet owner and checks the drawn segments, markers, pause, stop, panel
 * and zoom limits. The other has an office user type a plate and checks the period rules and the
 * stop_time preference.
 */
package com.st.msp.client;

import static com.baidu.mapapi.map.MapProbe.lineWidths;
import static com.baidu.mapapi.map.MapProbe.markers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapView;
import com.st.msp.client.viewcontroller.map.TruckHistoryPathActivity;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryPlaybackJobTest {

	/** Opens the history screen from the history row of the management tab. */
	static TruckHistoryPathActivity open(String user, String password) {
		Activity menu = TestSupport.startTab(TestSupport.login(user, password), 0);
		((LinearLayout) menu.findViewById(R.id.parent)).getChildAt(1).performClick();
		return TestSupport.start(TruckHistoryPathActivity.class, TestSupport.nextStarted());
	}

	/** Picks the time in the field's date-time dialog; returns the date it offered. */
	static String pick(Activity a, int field, int hour) {
		a.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker date = (DatePicker) d.findViewById(R.id.date_picker);
		TimePicker time = (TimePicker) d.findViewById(R.id.time_picker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// DatePicker months are zero-based, hence the +1 to build a LocalDate.
		return LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDayOfMonth()).toString();
	}

	static void query(Activity a, String toast) {
		a.findViewById(R.id.searchBtn).performClick();
		TestSupport.waitForToast(toast);
	}

	/** Runs the main looper for ms, 10 ms at a time (idleFor moves the clock before it runs the posts). */
	static void later(long ms) {
		// Runs in whole 10 ms steps, so 1290 ms means 129 steps and any remainder rounds up.
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void fleetOwnerReplaysTodaysPath() {
		TruckHistoryPathActivity a = open("fleet1", "123456");
		Spinner plates = (Spinner) a.findViewById(R.id.chooseLicenceSpinner);
		// fleet1 has 19 plates, and the first one is preselected.
		assertEquals(19, plates.getCount());
		assertEquals("沪A12345", plates.getSelectedItem());
		// The default period offered runs from yesterday to today.
		assertEquals(LocalDate.now().minusDays(1).toString(), pick(a, R.id.et_start_time, 10));
		assertEquals(LocalDate.now().toString(), pick(a, R.id.et_end_time, 10));
		((Spinner) a.findViewById(R.id.playVelocitySpinner)).setSelection(4);
		query(a, "获取收成功，得到数据  13"); // without the 3 points at speed 0

		MapView map = (MapView) a.findViewById(R.id.bmapView);
		a.findViewById(R.id.playTrace).performClick();
		// The product is 1 only when exactly one start and one end marker are drawn.
		assertEquals(1, markers(map, R.drawable.start_marker) * markers(map, R.drawable.end_marker));
		later(1000);
		assertEquals("速度：42.0公里/小时", ((TextView) a.findViewById(R.id.speedTV)).getText().toString());
		later(1290); // gear 5: 1300 ms a step
		// lineWidths gives one character per drawn segment, so after about 2.3 s one segment of
		// width 5 is drawn.
		assertEquals("5", lineWidths(map));
		later(9 * 1300 + 10);
		assertEquals("55555555255", lineWidths(map)); // 09:00 to 09:10 is 3.4 km
		assertEquals(1, markers(map, R.drawable.stop_car_marker)); // 08:30 to 08:50 within 60 m
		assertEquals(1, markers(map, 0)); // the truck, moved
		a.findViewById(R.id.suspendTrace).performClick();
		later(3000);
		// While paused no segments are added, so the count stays at 11 after 3 s.
		assertEquals(11, lineWidths(map).length());
		a.findViewById(R.id.playTrace).performClick(); // goes on with the one truck, start and end
		assertEquals(1, markers(map, 0) * markers(map, R.drawable.start_marker) * markers(map, R.drawable.end_marker));
		a.findViewById(R.id.stopTrace).performClick();
		// Stop removes every overlay from the map.
		assertEquals(0, MapProbe.count(map));

		a.findViewById(R.id.openPanelBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchPanel).getVisibility());
		a.findViewById(R.id.close_panel_btn).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.searchPanel).getVisibility());
		// Five zoom-ins reach the maximum and seventeen zoom-outs reach the minimum, each limit
		// shown by a toast.
		for (int i = 0; i < 5; i++) {
			a.findViewById(R.id.zoom_in).performClick();
		}
		assertEquals("已是最大！", TestSupport.lastToast());
		for (int i = 0; i < 17; i++) {
			a.findViewById(R.id.zoom_out).performClick();
		}
		assertEquals("已是最小！", TestSupport.lastToast());
	}

	@Test
	public void officeUserTypesPlatePeriodAndStopTimeRule() {
		// Sets the stop rule to 30 minutes before the screen reads it.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("stop_time", "30").commit();
		TruckHistoryPathActivity a = open("office1", "888888");
		// Searching with no times set is refused first.
		query(a, "请输入开始时间和结束时间");
		pick(a, R.id.et_start_time, 7);
		// 07:00 yesterday to 10:00 today spans 27 h, over the one-day limit.
		pick(a, R.id.et_end_time, 10);
		query(a, "目前只支持一天内查询记录");
		pick(a, R.id.et_start_time, 12); // 12:00 yesterday to 10:00 today is 22 h
		EditText plate = (EditText) a.findViewById(R.id.editLicence);
		plate.setText("沪Z00000");
		// An unknown plate is reported by name.
		query(a, "没有找到车辆沪Z00000");
		plate.setText("沪A23456"); // points yesterday 10:00-10:35 only
		query(a, "对不起，没有查询到相应数据");
		plate.setText("沪A12345");
		query(a, "获取收成功，得到数据  13");
		a.findViewById(R.id.playTrace).performClick();
		later(7000);
		assertEquals(0, markers((MapView) a.findViewById(R.id.bmapView), R.drawable.stop_car_marker)); // 20 min < 30
	}
}
