/*
 * Shows monitored trucks as markers on a Baidu map, with an info window for the selected truck and
 * a nearby place search around it. A shared MapViewCommonFunction drives the screen through the
 * IMapActivity methods: iconPostionInit queues marker options in overlayOptionsList, and
 * LiOverlayManager draws that list once the map has loaded and routes marker clicks to truck,
 * focus-device or search-result handling. nowGeoPoint and infoWindow hold the current selection,
 * which resume, the window click handler and search reuse. For office users, onPause schedules
 * message 100 so the MapView is detached 300 ms later; onResume or the BROADCAST_ADD_MAP_TP
 * broadcast puts it back at index 0.
 */
package com.st.msp.client.viewcontroller.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.poi.BaiduMapPoiSearch;
import com.baidu.mapapi.utils.poi.PoiParaOption;
import com.st.msp.client.R;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.CommonWidgetInit;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;

import java.util.ArrayList;
import java.util.List;

//百度地图
public class TruckPositionInBaiduMapActivity extends Activity implements IMapActivity {
	
	/**
	 * Container the MapView is detached from and re-inserted into at index 0, below the other
	 * children.
	 */
	private FrameLayout		mapViewParent;
	private MapView         mapView;    	//地图区域
	/**
	 * Remembers the zoom level set by gestures and by the zoom buttons; mapViewInit applies it
	 * when the screen starts.
	 */
	private MapViewState	mapViewState;
	private MapViewCommonFunction 	mapViewCommonFunction;
	/**
	 * Set by addPopupWindow; marker clicks and updateTruckInfoView read its title and description
	 * views, so it must be set before they run.
	 */
	private View        	infoWindowView = null;
	private LatLng			nowGeoPoint;				//选中卡车图标点经纬度坐标
	
	private OverlayManager 	overlayManager;
	/**
	 * The same list instance is returned by LiOverlayManager.getOverlayOptions, so
	 * overlayManager.addToMap draws exactly what has been queued here.
	 */
	private List<OverlayOptions> overlayOptionsList = new ArrayList<OverlayOptions>();
	/**
	 * Set only after overlayManager exists, so iconPostionInit can test this flag before calling
	 * addToMap.
	 */
	private boolean			isMapLoaded = false;
	
	/**
	 * Window of the last selected truck, re-shown by onResume when no refresh is due.
	 */
	private InfoWindow 		infoWindow = null;
	private PoiSearch 		mPoiSearch;
	private MyPoiOverlay 	poiOverlay;
	
	/**
	 * Puts the detached map view back when another screen sends BROADCAST_ADD_MAP_TP.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Constants.BROADCAST_ADD_MAP_TP)) {
				// The hasRemove check keeps the view from being added twice; adding a view that
				// already has a parent throws IllegalStateException.
				if(hasRemove) {
					hasRemove = false;
					mapViewParent.addView(mapView, 0);
				}
			}
		}
	};
	
	private BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
		
		@Override
		public void onMapStatusChangeStart(MapStatus arg0) {
			// Stores the zoom at the start of each change, so the remembered value trails the
			// final zoom of that gesture.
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
	 * Counts resumes; for non-office users the first resume (restime 0) never refreshes the
	 * location, for office users it is forced to 1 on each resume.
	 */
	private int 			restime = 0;
	/**
	 * True while the MapView is out of mapViewParent; onResume and the receiver use it to re-add
	 * it once.
	 */
	private boolean			hasRemove = false;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Message 100 comes only from onPause; the null check matters because onDestroy sets
			// mapView to null and the delayed message may still arrive after that.
			if(msg.what == 100 && mapView != null) {
				mapView.setVisibility(View.GONE);
				hasRemove = true;
				mapViewParent.removeView(mapView);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.truck_position_in_baidu_map);
		
		// 实例化ViewGrop
		mapViewParent = (FrameLayout) findViewById(R.id.map_view_parent);

		// 实例化 MapView
		mapView = (MapView) findViewById(R.id.id_bmapView);
		
