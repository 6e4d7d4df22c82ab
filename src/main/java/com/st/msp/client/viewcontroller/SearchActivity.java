/*
 * Builds the truck search screen from collapsible query panels: a license-plate panel for every
 * user and, above it, a nickname panel for office users. Each panel's execute button checks the
 * input, then runs the matching TruckInfoConn query on a worker thread for the first page of
 * results. A non-empty result opens TrucksListActivity with the list, the query type and the
 * condition. Problems and empty results are collected in a StringBuilder shared with the success
 * callback and shown as a toast through the common handler. The back key returns to the user info
 * screen instead of closing normally.
 */
package com.st.msp.client.viewcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TruckInfoConn;
import com.st.msp.client.util.Constants;

import java.util.ArrayList;

public class SearchActivity extends CommonActivity {

	/**
	 * 通过昵称查询车头信息
	 */
	final public static int QUERY_BY_NICK_NAME = 0;
	/**
	 * 通过车牌号查询车头
	 */
	final public static int QUERY_BY_LICENSE_PLATE_NUMBER = 1;

	/**
	 * One dialog shared by every panel; it is shown on the UI thread before a query starts and
	 * cancelled at the end of that query's worker thread.
	 */
	private ProgressDialog progressDialog;

	private LinearLayout parent;// 界面主控件

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		CommonWidgetInit.setCommonTitle(this, getString(R.string.search_truck));
		widgetInit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back handling never closes this
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonWidgetInit.backToUserInfoActivity(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void widgetInit() {
		// When this activity is embedded as a child, the dialog is built on the parent activity;
		// otherwise it falls back to this activity.
		Context context = getParent();
		if (context == null) {
			context = this;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getString(R.string.loading));
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);
		parent = (LinearLayout) findViewById(R.id.parent);

		// Panels are appended in order, so the nickname panel, when present, sits above the
		// license-plate panel.
		if (Constants.getUserType(this) == UserInfo.OFFICE_USER) {
			parent.addView(queryViewInit(QUERY_BY_NICK_NAME,
					getString(R.string.query_by_user_nick_name)));
		}
		parent.addView(queryViewInit(QUERY_BY_LICENSE_PLATE_NUMBER,
				getString(R.string.query_by_license_plate_number)));

		checkUserTypeAndShow();
	}

	/**
	 * Search Item
	 */
	private LinearLayout queryViewInit(final int queryType, String title) {

		// Inflated without a parent view; the caller adds the returned panel to the layout.
		LinearLayout queryView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.search_item, null);
		TextView queryTitleView = (TextView) queryView
				.findViewById(R.id.title_name);
		final ImageButton open = (ImageButton) queryView
				.findViewById(R.id.open);
		final View titleBar = queryView.findViewById(R.id.title_bar);
		final EditText queryCondition = (EditText) queryView
				.findViewById(R.id.search_condition);
		queryTitleView.setText(title);

		final View queryViewNoTitle = queryView
				.findViewById(R.id.search_only_input_and_a_excute_button);
		Drawable drawableLeft = null;
		// The nickname panel starts collapsed with the user icon, and the license-plate panel
		// starts expanded with the office user icon.
		switch (queryType) {
		case QUERY_BY_NICK_NAME:
			queryViewNoTitle.setVisibility(View.GONE);
			drawableLeft = getResources().getDrawable(R.drawable.user_icon);
			break;

		case QUERY_BY_LICENSE_PLATE_NUMBER:
			queryViewNoTitle.setVisibility(View.VISIBLE);
			drawableLeft = getResources().getDrawable(
					R.drawable.office_user_icon);
			break;
		default:
			break;
		}
		// Measuring with an unspecified spec gives the title a height before layout. The icon is a
		// square 4 px smaller than that height, so a 40 px title gets a 36×36 icon;
		// setCompoundDrawables needs these bounds set.
		queryTitleView.measure(0, 0);
		drawableLeft.setBounds(0, 0,
				queryTitleView.getMeasuredHeight() - 4,
				queryTitleView.getMeasuredHeight() - 4);
		queryTitleView.setCompoundDrawables(drawableLeft, null, null, null);

