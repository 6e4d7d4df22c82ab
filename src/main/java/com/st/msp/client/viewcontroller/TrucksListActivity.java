/*
 * Shows a list of trucks in one of two modes chosen by the TYPE_FLAG extra: a fixed search result
 * list passed in by the caller, or the fleet owner's truck list fetched from the server. In search
 * mode, a first page that is exactly full turns on paged loading, where a background runnable
 * fetches the next page from the current start index and appends it. In fleet mode, reload fetches
 * on a new thread, and list updates and toasts are posted through the common handler. A Timer
 * repeats reload at the interval read from the refresh settings in onResume. onCreate calls
 * widgetInit before getBundleData because getBundleData uses the views that widgetInit looks up.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TruckInfoConn;
import com.st.msp.client.record.UserInfoRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.ListViewDynamicLoad;
import com.st.msp.client.view.TruckListView;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;
import com.st.msp.client.viewcontroller.utility.RefrushingSettingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示车辆列表
 */

public class TrucksListActivity extends Activity {
	private static final String TAG = "TrucksListActivity";

	/** 查询结果车辆列表 */
	public static final String TRUCK_LIST_FLAG = "truck_list";
	/** 查询车辆的方式 */
	public static final String KEY_QUERY_TYPE = "key_query_type";
	/**
	 * Values of the TYPE_FLAG extra, also passed to truckListView.setType so the list view knows
	 * which mode it is in.
	 */
	public static final int QUERY_TYPE = 0;
	public static final int FLEET_TYPE = 1;
	/** 查询条件字符串 */
	public static final String KEY_QUERY_CONDITION = "key_query_condition";
	/** 从哪个界面转到这个界面的标志 */
	public static final String TYPE_FLAG = "type_flag";
	/** 0：条件查询产生的结果,1：从车队界面转过来的. */
	private int type;
	ImageButton refrushAll;
	ImageButton openAll;
	private List<TruckInfo> truckList;