		mapView.getMap().setOnMapStatusChangeListener(onMapStatusChangeListener);
		
		// Runs once the map has loaded: the manager is built, takes over marker clicks, and draws
		// every marker queued so far by iconPostionInit.
		mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			
			@SuppressLint("UseValueOf")
			@Override
			public void onMapLoaded() {
				 //创建新的图层对象
				overlayManager = new LiOverlayManager(mapView.getMap());
				//设置图层覆盖物点击监听
				mapView.getMap().setOnMarkerClickListener(overlayManager);
				//添加图层覆盖物在地图上                   
				overlayManager.addToMap();		
				isMapLoaded = true;
			}
		});
		
		// Built with this activity as its IMapActivity, it later calls back into the methods
		// below.
		mapViewCommonFunction = 	new 	MapViewCommonFunction(this);				
		//公用初始化
		mapViewCommonFunction.doOnCreate();
		
		//隐藏返回按钮
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);
		
		//地图状态初始化
		mapViewState = new MapViewState();
		
		// Must run after mapView is found, because MyPoiOverlay is built on its map.
		searchInit();
		
		this.mapViewInit();

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		IntentFilter filter = new IntentFilter();  
        filter.addAction(Constants.BROADCAST_ADD_MAP_TP);  
        registerReceiver(mBroadcast, filter);
	}
	
	private void searchInit() {
		mPoiSearch = PoiSearch.newInstance();
		poiOverlay = new MyPoiOverlay(mapView.getMap());
		mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
			
			@Override
			public void onGetPoiDetailResult(PoiDetailResult result) {
				//获取Place详情页检索结果
				if (result.error != SearchResult.ERRORNO.NO_ERROR) {
					Toast.makeText(TruckPositionInBaiduMapActivity.this, "抱歉，此地点没有详情页面"+result.error, Toast.LENGTH_SHORT).show();
				} else {
					System.out.println("getAddress : " + result.getAddress());
					System.out.println("签到数量 : " + result.getCheckinNum());
					System.out.println("评论数量 : " + result.getCommentNum());
					System.out.println("详情 url : " + result.getDetailUrl());
					System.out.println("环境评价 : " + result.getEnvironmentRating());
					System.out.println("设施评价 : " + result.getFacilityRating());
					System.out.println("喜欢数量 : " + result.getFavoriteNum());
					System.out.println("团购数量 : " + result.getGrouponNum());
					System.out.println("卫生评价 : " + result.getHygieneRating());
					System.out.println("图片数量 : " + result.getImageNum());
					System.out.println("getName : " + result.getName());
					System.out.println("综合评价 : " + result.getOverallRating());
					System.out.println("getPrice : " + result.getPrice());
					System.out.println("服务评价 : " + result.getServiceRating());
					System.out.println("营业时间 : " + result.getShopHours());
					System.out.println("标签 : " + result.getTag());
					System.out.println("口味评价 : " + result.getTasteRating());
					System.out.println("技术评价 : " + result.getTechnologyRating());
					System.out.println("getTelephone : " + result.getTelephone());
					System.out.println("类型 : " + result.getType());
					System.out.println("-------------------------------------------------------------------");
					
					PoiParaOption paraOption = new PoiParaOption().uid(result.getUid());
					BaiduMapPoiSearch.openBaiduMapPoiDetialsPage(paraOption,TruckPositionInBaiduMapActivity.this);
					
					Toast.makeText(TruckPositionInBaiduMapActivity.this,
							"成功，查看详情页面", Toast.LENGTH_SHORT).show();
				}
			}
			
			// Handles nearby-search results: the place popup is closed first; a null or not-found
			// result only shows a toast, a good one is drawn and the map zooms to fit all its
			// points.
			@Override
			public void onGetPoiResult(PoiResult result) {
				//隐藏泡泡窗口
				mapViewCommonFunction.dismissPoiPopupView();
				//获取POI检索结果
				if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
					Toast.makeText(TruckPositionInBaiduMapActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG).show();
					return;
				}
				if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					poiOverlay.setData(result);
					poiOverlay.addToMap();
					poiOverlay.zoomToSpan();
				} else {
					Toast.makeText(TruckPositionInBaiduMapActivity.this, "抱歉，未找到结果" + result.error, Toast.LENGTH_LONG).show();
				}	
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A message 100 still pending from a pause under 300 ms ago must not detach the shown map.
		handler.removeMessages(100);
		
		// Undoes the detach done by message 100 in case the receiver has not already done so.
		if(hasRemove) {
			hasRemove = false;
			mapViewParent.addView(mapView, 0);
		}
		mapView.setVisibility(View.VISIBLE);
		
		// activity 恢复时同时恢复地图控件
		mapView.onResume();
		if(Constants.getUserType(getApplicationContext()) == UserInfo.OFFICE_USER) {
			restime = 1;
		}
		
		// Refreshes and recentres when the truck's position changed since the last pause; e.g. a
		// non-office user's first resume has restime 0 and skips this even if the flag is set.
		if (MapViewCommonFunction.gpsObjectIsChanged && restime > 0) {
			// 如果看的卡车经纬度信息有变化
			
			mapViewCommonFunction.refrushLocation();	
			animateToLastLocation();

		} else if(infoWindow != null && nowGeoPoint != null) {
			mapView.getMap().showInfoWindow(infoWindow);
		}
		// Cleared on each resume so the next one refreshes only if the position changes again in
		// between.
		MapViewCommonFunction.gpsObjectIsChanged = false;
		restime ++;
		mapViewCommonFunction.doOnResume();
	}
	
	@Override
	protected void onPause() {
		// Office users lose the info window and, after 300 ms, the map view itself; onResume
		// cancels the message if it comes back sooner.
		if(Constants.getUserType(getApplicationContext()) == UserInfo.OFFICE_USER) {
			mapView.getMap().hideInfoWindow();
			handler.sendEmptyMessageDelayed(100, 300);
		}
		mapViewCommonFunction.doOnPause();
		// activity 暂停时同时暂停地图控件
		mapView.onPause();
		super.onPause();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		BaiduMapPoiSearch.finish(TruckPositionInBaiduMapActivity.this);
		//释放PoiSearch对象
		mPoiSearch.destroy();
        mapView.onDestroy();
        // Nulling the view makes the handler, iconPostionInit, updateTruckInfoView and the
        // zoom-to-fit method skip their work after destruction.
        mapView = null;
        unregisterReceiver(mBroadcast);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监测到用户点击了返回键
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed here and handed to the shared back handler.
			MapViewCommonFunction.backClick(this);
			consumed = true;
		}else{
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
		
	}
	@Override
	public void mapViewInit() {
		// 设置地图可点击
		mapView.setClickable(true);
		
		// 设置是否显示内置的缩放控件
		mapView.showZoomControls(false);
		
		// Starts at the zoom stored in the fresh MapViewState.
		mapView.getMap().animateMapStatus(MapStatusUpdateFactory.zoomTo(mapViewState.zoomLevel));
		
		mapView.setVisibility(View.VISIBLE);
	}
	

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void mapZoomIn() {
		MapStatus nowMapStatus = mapView.getMap().getMapStatus();
		// At the maximum only a toast is shown; otherwise the zoom rises by one step, e.g. 15
		// becomes 16, and is stored in mapViewState.
		if (nowMapStatus.zoom == mapView.getMap().getMaxZoomLevel()) {
			Toast.makeText(this, "已是最大！", Toast.LENGTH_SHORT).show();
		} else {
			float zoomLevel = nowMapStatus.zoom + 1;
			mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(zoomLevel));
			mapViewState.zoomLevel = zoomLevel;
		}
	}

	@Override
	public void mapZoonOut() {
		MapStatus nowMapStatus = mapView.getMap().getMapStatus();
		// Mirror of mapZoomIn: at the minimum only a toast, otherwise one step down, e.g. 15
		// becomes 14.
		if (nowMapStatus.zoom == mapView.getMap().getMinZoomLevel()) {
			Toast.makeText(this, "已是最小！", Toast.LENGTH_SHORT).show();
		} else {
			float zoomLevel = nowMapStatus.zoom - 1;
			mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(zoomLevel));
			mapViewState.zoomLevel = zoomLevel;
		}
	}

	@Override
	public void setFocuseLocation(int latitude, int longitude) {
		// Coordinates arrive in microdegrees; e.g. 39915000 becomes 39.915.
		nowGeoPoint = new LatLng((double)latitude/1E6, (double)longitude/1E6);
	}

	@Override
	public void animateTo(int latitude, int longitude) {

	}

	@Override
	public void animateToLastLocation() {
		// Expects nowGeoPoint to be set, either by setFocuseLocation, a truck marker click or
		// updateTruckInfoView.
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(nowGeoPoint);
		mapView.getMap().animateMapStatus(mapStatusUpdate);
	}

	/**
	 * point is the index into monitoredTruckList, with an index at or past its size meaning the
	 * focus device; zIndex point + 5 stacks later points above earlier ones.
	 */
	@Override
	public void iconPostionInit(int latitude, int longitude, 
			Drawable Icon, int point) {
		if (mapView != null) {
			LatLng geoPoint = new LatLng((double)latitude/1E6, (double)longitude/1E6);
			BitmapDrawable bd = (BitmapDrawable) Icon;
			Bundle bundle = new Bundle();
			bundle.putInt("point", point);
			OverlayOptions option = new MarkerOptions()
			.position(geoPoint)
			.icon(BitmapDescriptorFactory.fromBitmap(bd.getBitmap()))
			.zIndex(point + 5)
			.extraInfo(bundle);
			overlayOptionsList.add(option);
			
			// Markers are pushed to the map only once the map has loaded and the last truck index
			// (or a focused device after the trucks) has been added, so a full batch is drawn in
			// one pass. Before loading, onMapLoaded draws whatever the list holds.
			if(isMapLoaded && point >= (MapViewCommonFunction.monitoredTruckList.size() - 1)) {
				overlayManager.addToMap();
			}
		}
	}

	@Override
	public void addPopupWindow(View view, int y) {

		infoWindowView = view;
		// Clicking the window toggles the description line, then shows a new InfoWindow 50 pixels
		// above nowGeoPoint so the new content is drawn.
		infoWindowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				//点击切换详细信息的显示
				TextView description = (TextView) infoWindowView.findViewById(R.id.description);
				if (description.getVisibility() == View.VISIBLE) {
					description.setVisibility(View.GONE);
				} else {
					description.setVisibility(View.VISIBLE);
				}

				//infoWindowView内容变化需要重新生成InfoWindow
			    infoWindow = new InfoWindow(infoWindowView, nowGeoPoint, -50);
				mapView.getMap().showInfoWindow(infoWindow);
			}
		});
	}

	@Override
	public void updateTruckInfoView(int latitude, int longitude) {
		// Moves the selection to the new microdegree position, removes search results, and shows
		// the truck window collapsed to its title.
		if(mapView != null) {
			poiOverlay.removeFromMap();
			nowGeoPoint = new LatLng((double)latitude/1E6, (double)longitude/1E6);
			TextView description = (TextView) infoWindowView.findViewById(R.id.description);
			description.setVisibility(View.GONE);
			infoWindow = new InfoWindow(infoWindowView, nowGeoPoint, -50);
			mapView.getMap().showInfoWindow(infoWindow);
		}
	}

	@Override
	public void clearTruckOverlay() {
		// overlayManager exists only after the map has loaded; before that only the queued
		// markers are dropped, since the caller queues the whole batch again.
		if(overlayManager != null) {
			poiOverlay.removeFromMap();
			overlayManager.removeFromMap();
		}
		overlayOptionsList.clear();
		
	}

	@Override
	public void changeMapZoomToMakeAllTrucksIsInMap(int centerLatitude,
			int centerLongitude,List<TruckInfo> trucks) {
		// Runs only with two or more trucks. Finds the largest latitude and longitude distance
		// from the centre in microdegrees and fits a box of that half-size around the centre; e.g.
		// centre latitude 30000000 with trucks at 30.002 and 29.999 gives 2000, so 29.998 to
		// 30.002.
		if (mapView != null && trucks.size() > 1) {
			int latitudeMax = 0;
			int longitudeMax = 0;
			
			//找到离中心点最远的点
			for (TruckInfo truckInfo : trucks) {
				int latitudeSpan = Math.abs(centerLatitude
						- (int) (truckInfo.getLatitude() * 1E6));
				int longitudeSpan = Math.abs(centerLongitude
						- (int) (truckInfo.getLongitude() * 1E6));
				if (latitudeSpan > latitudeMax) {
					latitudeMax = latitudeSpan;
				}
				if (longitudeSpan > longitudeMax) {
					longitudeMax = longitudeSpan;
				}
			}
			
			// If every truck shares the centre's latitude or longitude, one span is zero and the
			// map is left unchanged.
			if (latitudeMax != 0 && longitudeMax != 0) {
				// 重新适应地图，使所有卡车都在范围内
				LatLng northeast = new LatLng((centerLatitude+latitudeMax)/1E6,(centerLongitude+longitudeMax)/1E6);
				LatLng southwest = new LatLng((centerLatitude-latitudeMax)/1E6,(centerLongitude-longitudeMax)/1E6);
				LatLngBounds bounds = new LatLngBounds.Builder().include(southwest).include(northeast).build();
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds); 
				mapView.getMap().setMapStatus(mapStatusUpdate);
			}
		}
	}

	@Override
	public MapView getMapView() {
		return mapView;
	}

	@Override
	public void destroyMapView() {
	}

	@Override
	public void dismissPopupOverlay() {
		
	}

	@Override
	public void dismissPopupOverlayAll(int status) {
		// Clearing nowGeoPoint makes the next search use the map centre instead of the last truck.
		poiOverlay.removeFromMap();
		mapView.getMap().hideInfoWindow();
		nowGeoPoint = null;
	}

	@Override
	public void search(String key) {
		if(nowGeoPoint != null) {
			// Searches within 4000 metres of the selected truck, or of the map centre when nothing
			// is selected.
			poiSearchNearBy(key, nowGeoPoint, 4000);
		}else{
			poiSearchNearBy(key,mapView.getMap().getMapStatus().target,4000);
		} 
	}
	
	private void poiSearchNearBy(String keyString, LatLng latLng, int radius) {
		
		// Old results are removed before the new request, since results arrive later in
		// onGetPoiResult.
		poiOverlay.removeFromMap();
		//发起检索请求
        PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption().location(latLng)
        .keyword(keyString)
        .radius(radius)
        .pageCapacity(20)
        .sortType(PoiSortType.distance_from_near_to_far)
        .pageNum(0);
		mPoiSearch.searchNearby(nearbySearchOption);
	}
		
	private void refrushPoiPopupView(PoiInfo poiInfo) {
		
		// The popup view is inflated once and kept on mapViewCommonFunction; its tag carries the
		// current PoiInfo, so the single click listener always asks details for the place last
		// shown.
		if (mapViewCommonFunction.poiPopupView == null) {
			mapViewCommonFunction.poiPopupView  = LayoutInflater.from(TruckPositionInBaiduMapActivity.this).inflate(R.layout.map_popup_info, null);
			mapViewCommonFunction.poiPopupView.setVisibility(View.VISIBLE);		
			ViewGroup.LayoutParams geoLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mapViewCommonFunction.poiPopupView.setLayoutParams(geoLP);		
			mapViewCommonFunction.poiPopupView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					PoiInfo poiInfo = (PoiInfo) arg0.getTag();
						mPoiSearch.searchPoiDetail((new PoiDetailSearchOption())  
			            .poiUid(poiInfo.uid));  

				}
			});
		}
		
		//传递信息
		mapViewCommonFunction.poiPopupView.setTag(poiInfo);
		TextView title = (TextView) mapViewCommonFunction.poiPopupView.findViewById(R.id.title);
		TextView description = (TextView) mapViewCommonFunction.poiPopupView.findViewById(R.id.description);
		title.setText("名称：" + poiInfo.name);
				
		StringBuilder addressString = new StringBuilder();
		addressString.append("地址：" + poiInfo.address);
		// The phone line is added only when a non-empty number is present.
		if(poiInfo.phoneNum != null && poiInfo.phoneNum.length() > 0) {
			addressString.append("\n电话：" + poiInfo.phoneNum);
		}

		description.setText(addressString.toString());
		// The place window is shown at the place's location, 50 pixels up, replacing any truck
		// window on the map.
		InfoWindow poiInfoWindow = new InfoWindow(mapViewCommonFunction.poiPopupView, poiInfo.location, -50);
		mapViewCommonFunction.showPoiPopupView();
		mapView.getMap().showInfoWindow(poiInfoWindow);

	}
	
	/**
	 * Search-result overlay whose clicks open this activity's place popup; returning true marks
	 * the click as handled.
	 */
	private class MyPoiOverlay extends PoiOverlay {

		public MyPoiOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onPoiClick(int index) {
			poiClick(index);
			return true;
		}
		
		public void poiClick(int index) {
			super.onPoiClick(index);
			// index is the position of the clicked marker in the current result's list of places.
			PoiInfo poiInfo = getPoiResult().getAllPoi().get(index);
			// 弹出搜索出来的窗口
			refrushPoiPopupView(poiInfo);
		}
	}
	
	/**
	 * Draws the queued truck markers and receives every marker click on the map, including those
	 * of search-result markers.
	 */
	public class LiOverlayManager extends OverlayManager {

		public LiOverlayManager(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			
			Bundle bunlde = marker.getExtraInfo();
			if(bunlde == null) {
				return true;
			}
			int point = bunlde.getInt("point");
			// Markers with an index key belong to the search overlay and are passed to it; truck
			// markers carry only point, and a missing point reads as 0.
			Object indextemp = bunlde.get("index");
			if(indextemp != null) {
				int index = Integer.parseInt(indextemp.toString());
				poiOverlay.poiClick(index);
			}else if(point >= MapViewCommonFunction.monitoredTruckList.size()) {
				// The device drawn after the trucks is the focus, so the focus's window is shown.
				mapViewCommonFunction.updateTruckPopInfo();
			}else{
				TruckInfo truckInfo = MapViewCommonFunction.monitoredTruckList.get(point);
				if(truckInfo != null) {
					poiOverlay.removeFromMap();
					// The window's view exists only once a focus was shown, and may be hidden.
					mapViewCommonFunction.refrushPopupView();
					mapViewCommonFunction.showPopupView();
					TextView title = (TextView) infoWindowView.findViewById(R.id.title);
					TextView description = (TextView) infoWindowView.findViewById(R.id.description);
					String time = "时间：" + truckInfo.getTime();
					String speed = "速度：" + truckInfo.getSpeed();
					title.setText(truckInfo.getLicensePlateNumber());
					description.setText(time+"\n"+speed);
					
					// The clicked truck becomes the selection and the shared GpsObject, and its
					// window opens collapsed to the plate number.
					nowGeoPoint = marker.getPosition();
					MapViewCommonFunction.GpsObject = truckInfo;
					description.setVisibility(View.GONE);
					infoWindow = new InfoWindow(infoWindowView, nowGeoPoint, -50);
					mapView.getMap().showInfoWindow(infoWindow);
				}
			}
			// Returning false leaves the click unconsumed by this listener.
			return false;
		}

		@Override
		public boolean onPolylineClick(Polyline arg0) {
			//不设计弹出框
			return false;
		}

		@Override
		public List<OverlayOptions> getOverlayOptions() {
			// Hands back the live queue, so markers added after loading are drawn on the next
			// addToMap.
			return overlayOptionsList;
		}
		
	}
}
