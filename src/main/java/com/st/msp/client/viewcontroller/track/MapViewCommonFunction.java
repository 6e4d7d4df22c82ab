/*
 * Connects a map screen (IMapActivity) to a shared set of monitored trucks and to one focused
 * truck or device, drawing them as overlays with an info popup above the focus. The static fields
 * hold that state across instances: GpsObject is the focus, monitoredTruckList is the set on the
 * map, and the change flags mark edits. The constructor wires the map buttons, then by user type
 * either loads the fleet owner's trucks or sets up a licence-plate search for office users.
 * Network calls run on worker threads and post their results through Constants.getCommonHandler(),
 * after which refrushLocation redraws the popup and every overlay. The hosting activity is
 * expected to call doOnResume, doOnPause and doOnDestroy so the periodic refresh timer follows its
 * lifecycle.
 */
package com.st.msp.client.viewcontroller.track;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.EquipmentInfo;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.EquipmentConn;
import com.st.msp.client.conn.TruckInfoConn;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.ActivityRecord;
import com.st.msp.client.viewcontroller.CommonWidgetInit;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.TrucksListActivity;
import com.st.msp.client.viewcontroller.map.IMapActivity;
import com.st.msp.client.viewcontroller.map.MapAroundView;
import com.st.msp.client.viewcontroller.utility.RefrushingSettingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapViewCommonFunction {
	/**
	 * Holds a TruckInfo or an EquipmentInfo, and null means no focus. It is static, so every
	 * instance sees the same focus, and volatile, so writes from the UI are visible to the refresh
	 * threads.
	 */
	public volatile static Object GpsObject;					//设置聚焦的车辆or设备
	/**
	 * Indexed directly by TruckInfo.getStatusId() in addLocation, so a status id must lie in 0..4,
	 * and the order of the entries decides which icon each status gets.
	 */
	private final static int[] ICON_RESOURCES = { 
	    R.drawable.truck_state_in_map_online, 
	    R.drawable.truck_state_in_map_online_parking, 
	    R.drawable.truck_state_in_map_offline, 
	    R.drawable.truck_state_in_map_service_expire, 
	    R.drawable.truck_state_in_map_not_locating };
	 
	/**
	 * doOnResume consumes this flag by re-centring on GpsObject and then clearing it.
	 */
	public static boolean gpsObjectIsChanged = false;		//GpsObject的内容是否改变了
	/**
	 * Filled by setGpsObjectAndComeInThisInterface and read by backClick to decide which screen
	 * Back returns to.
	 */
	public static ActivityRecord lastActivityRecord = new ActivityRecord();		//记录上一次mapActivity的情况
	/**
	 * Plates in this list are unique, because addTruckInfoFromMonitoredTruckList checks the plate
	 * before it adds an entry.
	 */
	public static List<TruckInfo> monitoredTruckList = new ArrayList<TruckInfo>();		//当前监控的车辆列表
	/**
	 * Becomes true on the first add. The fleet-owner load seeds the list with the whole fleet only
	 * while this is still false, and doDestroy and the monitored-list select-all box reset it.
	 */
	public static boolean hasInData = false;					//是否是首次校验数据
	/**
	 * Rebuilt on every refrushLocation call. It holds each monitored truck except the one whose
	 * plate matches a TruckInfo focus.
	 */
	public static List<TruckInfo> monitoredTruckListExceptFocus = new ArrayList<TruckInfo>();
	/**
	 * Raised together with gpsObjectIsChanged on each add, each remove and each setGpsObject call.
	 */
	public static boolean newGpsObjectIsChanged = false;		//GpsObject的内容是否改变了
	/**
	 * Set to a marker string when another screen opens the map through
	 * setGpsObjectAndComeInThisInterface.
	 */
	public static String fromString = "";
	/**
	 * Loaded only by the first instance. Only its minimum height is used, to lift the popup above
	 * a truck icon.
	 */
	private static Drawable truckIcon;
	private TextView showTruckListView;
	private View queryView;
	private View fleet_owner_navigation;
	private ImageButton showInCenterBt;
	private ImageButton btZoomIn;
	private ImageButton btZoomOut;
	private ImageView show_selected_truck_list;
	private CheckBox selectAllTrucks;
	private View selectedTruckListViewParent;
	private View queryedTruckListParentView;
	private ProgressDialog progressDialog;
	private PopupWindow queryedTruckListPopupWindow;
	private PopupWindow selectedqueryedTruckListPopupWindow;
	private List<TruckInfo> truckList;
	public View popupView;
	public View poiPopupView;
	private Timer refrushTimer;
	/**
	 * Refresh period in milliseconds. A value of 0 means no periodic refresh.
	 */
	private long refrushInterval = 0;
	/**
	 * Guards updateAllTruckInfo so that only one refresh pass runs at a time. A pass that starts
	 * while another is running does nothing.
	 */
	private AtomicBoolean isRefrushing = new AtomicBoolean();
	/**
	 * Row last clicked in the query popup. The fleet select-all handler focuses this row again
	 * when the box is re-checked.
	 */
	private int clickItem = 0;
	private IMapActivity mapActivity;
	private Context context; 
	/**
	 * This buffer and the next are reused: updateTruckPopInfo fills them and refrushPopupView
	 * copies them into the popup.
	 */
	private StringBuilder titleMessage = new StringBuilder();
	private StringBuilder descriptionMessage = new StringBuilder();

	/**
	 * The activity's layout must already be set, because widgetInit and checkUserTypeAndShow look
	 * up views by id.
	 */
	public MapViewCommonFunction(IMapActivity activity) {
		mapActivity = activity;
		context = mapActivity.getActivity();
		if(truckIcon == null){
			truckIcon = context.getResources().getDrawable(R.drawable.truck_state_in_map_not_locating);
		}
		widgetInit();
		checkUserTypeAndShow();
	}
	
	private void widgetInit(){
		isRefrushing.set(false);
    	// When the activity runs inside a parent activity, the dialog is attached to the parent;
    	// otherwise it is attached to the activity itself.
    	Context parContext = mapActivity.getActivity().getParent();
    	if(parContext == null)
    		parContext = mapActivity.getActivity();
		progressDialog = new ProgressDialog(parContext);
		progressDialog.setMessage(mapActivity.getActivity().getString(R.string.loading));
		
		btZoomIn = (ImageButton)mapActivity.getActivity().findViewById(R.id.zoom_in);
		btZoomOut = (ImageButton)mapActivity.getActivity().findViewById(R.id.zoom_out);
		showInCenterBt = (ImageButton)mapActivity.getActivity().findViewById(R.id.show_in_center);
		
		ImageButton show_around_menu = (ImageButton)mapActivity.getActivity().findViewById(R.id.show_around_menu);
		show_selected_truck_list = (ImageButton)mapActivity.getActivity().findViewById(R.id.selected_truck_list);
		// Content of the monitored-trucks popup opened from the selected-truck button. It is
		// inflated once and reused each time the popup opens.
		selectedTruckListViewParent = LayoutInflater.from(context).inflate(R.layout.truck_list_view_in_map, null);
		// This checkbox is local to the monitored popup. The field of the same name is later
		// assigned the query popup's checkbox instead.
		CheckBox selectAllTrucks = (CheckBox)selectedTruckListViewParent.findViewById(R.id.select_all_truck);
		final ListView selectedTruckListView = (ListView) selectedTruckListViewParent.findViewById(R.id.truck_list_view);
		// The box is checked before its listener is attached, so this initial state triggers
		// nothing.
		selectAllTrucks.setChecked(true);
		selectAllTrucks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Unchecking clears every monitored truck and the focus. Checking adds nothing
				// back here; it only redraws the list and the map.
				if(!isChecked){
					monitoredTruckList.clear();
					hasInData = false;
					GpsObject = null;
					mapActivity.dismissPopupOverlayAll(0);
				}
				((BaseAdapter)selectedTruckListView.getAdapter()).notifyDataSetChanged();
				refrushLocation();
			}
		});
		
		selectedTruckListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Each row view carries its TruckInfo as its tag, set in MySpinnerAdapter.getView.
				final TruckInfo info = (TruckInfo)view.getTag();
				// The plate label is shown only for fleet owners, so it is updated only while it
				// is visible.
				if(showTruckListView.getVisibility() == View.VISIBLE){
					showTruckListView.setText(info.getLicensePlateNumber());
				}
				refrushLocationAndShowInCenter(info);
				selectedqueryedTruckListPopupWindow.dismiss();
			}
		});
		// The adapter is backed by the live monitoredTruckList, so its rows follow adds and
		// removes once notifyDataSetChanged runs.
		MySpinnerAdapter mySpinnerAdapter = new MySpinnerAdapter(monitoredTruckList,"right");
		selectedTruckListView.setAdapter(mySpinnerAdapter);
		ImageButton refresh_truck_position = (ImageButton)mapActivity.getActivity().findViewById(R.id.refresh_truck_position);
		
		btZoomIn.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				mapActivity.mapZoomIn();
			}
		});
		
		btZoomOut.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				mapActivity.mapZoonOut();
			}
		});
		
		// The centre button and the around-menu button may be missing from the layout, so each is
		// wired only when it is found.
		if(showInCenterBt != null){
			showInCenterBt.setOnClickListener(new  View.OnClickListener() {
				public void onClick(View v) {
					mapActivity.animateToLastLocation();
				}
			});
		}
		
		if(show_around_menu != null){
			final MapAroundView mapAroundView = new MapAroundView(context,mapActivity);
			show_around_menu.setOnClickListener(new  View.OnClickListener() {
				public void onClick(View v) {
					mapAroundView.show();
				}
			});
		}
		show_selected_truck_list.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				showSelectedqueryedTruckListPopupWindow();
			}
		});
		refresh_truck_position.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context,"正在刷新车辆位置",Toast.LENGTH_SHORT).show();
				// The toast always appears, even when a refresh is already running and the new
				// pass is skipped.
				updateAllTruckInfo();
			}
		});
	}
	
	/**
	 * Fleet owners get the plate label and a fleet load, and office users get the search box. Any
	 * other user type leaves these views as the layout sets them.
	 */
	private void checkUserTypeAndShow(){
		queryView = mapActivity.getActivity().findViewById(R.id.search_only_input_and_a_excute_button);
		showTruckListView = (TextView)mapActivity.getActivity().findViewById(R.id.show_truck_list);
		switch(Constants.getUserType(context)){
		case UserInfo.FLEET_OWNER:		//车队长
			FleetOwnerViewInit();
			break;
		case UserInfo.OFFICE_USER:			//办公
			OfficeUserViewInit();
			queryView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
    public void doOnCreate(){
    }

    /**
     * Re-centres on a focus that was set elsewhere, rebuilds the refresh timer and redraws the
     * map.
     */
    public void doOnResume(){
		if(gpsObjectIsChanged){
			refrushLocationAndShowInCenter(GpsObject);
			gpsObjectIsChanged = false;
		}
		// The timer is rebuilt whenever the stored interval is non-zero or differs from the
		// setting, which is given in seconds; for example, a setting of 30 becomes 30000 ms. If
		// both are 0, no timer is started.
		if(refrushInterval != 0 || refrushInterval != RefrushingSettingActivity.getMapRefrushInterval(context) * 1000){
			refrushInterval = RefrushingSettingActivity.getMapRefrushInterval(context) * 1000;
			// Stopping first cancels the old Timer, so startRefrush always creates a fresh one and
			// two timers do not run together.
			stopRefrush();
			startRefrush();
		}
		refrushLocation();
    }

    /**
     * The timer stays cancelled while the activity is paused, and doOnResume rebuilds it.
     */
    public void doOnPause(){
    	stopRefrush();
    }

    /**
     * Clears the focus but keeps monitoredTruckList, unlike doDestroy, which also empties it.
     */
    public void doOnDestroy(){
		stopRefrush();
		gpsObjectIsChanged = false;
		GpsObject = null;
    }
    
    /**
     * Resets the shared focus and the monitored set. newGpsObjectIsChanged,
     * monitoredTruckListExceptFocus, lastActivityRecord and fromString keep their values.
     */
    public static void doDestroy(){
		gpsObjectIsChanged = false;
		GpsObject = null;
		monitoredTruckList.clear();
		hasInData = false;
    }
	
	private void showqueryedTruckListPopupWindow(){
		// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural width, which
		// then becomes the popup width.
		queryedTruckListParentView.measure(0, 0);
		// A new focusable PopupWindow is created on each show. The background drawable lets a
		// touch outside the popup dismiss it.
		queryedTruckListPopupWindow = new PopupWindow(queryedTruckListParentView,queryedTruckListParentView.getMeasuredWidth(),ViewGroup.LayoutParams.WRAP_CONTENT, true);
		queryedTruckListPopupWindow.setBackgroundDrawable(new ColorDrawable());
		queryedTruckListPopupWindow.showAsDropDown(queryView, 0, 0);
		ListView truckListView = (ListView) queryedTruckListParentView.findViewById(R.id.truck_list_view);
		BaseAdapter adapter = (BaseAdapter)truckListView.getAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	private void showSelectedqueryedTruckListPopupWindow(){
		selectedTruckListViewParent.measure(0, 0);
		selectedqueryedTruckListPopupWindow = new PopupWindow(selectedTruckListViewParent,selectedTruckListViewParent.getMeasuredWidth(),ViewGroup.LayoutParams.WRAP_CONTENT, true);
		selectedqueryedTruckListPopupWindow.setBackgroundDrawable(new ColorDrawable());
		// Shifting left by half the measured width places the popup across the button; for
		// example, a list 300 pixels wide starts 150 pixels left of the button's left edge.
		selectedqueryedTruckListPopupWindow.showAsDropDown(show_selected_truck_list, -selectedTruckListViewParent.getMeasuredWidth() / 2, 0);
		ListView truckListView = (ListView) selectedTruckListViewParent.findViewById(R.id.truck_list_view);
		BaseAdapter adapter = (BaseAdapter)truckListView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
    /**
     * Hides the search box, shows the plate label and the fleet navigation, and builds the
     * fleet-list popup. It then loads the owner's trucks on a worker thread.
     */
    private void FleetOwnerViewInit(){
    	queryView.setVisibility(View.GONE);
    	showTruckListView.setVisibility(View.VISIBLE);
    	fleet_owner_navigation = mapActivity.getActivity().findViewById(R.id.fleet_owner_navigation);
    	fleet_owner_navigation.setVisibility(View.VISIBLE);
    	queryedTruckListParentView = LayoutInflater.from(context).inflate(R.layout.truck_list_view_in_map, null);
    	selectAllTrucks = (CheckBox)queryedTruckListParentView.findViewById(R.id.select_all_truck);
    	final ListView truckListView = (ListView) queryedTruckListParentView.findViewById(R.id.truck_list_view);
		truckListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				final TruckInfo info = (TruckInfo)view.getTag();
				showTruckListView.setText(info.getLicensePlateNumber());
				refrushLocationAndShowInCenter(info);
				queryedTruckListPopupWindow.dismiss();
				// Remembered so that re-checking select-all can focus the same truck again.
				clickItem = position;
			}
		});
		
		Toast.makeText(context, context.getString(R.string.loading_your_fleet_info), Toast.LENGTH_SHORT).show();
    	new Thread(){
    		public void run(){
    			TruckInfoConn trackInfoConn = new TruckInfoConn();
    			// The request runs on this worker thread. Its results reach the views only through
    			// runnables posted to Constants.getCommonHandler().
    			final ConnResult connResult = trackInfoConn.getFleetOwnerTruckList();
    			final StringBuilder message = new StringBuilder();
    			Runnable successRunnable = new  Runnable(){
    				public void run(){
    					// ConnUtil.dealConnResult decides whether to run this runnable. The list
    					// is then passed to the handler, and the views are updated there.
    					truckList = (List<TruckInfo>)connResult.getResultObject();
    					Constants.getCommonHandler().post(new Runnable(){
							@Override
							public void run() {
								if(truckList.size() > 0){
									// The check-change listener is attached only further down, so
									// the setChecked calls before it add and remove nothing.
									selectAllTrucks.setOnClickListener(null);
									// With no focus yet, the first fleet truck becomes the focus,
									// and the whole fleet is monitored if nothing was added
									// before. With a focus already set, the box is checked only
									// when the monitored count equals the fleet size; for example,
									// 3 monitored out of 5 leaves it unchecked.
									if(GpsObject == null){
										GpsObject = truckList.get(0);
										if(!MapViewCommonFunction.hasInData){
											for(TruckInfo info : truckList){
												MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(monitoredTruckList,info);
											}
										}
										selectAllTrucks.setChecked(true);
									}else{
										if(monitoredTruckList.size() == truckList.size()){
											selectAllTrucks.setChecked(true);
										}
									}
									selectAllTrucks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
											// Checking adds every fleet truck, and plates already
											// present are skipped. Unchecking removes them all,
											// and the removal also clears the focus when the focus
											// equals one of them.
											if(isChecked){
												for(TruckInfo info : truckList){
													MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(monitoredTruckList,info);
												}
											}else{
												for(TruckInfo info : truckList){
													MapViewCommonFunction.removeTruckInfoFromMonitoredTruckList(monitoredTruckList,info);
												}
											}
											((BaseAdapter)truckListView.getAdapter()).notifyDataSetChanged();
											refrushLocation();
											if(!isChecked){
												mapActivity.dismissPopupOverlayAll(0);
											}else if(truckList != null && truckList.size() > clickItem){
												TruckInfo info = truckList.get(clickItem);
												showTruckListView.setText(info.getLicensePlateNumber());
												refrushLocationAndShowInCenter(info);
												queryedTruckListPopupWindow.dismiss();
											}
										}
									});
									MySpinnerAdapter mySpinnerAdapter = new MySpinnerAdapter(truckList,"left");
									truckListView.setAdapter(mySpinnerAdapter);
									showTruckListView.setText(truckList.get(0).getLicensePlateNumber());
									showTruckListView.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											showqueryedTruckListPopupWindow();
										}
									});
									// Coordinates are passed as integer microdegrees; for example,
									// 31.5 becomes 31500000.
									mapActivity.changeMapZoomToMakeAllTrucksIsInMap((int)(truckList.get(0).getLatitude()*1e6), (int)(truckList.get(0).getLongitude()*1e6), truckList);
									// Adds the focus to the monitored set if it is missing, then
									// focuses it and moves the map to it.
									refrushLocationAndShowInCenter(GpsObject);
								}else{
									showTruckListView.setVisibility(View.GONE);
								}
							}
    					});
    				}
    			};
    			// dealConnResult fills message with any text to show and returns the success flag.
    			// A failure hides the plate label once the toast has been posted.
    			final boolean isSuccess = ConnUtil.dealConnResult(context, successRunnable, connResult, message);
				if(message.length() > 0){
					Constants.getCommonHandler().post(new Runnable(){
						public void run(){
							Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show();
							if(!isSuccess)
								showTruckListView.setVisibility(View.GONE);
						}
					});
				}
	    	}
    	}.start();
    }
    
    /**
     * Sets up the licence-plate search. Each non-empty query is sent on a worker thread, and a
     * non-empty result fills the query popup, where select-all adds or removes exactly that result
     * set.
     */
    private void OfficeUserViewInit(){
    	final EditText queryCondition = (EditText)mapActivity.getActivity().findViewById(R.id.search_condition);
    	final ImageButton searchExecute = (ImageButton)mapActivity.getActivity().findViewById(R.id.execute);
    	
    	queryCondition.setHint(context.getString(R.string.please_input_licence_num));
		queryedTruckListParentView = LayoutInflater.from(context).inflate(R.layout.truck_list_view_in_map, null);
		selectAllTrucks = (CheckBox)queryedTruckListParentView.findViewById(R.id.select_all_truck);
		final ListView truckListView = (ListView) queryedTruckListParentView.findViewById(R.id.truck_list_view);
		truckListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				final TruckInfo info = (TruckInfo)view.getTag();
				showTruckListView.setText(info.getLicensePlateNumber());
				refrushLocationAndShowInCenter(info);
				queryedTruckListPopupWindow.dismiss();
				clickItem = position;
			}
		});
		
    	searchExecute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String queryConditionString = queryCondition.getText().toString();
				// An empty query only shows a toast, and no request is sent.
				if(queryConditionString.length() == 0){
					Toast.makeText(mapActivity.getActivity(), context.getString(R.string.query_condition_cannot_be_null), Toast.LENGTH_SHORT).show();
				}else{
					// The dialog is shown here and is cancelled by the worker thread when the
					// request ends, whether it succeeded or failed.
					progressDialog.show();
			    	new Thread(){
			    		public void run(){
			    			TruckInfoConn conn = new TruckInfoConn();
			    			ConnResult connResult = conn.getTrackListFromLicenseNumber(queryConditionString, 0, 100);
			    			final StringBuilder message = new StringBuilder();
			    			final ConnResult finalResult = connResult;
			    			Runnable successRunnable = new  Runnable(){
			    				public void run(){
			    					final ArrayList<TruckInfo> truckList = (ArrayList)finalResult.getResultObject();
			    					if(truckList.size() > 0){
									Constants.getCommonHandler().post(new Runnable(){
	    									public void run(){
												// The previous search's listener is detached first, so
												// unchecking the box keeps that search's trucks in
												// monitoredTruckList.
												selectAllTrucks.setOnCheckedChangeListener(null);
												// Each new result starts with the box unchecked, so
												// none of its trucks is monitored until the box or a
												// row is ticked.
												selectAllTrucks.setChecked(false);
			    								selectAllTrucks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
													@Override
													public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
														if(isChecked){
															for(TruckInfo info : truckList){
																MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(monitoredTruckList,info);
															}
														}else{
															for(TruckInfo info : truckList){
																MapViewCommonFunction.removeTruckInfoFromMonitoredTruckList(monitoredTruckList,info);
															}
														}
														((BaseAdapter)truckListView.getAdapter()).notifyDataSetChanged();
														refrushLocation();
													}
												});
			    								// kind is only compared with "right", so this list
			    								// does not redraw itself when a row is toggled.
			    								MySpinnerAdapter mySpinnerAdapter = new MySpinnerAdapter(truckList,"qyh");
			    								truckListView.setAdapter(mySpinnerAdapter);
			    								showqueryedTruckListPopupWindow();
	    									}
			    						});
			    					}else{
			    						// An empty result is reported to the user as a toast from
			    						// this branch.
			    						message.append(context.getString(R.string.result_list_is_zero));
										Constants.getCommonHandler().post(new Runnable(){
			    							public void run(){
			    								Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show();
				    						}
				    					});
										
			    					}
			    				}
			    			};
			    			ConnUtil.dealConnResult(context, successRunnable, connResult, message);
			    			if(message.length() > 0){
			    				Constants.getCommonHandler().post(new Runnable(){
			    					public void run(){
			    						Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show();
			    					}
			    				});
			    			}
			    			progressDialog.cancel();
			    		}
			    	}.start();
				}
			}
		});
    }
    
	/**
	 * Row adapter used by the monitored list, the fleet list and the search list. Each row's
	 * checkbox shows whether its plate is monitored, and ticking it adds the truck to
	 * monitoredTruckList or removes it.
	 */
	private class MySpinnerAdapter extends BaseAdapter {
		private List<TruckInfo> myTruckList;
		private String kind;
		private int selectNum = 0;
		public MySpinnerAdapter(List<TruckInfo> truckList,String kind) {
			myTruckList = truckList;
			this.kind = kind;
		}

		@Override
		public int getCount() {
			System.out.println("myTruckList.size() : " + kind + "  |  " + myTruckList.size());
			return myTruckList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified through their view tags, not through getItem or item ids.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.map_fleet_owner_spinner_item, null);
			TextView textView = (TextView) contentView.findViewById(R.id.txt);
			CheckBox select = (CheckBox) contentView.findViewById(R.id.select);
			TruckInfo currTruckInfo = myTruckList.get(position);
			textView.setText((currTruckInfo.getLicensePlateNumber()));
			boolean selected = false;
			// Membership is decided by licence plate, not by object identity, in the same way as
			// containsTruckInfo.
			for(TruckInfo truckInfo : monitoredTruckList){
				if(currTruckInfo.getLicensePlateNumber().equals(truckInfo.getLicensePlateNumber())){
					selected = true;
					selectNum ++;
					break;
				}
			}
			select.setChecked(selected);
			// The row position is stored in the checkbox tag, and the listener reads the row's
			// truck back from it.
			select.setTag(position);
			// The listener is attached after setChecked, so restoring a row's state adds and
			// removes nothing.
			select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					Integer tg = (Integer)buttonView.getTag();
					if(isChecked){
						MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(monitoredTruckList,myTruckList.get(tg.intValue()));
						selectNum ++;
					}else{
						// Before the removal, all popup overlays are hidden when there is no focus
						// or when this row's truck is the focus.
						if(GpsObject == null || myTruckList.get(tg.intValue()).equals(GpsObject)){
							mapActivity.dismissPopupOverlayAll(0);
						}
						MapViewCommonFunction.removeTruckInfoFromMonitoredTruckList(monitoredTruckList,myTruckList.get(tg.intValue()));
						selectNum --;
					}
					// Only the monitored list redraws at once, because unticking a row there
					// removes that row's truck from the list it shows.
					if("right".equals(kind)){
						notifyDataSetChanged();
					}
					refrushLocation();
				}
			});
			// The row view carries its TruckInfo for the list's item-click handlers.
			contentView.setTag(currTruckInfo);
			return contentView;
		}
	}
	
	/**
	 * Linear scan that compares licence plates. currTruckInfo must have a non-null plate, or the
	 * equals call fails.
	 */
	public static boolean containsTruckInfo(List<TruckInfo> list,TruckInfo currTruckInfo){
		boolean found = false;
		for(TruckInfo truckInfo : list){
			if(currTruckInfo.getLicensePlateNumber().equals(truckInfo.getLicensePlateNumber())){
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Removes the first entry of monitoredTruckList with the same plate; the list argument is not
	 * read. The loop breaks right after the removal, so the iteration does not continue over the
	 * changed list.
	 */
	public static void removeTruckInfoFromMonitoredTruckList(List<TruckInfo> list,TruckInfo currTruckInfo){
		for(TruckInfo truckInfo : monitoredTruckList){
			if(currTruckInfo.getLicensePlateNumber().equals(truckInfo.getLicensePlateNumber())){
				monitoredTruckList.remove(truckInfo);
				gpsObjectIsChanged = true;
				newGpsObjectIsChanged = true;
				break;
			}
		}
		// The focus is cleared when it equals the given object, even if no monitored plate
		// matched.
		if(currTruckInfo.equals(GpsObject)){
			GpsObject = null;
		}
	}
	
	/**
	 * Adds the truck only when no monitored truck has the same plate, and only then raises
	 * hasInData and both change flags. The list argument is not read.
	 */
	public static void addTruckInfoFromMonitoredTruckList(List<TruckInfo> list,TruckInfo currTruckInfo){
		if(!containsTruckInfo(monitoredTruckList,currTruckInfo)){
			monitoredTruckList.add(currTruckInfo);
			hasInData = true;
			gpsObjectIsChanged = true;
			newGpsObjectIsChanged = true;
		}
	}
	
	/**
	 * Each timer tick starts a new refresh thread through updateAllTruckInfo.
	 */
	private class RefrushTimerTask extends TimerTask{
		public void run() {
			updateAllTruckInfo();
		}
	}
	
	private void startRefrush(){
		if(refrushInterval == 0)
			stopRefrush();
		else{
			if(refrushTimer == null)
				refrushTimer = new Timer();
			// The first run comes one full interval after scheduling and then repeats every
			// interval; for example, 30000 ms means the first refresh 30 s after resume.
			refrushTimer.schedule(new RefrushTimerTask(), refrushInterval, refrushInterval);
		}
	}
	
	private void stopRefrush(){
		if(refrushTimer != null){
			// A cancelled Timer cannot be scheduled again, so the reference is dropped and
			// startRefrush builds a new one.
			refrushTimer.cancel();
			refrushTimer = null;
		}
	}
	
	/**
	 * Runs on the caller's worker thread and fetches the latest record by plate for a truck or by
	 * GPS number for a device. Objects of any other type are ignored.
	 */
	private void updateTruckInfo(Object gpsObject){
		if(gpsObject instanceof TruckInfo){
			final TruckInfo info = (TruckInfo)gpsObject;
			TruckInfoConn trackInfoConn = new TruckInfoConn();
			final ConnResult connResult = trackInfoConn.getTrackInfoFromLicenseNumber(info.getLicensePlateNumber());
			final StringBuilder message = new StringBuilder();
			Runnable successRunnable = new  Runnable(){
				public void run(){
					List<TruckInfo> trackList = (List<TruckInfo>)connResult.getResultObject();
					if(trackList.size() > 0){
						TruckInfo newInfo = trackList.get(0);
						// The fresh record is applied through newInfo.copyTo(info) only when its
						// plate matches the plate that was requested.
						if(info.getLicensePlateNumber().equals(newInfo.getLicensePlateNumber())){
							message.append("刷新车辆信息成功：");
							message.append(info.getLicensePlateNumber());
							newInfo.copyTo(info);
						}
					}else{
						message.append("刷新车辆信息失败：");
						message.append(info.getLicensePlateNumber());
					}
				}
			};
			ConnUtil.dealConnResult(context, successRunnable, connResult, message);
    		Constants.getCommonHandler().post(new Runnable() {
    			 @Override 
    			 public void run() {
    			}
    		});
		}else if(gpsObject instanceof EquipmentInfo){
			final EquipmentInfo info = (EquipmentInfo)gpsObject;
			String gpsNumber = info.getGpsNumber();
			EquipmentConn equipmentConn = new EquipmentConn();
			final ConnResult connResult = equipmentConn.queryEquipmentPositionByEquipmentNum(gpsNumber);
			final StringBuilder message = new StringBuilder();
			Runnable successRunnable = new  Runnable(){
				public void run(){
					List<EquipmentInfo> equipmentInfoList = (List<EquipmentInfo>)connResult.getResultObject();
					if(equipmentInfoList.size() > 0){
						message.append("刷新设备信息成功：");
						message.append(info.getGpsNumber());
						EquipmentInfo newInfo = equipmentInfoList.get(0);
						// The device record is applied only when the returned GPS number matches
						// the one that was requested.
						if(info.getGpsNumber().equals(newInfo.getGpsNumber())){
							newInfo.copyTo(info);
						}
					}else{
						message.append(context.getString(R.string.query_equipment_failed));
					}
				}
			};
			ConnUtil.dealConnResult(context, successRunnable, connResult, message);
    		Constants.getCommonHandler().post(new Runnable() {
    			 @Override 
    			 public void run() {
    			}
    		});
		}
	}
	
	/**
	 * The monitored list is copied first, so trucks added or removed while the pass runs do not
	 * disturb the loop. Trucks are then updated one request at a time, a redraw is posted to the
	 * handler, and the guard is released.
	 */
	private void updateAllTruckInfo(){
		new Thread(){
			public void run(){
				if(isRefrushing.compareAndSet(false, true)){
					List<TruckInfo> truckList = new ArrayList<TruckInfo>(monitoredTruckList);
					for(TruckInfo truckInfo : truckList){
						updateTruckInfo(truckInfo);
					}
					Constants.getCommonHandler().post(new Runnable() {
						@Override
						public void run() {
							refrushLocation();
						}
					});
					isRefrushing.set(false);
					// After the guard is released, the plates of the trucks just refreshed are
					// passed to TruckInfoConn.startTrackVehicle.
					if(truckList.size() > 0){
						List<String> list = new ArrayList<String>();
						for(TruckInfo info : truckList){
							list.add(info.getLicensePlateNumber());
						}
						TruckInfoConn.startTrackVehicle(list);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Sets the focus and both change flags in one step, so doOnResume reacts when the flag is
	 * true.
	 */
	private static void setGpsObject(Object newGpsObject,boolean isGpsObjectIsChanged){
		GpsObject = newGpsObject;
		gpsObjectIsChanged = isGpsObjectIsChanged;
		newGpsObjectIsChanged = isGpsObjectIsChanged;
	}
	
	/**
	 * 切换聚焦对象并定位到其位置
	 * @param newGpsObject
	 */
	public void changeFocuse(Object newGpsObject){
		// A null focus skips the re-centring but still redraws, and the redraw hides the popup.
		GpsObject = newGpsObject;
		if(GpsObject != null){
			int latitudeE6 = 0;
			int longitudeE6 = 0;
			if(GpsObject instanceof TruckInfo){
				TruckInfo truckInfo = (TruckInfo)GpsObject;
				// Degrees are scaled to integer microdegrees in float arithmetic; for example,
				// 31.5 becomes 31500000.
				latitudeE6 = (int)(truckInfo.getLatitude() * 1E6F);
				longitudeE6 = (int)(truckInfo.getLongitude() * 1E6F);
				// Only a truck focus updates the plate label; a device focus leaves the label
				// unchanged.
				showTruckListView.setText(truckInfo.getLicensePlateNumber());
			}else if(GpsObject instanceof EquipmentInfo){
				EquipmentInfo equipmentInfo = (EquipmentInfo)GpsObject;
				latitudeE6 = (int)(equipmentInfo.getLatitude() * 1E6F);
				longitudeE6 = (int)(equipmentInfo.getLongitude() * 1E6F);
			}
			mapActivity.setFocuseLocation(latitudeE6, longitudeE6);
			
		}
		refrushLocation();
	}

	/**
	 * With no focus the popup is hidden instead of being filled; a focus shows it again.
	 */
	public void updateTruckPopInfo(){
		if(GpsObject != null){
			int latitudeE6 = 0;
			int longitudeE6 = 0;
			// Both buffers are emptied before they are refilled, so no text from the previous
			// focus remains.
			descriptionMessage.delete(0, descriptionMessage.length());
			titleMessage.delete(0, titleMessage.length());
			if(GpsObject instanceof TruckInfo){
				TruckInfo truckInfo = (TruckInfo)GpsObject;
				latitudeE6 = (int)(truckInfo.getLatitude() * 1E6F);
				longitudeE6 = (int)(truckInfo.getLongitude() * 1E6F);
				titleMessage.append(truckInfo.getLicensePlateNumber());
				descriptionMessage.append("时间：" + truckInfo.getTime());
				descriptionMessage.append('\n');
				descriptionMessage.append("速度：" + truckInfo.getSpeed());
			}else if(GpsObject instanceof EquipmentInfo){
				EquipmentInfo equipmentInfo = (EquipmentInfo)GpsObject;
				latitudeE6 = (int)(equipmentInfo.getLatitude() * 1E6F);
				longitudeE6 = (int)(equipmentInfo.getLongitude() * 1E6F);
				titleMessage.append(equipmentInfo.getGpsNumber());
				descriptionMessage.append("定位时间：");
				descriptionMessage.append(equipmentInfo.getTime());
				descriptionMessage.append('\n');
				descriptionMessage.append("绑定车辆：");
				descriptionMessage.append(equipmentInfo.getTruckBind());
			}
			// The popup is inflated on first use inside refrushPopupView, then shown, and then
			// moved to the focus position.
			refrushPopupView();
			showPopupView();
			mapActivity.updateTruckInfoView(latitudeE6,longitudeE6);
		}else{
			dismissPopupView();
		}
	}
	
	/**
	 * The popup is updated first, then every monitored truck gets an overlay index from 0 upward.
	 * The focused truck is drawn from GpsObject and left out of monitoredTruckListExceptFocus.
	 * When the focus is an EquipmentInfo, every truck goes into that list and the device is drawn
	 * after them, with the next index.
	 */
	public void refrushLocation(){
		updateTruckPopInfo();
		// All truck overlays are removed before they are added again, so the overlay indexes
		// restart each time.
		mapActivity.clearTruckOverlay();
		monitoredTruckListExceptFocus.clear();
		int i = 0;
		for(TruckInfo truckInfo : monitoredTruckList){
			// For example, with monitored trucks A, B and C and focus B, A gets index 0, the focus
			// object gets 1 and C gets 2, and the list without the focus holds A and C.
			if(GpsObject instanceof TruckInfo){
				TruckInfo currTruckInfo = (TruckInfo)GpsObject;
				if(truckInfo.getLicensePlateNumber().equals(currTruckInfo.getLicensePlateNumber())){
					// The focus object is drawn instead of the list entry, so a focus that is a
					// different instance with the same plate shows its own position.
					addLocation(GpsObject,i);
					i++;
					continue;
				}
			}
			monitoredTruckListExceptFocus.add(truckInfo);
			addLocation(truckInfo,i);
			i++;
		}
		if(GpsObject instanceof EquipmentInfo){
			addLocation(GpsObject,i);
		}
	}
	
	/**
	 * point is the overlay index passed on to iconPostionInit. A truck icon is picked by its
	 * status and rotated by getDegress() through Tools.rotateBitmap, while a device always uses
	 * one fixed icon.
	 */
	public void addLocation(Object newGpsObject,int point){
		if(newGpsObject != null){
			if(newGpsObject instanceof TruckInfo){
				TruckInfo truckInfo = (TruckInfo)newGpsObject;
				Bitmap truckBitmap = BitmapFactory.decodeResource(context.getResources(),ICON_RESOURCES[truckInfo.getStatusId()]);
				Drawable stateDrawable = Tools.rotateBitmap(truckBitmap, truckInfo.getDegress());
				// Bounds are set to the drawable's own minimum size before it is placed on the
				// map.
				stateDrawable.setBounds(0, 0, stateDrawable.getMinimumWidth(), stateDrawable
						.getMinimumHeight());
				mapActivity.iconPostionInit((int)(truckInfo.getLatitude() * 1E6F), (int)(truckInfo.getLongitude() * 1E6F), stateDrawable, point);
			}else if(newGpsObject instanceof EquipmentInfo){
				EquipmentInfo equipmentInfo = (EquipmentInfo)newGpsObject;
				Drawable stateDrawable = context.getResources().getDrawable(R.drawable.equipment_icon_in_map);
				stateDrawable.setBounds(0, 0, stateDrawable.getMinimumWidth(), stateDrawable
						.getMinimumHeight());
				mapActivity.iconPostionInit((int)(equipmentInfo.getLatitude() * 1E6F), (int)(equipmentInfo.getLongitude() * 1E6F), stateDrawable, point);
			}
		}
	}
	
	public void recreatePopupView(){
		// Inflates a new popup through refrushPopupView and keeps the old view's visibility.
		// Nothing happens if no popup exists yet.
		if(popupView != null) {
			int visible = popupView.getVisibility();
			popupView = null;
			refrushPopupView();
			popupView.setVisibility(visible);
		}
	}
	
	public void showPopupView(){
		if(popupView != null){
			System.out.println("3 popupView.getVisibility : " + popupView.getVisibility());
			popupView.setVisibility(View.VISIBLE);
			System.out.println("4 popupView.getVisibility : " + popupView.getVisibility());
		}
	}
	
	public void dismissPopupView(){
		if(popupView != null){
			popupView.setVisibility(View.GONE);
			// Also asks the map to hide its popup overlay.
			mapActivity.dismissPopupOverlay();
		}
	}
	
	public void refrushPopupView(){
		if(popupView == null){
			popupView = LayoutInflater.from(context).inflate(R.layout.map_popup_info, null);
			// The popup is added only once and is lifted by the truck icon's height minus 10
			// pixels; for example, a 40-pixel icon gives an offset of -30.
			mapActivity.addPopupWindow(popupView, -truckIcon.getMinimumHeight() + 10);
		}
		TextView title = (TextView) popupView.findViewById(R.id.title);
		TextView desc = (TextView) popupView.findViewById(R.id.description);
		title.setText(titleMessage.toString());
		desc.setText(descriptionMessage.toString());
	}
	
	/**
	 * The popup counts as open when its description line is visible. The title stays shown in
	 * either state.
	 */
	public boolean isPopupViewOpened(View popupView){
		TextView desc = (TextView) popupView.findViewById(R.id.description);
		return desc.getVisibility() ==  View.VISIBLE;
	}
	
	public void openPopupView(View popupView){
		if(popupView != null){
			TextView desc = (TextView) popupView.findViewById(R.id.description);
			desc.setVisibility(View.VISIBLE);
		}
	}
	
	public void closePopupView(View popupView){
		if(popupView != null){
			TextView desc = (TextView) popupView.findViewById(R.id.description);
			desc.setVisibility(View.GONE);
		}
	}
	
	public void showPoiPopupView(){
		if(poiPopupView != null){
			poiPopupView.setVisibility(View.VISIBLE);
		}
	}
	
	public void dismissPoiPopupView(){
		if(poiPopupView != null){
			poiPopupView.setVisibility(View.GONE);
		}
	}
	
	public boolean poiPopupViewIsShowing(){
		// A view that is INVISIBLE still counts as showing; only GONE or a missing view count as
		// hidden.
		return (poiPopupView != null && poiPopupView.getVisibility() != View.GONE);
	}
	
	private void refrushLocationAndShowInCenter(Object newGpsObject){
		// A truck is added to the monitored set first so that refrushLocation draws it, while a
		// device is focused without being added. The map is then animated through
		// animateToLastLocation.
		if(newGpsObject != null){
			if(newGpsObject instanceof TruckInfo){
				TruckInfo info = (TruckInfo)newGpsObject;
				MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(monitoredTruckList,info);
			}
		}
		changeFocuse(newGpsObject);
		mapActivity.animateToLastLocation();
	}

	public static void backClick(Context context){
		// When the map was opened from a list through setGpsObjectAndComeInThisInterface, Back
		// reopens that list and clears the flag: the truck list when the list was outside the tab
		// host, otherwise the recorded tab. In any other case it falls back to
		// backToUserInfoActivity.
		if(lastActivityRecord.isManualGoto()){
			Intent intent;
			if(lastActivityRecord.getTabIndex() == ActivityRecord.NOT_TAB_HOST){
				intent = new Intent(context,TrucksListActivity.class);
			}else{
				intent = new Intent(context,MainActivity.class);
				intent.putExtra(MainActivity.INDEX, lastActivityRecord.getTabIndex());
			}
			// REORDER_TO_FRONT brings an existing instance of the activity forward instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			lastActivityRecord.setManualGoto(false);
		}else{
			CommonWidgetInit.backToUserInfoActivity(context);
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param newGpsObject
	 * @param tabIndex	-1表示manul列表,大于-1表示tab上的列表
	 */
	public static void setGpsObjectAndComeInThisInterface(Context context,Object newGpsObject,int tabIndex){
		// The focus is set with its changed flag, so doOnResume re-centres on it when the map
		// comes to the front.
		MapViewCommonFunction.setGpsObject(newGpsObject,true);
		Intent intent = new Intent(context,MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(MainActivity.INDEX, MainActivity.TRACKPOSITION_ACTIVITY);
		MapViewCommonFunction.fromString = "dw";
		context.startActivity(intent);
		// startActivity only queues the launch, so this record is filled before the map screen can
		// offer Back.
		MapViewCommonFunction.lastActivityRecord.setClassName(context.getClass().getName());
		MapViewCommonFunction.lastActivityRecord.setTabIndex(tabIndex);
    	MapViewCommonFunction.lastActivityRecord.setManualGoto(true);
	}
	
}
