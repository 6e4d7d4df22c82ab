/*
 * Checks ListViewDynamicLoad on a 15-row ListView: a footer invites more, reaching the last row
 * runs the load runnable once while loading, a failure shows an error and leaves only a tap on the
 * footer as retry, and "no more content" removes the footer. The runnable releases a Semaphore, so
 * the test counts its runs and waits with timeouts. Footer changes are posted to the main looper,
 * so the test idles it before reading them.
 */
package com.st.msp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.st.msp.client.util.ListViewDynamicLoad;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewDynamicLoadTest {

	@Test
	public void loadsAtTheEndOnceAtATimeAndRetriesByTap() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ListView listView = new ListView(context);
		// The 15 entries are null; only their count matters.
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[15]));
		final Semaphore runs = new Semaphore(0);
		ListViewDynamicLoad load = new ListViewDynamicLoad(context, listView, 15);
		load.setDoLoadRunnable(new Runnable() {
			public void run() {
				runs.release();
			}
		});
		// The footer is added on the main looper, so idling it is needed before the counts below
		// are checked.
		load.doHasMoreContent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, load.getStartIndex());
		assertEquals(1, listView.getFooterViewsCount());
		// Position 15, just after the 15 rows, is the footer.
		View footerView = listView.getAdapter().getView(15, null, listView);
		TextView footer = (TextView) footerView.findViewById(R.id.centerText);
		assertEquals(context.getString(R.string.pull_up_to_see_more), footer.getText().toString());

		OnScrollListener scroll = shadowOf(listView).getOnScrollListener();
		// Rows 0–7 are on screen out of 16, so the end is not reached and nothing loads.
		scroll.onScroll(listView, 0, 8, 16); // 最后一行没出现
		// 8 + 8 reaches 16, which starts one load; the repeated call while loading starts no
		// second one, as the failed tryAcquire shows.
		scroll.onScroll(listView, 8, 8, 16);
		scroll.onScroll(listView, 8, 8, 16); // 正在加载
		assertEquals(context.getString(R.string.loading), footer.getText().toString());
		assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
		assertFalse(runs.tryAcquire(300, TimeUnit.MILLISECONDS));

		load.doLoadContentFailed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.load_error), footer.getText().toString());
		scroll.onScroll(listView, 8, 8, 16); // 失败后只靠点击重试
		assertFalse(runs.tryAcquire(300, TimeUnit.MILLISECONDS));
		// Tapping the footer after a failure runs the load again.
		footerView.performClick();
		assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));

		load.setStartIndex(30);
		assertEquals(30, load.getStartIndex());
		// Once there is no more content the footer is removed.
		load.doNoMoreContent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, listView.getFooterViewsCount());
	}
}
