/*
 * Robolectric tests for the map tabs: the fleet truck map with its markers, info window, zoom
 * limits, centring, refresh and selection popups, a failed fleet load, the office plate search,
 * the timed map refresh, the surroundings search, the track map under a simulated GPS fix, quick
 * pause and resume, and Back navigation. Helpers take popups from the application shadow, find
 * markers through MapProbe by their extra-info bundle, and treat the MapView's last child as the
 * info window. Truck data lives in MapViewCommonFunction's static monitoredTruckList and
 * GpsObject. The tests tamper with a truck's speed and wait for a reload to restore it, which is
 * how they detect refreshes.
 */
package com.st.msp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.TrucksListActivity;
import com.st.msp.client.viewcontroller.map.IMapActivity;
import com.st.msp.client.viewcontroller.map.TruckPositionInBaiduMapActivity;
import com.st.msp.client.viewcontroller.track.BaiduLocation;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;
import com.st.msp.client.viewcontroller.track.TrackTruckPositionInBaiduMapActivity;
import com.st.msp.server.FleetServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Issue 11: the truck map, the refresh interval, the surroundings, the track map and Back. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	static PopupWindow popup() {
		// Returns the most recently shown popup, or null before any has been shown. The later
		// helpers assume it is the one just opened.
		return shadowOf(TestSupport.app()).getLatestPopupWindow();
	}

	static CheckBox selectAll() {
		// Only meaningful when the latest popup is a truck-selection popup, since the checkbox is
		// looked up in its content.
		return (CheckBox) popup().getContentView().findViewById(R.id.select_all_truck);
	}

	/** Clicks row i of the truck list in the latest popup. */
	static void pick(int i) {
		ListView list = (ListView) popup().getContentView().findViewById(R.id.truck_list_view);
		// Robolectric does not lay out the list by itself, so items must be populated before a
		// position can be clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The info window the map shows (the MapView's last child). */
	static View window(MapView view) {
		// Relies on the info window being added last. Any child added after it would be returned
		// in its place.
		return view.getChildAt(view.getChildCount() - 1);
	}

	/** The marker of monitored truck i, or of the nearest place found (i < 0). */
	static Marker marker(MapView view, int i) {
		for (Marker m : MapProbe.markers(view)) {
			// Truck markers carry a "point" equal to their index in monitoredTruckList, and place
			// markers carry an "index" key. The first match is returned, and null when nothing
			// matches yet, which lets callers poll with waitFor.
			if (i < 0 ? m.getExtraInfo().containsKey("index") : m.getExtraInfo().getInt("point", -1) == i) {
				return m;
			}
		}
		return null;
	}

	/** Picks kind k of the surroundings menu. */
	static void around(Activity map, int k) {
		map.findViewById(R.id.show_around_menu).performClick();
		// The surroundings popup's content view is itself the grid, and k is the position of the
		// item clicked.
		GridView grid = (GridView) popup().getContentView();
		shadowOf(grid).populateItems();
		shadowOf(grid).performItemClick(k);
	}

	/** Like TestSupport.startTab, but gives the controller, to pause and resume the tab. */
	static <T extends Activity> ActivityController<T> tab(MainActivity main, int index, Class<T> type) {
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(String.valueOf(index))).getContentAsIntent();
		// setup() creates, starts and resumes the activity, so the returned controller can go
		// straight on to pause and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	static MapView fleetMap(Activity map) {
		MapView view = ((IMapActivity) map).getMapView();
		// The fleet login has 19 trucks, so the map counts as loaded only once all 19 markers are
		// drawn.
		TestSupport.waitFor(() -> MapProbe.markers(view).size() == 19);
		return view;
	}

	@Test
	public void fleetOwnerTruckMap() {
		Activity map = TestSupport.startTab(TestSupport.login("fleet1", "123456"), 3);
		// The loading toast appears at once, before any marker is drawn.
		assertEquals(map.getString(R.string.loading_your_fleet_info), TestSupport.lastToast());
		MapView view = fleetMap(map);
		List<TruckInfo> trucks = MapViewCommonFunction.monitoredTruckList;
		assertEquals(19, trucks.size());
		assertEquals("沪A12345", text(map.findViewById(R.id.map_view_parent), R.id.show_truck_list));
		// Each icon carries its state image and a rotation. Truck 0 is drawn online at 90 degrees
		// and truck 4 offline at 270 degrees.
		assertTrue(MapProbe.icon(marker(view, 0)).matches(".*/truck_state_in_map_online .*rotate 90.0.*"));
		assertTrue(MapProbe.icon(marker(view, 4)).matches(".*/truck_state_in_map_offline .*rotate 270.0.*"));
		assertEquals(31.259, view.getMap().getMapStatus().target.latitude, 1e-4);
		// The first view is fitted to take in every truck, so the zoom stays below 9 and the
		// centre sits at latitude 31.259.
		assertTrue(view.getMap().getMapStatus().zoom < 9); // Hangzhou's trucks too
		View window = window(view), desc = window.findViewById(R.id.description);
		assertEquals("沪A12345", text(window, R.id.title));
		assertEquals("时间：" + trucks.get(0).getTime() + "\n速度：" + trucks.get(0).getSpeed(), text(window, R.id.description));
		// The description starts hidden, and each click on the window toggles it.
		assertEquals(View.GONE, desc.getVisibility());
		window.performClick();
		assertEquals(View.VISIBLE, desc.getVisibility());
		window.performClick();
		assertEquals(View.GONE, desc.getVisibility());
		map.findViewById(R.id.show_truck_list).performClick();
		pick(1);
		// Picking a plate closes the popup, makes that truck the GpsObject and moves the info
		// window to it.
		assertFalse(popup().isShowing());
		assertEquals("沪A23456", ((TruckInfo) MapViewCommonFunction.GpsObject).getLicensePlateNumber());
		assertEquals("沪A23456", text(window(view), R.id.title));
		MapProbe.tap(view, marker(view, 2));
		assertEquals("沪A31072", text(window(view), R.id.title));
		for (int i = 0; i < 20; i++) {
			map.findViewById(R.id.zoom_in).performClick();
		}
		assertEquals("已是最大！", TestSupport.lastToast());
		for (int i = 0; i < 20; i++) {
			map.findViewById(R.id.zoom_out).performClick();
		}
		assertEquals("已是最小！", TestSupport.lastToast());
		// Twenty clicks each way are more than enough to reach both limits, and the lower limit
		// proves to be zoom 3.
		assertEquals(3, view.getMap().getMapStatus().zoom, 0);
		view.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30, 120)));
		map.findViewById(R.id.show_in_center).performClick();
		// After the map is moved to (30, 120), the centre button brings it back to latitude
		// 31.2105.
		assertEquals(31.2105, view.getMap().getMapStatus().target.latitude, 1e-4);
		String speed = trucks.get(4).getSpeed();
		// The speed is corrupted so that only a reload from the server can bring the original
		// value back.
		trucks.get(4).setSpeed("x");
		map.findViewById(R.id.refresh_truck_position).performClick();
		assertEquals("正在刷新车辆位置", TestSupport.lastToast());
		TestSupport.waitFor(() -> speed.equals(trucks.get(4).getSpeed()));
		map.findViewById(R.id.selected_truck_list).performClick();
		selectAll().setChecked(false);
		// Unchecking select-all in the selected-trucks popup removes every marker.
		assertEquals(0, MapProbe.markers(view).size());
		map.findViewById(R.id.show_truck_list).performClick();
		selectAll().setChecked(false);
		selectAll().setChecked(true);
		assertEquals(19, MapProbe.markers(view).size());
		assertEquals(View.VISIBLE, window(view).getVisibility()); // the plate list's focus, after the cleared one
	}

	@Test
	public void fleetLoadFails() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		// The session cookie is replaced before the tab starts, so the first fleet request meets
		// an expired session.
		Constants.Cookie = "JSESSIONID=0";
		Activity map = TestSupport.startTab(main, 3);
		TestSupport.waitForToast("会话已过期，请重新登录");
		// After the failure the plate button stays hidden and no marker is drawn.
		assertEquals(View.GONE, map.findViewById(R.id.show_truck_list).getVisibility());
		assertEquals(0, MapProbe.markers(((IMapActivity) map).getMapView()).size());
	}

	@Test
	public void officeUserPlateSearch() {
		Activity map = TestSupport.startTab(TestSupport.login("office1", "888888"), 3);
		MapView view = ((IMapActivity) map).getMapView();
		EditText box = (EditText) map.findViewById(R.id.search_condition);
		View go = map.findViewById(R.id.execute);
		go.performClick();
		assertEquals(map.getString(R.string.query_condition_cannot_be_null), TestSupport.lastToast());
		box.setText("沪Z");
		go.performClick();
		TestSupport.waitForToast(map.getString(R.string.result_list_is_zero));
		box.setText("沪A");
		go.performClick();
		TestSupport.waitFor(() -> popup() != null && popup().isShowing());
		CheckBox all = selectAll();
		all.setChecked(true);
		// The "沪A" search matches 17 trucks, and checking select-all puts them all on the map.
		assertEquals(17, MapProbe.markers(view).size());
		// no truck focused: the surroundings of the map's centre
		view.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(31.2385, 121.4790)));
		// Kind 1 is searched around the map centre set just before, because no truck is focused
		// yet.
		around(map, 1);
		TestSupport.waitFor(() -> marker(view, -1) != null);
		MapProbe.tap(view, marker(view, -1));
		assertEquals("名称：南京东路地下停车场", text(window(view), R.id.title));
		MapProbe.tap(view, marker(view, 0)); // no truck focused yet
		assertEquals(MapViewCommonFunction.monitoredTruckList.get(0).getLicensePlateNumber(), text(window(view), R.id.title));
		// Clearing and restoring the selection drops the focused truck. Tapping marker 0
		// afterwards must still bring up a visible window.
		all.setChecked(false); // the focus goes with the trucks
		all.setChecked(true);
		MapProbe.tap(view, marker(view, 0));
		assertEquals(View.VISIBLE, window(view).getVisibility());
	}

	@Test
	public void mapRefreshInterval() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		// The interval is set before the tab is built, so the map's timer starts with a period of
		// one second.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("map_refrush_interval", "1").commit();
		ActivityController<TruckPositionInBaiduMapActivity> map = tab(main, 3, TruckPositionInBaiduMapActivity.class);
		fleetMap(map.get());
		TruckInfo truck = MapViewCommonFunction.monitoredTruckList.get(3);
		String speed = truck.getSpeed();
		// Two rounds of corruption and restoration show the reload repeats and does not run just
		// once.
		for (int i = 0; i < 2; i++) {
			truck.setSpeed("x");
			TestSupport.waitFor(() -> speed.equals(truck.getSpeed()));
		}
		map.pause();
	}

	@Test
	public void surroundings() {
		Activity map = TestSupport.startTab(TestSupport.login("fleet1", "123456"), 3);
		MapView view = fleetMap(map);
		// Kind 3 searches around the focused truck, which is 沪A12345 since nothing else has been
		// picked.
		around(map, 3);
		assertEquals("开始查找周边加油站", TestSupport.lastToast());
		TestSupport.waitFor(() -> MapProbe.markers(view).size() == 21); // 2 within 4 km of 沪A12345
		MapProbe.tap(view, marker(view, -1));
		View poi = window(view);
		assertEquals("名称：张杨路加油站", text(poi, R.id.title));
		assertEquals("地址：上海市浦东新区张杨路1208号\n电话：021-58301201", text(poi, R.id.description));
		poi.performClick();
		TestSupport.waitForToast("成功，查看详情页面");
		// Focusing a truck in Hangzhou moves the centre of the next search, so kind 5 finds
		// nothing there.
		MapProbe.tap(view, marker(view, 18)); // in Hangzhou
		around(map, 5);
		TestSupport.waitForToast("抱歉，未找到结果");
		MapProbe.tap(view, marker(view, 0));
		around(map, 4);
		TestSupport.waitFor(() -> marker(view, -1) != null);
		MapProbe.tap(view, marker(view, -1));
		assertEquals("名称：申城银行张杨路支行", text(window(view), R.id.title));
		assertTrue(window(view).isShown()); // the POI window again after a search
		// The server-side record must contain the gas-station keyword followed by a tab.
		TestSupport.waitFor(() -> FleetServer.surroundings.contains("加油站\t"));
	}

	@Test
	public void trackMap() throws Exception {
		Field single = BaiduLocation.class.getDeclaredField("singleTon"); // bound to an earlier test's app
		single.setAccessible(true);
		single.set(null, null);
		MainActivity main = TestSupport.login("office1", "888888");
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// Enabling GPS makes the location code choose GPS, which its first toast announces.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<TrackTruckPositionInBaiduMapActivity> c = tab(main, 4, TrackTruckPositionInBaiduMapActivity.class);
		Activity track = c.get();
		MapView view = ((IMapActivity) track).getMapView();
		assertEquals("开始使用GPS进行定位", TestSupport.lastToast());
		// Before any fix, the map's own position is NaN.
		assertTrue(Double.isNaN(MapProbe.myLatitude(view)));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.47);
		shadowOf(lm).simulateLocation(here);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the next try
		assertEquals(31.25, MapProbe.myLatitude(view), 0);
		// The fix sets both the map's own position and the map centre.
		assertEquals(31.25, view.getMap().getMapStatus().target.latitude, 0);
		float zoom = view.getMap().getMapStatus().zoom;
		((EditText) track.findViewById(R.id.search_condition)).setText("沪B");
		track.findViewById(R.id.execute).performClick();
		TestSupport.waitFor(() -> popup() != null && popup().isShowing());
		selectAll().setChecked(true);
		assertEquals(3, MapProbe.markers(view).size());
		c.pause().resume();
		// Resuming after trucks are shown fits the zoom to them once, while the centre stays on
		// the GPS fix.
		TestSupport.waitFor(() -> view.getMap().getMapStatus().zoom != zoom);
		assertEquals(31.25, view.getMap().getMapStatus().target.latitude, 1e-6);
		track.findViewById(R.id.zoom_in).performClick();
		float zoomed = view.getMap().getMapStatus().zoom;
		c.pause().resume();
		TestSupport.waitFor(() -> true);
		assertEquals(zoomed, view.getMap().getMapStatus().zoom, 0); // fitted once only
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, view.getVisibility()); // resumed within 300 ms of the pause
		// Tearing the activity down completely and then idling lets the message posted by pause
		// run after onDestroy, which must not throw.
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the pause's message after onDestroy
	}

	@Test
	public void officeTruckMapQuickPause() {
		ActivityController<TruckPositionInBaiduMapActivity> c = tab(TestSupport.login("office1", "888888"), 3, TruckPositionInBaiduMapActivity.class);
		// Resuming straight after a pause must not leave the map hidden once the delay has passed.
		c.pause().resume();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, c.get().getMapView().getVisibility());
	}

	@Test
	public void backFromMap() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		Activity map = TestSupport.startTab(main, 3);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no truck handed over, Back goes to the home tab, index 2.
		map.dispatchKeyEvent(back);
		assertEquals(2, TestSupport.nextStarted().getIntExtra("index", -1));
		MapViewCommonFunction.setGpsObjectAndComeInThisInterface(main, new TruckInfo(), 1);
		assertEquals(3, TestSupport.nextStarted().getIntExtra("index", -1));
		// Back returns once to the source index given with the truck, here 1. The next Back goes
		// home again.
		map.dispatchKeyEvent(back);
		assertEquals(1, TestSupport.nextStarted().getIntExtra("index", -1));
		map.dispatchKeyEvent(back);
		assertEquals(2, TestSupport.nextStarted().getIntExtra("index", -1));
		// A source of -1 makes Back start TrucksListActivity itself. The intent started by this
		// call is discarded first.
		MapViewCommonFunction.setGpsObjectAndComeInThisInterface(main, new TruckInfo(), -1);
		TestSupport.nextStarted();
		map.dispatchKeyEvent(back);
		assertEquals(TrucksListActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
	}
}