	private View progressView;
	private TruckListView truckListView;
	/** 自动刷新定时器 */
	private Timer refrushTimer;
	/**
	 * Auto refresh interval in milliseconds, since Timer.schedule takes milliseconds; 0 means auto
	 * refresh is off. It starts at 0, so the first fleet-mode onResume with a nonzero setting
	 * counts as a change and starts the timer.
	 */
	private long refrushInterval = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyActivityManager.getSingleTon().addActivity(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trucklist);
		widgetInit();
		getBundleData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.type == FLEET_TYPE){
			// The setting is scaled by 1000, so a setting of 30 becomes 30000 ms. The timer is
			// restarted only when the scaled value differs, so a resume with an unchanged setting
			// leaves the running timer alone.
			if (refrushInterval != RefrushingSettingActivity.getFleetInfoRefrushInterval(TrucksListActivity.this) * 1000) {
				refrushInterval = RefrushingSettingActivity.getFleetInfoRefrushInterval(TrucksListActivity.this) * 1000;
				// Stopping first cancels the old timer and nulls it, so startRefrush builds a new
				// Timer; a cancelled Timer throws if asked to schedule again.
				stopRefrush();
				startRefrush();
			}
		}
		truckListView.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so its thread stops triggering reloads once the activity is gone.
		stopRefrush();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// In fleet mode Back returns to the user info screen and the key is consumed; every other
		// key, and Back in search mode, takes the default handling.
		if (type == FLEET_TYPE && keyCode == KeyEvent.KEYCODE_BACK) {
			CommonWidgetInit.backToUserInfoActivity(TrucksListActivity.this);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void getBundleData() {
		final Bundle bundle = getIntent().getExtras();
		// The intent must carry extras; a missing TYPE_FLAG reads as 0, which is QUERY_TYPE.
		type = bundle.getInt(TYPE_FLAG);
		switch (type) {
		case QUERY_TYPE:// 条件查询界面跳转过来,
			final int queryType = bundle.getInt(KEY_QUERY_TYPE);
			final String queryConditionString = bundle.getString(KEY_QUERY_CONDITION);
			CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);
			CommonWidgetInit.setCommonTitle(this, getString(R.string.query_truck_result_list));
			truckList = bundle.getParcelableArrayList(TRUCK_LIST_FLAG);
			truckListView.setVisibility(View.VISIBLE);
			truckListView.setType(QUERY_TYPE);
			// 结果刚好满一页时才启用分段加载
			if (truckList.size() == TruckInfoConn.DEFAULT_SEARCH_SIZE) {
				final ListViewDynamicLoad listViewDynamicLoad = new ListViewDynamicLoad(this, truckListView, TruckInfoConn.DEFAULT_SEARCH_SIZE);
				Runnable doLoadRunnable = new Runnable() {
					@Override
					public void run() {
						// Stays null if queryType matches neither search kind.
						ConnResult connResult = null;
						TruckInfoConn conn = new TruckInfoConn();
						// Each page is requested from getStartIndex() with DEFAULT_SEARCH_SIZE
						// rows, using the same condition as the original search.
						switch (queryType) {
						case SearchActivity.QUERY_BY_NICK_NAME:
							connResult = conn.queryTrackInfoByUserNickName(queryConditionString,
									listViewDynamicLoad.getStartIndex(), TruckInfoConn.DEFAULT_SEARCH_SIZE);
							break;
						case SearchActivity.QUERY_BY_LICENSE_PLATE_NUMBER:
							connResult = conn.getTrackListFromLicenseNumber(queryConditionString,
									listViewDynamicLoad.getStartIndex(), TruckInfoConn.DEFAULT_SEARCH_SIZE);
							break;
						}
						final StringBuilder message = new StringBuilder();
						final ConnResult finalResult = connResult;
							Runnable successRunnable = new Runnable() {
								@Override
								public void run() {
									ArrayList<TruckInfo> resultTruckList = (ArrayList<TruckInfo>) finalResult.getResultObject();
									// A non-empty page is appended and the start index moves to
									// the new list size; with a page size of 20, a second page
									// makes the next request start at 40.
									if (resultTruckList.size() > 0) {
										truckList.addAll(resultTruckList);
										listViewDynamicLoad.setStartIndex(truckList.size());
										listViewDynamicLoad.doHasMoreContent();
									} else {
										message.append(TrucksListActivity.this
												.getString(R.string.result_list_is_zero));
										listViewDynamicLoad.doNoMoreContent();
									}
								}
							};

							// The return value picks between the failure state and the UI update
							// posted below. The message builder is shared with successRunnable, so
							// any text it appends reaches the toast.
							boolean isSuccess = ConnUtil.dealConnResult(TrucksListActivity.this,
									successRunnable, connResult, message);
							if (!isSuccess) {
								listViewDynamicLoad.doLoadContentFailed();
							} else {
								Constants.getCommonHandler().post(new Runnable() {
									@Override
									public void run() {
										truckListView.setDataAndnotifyDataSetChanged(truckList);
										if (message.length() > 0) {
											Toast.makeText(TrucksListActivity.this, message.toString(),
													Toast.LENGTH_SHORT).show();
										}
										// Clearing the loading flag ends this load, letting
										// ListViewDynamicLoad start another one.
										listViewDynamicLoad.setLoading(false);
									}
								});
							}
					}
				};
				listViewDynamicLoad.setDoLoadRunnable(doLoadRunnable);
				listViewDynamicLoad.doHasMoreContent();
			}

			// Search results are a fixed list, so the refresh-all button is hidden; the adapter is
			// bound only after paging has been set up.
			refrushAll.setVisibility(View.GONE);
			truckListView.setAdapter(truckList);
			break;
		case FLEET_TYPE:// 车队界面跳转过来
			CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);
			CommonWidgetInit.setCommonTitle(this, getString(R.string.track_list));
			truckListView.setType(FLEET_TYPE);
			// The first fleet load is not manual, so it adds no success text.
			reload(false);
			break;
		}
	}

	private void widgetInit() {
		progressView = findViewById(R.id.common_progress);
		refrushAll = (ImageButton) findViewById(R.id.refrush_all);
		openAll = (ImageButton) findViewById(R.id.open_all);
		refrushAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload(true);
			}
		});
		openAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the expanded state of all rows at once.
				truckListView.setOpenAll(!truckListView.isOpenAll());
			}
		});
		truckListView = (TruckListView) findViewById(R.id.track_list);
		// A transparent cache color hint keeps the list background from turning dark while it
		// scrolls.
		truckListView.setCacheColorHint(Color.TRANSPARENT);
	}

	/**
	 * isManual is true only for the refresh button, which adds a success line to the toast.
	 */
	private void reload(final boolean isManual) {
		progressView.setVisibility(View.VISIBLE);
		Toast.makeText(TrucksListActivity.this, getString(R.string.starting_refrush), Toast.LENGTH_SHORT)
				.show();
		new Thread() {
			public void run() {
				final TruckInfoConn trackInfoConn = new TruckInfoConn();
				// The network call runs on this worker thread, not on the UI thread.
				final ConnResult connResult = trackInfoConn.getFleetOwnerTruckList();
				final StringBuilder message = new StringBuilder();
					Runnable successRunnable = new Runnable() {
						@Override
						public void run() {
							new UserInfoRecord(TrucksListActivity.this);
							final List<TruckInfo> tempTruckList = (List<TruckInfo>) connResult.getResultObject();
							Constants.getCommonHandler().post(new Runnable() {
								@Override
								public void run() {
									// truckList is replaced only by a non-empty answer, so an
									// empty result keeps the previously shown rows.
									if (tempTruckList.size() > 0) {
										truckList = tempTruckList;
										for (TruckInfo truckInfo : truckList) {
											// Each fetched truck is also merged into the shared
											// monitoredTruckList used by the map code.
											MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(
													MapViewCommonFunction.monitoredTruckList, truckInfo);
										}
										truckListView.setVisibility(View.VISIBLE);
										BaseAdapter baseAdapter = (BaseAdapter) truckListView.getAdapter();
										// The first successful load creates the adapter; later
										// reloads swap its data in place.
										if (baseAdapter == null) {
											truckListView.setAdapter(truckList);
										} else {
											truckListView.setDataAndnotifyDataSetChanged(truckList);
										}
									} else {
										// The list is hidden only when it has no rows on screen
										// yet.
										if (truckListView.getChildCount() == 0) {
											truckListView.setVisibility(View.GONE);
										}
										message.append(getString(R.string.result_list_is_zero));
									}
								}
							});
							if(isManual)
								message.append(TrucksListActivity.this.getString(R.string.refrush_success));
						}
					};
					ConnUtil.dealConnResult(TrucksListActivity.this, successRunnable, connResult, message);
				// Runs whether or not the fetch succeeded, so the progress view is always hidden
				// when a reload ends.
				Constants.getCommonHandler().post(new Runnable() {
					@Override
					public void run() {
						if (message.length() > 0) {
							Toast.makeText(TrucksListActivity.this, message.toString(), Toast.LENGTH_SHORT)
									.show();
						}
						progressView.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Runs on the Timer's own thread and posts reload to the common handler. reload then starts
	 * its own worker thread for the fetch.
	 */
	private class RefrushTimerTask extends TimerTask {
		@Override
		public void run() {
			Constants.getCommonHandler().post(new Runnable() {
				@Override
				public void run() {
					reload(false);
				}
			});
		}
	}
	
	private void startRefrush() {
		// An interval of 0 means auto refresh is off, so any existing timer is cancelled instead
		// of scheduled.
		if (refrushInterval == 0) {
			stopRefrush();
		} else {
			if (refrushTimer == null)
				refrushTimer = new Timer();
			// The first reload comes one interval after scheduling, then repeats every interval,
			// measured from when each run starts.
			refrushTimer.schedule(new RefrushTimerTask(), refrushInterval, refrushInterval);
		}
	}
	
	private void stopRefrush() {
		if (refrushTimer != null) {
			refrushTimer.cancel();
			// Nulling lets the next startRefrush create a fresh Timer.
			refrushTimer = null;
		}
	}
}
