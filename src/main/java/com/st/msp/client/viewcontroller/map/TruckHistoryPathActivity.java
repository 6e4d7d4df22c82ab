/*
 * Plays back a truck's recorded route on a Baidu map for a chosen licence and a time range of at
 * most one day. The search button fetches the report points on a worker thread into historyPathes.
 * The play button then adds start, end and truck markers and posts DrawTraceRun on the main-thread
 * handler. Each step draws one segment, moves a rotated truck marker, updates the speed panel,
 * marks stops and reposts itself after SleepTime. The step index dtr.i is the shared playback
 * position: suspend keeps it, while stop, pause, search and the end-of-route check in handler
 * reset it to 0, and all of those except search also clear the map. Licences come from a TruckInfo
 * list in the intent extras or, when there are no extras, from a text field.
 */
package com.st.msp.client.viewcontroller.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckHistoryPath;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TruckHistoryPathConn;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Debug;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.CommonWidgetInit;
import com.st.msp.client.viewcontroller.utility.StopTimeSettingActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 历史轨迹回放
 */
public class TruckHistoryPathActivity extends Activity{

	private MapView mapView;
	private static final String TAG = "TruckHistoryPathActivity";

	/**
	 * Scratch list that drawTrace reuses for every step's segment, refilled before each polyline
	 * is built.
	 */
	private List<LatLng> points = new ArrayList<LatLng>();

	private ImageButton closePanelBtn,openPanelBtn;
	private EditText editLicence;	//输入车牌号
	private ImageButton searchBtn ;
	private ImageButton playTraceBtn;
	private ImageButton suspendTraceBtn;
	private ImageButton stopTraceBtn;
	private ImageButton btZoomOut,btZoomIn;
	private Bitmap truckBitmap;

	private ProgressDialog progressDialog;

	private EditText startTime;
	private EditText endTime;
	private Spinner playVelocitySpinner;
	private ArrayAdapter< String> playVelocitySpinnerAdapter;
	private ArrayAdapter<String> chooseLicenceSpinnerAdapter;


	/**
	 * Labels for the playback speed spinner; its listener maps positions 0 to 4 onto step delays
	 * of 900 to 1300 ms.
	 */
	private static final String[] speedLevels = {"1档","2档","3档","4档","5档"};
	private Spinner chooseLicenceSpinner;

	private LinearLayout hiddenSearchPannel;	
	private LinearLayout searchPanel;
	private	LinearLayout speedView;
	/**
	 * Parent activity when this one is hosted inside another, otherwise this activity; toasts and
	 * the fetch result handling use it.
	 */
	private Context context;
	/**
	 * Report points from the last search, in route order; the search worker thread writes it, and
	 * playback needs at least two points.
	 */
	ArrayList<TruckHistoryPath> historyPathes;
	String licenceNum;

	private MapViewState mapViewState;
	/**
	 * Stop threshold in minutes, read once in onCreate; isStopPosition turns it into milliseconds
	 * with *60*1000.
	 */
	private int stopIntervalThreshold;
	String[] carLicences;
	/**
	 * Metres between the current segment's endpoints. drawTrace sets it and isStopPosition reads
	 * it for the same pair, so drawTrace has to run first within each step.
	 */
	private double distance = 0.0;	//两坐标距离
	/**
	 * Delay in milliseconds between playback steps, set from the speed spinner.
	 */
	private int SleepTime;

	/**
	 * The moving truck marker. Each step removes it and adds a new one at the next point, so it
	 * has to exist before dtr first runs, and the play button creates it.
	 */
	private Marker carMarker ;
	TextView speedTV	;
	TextView timeTV;

