/*
 * Drives the goods-source flow through Robolectric: the goods row of the management tab, the route
 * search screen (GoodsResourceActivity) and the goods list (LineActivity). The server's goods
 * clock comes from the system property fleet.goods.minutes. fixGoodsClock sets it to 0 before each
 * test, and some tests raise it mid-test, before the next fetch, so that later goods appear.
 * search and query produce the intent the search screen starts, and open turns it into a running
 * list whose controller is kept for teardown. row, pollers and sounds then read the list's drawn
 * rows, its live UpdateThread count and its SoundPool plays.
 */
package com.st.msp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.st.msp.client.bean.GoodsResourceInfo;
import com.st.msp.client.record.GoodsResourceLineRecord;
import com.st.msp.client.record.NewFlagRecord;
import com.st.msp.client.viewcontroller.GoodsResourceActivity;
import com.st.msp.client.viewcontroller.LineActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Goods sources. The server's goods clock is fixed by fleet.goods.minutes (minutes after its start):
 * at 0, 上海→北京 has id 8 within the 10 minutes asked; ids 10 and 11 come out at 1 and 2.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobTest {
	/**
	 * Controllers of every LineActivity built by open; stopPolling destroys them so their polling
	 * threads do not outlive the test.
	 */
	private final List<ActivityController<LineActivity>> lists = new ArrayList<>();

	@Before
	public void fixGoodsClock() {
		// Minute 0 means a fresh search for 上海→北京 returns only id 8, which several assertions
		// below rely on.
		System.setProperty("fleet.goods.minutes", "0");
	}

	@After
	public void stopPolling() {
		// Destroys each list screen so its poller stops before the next test starts its own.
		lists.forEach(ActivityController::destroy);
		// Clearing the property keeps the goods clock from leaking into other test classes that
		// never set it.
		System.clearProperty("fleet.goods.minutes");
	}

	@Test
	public void goodsRowShowsWarningThenOpensRouteSearch() {
		// Tab 0 is the management tab, which holds the goods row.
		Activity m = TestSupport.startTab(TestSupport.login("fleet1", "123456"), 0);
		TextView label = m.findViewById(R.id.goodsResource);
		((View) label.getParent()).performClick();
		// The first tap clears the goods "new" flag, and the row's right-hand drawable falls back
		// to the plain arrow icon.
		assertFalse(new NewFlagRecord(m).getGrflag());
		assertEquals(R.drawable.system_setting_right_icon, shadowOf(label.getCompoundDrawables()[2]).getCreatedFromResId());
		// The warning dialog appears asynchronously, so the test waits until its confirm button
		// can be found.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_comfirm) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(text(d.findViewById(R.id.goods_resource_message)).endsWith("谨防诈骗，切勿预付任何费用。\n"));
		// Ticking not_point_out before confirming is what lets the second tap below skip the
		// dialog and open the search directly.
		d.findViewById(R.id.not_point_out).performClick();
		d.findViewById(R.id.message_comfirm).performClick();
		Intent i = TestSupport.nextStarted();
		assertEquals(GoodsResourceActivity.class.getName(), i.getComponent().getClassName());
		// The started search screen receives the full warning text in the msg extra.
		assertEquals("货源信息由用户发布，请核实货主身份，谨防诈骗，切勿预付任何费用。", i.getStringExtra("msg"));
		((View) label.getParent()).performClick();
		assertEquals(GoodsResourceActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		// The first dialog was dismissed by confirm, and the second tap showed none.
		assertFalse(d.isShowing());
	}

	@Test
	public void routeSearchCountsChecksAndRemembers() {
		// Six remembered start and end places are stored before the screen opens; the grid later
		// shows only six, with the oldest dropped.
		GoodsResourceLineRecord record = new GoodsResourceLineRecord(TestSupport.app());
		record.setStartPlace("a1,a2,a3,a4,a5,a6");
		record.setEndPlace("b1,b2,b3,b4,b5,b6");
		GoodsResourceActivity s = search();
		ViewGroup banner = s.findViewById(R.id.goodssource_list);
		TestSupport.waitFor(() -> banner.getChildCount() > 0);
		String counts = text(banner.findViewById(R.id.goodsResource));
		// Total goods are 9 and today's count is one digit, with an optional trailing space.
		assertTrue(counts, counts.matches("总货源数：9条 当天货源数：\\d条 ?"));
		EditText st = s.findViewById(R.id.startPlace), end = s.findViewById(R.id.endPlace);
		// The focused field loses its hint while the other keeps it, so focusing end leaves "出发地|"
		// and focusing start leaves "|目的地".
		end.requestFocus();
		assertEquals("出发地|", st.getHint() + "|" + end.getHint());
		st.requestFocus();
		assertEquals("|目的地", st.getHint() + "|" + end.getHint());
		// Both fields are still empty here, so the search is refused with a toast and nothing
		// starts.
		s.findViewById(R.id.line_add).performClick();
		assertEquals("出发地和目的地不能都为空", TestSupport.lastToast());
		// Equal places are refused; query returns null because no screen opens.
		query(s, "北京", "北京");
		assertEquals("出发地和目的地不能相同", TestSupport.lastToast());
		end.setText("上海");
		// The start is still 北京 and the end is 上海, so swapping gives 上海→北京.
		s.findViewById(R.id.changeStartEnd).performClick();
		s.findViewById(R.id.line_add).performClick();
		Intent i = TestSupport.nextStarted();
		assertEquals(LineActivity.class.getName(), i.getComponent().getClassName());
		// The result extra is the number of goods found, 1 at minute 0.
		assertEquals("上海→北京 1", i.getStringExtra("startPlace") + "→" + i.getStringExtra("endPlace") + " " + i.getIntExtra("result", -1));
		assertEquals(1, goods(i).size());
		assertEquals(8, goods(i).get(0).getId());
		GridView grid = s.findViewById(R.id.lines);
		// Adding 上海→北京 pushed out a1, so the six routes run a2…a6 and then the new route at
		// position 5.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("a2", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("startPlace"));
		st.setText("");
		end.setText("");
		// Tapping the newest route at position 5 refills both emptied fields.
		grid.performItemClick(null, 5, 5);
		assertEquals("上海→北京", st.getText() + "→" + end.getText());
	}

	@Test
	public void goodsListPollsWhileAutoReceiveIsOn() throws Exception {
		// The intent is made at minute 0 (id 8 only), and the clock then moves to 1 so that the
		// list's own fetch finds ids 8 and 10.
		Intent i = query(search(), "上海", "北京");
		System.setProperty("fleet.goods.minutes", "1");
		LineActivity l = open(i);
		ListView list = l.findViewById(R.id.activity_good);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		Button auto = l.findViewById(R.id.goods_refresh);
		// The first tap turns auto-receive off, so the button then offers to start it.
		auto.performClick();
		assertEquals("开始自动接收货源", auto.getText());
		// The clock moves to 2 while polling is off, so id 11 is found only once the second tap
		// restarts polling.
		System.setProperty("fleet.goods.minutes", "2");
		auto.performClick();
		assertEquals("关闭自动接收货源", auto.getText());
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
		TestSupport.waitFor(() -> pollers(l) == 1); // the poller stopped before the restart ends
		View first = row(l, 0);
		assertTrue(text(first.findViewById(R.id.goodsContent)).endsWith("\n上海青浦至北京昌平，饮料25吨，求17.5米平板车，电话021-69201188"));
		// Only the newest row carries the NEW mark; the older row's mark is empty.
		assertEquals("NEW", text(first.findViewById(R.id.newflag)));
		assertEquals("", text(row(l, 1).findViewById(R.id.newflag)));
		// The shadow SoundPool has recorded two new-goods plays by this point.
		assertEquals(2, sounds(l));
		l.findViewById(R.id.goods_set).performClick(); // only the frequency changed: polling goes on
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.reflesh)).setText("15");
		System.setProperty("fleet.goods.minutes", "3");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With the clock at 3 and only the frequency saved, the running poller brings a fourth
		// row.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void goodsListWaitsOrHasNoHistory() {
		GoodsResourceActivity s = search();
		LineActivity l = open(query(s, "杭州", "上海"));
		// The empty-window notice depends on the weekday, so the expected text is chosen from
		// today's day of week.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		assertEquals(day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "今天是周末，没有货源信息哟！"
				: "亲，近10分钟内无货源信息。请不要离开，如有新货源会马上通知您！", text(l.findViewById(R.id.noticeplace)));
		// Nothing fell within the last 10 minutes, yet two older rows are still listed, and they
		// carry no NEW mark.
		assertEquals(2, ((ListView) l.findViewById(R.id.activity_good)).getAdapter().getCount());
		assertTrue(text(row(l, 0).findViewById(R.id.goodsContent)).endsWith("电话13605710001 孙先生"));
		assertEquals("", text(row(l, 0).findViewById(R.id.newflag)));
		// 北京→上海 has no goods at all: a toast is shown and a placeholder goes into changeplace.
		l = open(query(s, "北京", "上海"));
		assertEquals("该线路暂无货源信息", TestSupport.lastToast());
		ViewGroup place = l.findViewById(R.id.changeplace);
		assertEquals("该线路暂无货源信息，请稍后再查", text(((ViewGroup) place.getChildAt(0)).getChildAt(0)));
	}

	@Test
	public void receiveSettingsCheckValuesAndReloadOnNewTime() {
		LineActivity l = open(query(search(), "上海", "北京"));
		l.findViewById(R.id.goods_set).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText time = d.findViewById(R.id.reflesh_time), freq = d.findViewById(R.id.reflesh);
		// Both the refresh time and the frequency default to 10.
		assertEquals("10 10", time.getText() + " " + freq.getText());
		time.setText("31");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("刷新时间请填写30以内的数字，建议为10分钟\n");
		// An 11-digit value, beyond int range, gets the same toast as 31 rather than an error.
		time.setText("99999999999");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("刷新时间请填写30以内的数字，建议为10分钟\n");
		time.setText("1");
		// The frequency must be 10–120, so 121 is refused even though the time of 1 is valid.
		freq.setText("121");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("刷新频率请填写10-120以内的数字，建议为10秒\n");
		// Invalid input keeps the settings dialog open.
		assertTrue(d.isShowing());
		TestSupport.waitFor(() -> pollers(l) == 0); // no reload or polling while the dialog is open
		freq.setText("20");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Valid values close the dialog and rebuild the list, which shows the notice area again.
		TestSupport.waitFor(() -> l.findViewById(R.id.noticeplace) != null);
		assertFalse(d.isShowing());
		GoodsResourceLineRecord record = new GoodsResourceLineRecord(l);
		// The accepted values are saved to GoodsResourceLineRecord.
		assertEquals("1 20", record.getRefleshTime() + " " + record.getReflesh());
		// Reloading with the new settings gives four rows.
		assertEquals(4, ((ListView) l.findViewById(R.id.activity_good)).getAdapter().getCount());
	}

	@Test
	public void phoneOfAGoodsRowIsCalledOrReported() {
		// At minute 2 the first row is the newest goods item, whose content holds the phone
		// asserted below.
		System.setProperty("fleet.goods.minutes", "2");
		GoodsResourceActivity s = search();
		Intent i = query(s, "上海", "北京");
		// The report count is read before reporting, so the final assertion can expect one more.
		int reported = goods(i).get(0).getBlackListTime();
		LineActivity l = open(i);
		row(l, 0).findViewById(R.id.phoneBtn).performClick();
		ShadowAlertDialog pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The picker offers the phone number from the goods content with the dash removed.
		assertArrayEquals(new CharSequence[] { "02169201188" }, pick.getItems());
		pick.clickOnItem(0);
		Intent call = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_CALL + " tel:02169201188", call.getAction() + " " + call.getDataString());
		// The second tap uses the picker's positive button, which opens the report dialog instead
		// of calling.
		row(l, 0).findViewById(R.id.phoneBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bl_phone) != null);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		// The contact field is checked first, then the reason; each empty field gets its own toast
		// and the dialog stays open.
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("联系方式不能为空！");
		((EditText) report.findViewById(R.id.bl_phone)).setText("13800001111");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("标黑理由不能为空！");
		((EditText) report.findViewById(R.id.bl_reason)).setText("要求预付运费");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("标黑成功！");
		TestSupport.waitFor(() -> !report.isShowing());
		// A fresh search and list show the raised count, so the report reached the server data.
		l = open(query(s, "上海", "北京"));
		assertEquals("此人电话被" + (reported + 1) + "人拉黑", text(row(l, 0).findViewById(R.id.blacklistmsg)));
	}

	/** Logs in and opens the route search as the goods row does. */
	private static GoodsResourceActivity search() {
		// Logs in again each time, so every search starts from a logged-in user.
		TestSupport.login("fleet1", "123456");
		return TestSupport.start(GoodsResourceActivity.class,
				new Intent(TestSupport.app(), GoodsResourceActivity.class).putExtra("msg", "请核实货主身份"));
	}

	/** Queries the route and returns the intent of what the search screen opens. */
	private static Intent query(GoodsResourceActivity s, String from, String to) {
		((EditText) s.findViewById(R.id.startPlace)).setText(from);
		((EditText) s.findViewById(R.id.endPlace)).setText(to);
		s.findViewById(R.id.line_add).performClick();
		// Equal places start nothing, so null is returned rather than waiting for a started
		// intent.
		return from.equals(to) ? null : TestSupport.nextStarted();
	}

	private LineActivity open(Intent i) {
		// setup runs create, start and resume; keeping the controller lets stopPolling destroy the
		// screen later.
		lists.add(Robolectric.buildActivity(LineActivity.class, i).setup());
		return lists.get(lists.size() - 1).get();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static List<GoodsResourceInfo> goods(Intent i) {
		ArrayList l = i.getExtras().getParcelableArrayList("goodsList");
		// The goodsList extra holds one element, and that element is itself the list of goods.
		return (List<GoodsResourceInfo>) l.get(0);
	}

	/** Row n of the goods list, as the list draws it. */
	private static View row(Activity a, int n) {
		ListView list = a.findViewById(R.id.activity_good);
		// A null convertView makes the adapter build a fresh row, so the test reads rows without a
		// layout pass.
		return list.getAdapter().getView(n, null, list);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** How many polling threads of the list are running. */
	private static long pollers(LineActivity l) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> {
			try {
				// this$0 is the field of an inner class that points to its outer instance; threads
				// without it throw and are counted as false.
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				// Only threads named UpdateThread whose outer instance is this activity are
				// counted, so pollers of other screens are ignored.
				return t.getClass().getSimpleName().equals("UpdateThread") && outer.get(t) == l;
			} catch (ReflectiveOperationException e) {
				return false;
			}
		}).count();
	}

	/** How often the list played its new-goods sound. */
	private static int sounds(LineActivity l) throws Exception {
		// Reads LineActivity's private SoundPool and the play list that its Robolectric shadow
		// records.
		Field sp = LineActivity.class.getDeclaredField("sp"), played = ShadowSoundPool.class.getDeclaredField("playedSounds");
		sp.setAccessible(true);
		played.setAccessible(true);
		return ((List<?>) played.get(shadowOf((SoundPool) sp.get(l)))).size();
	}
}
