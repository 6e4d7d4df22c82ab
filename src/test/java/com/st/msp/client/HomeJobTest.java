/*
 * Exercises the home tab (tab 2 of MainActivity) after login: the greeting and online truck count,
 * the office user's shortcuts to other tabs, the latest announcements grouped by type, error
 * display and retry when the server is unreachable, reading announcements, the paged type list
 * with search, and the double-back exit. The loaders are asynchronous, so the tests wait on
 * visible state through TestSupport.waitFor. The host in ConnConfigure and the URLs of
 * UserInfoConn are static, so serverUp resets them after every test and also mid-test once a
 * failure has been shown. row maps a flat list position to a drawn child, and loadedList waits
 * until the announcement list is shown and filled.
 */
package com.st.msp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.st.msp.client.conn.AnnouncementConn;
import com.st.msp.client.conn.ConnConfigure;
import com.st.msp.client.conn.UserInfoConn;
import com.st.msp.client.record.NewFlagRecord;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.announcement.AnnouncementDetailActivity;
import com.st.msp.client.viewcontroller.announcement.AnnouncementListActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	@After
	public void serverUp() {
		ConnConfigure.normalSet();
		UserInfoConn.setAllUrl();
	}

	static Activity home(String user, String password) {
		return TestSupport.startTab(TestSupport.login(user, password), 2);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row shown at a flat list position. */
	static View row(AbsListView list, int position) {
		// getChildAt counts only drawn children, so the first visible position is subtracted; a
		// position that is not drawn gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static ExpandableListView loadedList(Activity home) {
		ExpandableListView list = home.findViewById(R.id.announcement_expandable_listview);
		// Loading is asynchronous, so the test waits until the list is both visible and holds
		// rows.
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}

	@Test
	public void fleetOwnerHomeCountsTrucksAndOpensList() {
		Activity home = home("fleet1", "123456");
		assertEquals("您好：张国强，欢迎您回来！", text(home, R.id.user_info));
		// The truck count arrives later than the greeting.
		TestSupport.waitFor(() -> text(home, R.id.info).equals("您当前有在网车辆19辆"));
		home.findViewById(R.id.get_fleet_list).performClick();
		Intent intent = TestSupport.nextStarted();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The fleet list button opens MainActivity on tab 1.
		assertEquals(1, intent.getIntExtra("index", -1));
	}

	@Test
	public void officeUserHomeOffersSearchCheckAndTrackTabs() {
		Activity home = home("office1", "888888");
		assertEquals(View.GONE, home.findViewById(R.id.fleet_owner).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.office_user).getVisibility());
		// Each shortcut maps to a tab: search to 0, check to 1, track to 4.
		int[] buttons = { R.id.search_truck, R.id.check_equipment, R.id.track_truck };
		int[] tabs = { 0, 1, 4 };
		for (int i = 0; i < 3; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(tabs[i], TestSupport.nextStarted().getIntExtra("index", -1));
		}
	}

	@Test
	public void latestAnnouncementsGroupedByTypeWithNewMarks() {
		Activity home = home("fleet1", "123456");
		ExpandableListView list = loadedList(home);
		// Flat positions are group 0 header at 0, its three children at 1–3, the next header at 4
		// and its first child at 5.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// 系统消息 (23 today, 24, 25 a year ago), then 通知公告 (1-5), then 行业资讯
		assertEquals("系统消息", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
		// Today's message is marked 新 and the one from a year ago is not.
		assertEquals("新", ((TextView) row(list, 1).findViewById(R.id.newmsgflag)).getText().toString());
		assertEquals("", ((TextView) row(list, 3).findViewById(R.id.newmsgflag)).getText().toString());
		assertEquals("通知公告", ((TextView) row(list, 4).findViewById(R.id.title)).getText().toString());
		for (int g = 0; g < 3; g++) {
			assertTrue(list.isGroupExpanded(g));
		}
		assertEquals(5, list.getExpandableListAdapter().getChildrenCount(1));
	}

	@Test
	public void failedLoadsShowErrorsAndRetry() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		// Nothing listens on port 9 here; setAllUrl is called after the host change, as serverUp
		// does, so the user-info requests use the dead host too.
		ConnConfigure.COMMON_SERVICE_NAME = "http://127.0.0.1:9/msp/tc.mbo"; // nothing listens there
		UserInfoConn.setAllUrl();
		Activity home = TestSupport.startTab(main, 2);
		TestSupport.waitFor(() -> text(home, R.id.info).equals(home.getString(R.string.load_error)));
		TestSupport.waitFor(() -> home.findViewById(R.id.refrush_announcement).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.net_error), TestSupport.lastToast());
		assertEquals(home.getString(R.string.announcement_load_error), text(home, R.id.load_announcement_info));
		serverUp();
		// Tapping the failed count label retries the count load.
		home.findViewById(R.id.info).performClick();
		TestSupport.waitFor(() -> text(home, R.id.info).equals("您当前有在网车辆19辆"));
		// The refresh button appears only after a failed load and reloads the announcements.
		home.findViewById(R.id.refrush_announcement).performClick();
		loadedList(home);
	}

	@Test
	public void tappingAnnouncementMarksItReadAndOpensDetail() {
		Activity home = home("fleet1", "123456");
		ExpandableListView list = loadedList(home);
		// Flat position 5 is the first child of 通知公告.
		list.performItemClick(row(list, 5), 5, 0); // 通知公告, id 1
		// Opening an announcement adds its id to the comma-separated list of read ids.
		assertTrue(Arrays.asList(new NewFlagRecord(home).getMsgOldIds().split(",")).contains("1"));
		Intent intent = TestSupport.nextStarted();
		Activity detail = TestSupport.start(AnnouncementDetailActivity.class, intent);
		assertTrue(text(detail, R.id.title).startsWith("关于春节期间车辆调度安排的通知"));
		assertEquals(java.time.LocalDate.now().minusDays(1).toString(), text(detail, R.id.release_time));
		assertTrue(text(detail, R.id.content).contains("春节期间车辆调度安排"));
		// The first announcement of the type has no previous button.
		assertEquals(View.GONE, detail.findViewById(R.id.pre_announcement).getVisibility());
		detail.findViewById(R.id.next_announcement).performClick();
		Activity next = TestSupport.start(AnnouncementDetailActivity.class, TestSupport.nextStarted());
		// Moving to the next announcement finishes the current detail screen.
		TestSupport.waitFor(detail::isFinishing);
		assertTrue(text(next, R.id.title).startsWith("关于开展车辆安全大检查的通知"));
		assertEquals(View.VISIBLE, next.findViewById(R.id.pre_announcement).getVisibility());

		ExpandableListAdapter before = list.getExpandableListAdapter();
		// Resuming reloads the list and installs a new adapter, so the test compares adapter
		// identity.
		new Instrumentation().callActivityOnResume(home); // back on home: reloads
		TestSupport.waitFor(() -> list.getExpandableListAdapter() != before);
		// The read announcement's row is built afresh and no longer carries the 新 mark.
		View read = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals("", ((TextView) read.findViewById(R.id.newmsgflag)).getText().toString());
	}

	@Test
	public void typeListPagesSearchesAndOpensDetail() {
		Activity home = home("fleet1", "123456");
		ExpandableListView groups = loadedList(home);
		row(groups, 4).findViewById(R.id.see_more).performClick();
		Activity screen = TestSupport.start(AnnouncementListActivity.class, TestSupport.nextStarted());
		ListView list = screen.findViewById(R.id.listview);
		// 15 announcements plus the loading footer make 16.
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getFooterViewsCount() == 1);
		assertEquals(16, list.getCount());
		screen.findViewById(R.id.execute).performClick(); // the same search again, more pages left
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(16, list.getCount()); // one footer
		// Selecting the footer row at 15 fetches the next page: 18 items plus the footer make 19.
		list.setSelection(15);
		TestSupport.waitFor(() -> list.getCount() == 19);
		list.setSelection(18);
		// After the last page the footer is removed, leaving 18 items.
		TestSupport.waitFor(() -> list.getFooterViewsCount() == 0 && row(list, 17) != null);
		assertEquals(18, list.getCount());
		list.performItemClick(row(list, 17), 17, 0);
		Activity detail = TestSupport.start(AnnouncementDetailActivity.class, TestSupport.nextStarted());
		assertTrue(text(detail, R.id.title).startsWith("关于启用新版客户端的通知"));
		// The last announcement of the list has no next button.
		assertEquals(View.GONE, detail.findViewById(R.id.next_announcement).getVisibility());

		((EditText) screen.findViewById(R.id.search_condition)).setText("安全");
		screen.findViewById(R.id.execute).performClick();
		// The search for 安全 narrows the list to 4 matches.
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
	}

	@Test
	public void secondBackOnHomeLogsOutAndExits() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		Activity home = TestSupport.startTab(main, 2);
		// Called before the back presses, so the final exit is observed through
		// TestSupport.exited.
		TestSupport.noExit();
		int toasts = ShadowToast.shownToastCount();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		assertEquals(home.getString(R.string.another_point_backkey_will_exit_app), TestSupport.lastToast());
		// Resuming resets the back count, so this press shows the toast again and two toasts are
		// counted in all.
		new Instrumentation().callActivityOnResume(home); // coming back needs two again
		home.dispatchKeyEvent(back);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		TestSupport.waitFor(() -> TestSupport.exited);
		assertTrue(home.isFinishing() && main.isFinishing());
		// After exit a fresh request for the latest messages returns result code 0, the state the
		// test name calls logged out.
		assertEquals(0, AnnouncementConn.getLatestMessages().getResultCode());
	}
}
