/*
 * Drives the equipment-check tab against FleetServer: log in, open the tab, type a device number,
 * press a button and wait for the result text. One test confirms a device as normal, then follows
 * the show-in-map request into the map tab and checks the marker, map centre and info window,
 * first on creation and again on resume with another device. The other covers the empty field, an
 * unknown number and re-check.
 */
package com.st.msp.client;

import static com.st.msp.client.TestSupport.lastToast;
import static com.st.msp.client.TestSupport.nextStarted;
import static com.st.msp.client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.Marker;
import com.st.msp.client.viewcontroller.EquipmentCheckActivity;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.map.TruckPositionInBaiduMapActivity;
import com.st.msp.server.FleetServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class EquipmentCheckJobTest {

	private MainActivity main;

	private Activity openCheck() {
		// The host is kept in main because the map tab is later started from this same host.
		main = TestSupport.login("office1", "888888");
		Activity check = TestSupport.startTab(main, MainActivity.EQUIPMENTCHECK_ACTIVITY);
		assertTrue(check instanceof EquipmentCheckActivity);
		return check;
	}

	private static String query(Activity check, String gpsNumber, int button) {
		((EditText) check.findViewById(R.id.search_condition)).setText(gpsNumber);
		TextView info = (TextView) check.findViewById(R.id.check_result_info);
		// Clearing the text first keeps the wait from matching the previous result; it ends only
		// when a text other than the querying message appears.
		info.setText("");
		check.findViewById(button).performClick();
		waitFor(() -> info.length() > 0 && !info.getText().toString().equals(check.getString(R.string.querying)));
		return info.getText().toString();
	}

	private static Object field(Object o, String name) {
		try {
			// Reads the marker's non-public icon and its bitmap; getDeclaredField sees only fields
			// declared on the object's own class.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The map shows one marker, the device's icon, at its centre, and the window with fix time and truck. */
	private static void assertShown(TruckPositionInBaiduMapActivity map, String gps, String truck) {
		BaiduMap baiduMap = map.getMapView().getMap();
		waitFor(() -> MapProbe.count(map.getMapView()) == 1);
		Marker marker = MapProbe.markers(map.getMapView()).get(0);
		Bitmap icon = ((BitmapDrawable) map.getResources().getDrawable(R.drawable.equipment_icon_in_map)).getBitmap();
		// The two Bitmaps are different objects, so sameAs compares their size and pixels.
		assertTrue(icon.sameAs((Bitmap) field(field(marker, "icon"), "bitmap")));
		// The map centre must equal the marker's position to within 1e-6 degrees.
		assertEquals(marker.getPosition().latitude, baiduMap.getMapStatus().target.latitude, 1e-6);
		assertEquals(marker.getPosition().longitude, baiduMap.getMapStatus().target.longitude, 1e-6);
		assertEquals(gps, ((TextView) map.getMapView().findViewById(R.id.title)).getText().toString());
		String window = ((TextView) map.getMapView().findViewById(R.id.description)).getText().toString();
		assertTrue(window, window.matches("定位时间：20.*\n绑定车辆：" + truck));
	}

	@Test
	public void checkConfirmAndShowDeviceInMap() {
		Activity check = openCheck();
		String info = query(check, "1390001001", R.id.execute);
		assertTrue(info, info.matches("设备号：1390001001\n定位时间：20.*\n定位位置：.+\n绑定车辆：沪A12345"));
		check.findViewById(R.id.equipment_normal).performClick();
		TestSupport.waitForToast(check.getString(R.string.updata_equipment_check_success));
		assertTrue(FleetServer.checkedDevices.contains("1390001001"));

		check.findViewById(R.id.show_in_map).performClick();
		// The check screen asks for MainActivity with the map tab index, not the map activity
		// itself, so the test starts tab 3 from the saved host.
		Intent toMap = nextStarted();
		assertEquals(MainActivity.class.getName(), toMap.getComponent().getClassName());
		assertEquals(MainActivity.TRACKPOSITION_ACTIVITY, toMap.getIntExtra("index", -1));
		TruckPositionInBaiduMapActivity map = (TruckPositionInBaiduMapActivity) TestSupport.startTab(main, 3);
		assertShown(map, "1390001001", "沪A12345");
		// Hiding the window and then tapping the marker checks that a tap brings back the same
		// window.
		map.getMapView().getMap().hideInfoWindow();
		MapProbe.tap(map.getMapView(), MapProbe.markers(map.getMapView()).get(0)); // the device's marker
		assertShown(map, "1390001001", "沪A12345");

		// another device, with the map tab already loaded: it is resumed, not created
		query(check, "1390001002", R.id.execute);
		check.findViewById(R.id.show_in_map).performClick();
		nextStarted();
		// Pausing and resuming the existing map activity runs its resume path, which must pick up
		// the newly requested device.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
		assertShown(map, "1390001002", "沪A23456");
	}

	@Test
	public void emptyAndUnknownNumbersAndRecheck() {
		Activity check = openCheck();
		check.findViewById(R.id.execute).performClick();
		// An empty field is rejected with a toast before any query, and the result area stays
		// hidden.
		assertEquals(check.getString(R.string.query_condition_cannot_be_null), lastToast());
		assertEquals(View.GONE, check.findViewById(R.id.check_result_info_parent).getVisibility());

		assertEquals(check.getString(R.string.query_equipment_failed), query(check, "1399999999", R.id.execute));
		assertEquals(View.GONE, check.findViewById(R.id.show_in_map).getVisibility());
		// For an unknown number, the map button is gone while the normal button is only invisible
		// and keeps its layout space.
		assertEquals(View.INVISIBLE, check.findViewById(R.id.equipment_normal).getVisibility());

		query(check, "1390001002", R.id.execute);
		// re-check queries the number last searched, not what the field holds now
		assertTrue(query(check, "1390001003", R.id.equipment_re_check).endsWith("绑定车辆：沪A23456"));

		// Back from this tab asks MainActivity for the user-info tab through the index extra.
		check.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.USERINFO_ACTIVITY, nextStarted().getIntExtra("index", -1));
	}
}
