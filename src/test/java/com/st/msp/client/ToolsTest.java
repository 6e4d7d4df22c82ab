/*
 * Robolectric tests for three Tools helpers: whether a date formatted in the test's Chinese-locale
 * pattern falls inside a window of months, the splitting and wrapping of text into screen lines by
 * measured width, and the active network type read from the ConnectivityManager. Each test builds
 * its input at run time, so the results hold on any day.
 */
package com.st.msp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.st.msp.client.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void inTheGivenMonth() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		Calendar c = Calendar.getInstance();
		assertTrue(Tools.inTheGivenMonth(f.format(c.getTime()), 2));
		// Going back two months from today gives the oldest date still inside a two-month window.
		// One day earlier must fall outside, so the window includes that edge date.
		c.add(Calendar.MONTH, -2);
		assertTrue(Tools.inTheGivenMonth(f.format(c.getTime()), 2));
		c.add(Calendar.DAY_OF_MONTH, -1);
		assertFalse(Tools.inTheGivenMonth(f.format(c.getTime()), 2));
		// A string not in the date pattern must give false rather than throw.
		assertFalse(Tools.inTheGivenMonth("标题里不是日期的部分", 2));
	}

	@Test
	public void contentForScreenSplitsThenWraps() {
		Paint paint = new Paint();
		// Rounding the measured width of "aa" up lets two a's fit on a line. So "aaaaa\n\naa"
		// splits into "aaaaa", "" and "aa", and the first part wraps to "aa", "aa", "a". The blank
		// line stays as an empty entry.
		int width = (int) Math.ceil(paint.measureText("aa"));
		assertEquals(Arrays.asList("aa", "aa", "a", "", "aa"),
				Tools.ContentForScreen("aaaaa\n\naa", "\n", paint, width));
	}

	@Test
	public void netWorkStateIsActiveTypeOrMinusOne() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
		for (int type : types) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
			assertEquals(type, Tools.NetWorkState(context));
		}
		// With no active network the result is -1 rather than a type constant.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(-1, Tools.NetWorkState(context));
	}
}