	Drawable overLayIcon;


	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A hosting parent is used for toasts when there is one; otherwise the activity itself is
		// used.
		context = this.getParent();
		if(context==null){
			context=this;
		}
		setContentView(R.layout.truck_history_path_in_baidu_map);
		CommonWidgetInit.setCommonTitle(this,"历史轨迹回放");
		CommonWidgetInit.setCommonTitleBackBtVisibility(this,View.VISIBLE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		stopIntervalThreshold = StopTimeSettingActivity.getStopTime(this);

		mapViewState = new MapViewState();

		mapView = (MapView) findViewById(R.id.bmapView);		

		mapView.setClickable(true);	
		mapView.showZoomControls(false);
		// Initial camera centre, with the zoom taken from mapViewState so the two stay in step.
		LatLng point = new LatLng(39.115, 116.404);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		mapView.getMap().animateMapStatus(u);
		mapView.getMap().animateMapStatus(MapStatusUpdateFactory.zoomTo(mapViewState.zoomLevel));
		mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
			}
		});
		mapView.getMap().setOnMapStatusChangeListener(onMapStatusChangeListener);

		// With extras, the "trackList" entry supplies the licences for the spinner. Without
		// extras, a one-element array holding an empty string keeps the spinner adapter non-empty,
		// and the text field is used instead.
		bundle = getIntent().getExtras();
		if(bundle!=null){
			trackList = (ArrayList<TruckInfo>) bundle.getSerializable("trackList");
			truckLicencesList = new ArrayList<String>();
			for (TruckInfo t : trackList) {
				truckLicencesList.add(t.getLicensePlateNumber());
			}
			carLicences=truckLicencesList.toArray(new String[truckLicencesList.size()]);

		}else{
			carLicences = new String[1];
			carLicences[0]="";
		}

		//取刷新时间
		SleepTime = 1000;
		searchPanel = (LinearLayout) findViewById(R.id.searchPanel);
		hiddenSearchPannel = (LinearLayout) findViewById(R.id.hiddenPanel);

		// Both measure specs are 0, which is MeasureSpec.UNSPECIFIED, so the panel reports its
		// natural height; the collapsed bar is then given that same height.
		searchPanel.measure(0, 0);
		int height = searchPanel.getMeasuredHeight();
		ViewGroup.LayoutParams lp = hiddenSearchPannel.getLayoutParams();
		lp.height = height;
		hiddenSearchPannel.setLayoutParams(lp);


		speedView = (LinearLayout) findViewById(R.id.speed_pannel_layout);
		speedTV = (TextView) speedView.findViewById(R.id.speedTV);
		timeTV = (TextView) speedView.findViewById(R.id.timeTV);

		playTraceBtn = (ImageButton) findViewById(R.id.playTrace);
		suspendTraceBtn = (ImageButton) findViewById(R.id.suspendTrace);
		stopTraceBtn = (ImageButton) findViewById(R.id.stopTrace);

		openPanelBtn = (ImageButton) findViewById(R.id.openPanelBtn);
		closePanelBtn = (ImageButton) findViewById(R.id.close_panel_btn);
		btZoomIn = (ImageButton) findViewById(R.id.zoom_in);
		btZoomOut = (ImageButton) findViewById(R.id.zoom_out);
		editLicence = (EditText) findViewById(R.id.editLicence);
		startTime = (EditText) findViewById(R.id.et_start_time);
		endTime = (EditText) findViewById(R.id.et_end_time);
		chooseLicenceSpinner = (Spinner) findViewById(R.id.chooseLicenceSpinner);
		// Exactly one licence input is shown: the text field when there are no extras, otherwise
		// the spinner.
		if(bundle==null){
			editLicence.setHint("请输入车牌号");
			chooseLicenceSpinner.setVisibility(View.GONE);
		}else{
			editLicence.setVisibility(View.GONE);
		}


		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting dtr.i back to 0 makes the next play start from the first point and add
				// the start and end markers again; removing the callback stops any playback in
				// progress.
				dtr.reset();
				handler.removeCallbacks(dtr);
				dtr.reset();	
				suspendStatusBtn();
				// Unparseable text, including empty fields, makes isOverTimeInterval return false,
				// so empty times fall through to the next branch. A range longer than
				// 1000*60*60*24 = 86,400,000 ms is refused.
				if(isOverTimeInterval(startTime.getText().toString(),endTime.getText().toString(),  1000*60*60*24, "yyyy-MM-dd HH:mm")){
					Toast.makeText(context, "目前只支持一天内查询记录", Toast.LENGTH_LONG).show();
				}else if("".equals(startTime.getText().toString().trim())||"".equals(endTime.getText().toString().trim())){
					Toast.makeText(context, "请输入开始时间和结束时间",	Toast.LENGTH_LONG).show();
				}else{				
					// The licence comes from the same widget that onCreate left visible.
					if(bundle != null ){
						licenceNum = chooseLicenceSpinner.getSelectedItem().toString();
					}else{
						licenceNum = editLicence.getText().toString();
					}
					Debug.i(TAG, "truckNum: " + licenceNum);
					progressDialog.show();
					new Thread(){
						@Override
						public void run() {
							// The network call runs off the main thread and sends the time texts
							// exactly as the picker dialogs wrote them.
							TruckHistoryPathConn truckHistoryPathConn = new TruckHistoryPathConn();
							ConnResult connResult = 
									truckHistoryPathConn.getTruckHistoryPathFromLicenseNumber(
											licenceNum, startTime.getText().toString(), endTime.getText().toString());
							// Assigned on the worker thread and read later on the main thread by
							// the play button and the runnable. For result 0 the object is the
							// server's message, and there are no points.
							historyPathes = connResult.getResultObject() instanceof ArrayList
									? (ArrayList<TruckHistoryPath>) connResult.getResultObject() : null;
							// Filled by successRunnable, which is handed to
							// ConnUtil.dealConnResult along with connResult; its text depends on
							// whether at least two points came back.
							final StringBuilder message = new StringBuilder();
							final Runnable successRunnable = new Runnable() {
								public void run() {
									if(historyPathes!=null&&historyPathes.size()>=2){
										message.append("获取收成功，得到数据  "+historyPathes.size());
									}else{
										message.append("对不起，没有查询到相应数据");
									}
								}	
							};
							ConnUtil.dealConnResult(context, 
									successRunnable, connResult, message);

							// The toast and the icon changes are posted through the common handler
							// rather than made on this worker thread.
							Constants.getCommonHandler().post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show();
									if(historyPathes!=null && historyPathes.size()>=2){
										playTraceBtn.setImageDrawable(getResources().getDrawable(								
												R.drawable.play_icon));
										suspendTraceBtn.setImageDrawable(getResources().getDrawable(													
												R.drawable.suspend_icon));
										stopTraceBtn.setImageDrawable(getResources().getDrawable(													
												R.drawable.stop_icon));
									}
								}	
							});				
							// The progress dialog closes only after the result has been stored and
							// the UI update posted.
							progressDialog.cancel();
						}
					}.start();
				}
			}
		});

		btZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapZoomIn();
			}
		});

		btZoomOut.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mapZoonOut();      
			}
		});

		startTime.setOnClickListener(new timeEditTextClick());
		endTime.setOnClickListener(new timeEditTextClick());

		openPanelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPanel.setVisibility(View.VISIBLE);
				hiddenSearchPannel.setVisibility(View.GONE);
			}
		});		
		closePanelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPanel.setVisibility(View.GONE);
				hiddenSearchPannel.setVisibility(View.VISIBLE);
			}
		});
		hiddenSearchPannel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPanel.setVisibility(View.VISIBLE);
				hiddenSearchPannel.setVisibility(View.GONE);

			}
		});

		playTraceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Two points make one segment, the least DrawTraceRun can draw, because it reads
				// indices i and i+1.
				if(historyPathes!=null&&historyPathes.size()>=2){
					playStatusBtn();
					searchPanel.setVisibility(View.GONE);
					hiddenSearchPannel.setVisibility(View.VISIBLE);
					// After a suspend playback goes on from the step it reached, with its markers.
					if(dtr.i > 0){
						handler.postDelayed(dtr, 1000);
						return;
					}
					//绘制历史轨迹起点和终点标记					
					LatLng startPoint = new LatLng(historyPathes.get(0).getLatitude(), historyPathes.get(0).getLongitude());
					// The start and end markers use zIndex 5, below the truck marker's 10, so the
					// truck is drawn on top of them.
					OverlayOptions startMarkerOptions = new MarkerOptions().position(startPoint)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker)).zIndex(5);
					mapView.getMap().addOverlay(startMarkerOptions);
					LatLng endPoint = new LatLng(historyPathes.get(historyPathes.size()-1).getLatitude(), 
							historyPathes.get(historyPathes.size()-1).getLongitude());
					OverlayOptions endMarkerOptions = new MarkerOptions().position(endPoint)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_marker)).zIndex(5);
					mapView.getMap().addOverlay(endMarkerOptions);

					// 绘制移动车辆
					OverlayOptions ooA = new MarkerOptions().position(startPoint).zIndex(10)
							.icon(BitmapDescriptorFactory.fromBitmap(truckBitmap))
							.draggable(false);					
					// Kept so that the first step of DrawTraceRun can remove this marker before it
					// places the rotated one.
					carMarker=(Marker) (mapView.getMap().addOverlay(ooA));
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(startPoint);
					mapView.getMap().animateMapStatus(u);

					speedView.setVisibility(View.VISIBLE);
					// The first step runs one second after play, and later steps follow SleepTime.
					handler.postDelayed(dtr, 1000);
				}
			}

		});

		suspendTraceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				suspendStatusBtn();
				// dtr.i is not reset here, so pressing play resumes from the same step with the
				// overlays already drawn.
				handler.removeCallbacks(dtr);
			}

		});

		stopTraceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				suspendStatusBtn();
				handler.removeCallbacks(dtr);		
				// Stop is suspend plus clearAction, so the next play starts over from the first
				// point.
				clearAction();
			}

		});

		// Unrotated truck icon, used for the start marker and passed to Tools.rotateBitmap with
		// each point's heading.
		truckBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.truck_state_in_map_online);

		//绘图DrawTraceRun 
		dtr = new DrawTraceRun();

		//设置播放速度的Spinner
		playVelocitySpinner = (Spinner) findViewById(R.id.playVelocitySpinner);
		playVelocitySpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speedLevels);
		playVelocitySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		playVelocitySpinner.setAdapter(playVelocitySpinnerAdapter);
		playVelocitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 gives 900 ms and each later level adds 100 ms, up to 1300 ms at
				// position 4, so later levels play back more slowly.
				if(position==0){
					SleepTime = 900;
				}else if(position==1){
					SleepTime = 1000;
				}else if(position==2){
					SleepTime = 1100;
				}else if(position==3){
					SleepTime = 1200;
				}else if(position==4){
					SleepTime = 1300;
				}else if(position==5){
					SleepTime = 1500;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Holds either the licences from trackList or the single empty string set above.
		chooseLicenceSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, carLicences);
		chooseLicenceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooseLicenceSpinner.setAdapter(chooseLicenceSpinnerAdapter);

	}
	/**
	 * Shows the speed and report time of the point the truck has just reached.
	 */
	private void setSpeedPannel(String speed,String time){
		speedTV.setText("速度："+speed);
		timeTV.setText("时间："+time);

	}
	ArrayList<TruckInfo> trackList;
	ArrayList<String> truckLicencesList;
	Bundle bundle;
	@Override
	public void	onPause()	{
		mapView.onPause();
		handler.removeCallbacks(dtr);
		dtr.reset();		

		suspendStatusBtn();
		clearAction();
		super.onPause();
	}
	@Override
	public void onDestroy() {				
		mapView.onDestroy();	
		// Nothing may touch mapView after this point; any later use would throw.
		mapView =	null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();	

	}


	/**
	 * Steps up one zoom level and only shows a toast when the current zoom equals the maximum.
	 * Example: zoom 15 becomes 16, and mapViewState.zoomLevel records 16.
	 */
	public	void mapZoomIn() {
		MapStatus mapStatus = mapView.getMap().getMapStatus();
		if(mapStatus.zoom == mapView.getMap().getMaxZoomLevel()){		
			Toast.makeText(this, "已是最大！", Toast.LENGTH_SHORT).show();
		}else{
			float z = mapStatus.zoom + 1;
			mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(z));
			mapViewState.zoomLevel = z;
		}
	}

	/**
	 * Mirrors mapZoomIn: steps down one level and only shows a toast at exactly the minimum zoom.
	 */
	public	void mapZoonOut() {	
		MapStatus mapStatus = mapView.getMap().getMapStatus();
		if(mapStatus.zoom == mapView.getMap().getMinZoomLevel()){		
			Toast.makeText(this, "已是最小！", Toast.LENGTH_SHORT).show();
		}else{
			float z = mapStatus.zoom - 1;
			mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(z));
			mapViewState.zoomLevel = z;
		}
	}				

	/**
	 * 截取两上点，判断为停留
	 * @param pre
	 * @param next
	 * @return
	 */
	public	boolean isStopPosition(TruckHistoryPath pre,TruckHistoryPath next){
		// Example: with a 5-minute threshold the report times must be more than 300,000 ms apart,
		// and the segment that drawTrace measured must also be under 100 m.
		boolean isLongPause = isOverTimeInterval(pre.getReportTime(), next.getReportTime(),
			stopIntervalThreshold*60*1000, "yyyy-MM-dd HH:mm:ss");
		boolean isNearby = false;
		if(distance < 100){
			isNearby = true;
		}else{
			isNearby = false;
		}
		return isLongPause&&isNearby;
	}

	/**
	 * 判断两时间之差是否超过给定间隔（毫秒），解析失败时返回 false
	 * @param sTime
	 * @param eTime
	 * @param millisInterval
	 * @param dataFormat
	 * @return
	 */

	public	boolean isOverTimeInterval(String sTime,String eTime,long millisInterval,String dataFormat){

		// Returns true only when end minus start is strictly greater than the interval. Equal
		// gaps, reversed times and parse failures all give false. Example: a start of 10:00 and an
		// end of 10:00 the next day differ by exactly 86,400,000 ms, so the result is false.
		boolean flag =	false;
		SimpleDateFormat sdf = new SimpleDateFormat(dataFormat,Locale.SIMPLIFIED_CHINESE);

		try {
			Date sd = sdf.parse(sTime);
			Date ed = sdf.parse(eTime);
			if((ed.getTime()-sd.getTime())>millisInterval){

				flag = true;
			}else{
				flag = false;
			}
		} catch (ParseException e) {				
			e.printStackTrace();
		}
		return flag;

	}


	/**
	 * While playing, only the suspend button is shown in the shared slot.
	 */
	public	void playStatusBtn(){
		suspendTraceBtn.setVisibility(View.VISIBLE);
		playTraceBtn.setVisibility(View.GONE);
	}
	/**
	 * When idle or suspended, only the play button is shown.
	 */
	public	void	suspendStatusBtn	(){
		suspendTraceBtn.setVisibility(View.GONE);
		playTraceBtn.setVisibility(View.VISIBLE);
	}
	/**
	 * Removes every overlay, including the truck, start and end markers. Play must then begin at
	 * index 0 to add them again, and the reset here ensures that.
	 */
	public	void	clearAction	(){
		dtr.reset();
		speedView.setVisibility(View.GONE);
		mapView.getMap().clear();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {  
			// arg1 is the index of the segment being drawn, and the last segment starts at size-2.
			// run queues this message before its own repost, so it is handled after run returns
			// and cancels that repost. Example: with 5 points the check fires at arg1 3, the step
			// that drew points 3 to 4, and the map is then cleared.
			if(msg.arg1>=(historyPathes.size()-2)){
				handler.removeCallbacks(dtr);
				dtr.reset();
				suspendStatusBtn();
				clearAction();
			}
		}  
	};
	DrawTraceRun dtr;	
	private class	DrawTraceRun implements Runnable{
		/**
		 * Index of the current segment's start point; the segment runs from i to i+1.
		 */
		int i = 0;
		public DrawTraceRun(){}
		@Override
		public void run() {
			// The end-of-route check is sent as a message so the handler runs it after this step
			// has drawn.
			Message msg = handler.obtainMessage();
			msg.arg1 = i;  
			handler.sendMessage(msg);

			LatLng nextPoint = new LatLng(historyPathes.get(i+1).getLatitude(),
					historyPathes.get(i+1).getLongitude());
			// Drops the previous truck marker so only one truck is ever on the map.
			carMarker.remove();
			drawTrace(historyPathes.get(i),historyPathes.get(i+1));
			// Turns the icon to the heading stored with the point being reached.
			BitmapDrawable overLayIcon = (BitmapDrawable) Tools.rotateBitmap(truckBitmap,
					historyPathes.get(i+1).getDegress());
			overLayIcon.setBounds(0, 0, overLayIcon.getMinimumWidth(), overLayIcon.getMinimumHeight());
			OverlayOptions ooA = new MarkerOptions().position(nextPoint).zIndex(10)
					.icon(BitmapDescriptorFactory.fromBitmap(overLayIcon.getBitmap()))
					.draggable(false);					
			carMarker=(Marker) (mapView.getMap().addOverlay(ooA));
			setSpeedPannel(historyPathes.get(i+1).getSpeed(),historyPathes.get(i+1).getReportTime());

			//绘制停留点图标
			if(isStopPosition(historyPathes.get(i),historyPathes.get(i+1))){
				OverlayOptions stopItem = new MarkerOptions().position(nextPoint).zIndex(5)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_car_marker));
				mapView.getMap().addOverlay(stopItem );
			}
			i++;
			// Reposts itself with the delay current at this moment, so spinner changes take effect
			// from the next step.
			handler.postDelayed(this, SleepTime);
		}			

		public void drawTrace(TruckHistoryPath from,TruckHistoryPath to) {
			// The polyline always has exactly two points, the segment from one report to the next.
			points.clear();
			points.add(0, new LatLng(from.getLatitude(), from.getLongitude()));
			points.add(1, new LatLng(to.getLatitude(), to.getLongitude()));

			// Straight-line metres between the two reports; isStopPosition also uses this value.
			distance = DistanceUtil.getDistance(points.get(0), points.get(1));
			Debug.i(TAG, "两点距离 ： " + distance);
			int lineColor;
			int lineWidth;
			// Segments over 2000 m get a thin grey line with alpha 100 of 255, and shorter ones a
			// solid blue line of width 5. Example: a 2500 m jump is drawn grey.
			if(distance > 2000){
				lineColor = Color.argb(100, 128, 128, 128);
				lineWidth = 2;
			}else{
				lineColor = Color.argb(255, 0, 0, 255);
				lineWidth = 5;
			}
			OverlayOptions polyline = new PolylineOptions().width(lineWidth)
					.color(lineColor).points(points).zIndex(5);
			mapView.getMap().addOverlay(polyline);
			// Recentres the camera on the segment end so the view follows the truck.
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(points.get(1));
			mapView.getMap().animateMapStatus(u);
		}
		public	void reset(){
			i = 0;
		}
	}
	BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
		@Override
		public void onMapStatusChangeStart(MapStatus arg0) {
			// Records the zoom at the start of every camera change, including pinch gestures, so
			// mapViewState follows the map.
			mapViewState.zoomLevel = arg0.zoom;
		}
		@Override
		public void onMapStatusChangeFinish(MapStatus arg0) {		
		}
		@Override
		public void onMapStatusChange(MapStatus arg0) {
		}
	};

	/**
	 * One listener serves both time fields. It tells them apart by view id, presets the date, and
	 * writes the chosen value back when the user confirms.
	 */
	private class timeEditTextClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TruckHistoryPathActivity.this);
			View view  = View.inflate(TruckHistoryPathActivity.this, R.layout.date_time_dialog,null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
			builder.setView(view);

			// Both fields preset the time pickers to the current hour and minute; only the preset
			// date differs between them.
			Calendar cal = Calendar.getInstance();
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			if(v.getId() == R.id.et_start_time){
				// The start date defaults to 24*60*60*1000 = 86,400,000 ms before now, which
				// matches the one-day search limit.
				cal.setTimeInMillis(System.currentTimeMillis() -24*60*60*1000);
				datePicker.init(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),null);
				int inType = startTime.getInputType();  
				startTime.setInputType(InputType.TYPE_NULL);   
				startTime.setInputType(inType); 
				startTime.setSelection(startTime.getText().length());
				builder.setTitle("选取起始时间");
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// DatePicker months are 0-based, hence the +1. The date is zero-padded,
						// but the hour and minute are appended unpadded after two spaces, so hour
						// 9 and minute 5 give "9:5".
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(), datePicker.getMonth()+1, 
								datePicker.getDayOfMonth()));
						sb.append("  ");

						sb.append(timePicker.getCurrentHour())
						.append(":").append(timePicker.getCurrentMinute());

						startTime.setText(sb);
						// Moves focus to the end field after the start time is chosen.
						endTime.requestFocus();
						dialog.cancel();
					}
				});
			}else if(v.getId() == R.id.et_end_time){
				cal.setTimeInMillis(System.currentTimeMillis());
				datePicker.init(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),null);
				int inType = endTime.getInputType();  
				endTime.setInputType(InputType.TYPE_NULL);   
				endTime.setInputType(inType); 
				endTime.setSelection(endTime.getText().length());
				builder.setTitle("选取结束时间");
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// Builds the end text in the same format as the start text, so both pass
						// through the same isOverTimeInterval parse.
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(), datePicker.getMonth()+1, 
								datePicker.getDayOfMonth()));
						sb.append("  ");

						sb.append(timePicker.getCurrentHour())
						.append(":").append(timePicker.getCurrentMinute());

						endTime.setText(sb);
						dialog.cancel();
					}
				});
			}
			Dialog dialog = builder.create();
			dialog.show();		
		}
	}
}