		// The same toggle is attached to the arrow button and to the whole title bar, and the
		// arrow image follows the input area's visibility.
		OnClickListener openListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (queryViewNoTitle.getVisibility() == View.VISIBLE) {
					queryViewNoTitle.setVisibility(View.GONE);
					open.setImageResource(R.drawable.truck_list_item_contraction);
				} else {
					queryViewNoTitle.setVisibility(View.VISIBLE);
					open.setImageResource(R.drawable.truck_list_item_opened);
				}
			}
		};

		open.setOnClickListener(openListener);
		titleBar.setOnClickListener(openListener);

		ImageButton searchExecute = (ImageButton) queryView
				.findViewById(R.id.execute);
		searchExecute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String queryConditionString = queryCondition.getText()
						.toString();
				// Only a zero-length condition is rejected, and no query is sent; spaces still
				// count as input.
				if (queryConditionString.length() == 0) {
					Toast.makeText(SearchActivity.this,
							getString(R.string.query_condition_cannot_be_null),
							Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					// The network call runs off the UI thread; the dialog stays up until the end
					// of run().
					new Thread() {
						public void run() {
							ConnResult connResult = null;
							TruckInfoConn conn = new TruckInfoConn();
							// Both query types ask for the first page, starting at offset 0 and
							// limited to DEFAULT_SEARCH_SIZE.
							switch (queryType) {
							case QUERY_BY_NICK_NAME:
								connResult = conn
										.queryTrackInfoByUserNickName(
												queryConditionString,
												0,
												TruckInfoConn.DEFAULT_SEARCH_SIZE);
								break;
							case QUERY_BY_LICENSE_PLATE_NUMBER:
								connResult = conn
										.getTrackListFromLicenseNumber(
												queryConditionString,
												0,
												TruckInfoConn.DEFAULT_SEARCH_SIZE);
								break;
							default:
								break;
							}

							// message is written by the success callback and read after
							// dealConnResult; finalResult exists because the anonymous Runnable
							// can only capture a final variable.
							final StringBuilder message = new StringBuilder();
							final ConnResult finalResult = connResult;
							Runnable successRunnable = new Runnable() {
								@SuppressWarnings("unchecked")
								@Override
								public void run() {
									// The result object is cast to a TruckInfo list without a
									// check.
									ArrayList<TruckInfo> trackList = (ArrayList<TruckInfo>) finalResult
											.getResultObject();
									if (trackList.size() > 0) {
										Intent intent = new Intent(
												SearchActivity.this,
												TrucksListActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										final Bundle bundle = new Bundle();

										bundle.putParcelableArrayList(
												TrucksListActivity.TRUCK_LIST_FLAG,
												trackList);
										// 0 means that this activity belongs to
										// UserInfoActivity

										bundle.putInt(
												TrucksListActivity.TYPE_FLAG,
												TrucksListActivity.QUERY_TYPE);
										// The query type and condition go along with the list, so
										// the list screen knows how the results were found.
										bundle.putInt(
												TrucksListActivity.KEY_QUERY_TYPE,
												queryType);
										bundle.putString(
												TrucksListActivity.KEY_QUERY_CONDITION,
												queryConditionString);
										intent.putExtras(bundle);

										startActivity(intent);
									} else {
										// An empty list starts no activity; the message is toasted
										// below instead.
										message.append(getString(R.string.result_list_is_zero));
									}
								}
							};
							ConnUtil.dealConnResult(SearchActivity.this,
									successRunnable, connResult, message);
							// Whatever dealConnResult or the success callback left in message is
							// toasted through the shared handler rather than from this worker
							// thread.
							if (message.length() > 0) {
								Constants.getCommonHandler().post(
										new Runnable() {
											public void run() {
												Toast.makeText(
														SearchActivity.this,
														message.toString(),
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}
							// Reached on every path once the query returns, so the dialog is
							// cancelled whether or not results were found.
							progressDialog.cancel();
						}
					}.start();
				}
			}
		});

		return queryView;
	}

	private void checkUserTypeAndShow() {
		switch (Constants.getUserType(this)) {
		case UserInfo.FLEET_OWNER:
			FleetOwnerViewInit();
			break;
		case UserInfo.OFFICE_USER:
			OfficeUserViewInit();
			break;
		default:
			break;
		}
	}

	/**
	 * 当为车主身份时的代码
	 */
	private void FleetOwnerViewInit() {

	}

	/**
	 * 当为内部员工身份时的代码
	 */
	private void OfficeUserViewInit() {

	}

}
