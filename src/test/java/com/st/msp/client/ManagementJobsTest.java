/*
 * Robolectric tests that drive the management tab, the truck search, the fleet list with its
 * per-truck row actions, and the mileage screen by clicking their views. They check which screen
 * each click starts, the extras it carries, and the toasts, dialogs and list contents that follow.
 * The helpers read tab intents from MainActivity's TabHost and build list rows through the
 * adapter. whileServerDown sends the connection classes to an unreachable port so that failure
 * paths can be run. Tests share the static state in MapViewCommonFunction, such as
 * monitoredTruckList and GpsObject, so an @After hook calls doDestroy between tests.
 */
package com.st.msp.client;

import static com.st.msp.client.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.record.GoodsResourceLineRecord;
import com.st.msp.client.conn.ConnConfigure;
import com.st.msp.client.conn.TextConn;
import com.st.msp.client.conn.TruckMileageConn;
import com.st.msp.client.conn.WeatherInfoConn;
import com.st.msp.client.view.TruckListView;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.ManagementActivity;
import com.st.msp.client.viewcontroller.SearchActivity;
import com.st.msp.client.viewcontroller.TruckMileageActivity;
import com.st.msp.client.viewcontroller.TrucksListActivity;
import com.st.msp.client.viewcontroller.map.TruckHistoryPathActivity;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagementJobsTest {

	/**
	 * Each login fills MapViewCommonFunction's static truck list. Without this hook, counts such
	 * as 19 monitored trucks would carry over into the next test.
	 */
	@After
	public void forgetMonitoredTrucks() {
		MapViewCommonFunction.doDestroy();
	}

	/**
	 * Fails unless the next started intent targets the given class. The intent is returned so that
	 * callers can also read its extras or pass it to start.
	 */
	private static Intent started(Class<?> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Tabs are tagged with their index as a string, so index 1 looks up the spec tagged "1". The
	 * intent is returned instead of a running activity, so callers can build the activity
	 * themselves and keep its controller.
	 */
	private static Intent tabIntent(MainActivity main, int index) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		return shadowOf(shadowOf(tabHost).getSpecByTag(String.valueOf(index))).getContentAsIntent();
	}

	/**
	 * R.id.parent holds one child per menu or search row, and the tests address rows by position
	 * in it.
	 */
	private static ViewGroup rows(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.parent);
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_name)).getText().toString();
	}

	/** Presses Back and checks that it opens the home tab. */
	private static void backGoesHome(Activity activity) {
		// onKeyDown must report the key as consumed. The -1 default makes a missing "index" extra
		// fail instead of matching 2.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, started(MainActivity.class).getIntExtra("index", -1));
	}

	/** Runs the action with the mileage, weather and text requests pointed at a closed port. */
	private static void whileServerDown(Runnable action) {
		// The base name is saved first so that the finally block can put it back even if the
		// action throws.
		String base = ConnConfigure.COMMON_SERVICE_NAME;
		ConnConfigure.COMMON_SERVICE_NAME = "http://m.fleet-service.example:1/msp/tc.mbo";
		try {
			// setMyUrl is called on each connection class after the base name changes, and again
			// after it is restored. Only the three classes re-read here see the unreachable port.
			TruckMileageConn.setMyUrl();
			WeatherInfoConn.setMyUrl();
			TextConn.setMyUrl();
			action.run();
		} finally {
			ConnConfigure.COMMON_SERVICE_NAME = base;
			TruckMileageConn.setMyUrl();
			WeatherInfoConn.setMyUrl();
			TextConn.setMyUrl();
		}
	}

	/** The fleet list as tab 1 after its first load. */
	private static ActivityController<TrucksListActivity> fleetList() {
		MainActivity main = login("fleet1", "123456");
		ActivityController<TrucksListActivity> controller = Robolectric.buildActivity(TrucksListActivity.class, tabIntent(main, 1)).setup();
		// setup() can return before the first load has finished. The loop waits until the progress
		// view is hidden, so callers always see the loaded rows.
		waitFor(() -> controller.get().findViewById(R.id.common_progress).getVisibility() == View.GONE);
		return controller;
	}

	private static View row(TrucksListActivity list, int position) {
		TruckListView view = (TruckListView) list.findViewById(R.id.track_list);
		// A passing null convertView builds a fresh row from the adapter's current data, so
		// assertions show what the adapter keeps and not a recycled on-screen view.
		return view.getAdapter().getView(position, null, view);
	}

	@Test
	public void managementMenuRowsOpenTheirScreens() {
		ManagementActivity menu = (ManagementActivity) startTab(login("fleet1", "123456"), 0);
		// The fleet login gets four menu rows and the third is hidden. The office login below gets
		// three.
		assertEquals(4, rows(menu).getChildCount());
		assertEquals(View.GONE, rows(menu).getChildAt(2).getVisibility());
		rows(menu).getChildAt(0).performClick();
		started(SearchActivity.class);
		rows(menu).getChildAt(1).performClick();
		// For the fleet login, the history row passes all 19 trucks as "trackList". For the office
		// login it starts the screen with no extras at all.
		assertEquals(19, started(TruckHistoryPathActivity.class).getParcelableArrayListExtra("trackList").size());
		menu.findViewById(R.id.truckMileage).performClick();
		assertEquals(19, started(TruckMileageActivity.class).getParcelableArrayListExtra("trackList").size());
		backGoesHome(menu);

		menu = (ManagementActivity) startTab(login("office1", "888888"), 0);
		assertEquals(3, rows(menu).getChildCount());
		rows(menu).getChildAt(1).performClick();
		assertNull(started(TruckHistoryPathActivity.class).getExtras());
	}

	@Test
	public void searchOpensTheQueryListWhichLoadsMorePages() {
		ManagementActivity menu = (ManagementActivity) startTab(login("office1", "888888"), 0);
		rows(menu).getChildAt(0).performClick();
		SearchActivity search = start(SearchActivity.class, started(SearchActivity.class));
		View byName = rows(search).getChildAt(0), byPlate = rows(search).getChildAt(1);
		View nameInput = byName.findViewById(R.id.search_only_input_and_a_excute_button);
		// The by-name section starts collapsed and the by-plate section starts open. Both the open
		// button and the title bar toggle the section.
		assertEquals(View.GONE, nameInput.getVisibility());
		assertEquals(View.VISIBLE, byPlate.findViewById(R.id.search_only_input_and_a_excute_button).getVisibility());
		byName.findViewById(R.id.open).performClick();
		assertEquals(View.VISIBLE, nameInput.getVisibility());
		byName.findViewById(R.id.title_bar).performClick();
		assertEquals(View.GONE, nameInput.getVisibility());

		byPlate.findViewById(R.id.execute).performClick();
		// An empty condition is rejected with a toast before any request is sent.
		assertEquals("查询条件不能为空", lastToast());
		((EditText) byPlate.findViewById(R.id.search_condition)).setText("沪X");
		byPlate.findViewById(R.id.execute).performClick();
		waitForToast("没有查询到相关数据");

		((EditText) byName.findViewById(R.id.search_condition)).setText("张国强");
		byName.findViewById(R.id.execute).performClick();
		TrucksListActivity list = start(TrucksListActivity.class, started(TrucksListActivity.class));
		assertEquals("车辆查询结果", title(list));
		TruckListView trucks = (TruckListView) list.findViewById(R.id.track_list);
		// The footer is subtracted because it is the loading row and not a truck, so the first
		// page holds 15 trucks.
		assertEquals(15, trucks.getCount() - trucks.getFooterViewsCount());
		ShadowToast.reset();
		trucks.setSelection(14); // to the end: the next page, then an empty one while the end stays in view
		waitFor(() -> trucks.getCount() - trucks.getFooterViewsCount() == 19);
		trucks.setSelection(18);
		waitForToast("没有查询到相关数据");
		// getCount is used here without subtracting the footer. Being equal to 19 means the footer
		// was removed once the empty page came back.
		assertEquals(19, trucks.getCount());
	}

	@Test
	public void fleetListLoadsRefreshesAndOpensAll() throws Exception {
		// An interval of "1" makes the list reload on a timer every second. Each reload adds a
		// toast, which the test counts.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("fleet_info_refrush_interval", "1").commit();
		ShadowToast.reset();
		ActivityController<TrucksListActivity> controller = fleetList();
		TrucksListActivity list = controller.get();
		assertEquals("开始刷新车辆信息…", ShadowToast.getTextOfLatestToast());
		assertEquals("车辆列表", title(list));
		TruckListView trucks = (TruckListView) list.findViewById(R.id.track_list);
		assertEquals(19, trucks.getCount());
		assertEquals(19, MapViewCommonFunction.monitoredTruckList.size());
		int loads = ShadowToast.shownToastCount();
		waitFor(() -> ShadowToast.shownToastCount() > loads); // the timer's reload, a second on
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("fleet_info_refrush_interval", "0").commit();
		// The pause and resume let the list pick up the new "0" interval. After that, no timed
		// reload may add a toast.
		controller.pause().resume();
		waitFor(() -> list.findViewById(R.id.common_progress).getVisibility() == View.GONE);
		int stopped = ShadowToast.shownToastCount();
		Thread.sleep(1500);
		// Sleeping for 1.5 seconds and then draining with an always-true wait lets any pending
		// timer task run before the count is compared.
		waitFor(() -> true);
		assertEquals(stopped, ShadowToast.shownToastCount());

		list.findViewById(R.id.refrush_all).performClick();
		waitForToast("刷新成功");
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.detail_info_view).getVisibility());
		// open_all toggles every row. The first click expands all rows, including those collapsed
		// after the refresh, and the second click collapses them again.
		list.findViewById(R.id.open_all).performClick();
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.detail_info_view).getVisibility());
		list.findViewById(R.id.open_all).performClick();
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.detail_info_view).getVisibility());
		backGoesHome(list);
	}

	@Test
	public void truckRowOpensShowsStateRefreshesAndMonitors() {
		TrucksListActivity list = fleetList().get();
		View row = row(list, 0);
		View detail = row.findViewById(R.id.detail_info_view);
		// Row 0 starts expanded. Collapsing it through the view shows up in a freshly built row
		// too, so the expanded state is kept with the adapter's data.
		assertEquals(View.VISIBLE, detail.getVisibility());
		row.findViewById(R.id.open).performClick();
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.detail_info_view).getVisibility());
		row.findViewById(R.id.title_bar).performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());

		// The left compound drawable of the title shows the state: moving online, parked online,
		// or offline, shown here for rows 0, 1 and 4.
		assertEquals(R.drawable.truck_state_online_onstreet, icon(row));
		assertEquals(R.drawable.truck_state_online_parking, icon(row(list, 1)));
		assertEquals(R.drawable.truck_state_offline, icon(row(list, 4)));

		TextView description = (TextView) row.findViewById(R.id.detail_info_description);
		// The description is cleared first, so the text checked after the refresh can only have
		// come from the refreshed data.
		description.setText("");
		row.findViewById(R.id.refrush).performClick();
		assertEquals("刷新车辆信息：（沪A12345）", lastToast());
		waitForToast("刷新车辆信息成功：沪A12345");
		assertTrue(description.getText().toString().startsWith("车辆位置：上海市浦东新区张杨路\n时间："));
		TruckListView trucks = (TruckListView) list.findViewById(R.id.track_list);
		String second = "刷新车辆信息成功：" + ((TextView) row(list, 1).findViewById(R.id.title_name)).getText();
		row(list, 1).findViewById(R.id.refrush).performClick();
		List<TruckInfo> first = new ArrayList<TruckInfo>(MapViewCommonFunction.monitoredTruckList.subList(0, 1));
		// The copy holds only truck 0, while monitoredTruckList keeps all 19. The row 1 refresh
		// still has to toast its success and leave the shrunken list at one item.
		trucks.setDataAndnotifyDataSetChanged(first); // the list shrinks while the refresh runs
		waitForToast(second);
		assertEquals(1, trucks.getCount());

		CheckBox select = (CheckBox) row.findViewById(R.id.select);
		assertTrue(select.isChecked());
		select.setChecked(false);
		// Unchecking a row removes its truck from monitoredTruckList, going from 19 to 18.
		// Checking it again appends the truck at the end, at index 18, not back at position 0.
		assertEquals(18, MapViewCommonFunction.monitoredTruckList.size());
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.select)).isChecked());
		select.setChecked(true);
		assertEquals("沪A12345", MapViewCommonFunction.monitoredTruckList.get(18).getLicensePlateNumber());
	}

	private static int icon(View row) {
		// The first compound drawable is the left-hand one. Its resource id identifies which state
		// icon the row shows.
		return shadowOf(((TextView) row.findViewById(R.id.title_name)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static String dialogText() {
		// The weather dialog's view is a plain TextView, so its text is the whole message.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	@Test
	public void truckRowWeatherAndShowInMap() {
		TrucksListActivity list = fleetList().get();
		View row = row(list, 0);
		ShadowAlertDialog.reset();
		row.findViewById(R.id.weatherInfo).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("  现在上海的天气是：多云。今日最高：15℃，最低：8℃。", dialogText());
		ShadowAlertDialog.reset();
		whileServerDown(() -> {
			row.findViewById(R.id.weatherInfo).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		});
		// With the server down, the dialog combines the network failure text with the no-weather
		// text.
		assertEquals("  网络连接失败，请检查网络对不起，暂时查询不到当地天气，请稍后再试", dialogText());

		row.findViewById(R.id.show_in_map).performClick();
		Intent toMap = started(MainActivity.class);
		assertEquals(3, toMap.getIntExtra("index", -1));
		// REORDER_TO_FRONT brings the existing MainActivity forward instead of stacking a new one.
		// The focused truck is handed over through the static GpsObject and the gpsObjectIsChanged
		// flag.
		assertTrue((toMap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertEquals("沪A12345", ((TruckInfo) MapViewCommonFunction.GpsObject).getLicensePlateNumber());
		assertTrue(MapViewCommonFunction.gpsObjectIsChanged);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivity.runningObject.getIntent()).setup();
		// Delivering the intent as a new intent to a running MainActivity must switch it to tab 3,
		// the map.
		main.newIntent(toMap);
		assertEquals(3, ((TabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab());
		MapViewCommonFunction.backClick(list);
		// backClick from the list returns to tab 1, the list's own tab, not to the home tab.
		assertEquals(1, started(MainActivity.class).getIntExtra("index", -1));
	}

	@Test
	public void goodsRowClosesItsProgressWhenTheTextFails() {
		ManagementActivity menu = (ManagementActivity) startTab(login("fleet1", "123456"), 0);
		// Both values of the flag are stored through GoodsResourceLineRecord before the click.
		// Either way, the progress dialog must close once the text request fails.
		for (boolean dontRemind : new boolean[] { false, true }) {
			new GoodsResourceLineRecord(menu).setNpoFlag(dontRemind);
			whileServerDown(() -> {
				rows(menu).getChildAt(2).performClick();
				waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			});
		}
	}

	@Test
	public void menuStopsTheSensorWhenDestroyed() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before the menu is built, because the menu registers its
		// listener during setup.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		ActivityController<ManagementActivity> menu = Robolectric.buildActivity(ManagementActivity.class,
				tabIntent(login("fleet1", "123456"), 0)).setup();
		assertTrue(shadowOf(sensors).hasListener(menu.get()));
		menu.destroy();
		// The same activity instance must be unregistered after destroy, or the sensor would keep
		// calling into a dead screen.
		assertFalse(shadowOf(sensors).hasListener(menu.get()));
	}

	@Test
	public void mileageShowsTodayOrNoneForEachPlate() {
		ManagementActivity menu = (ManagementActivity) startTab(login("fleet1", "123456"), 0);
		menu.findViewById(R.id.truckMileage).performClick();
		TruckMileageActivity mileage = start(TruckMileageActivity.class, started(TruckMileageActivity.class));
		Spinner plates = (Spinner) mileage.findViewById(R.id.truckListSpinner);
		TextView detail = (TextView) mileage.findViewById(R.id.detail_mileage);
		// The spinner lists the 19 fleet plates, and the first plate is queried as soon as the
		// screen opens.
		assertEquals(19, plates.getCount());
		assertEquals("沪A12345", plates.getItemAtPosition(0));
		waitFor(() -> detail.getText().length() > 0);
		// The query covers today from 00:00:00 to 23:59:59, so the expected text is built from
		// today's date and not from fixed values.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today + " 00:00:00\n" + today + " 23:59:59\n10.85公里\n50.0公里/小时\n1.08小时\n10.0公里/小时\n",
				detail.getText().toString());
		plates.setSelection(1);
		waitFor(() -> "暂时该车牌号货车的里程信息".equals(detail.getText().toString()));
		// each selection may be reported twice, so plate 1's second answer can land after plate 2's
		List<String> shown = new ArrayList<>();
		detail.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// Only the failure message is looked for, and among all the texts shown, so a late answer
		// for plate 1 that replaces it does not make the test fail.
		whileServerDown(() -> {
			plates.setSelection(2);
			waitFor(() -> shown.contains("网络连接失败，请检查网络"));
		});
	}
}
