/*
 * Main screen that hosts child activities in a TabHost, with one tab per entry of TO_ACTIVITY and
 * its icon at the same index of TAB_WIDGET_IMG. onCreate first lets the user type rewrite those
 * arrays, then builds the tabs and picks the starting tab from the INDEX extra. A later intent
 * that carries INDEX, such as the one LoginActivity sends, switches tabs in onNewIntent. The
 * instance stays in the static runningObject until it is destroyed.
 */
package com.st.msp.client.viewcontroller;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import com.baidu.mapapi.map.MapView;
import com.st.msp.client.R;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.record.NewFlagRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.map.CommonBaiduMap;
import com.st.msp.client.viewcontroller.map.TruckPositionInBaiduMapActivity;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;
import com.st.msp.client.viewcontroller.track.TrackTruckPositionInBaiduMapActivity;
import com.st.msp.client.viewcontroller.utility.SystemSettingActivity;

@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup {
	private static final String TAG = "MainActivity";
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
	 * older instance being destroyed does not unset a newer one.
	 */
	public static MainActivity runningObject;
	public static MapView mapView;
	
	/**
	 * Intent extra naming the tab to show; in onNewIntent, INVARIABLE_INDEX (-1) means keep the
	 * current tab.
	 */
	public static final String INDEX = "index";
	public static final int INVARIABLE_INDEX = -1;
	/**
	 * Tab indexes. Several share a number because the tab at a position depends on the user type:
	 * index 1 is the trucks list by default and equipment check for office users, and index 4 is
	 * the track tab only in the office layout.
	 */
	public static final int SEARCH_ACTIVITY = 0;
	public static final int EQUIPMENTCHECK_ACTIVITY = 1;
	public static final int USERINFO_ACTIVITY = 2;
	public static final int TRACK_TRUCK_ACTIVITY = 4;
	public static final int TRACKSLIST_ACTIVITY = 1;
	public static final int TRACKPOSITION_ACTIVITY = 3;
	private TabHost tabHost;

	/**
	 * Parallel arrays in which icon i belongs to activity i; their length sets the tab count, 5 by
	 * default and 6 after OfficeUserViewInit.
	 */
	private int[] TAB_WIDGET_IMG = {R.drawable.main_tab_truck, R.drawable.main_tab_list, R.drawable.main_tab_home,
			R.drawable.main_tab_gps, R.drawable.main_tab_setting};
	private Class<?>[]TO_ACTIVITY = {ManagementActivity.class, TrucksListActivity.class,
			UserInfoActivity.class, TruckPositionInBaiduMapActivity.class, SystemSettingActivity.class};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		runningObject = this;
		MyActivityManager.getSingleTon().addActivity(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_bg)));
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		this.setContentView(R.layout.main);
		
		// Must run before InitTabs because it may replace TAB_WIDGET_IMG and TO_ACTIVITY, which
		// InitTabs reads.
		checkUserTypeAndShow();
		InitTabs();
		CommonBaiduMap.getSingleTons(getApplicationContext());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int index = intent.getIntExtra(INDEX, INVARIABLE_INDEX);
		if (index != INVARIABLE_INDEX) {
			tabHost.setCurrentTab(index);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if (runningObject == this) {
			runningObject = null;
		}
		super.onDestroy();
	}

	/**
	 * InitTabs : 初始化TabActivity界面
	 */
	private void InitTabs() {
		tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		tabHost.setup(this.getLocalActivityManager());
		NewFlagRecord nfr = new NewFlagRecord(this);
		nfr.getGrflag();
		for (int i = 0; i < TAB_WIDGET_IMG.length; i++) {
			// Each tab tag is its index as a string, which onTabChanged parses back with
			// Integer.parseInt.
			TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(String.valueOf(i));
			View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item, null);
			view.setBackgroundResource(R.drawable.main_tab_bg);
			
			ImageView imgView = (ImageView) view.findViewById(R.id.img);
			imgView.setImageResource(TAB_WIDGET_IMG[i]);
			
			tabSpec.setIndicator(view);
			Intent intent = new Intent(this, TO_ACTIVITY[i]);
			int userType = Constants.getUserType(this);
			switch (userType) {
			// Fleet owners get the fleet type flag in the extras of every tab.
			case UserInfo.FLEET_OWNER:
				Bundle bundle = new Bundle();
				bundle.putInt(TrucksListActivity.TYPE_FLAG, TrucksListActivity.FLEET_TYPE);
				intent.putExtras(bundle);
				break;
			case UserInfo.OFFICE_USER:
				// For office users, tab 4 is the track activity and gets NEW_TASK; tab 3 gets
				// NEW_TASK below for every user type.
				if (i == TRACK_TRUCK_ACTIVITY) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				break;
			}
			if (i == TRACKPOSITION_ACTIVITY) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			tabSpec.setContent(intent);
			this.tabHost.addTab(tabSpec);
		}
		int index = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt returns 0 when INDEX is absent, so the first tab is the fallback whether or
			// not there are extras.
			index = bundle.getInt(INDEX);
		}
		tabHost.setCurrentTab(index);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				if("0".equals(tabId)) {
					ImageView imgView = (ImageView) tabHost.getTabWidget().getChildAt(0)
							.findViewById(R.id.img);
					imgView.setImageResource(R.drawable.main_tab_truck);
				}
				// The tab index is recorded only when the switch was not flagged as a manual goto.
				if (!MapViewCommonFunction.lastActivityRecord.isManualGoto()) {
					MapViewCommonFunction.lastActivityRecord.setTabIndex(Integer.parseInt(tabId));
				}
			} 		
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed here and shows the exit popup instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Tools.PopupExit(this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private void checkUserTypeAndShow() {
		int userType = Constants.getUserType(this);
		switch (userType) {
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

	private void FleetOwnerViewInit() {

	}
	
	/**
	 * Office layout: inserts the track tab at index 4, which moves settings to index 5, and puts
	 * equipment check with its icon at index 1.
	 */
	private void OfficeUserViewInit() {
		TO_ACTIVITY = new Class<?>[] { ManagementActivity.class,
				TrucksListActivity.class, UserInfoActivity.class,
				TruckPositionInBaiduMapActivity.class, 
				TrackTruckPositionInBaiduMapActivity.class,
				SystemSettingActivity.class };
		TAB_WIDGET_IMG = new int[] { R.drawable.main_tab_truck,
				R.drawable.main_tab_list, R.drawable.main_tab_home,
				R.drawable.main_tab_gps, R.drawable.main_tab_track, R.drawable.main_tab_setting };
		TAB_WIDGET_IMG[1] = R.drawable.main_tab_check_equipment;
		TO_ACTIVITY[1] = EquipmentCheckActivity.class;
	}

}
