/*
 * Pages a ListView. Reaching the last row, or tapping the footer, calls load, which runs the
 * caller's Runnable on a new thread. The UI thread and loader threads share startIndex, loading
 * and hasMore through volatile fields. The Runnable reports back through doHasMoreContent,
 * doNoMoreContent or doLoadContentFailed. After a success it must advance startIndex and clear
 * loading itself with the setters, because only the failure path clears loading here.
 */
package com.st.msp.client.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.st.msp.client.R;

/**
 * 列表分页加载：列表底部加一行提示，滚动到最后一行且没有正在进行的加载时，
 * 在工作线程里执行setDoLoadRunnable给出的加载任务。
 * 调用者会在工作线程里调用本类的方法，所以所有界面改动都经由Constants.getCommonHandler()。
 */
public class ListViewDynamicLoad {

	private Context context;
	private ListView listView;
	private View footerView;
	private TextView footerText;
	private Runnable doLoadRunnable;

	/**
	 * 下一页的起始下标
	 */
	private volatile int startIndex;

	/**
	 * 是否正在加载
	 */
	private volatile boolean loading;

	/**
	 * 是否还有更多内容（为true时滚到底部才会加载）
	 */
	private volatile boolean hasMore;

	/**
	 * @param pageSize 每页的条数；第一页已由调用者加载，所以下一页从pageSize开始
	 */
	public ListViewDynamicLoad(Context context, ListView listView, int pageSize) {
		this.context = context;
		this.listView = listView;
		// hasMore starts false, so scrolling triggers no load until the caller calls
		// doHasMoreContent for the first page.
		startIndex = pageSize;
		Constants.getCommonHandler().post(new Runnable() {
			public void run() {
				footerInit();
			}
		});
	}

	private void footerInit() {
		footerView = LayoutInflater.from(context).inflate(R.layout.listview_dynamic_load_footer_view, null);
		footerText = (TextView) footerView.findViewById(R.id.centerText);
		// 点击底部提示行也加载，加载失败后靠它重试
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!loading) {
					load();
				}
			}
		});
		// 列表只留当前加载器的提示行：前一个加载器的提示行记在列表的tag里，先去掉
		View oldFooterView = (View) listView.getTag(R.id.centerText);
		if (oldFooterView != null) {
			listView.removeFooterView(oldFooterView);
		}
		listView.setTag(R.id.centerText, footerView);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (hasMore && !loading && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					load();
				}
			}
		});
	}

	/**
	 * 在主线程调用
	 */
	private void load() {
		// loading is set before the thread starts, so the next onScroll, which can follow at once,
		// does not start a second load.
		loading = true;
		footerText.setText(R.string.loading);
		new Thread(doLoadRunnable).start();
	}

	public void setDoLoadRunnable(Runnable doLoadRunnable) {
		this.doLoadRunnable = doLoadRunnable;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * 还有更多内容：底部提示上拉查看更多
	 */
	public void doHasMoreContent() {
		hasMore = true;
		Constants.getCommonHandler().post(new Runnable() {
			public void run() {
				footerText.setText(R.string.pull_up_to_see_more);
			}
		});
	}

	/**
	 * 没有更多内容：去掉底部提示行
	 */
	public void doNoMoreContent() {
		hasMore = false;
		Constants.getCommonHandler().post(new Runnable() {
			public void run() {
				listView.removeFooterView(footerView);
			}
		});
	}

	/**
	 * 加载失败：底部提示加载失败，点击重试，本次加载结束
	 */
	public void doLoadContentFailed() {
		hasMore = false;
		Constants.getCommonHandler().post(new Runnable() {
			public void run() {
				footerText.setText(R.string.load_error);
				// loading is cleared here, after the failure text is shown, so a footer tap can
				// retry only once that text is visible.
				loading = false;
			}
		});
	}
}
