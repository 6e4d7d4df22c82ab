/*
 * Drives the height-measuring screen, the no-map screen and MyTextView's line wrapping under
 * Robolectric. Fake orientation readings go in through the shadow SensorManager, and results are
 * read back from views, toasts and saved preferences. Every click goes through
 * TestSupport.waitFor, so whatever the click posted to the main looper has run before the next
 * assertion. Each height test registers the orientation sensor before starting the activity and
 * confirms the height dialog before it tilts.
 */
package com.st.msp.client;

import static com.st.msp.client.TestSupport.app;
import static com.st.msp.client.TestSupport.lastToast;
import static com.st.msp.client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.st.msp.client.util.Constants;
import com.st.msp.client.view.MyTextView;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.MeasureHeightActivity;
import com.st.msp.client.viewcontroller.map.YourEquipmentCannotUseGoogleMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScreensJobTest {

	private static <T extends Activity> T start(Class<T> type) {
		return TestSupport.start(type, new Intent(app(), type));
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		// The condition is already true, so this only runs the main looper once, letting whatever
		// the click posted finish before the caller asserts.
		waitFor(() -> true);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void measureHeight() throws Exception {
		// The sensor is added before the activity starts, so it is already listed when the screen
		// comes up.
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		MeasureHeightActivity measure = start(MeasureHeightActivity.class);
		View screen = measure.getWindow().getDecorView();
		// Starting the screen opens the height dialog at once; on a fresh install its field holds
		// 1.7, and 1.6 is entered before OK.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		EditText height = (EditText) ask.findViewById(R.id.heightEdit);
		assertEquals("1.7", height.getText().toString());
		height.setText("1.6");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ask.isShowing());

		SurfaceView surface = (SurfaceView) measure.findViewById(R.id.mySurfaceView);
		// surfaceCreated is called directly with the view's holder; the private myCamera field is
		// then read by reflection to check that its shadow is previewing and turned 90 degrees.
		measure.surfaceCreated(surface.getHolder());
		Field field = MeasureHeightActivity.class.getDeclaredField("myCamera");
		field.setAccessible(true);
		ShadowCamera camera = shadowOf((Camera) field.get(measure));
		assertTrue(camera.isPreviewing());
		assertEquals(90, camera.getDisplayOrientation());

		// (1.6 m - 0.1) * tan 60°
		tilt(sensors, orientation, 60);
		// With 1.6 entered: (1.6 - 0.1) × tan 60° = 1.5 × 1.732 ≈ 2.598, shown to one decimal as
		// 2.6 m.
		assertEquals("距离：2.6米", lastToast());
		// Locking hides the lock button; the heights below are measured against the distance
		// locked here.
		click(screen, R.id.lockbuttombtn);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.lockbuttombtn).getVisibility());
		for (int degrees : new int[] { 80, 70 }) {
			// Each saveHeight click comes before its reading: 80° gives the first stored height
			// and 70° the second, and the two are compared for the verdict in textSaveHeight3.
			click(screen, R.id.saveHeight);
			tilt(sensors, orientation, degrees);
		}
		// Until viewHeight is clicked in the help dialog, the first row shows only its label, not
		// a number.
		assertEquals("货物高度", text(screen, R.id.textSaveHeight1));
		assertEquals("可以通过", text(screen, R.id.textSaveHeight3));

		click(screen, R.id.helpbtn);
		View help = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// The help dialog's buttons are clicked through its own decor view, while the results are
		// read from the screen's.
		click(help, R.id.viewHeight);
		// the law of sines over the locked distance: 1.04 m at 80°, 0.55 m at 70°
		assertEquals("货物高度:1.04米", text(screen, R.id.textSaveHeight1));
		assertEquals("比较高度:0.55米", text(screen, R.id.textSaveHeight2));
		click(help, R.id.calibration);
		// Calibration takes the next reading, here 5°, and confirms it with a toast; recovery then
		// confirms with its own toast.
		tilt(sensors, orientation, 5);
		assertEquals("水平校准成功!", lastToast());
		click(help, R.id.recovery);
		assertEquals("还原成功!", lastToast());
		click(help, R.id.helpClose);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Deleting the first saved height hides its row and the pass verdict along with it.
		click(screen, R.id.imageViewDel1);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.linearSaveHeight1).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.textSaveHeight3).getVisibility());
		click(screen, R.id.cancelHeight);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lockbuttombtn).getVisibility());
		// a new height unlocks; a lone decimal point is no height and changes nothing
		click(screen, R.id.lockbuttombtn);
		// Each pass opens the settings dialog afresh and waits for it to close before the next
		// one; only 1.8 reaches the heightPrefer preferences.
		for (String entered : new String[] { ".", "1.8" }) {
			click(screen, R.id.settingbtn);
			AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) set.findViewById(R.id.heightEdit)).setText(entered);
			set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> !set.isShowing());
		}
		assertEquals(1.8f, app().getSharedPreferences("heightPrefer", 0).getFloat("humanHeight", 0), 0);
		// After the new height the lock button is back, and the saved-height block is hidden as
		// well.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lockbuttombtn).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.linearSaveHeight).getVisibility());
		measure.surfaceDestroyed(surface.getHolder());
		assertTrue(camera.isReleased());

		// a phone whose sensor sends nothing within 3 s
		start(MeasureHeightActivity.class);
		// Nothing is sent to this second screen; waitFor polls for up to 15 s, well past the 3 s
		// after which the unsupported-phone toast appears.
		waitFor(() -> "当前的手机不支持测高功能!".equals(lastToast()));
	}

	@Test
	public void measuredHeightsUnderACommaLocale() {
		// The default locale is swapped for German, whose decimal separator is a comma, and put
		// back in finally so later tests keep the original.
		Locale given = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
			Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
			shadowOf(sensors).addSensor(orientation);
			MeasureHeightActivity measure = start(MeasureHeightActivity.class);
			View screen = measure.getWindow().getDecorView();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> !ask.isShowing());
			tilt(sensors, orientation, 60);
			click(screen, R.id.lockbuttombtn);
			// about 1.1 m, then below -1000 m for a phone held almost flat
			for (float degrees : new float[] { 80, 0.1f }) {
				click(screen, R.id.saveHeight);
				tilt(sensors, orientation, degrees);
			}
			// The pass verdict must appear even with the second height far below zero and both
			// heights formatted under the comma locale.
			assertEquals("可以通过", text(screen, R.id.textSaveHeight3));
			// The test passes only if this restart does not throw while the stored values are
			// parsed back.
			start(MeasureHeightActivity.class); // reads the saved heights back
		} finally {
			Locale.setDefault(given);
		}
	}

	/**
	 * For TYPE_ORIENTATION the values are azimuth, pitch and roll, so the angle goes in as the
	 * pitch and the other two stay 0.
	 */
	private static void tilt(SensorManager sensors, Sensor orientation, float degrees) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(orientation, new float[] { 0, degrees, 0 }).build());
	}

	@Test
	public void googleMapNotAvailable() {
		YourEquipmentCannotUseGoogleMap screen = start(YourEquipmentCannotUseGoogleMap.class);
		// The title carries the no-map message; the back key then starts MainActivity on its
		// USERINFO_ACTIVITY tab, passed as the index extra.
		assertEquals(screen.getString(R.string.your_equipement_cannot_use_google_map), text(screen.getWindow().getDecorView(), R.id.title_name));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = TestSupport.nextStarted();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(MainActivity.USERINFO_ACTIVITY, back.getIntExtra("index", -1));
	}

	@Test
	public void myTextViewWrapsToTheScreen() {
		Paint paint = new MyTextView(app()).getPaint();
		// Constants.Screen_w is set to exactly five of these characters plus 8 pixels, so each
		// drawn line should hold five characters.
		Constants.Screen_w = (int) Math.ceil(paint.measureText("甲乙丙丁戊")) + 8;
		MyTextView view = new MyTextView(app());
		view.setText("甲乙丙丁戊己庚辛壬癸子丑\n\nab");
		List<String> drawn = new ArrayList<String>();
		// This Canvas only records the strings passed to drawText, so the wrapped lines can be
		// compared without rendering anything.
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint p) {
				drawn.add(text);
			}
		});
		// Twelve characters wrap as 5, 5 and 2; the blank line between the two newlines is drawn
		// as an empty string.
		assertEquals(Arrays.asList("甲乙丙丁戊", "己庚辛壬癸", "子丑", "", "ab"), drawn);
		Rect glyph = new Rect();
		paint.getTextBounds("我", 0, 1, glyph);
		// The view sets its height to one more than the number of drawn lines, times the glyph
		// height plus 18: with 5 lines that is 6 × (h + 18).
		assertEquals((drawn.size() + 1) * (glyph.height() + 18), view.getLayoutParams().height);
	}
}
