/*
 * Shows monitored trucks as markers on a map, keeps an info window on one focused point, locates
 * the device and searches places near the focus. Positions come in as microdegree ints, are
 * converted to LatLng and collected in overlayOptionsList, which LiOverlayManager draws once the
 * map has loaded. nowGeoPoint is the shared focus: marker clicks, animateTo, setFocuseLocation and
 * location fixes set it, and the info window and searches read it. onResume starts location and
 * queues refrushStationInfo, and onPause stops both. onPause also queues message 100, which
 * detaches the map view after 300 ms unless onResume or the broadcast puts it back first.
 */
package com.st.msp.client.viewcontroller.track;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import com.baidu.mapapi.map.MyLocationData;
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
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Debug;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.CommonWidgetInit;
import com.st.msp.client.viewcontroller.map.IMapActivity;
import com.st.msp.client.viewcontroller.map.MapViewState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackTruckPositionInBaiduMapActivity extends Activity implements
		IMapActivity
{
	// ===========================================================
	// Constants
	// ===========================================================

	private final static String TAG = "TrackTruckPositionInBaiduMapActivity";

	// ===========================================================
	// Fields
	// ===========================================================

	private MapViewState mapViewState;

	/**
	 * Set to null in onDestroy; the null checks in the runnable, the handler and the map methods
	 * make them do nothing after that.
	 */
	private MapView mapView;
	/**
	 * FrameLayout that the map view is removed from while paused and re-added to at index 0, so it
	 * is drawn beneath its siblings.
	 */
	private FrameLayout mapViewParent;

	/**
	 * 0 means the next usable fix with trucks present fits the zoom to all trucks, and 1 means
	 * that fit was done; onResume resets it when the monitored data changed.
	 */
	private int trucksFitted = 0;
	
	/**
	 * Null when nothing is focused; dismissPopupOverlayAll and onDestroy clear it.
	 */
	private LatLng nowGeoPoint;

	/**
	 * 周边POI检索
	 */
	private PoiSearch mPoiSearch = null;
	
	/**
	 * Draws search results, and its click path opens the place popup through refrushPoiPopupView.
	 */
	private MyPoiOverlay poiOverlay;

	/**
	 * 定位自己，定位失败时每2秒重试
	 */
	private Runnable refrushStationInfo = new Runnable()
	{
		@Override
		public void run()
		{
			// When mapView is null nothing is re-posted, so the retry loop also ends after
			// onDestroy.
			if (mapView != null)
			{
				// Until the singleton has a fix, the check repeats every 2000 ms; onPause ends the
				// loop by removing the callback.
				if (BaiduLocation.getSingleTon().locationGeoPoint == null)
				{
					System.out.println("定位自己失败");
					handler.postDelayed(refrushStationInfo, 2000);
				} else if (BaiduLocation.getSingleTon().locationGeoPoint.getLatitude() == Double.MIN_VALUE)
				{
					// A latitude equal to Double.MIN_VALUE is handled the same as having no fix.
					System.out.println("定位自己失败"
							+ BaiduLocation.getSingleTon().locationGeoPoint
									.getLatitude());
					handler.postDelayed(refrushStationInfo, 2000);
				} else
				{

					// 构造定位数据
					MyLocationData locData = new MyLocationData.Builder()
							.latitude(
									BaiduLocation.getSingleTon().locationGeoPoint
											.getLatitude())
							.longitude(
									BaiduLocation.getSingleTon().locationGeoPoint
											.getLongitude())
							.accuracy(BaiduLocation.getSingleTon().locationGeoPoint
									.getRadius())

							.build();
					// 设置定位数据
					mapView.getMap().setMyLocationData(locData);

					// With no trucks, the map centres on the device, and the device position
					// becomes the focus that later searches centre on.
					if (MapViewCommonFunction.monitoredTruckList.size() == 0)
					{
						nowGeoPoint = new LatLng(BaiduLocation.getSingleTon().locationGeoPoint.getLatitude(), 
												 BaiduLocation.getSingleTon().locationGeoPoint.getLongitude());
						animateToLastLocation();
					} 
					else
					{
						// The map is fitted to all trucks only on the first fix after trucksFitted was
						// reset to 0. Later fixes update the location dot but leave the zoom as it is.
						if (trucksFitted == 0)
						{
							// Passed on in microdegrees; for example latitude 30.123456 becomes
							// 30123456, and the cast truncates any further digits.
							LatLng myPoint = new LatLng(BaiduLocation
									.getSingleTon().locationGeoPoint
									.getLatitude(),
									BaiduLocation.getSingleTon().locationGeoPoint
											.getLongitude());
							
							changeMapZoomToMakeAllTrucksIsInMap(
									(int) (myPoint.latitude * 1E6),
									(int) (myPoint.longitude * 1E6),
									MapViewCommonFunction.monitoredTruckList);
						}
						trucksFitted = 1;
					}
					// Updates stop after the first usable fix, so each resume yields at most one
					// fit or recentre.
					BaiduLocation.getSingleTon().stop();
				}
			}
		}
	};

	/**
	 * Same list object that LiOverlayManager.getOverlayOptions returns, so markers appended here
	 * are drawn on the next addToMap; clearTruckOverlay empties it.
	 */
	private List<OverlayOptions> overlayOptionsList = new ArrayList<OverlayOptions>();
	private OverlayManager overlayManager;
	private MapViewCommonFunction mapViewCommonFunction;

	/**
	 * Before the load callback overlayManager is null, so iconPostionInit only buffers markers and
	 * onMapLoaded draws them.
	 */
	private boolean isMapLoaded = false;

	/**
	 * View handed over by addPopupWindow; updateTruckInfoView and marker clicks need it to be
	 * non-null.
	 */
	private View infoWindowView = null;
	/**
	 * Last window shown, re-shown by onResume when the data did not change and a focus exists.
	 */
	private InfoWindow infoWindow = null;

	private BroadcastReceiver mBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Constants.BROADCAST_ADD_MAP_GPS))
			{
				// Re-adds the map only if message 100 removed it; clearing the flag first keeps
				// the other reattach path in onResume from adding it a second time.
				if (hasRemove)
				{
					hasRemove = false;
					mapViewParent.addView(mapView, 0);
				}
			}
		}
	};

	private BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener()
	{

		@Override
		public void onMapStatusChange(MapStatus mapStatus)
		{
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus)
		{

		}

		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus)
		{
			// Records the zoom when a gesture or animation starts, so mapViewInit can restore it.
			mapViewState.zoomLevel = mapStatus.zoom;
		}
	};

	/**
	 * True only between message 100 detaching the map and one of the two reattach paths.
	 */
	private boolean hasRemove = false;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// Sent by onPause with a 300 ms delay; hides the map and removes it from its parent.
			if (msg.what == 100 && mapView != null)
			{
				mapView.setVisibility(View.GONE);
				hasRemove = true;
				mapViewParent.removeView(mapView);
			}
		};
	};

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mapViewState = new MapViewState();

		// Must come before setContentView, or Android throws when the window feature is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.track_truck_position_in_baidu_map);
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);

		mapViewParent = (FrameLayout) findViewById(R.id.map_view_parent);

		mapView = (MapView) this.findViewById(R.id.gps_mapView);

		mapView.getMap().setOnMapStatusChangeListener(
				onMapStatusChangeListener);

		// Creates the overlay manager only after the map has loaded, makes it the marker click
		// listener and draws any markers buffered so far.
		mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback()
		{
			@Override
			public void onMapLoaded()
			{
				overlayManager = new LiOverlayManager(mapView.getMap());
				mapView.getMap().setOnMarkerClickListener(overlayManager);
				overlayManager.addToMap();

				isMapLoaded = true;
			}
		});
		
		// 开启定位图层
		mapView.getMap().setMyLocationEnabled(true);

		// Initialises the singleton with the application context; every later call uses the
		// no-argument getter.
		BaiduLocation.getSingleTon(this.getApplicationContext());
		if (Tools.isGPSOpen(this))
		{
			Toast.makeText(this, "开始使用GPS进行定位", Toast.LENGTH_SHORT).show();
		} else
		{
			Toast.makeText(this, "GPS未开启，使用网络定位", Toast.LENGTH_SHORT).show();
		}

		mapViewCommonFunction = new MapViewCommonFunction(this);
		mapViewCommonFunction.doOnCreate();

		// Needs mapView to already be set, because the result overlay is bound to its map.
		searchInit();
		mapViewInit();
		

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_ADD_MAP_GPS);
		// Unregistered in onDestroy.
		this.registerReceiver(mBroadcast, intentFilter);
	}

	@Override
	protected void onResume()
	{
		Debug.i(TAG, "onResume");
		super.onResume();

		BaiduLocation.getSingleTon().start();
		// Queued rather than run, so it executes after onResume returns.
		handler.post(refrushStationInfo);
		// A message 100 still pending from a pause under 300 ms ago must not detach the shown map.
		handler.removeMessages(100);

		// Puts the map back if the delayed message already detached it.
		if (hasRemove)
		{
			hasRemove = false;
			mapViewParent.addView(mapView, 0);
		}

		mapView.setVisibility(View.VISIBLE);
		mapView.onResume();

		if (MapViewCommonFunction.newGpsObjectIsChanged)
		{
			// Data changed while away, so the view is refreshed instead of re-showing the old
			// window.
			mapViewCommonFunction.refrushLocation();
			// Resetting trucksFitted here still takes effect on the next fix, because handler.post
			// only queues the runnable and it runs after onResume returns.
			trucksFitted = 0;
		} 
		else
		{
			// Restores the window that onPause hid, only while a focus point exists.
			if (infoWindow != null)
			{
				if (nowGeoPoint != null)
				{
					mapView.getMap().showInfoWindow(infoWindow);
				}
			}
		}

		// Cleared after being read, so the next resume re-shows the window unless the data changes
		// again.
		MapViewCommonFunction.newGpsObjectIsChanged = false;
		mapViewCommonFunction.doOnResume();
	}

	@Override
	protected void onPause()
	{
		Debug.i(TAG, "onPause");

		mapView.getMap().hideInfoWindow();
		mapViewCommonFunction.doOnPause();

		// Ends the retry loop before location is stopped.
		handler.removeCallbacks(refrushStationInfo);
		BaiduLocation.getSingleTon().stop();
		mapView.onPause();

		// Detaches the map 300 ms later; a quick resume cancels this with removeMessages(100).
		handler.sendEmptyMessageDelayed(100, 300);

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		mapViewCommonFunction.doOnDestroy();
		
		nowGeoPoint = null;
		poiOverlay = null;
		
		BaiduLocation.getSingleTon().stop();
		
		super.onDestroy();
		mPoiSearch.destroy();
		mapView.onDestroy();
		// Makes the null checks in the callbacks skip any work that arrives after destruction.
		mapView = null;

		unregisterReceiver(mBroadcast);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here and routed to backClick, so the default finish does not run.
			MapViewCommonFunction.backClick(this);
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// A touch anywhere hides the keyboard when a view has focus, and the event is still
		// dispatched.
		View focusView = this.getCurrentFocus();
		if (focusView != null)
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focusView
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void mapViewInit()
	{
		mapView.setClickable(true);
		mapView.showZoomControls(false);
		// Starts at the zoom stored in mapViewState, which the status listener and the zoom
		// buttons keep current.
		mapView.getMap().animateMapStatus(
				MapStatusUpdateFactory.zoomTo(mapViewState.zoomLevel));

		mapView.setVisibility(View.VISIBLE);
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public void mapZoomIn()
	{
		MapStatus mapStatus = mapView.getMap().getMapStatus();
		// Exact float comparison; a zoom of 15.0 becomes 16.0, and reaching the maximum only shows
		// a toast.
		if (mapStatus.zoom == mapView.getMap().getMaxZoomLevel())
		{
			Toast.makeText(this, "已是最大！", Toast.LENGTH_SHORT).show();
		} else
		{
			float newZoom = mapStatus.zoom;
			newZoom++;

			mapView.getMap().setMapStatus(
					MapStatusUpdateFactory.zoomTo(newZoom));
			mapViewState.zoomLevel = newZoom;
		}
	}

	@Override
	public void mapZoonOut()
	{
		MapStatus mapStatus = mapView.getMap().getMapStatus();
		// Mirror of mapZoomIn; at the minimum zoom only a toast is shown, otherwise the zoom drops
		// by one.
		if (mapStatus.zoom == mapView.getMap().getMinZoomLevel())
		{
			Toast.makeText(this, "已是最小！", Toast.LENGTH_SHORT).show();
		} else
		{
			float newZoom = mapStatus.zoom;
			newZoom--;

			mapView.getMap().setMapStatus(
					MapStatusUpdateFactory.zoomTo(newZoom));
			mapViewState.zoomLevel = newZoom;
		}
	}

	@Override
	public void iconPostionInit(int latitudeE6, int longitudeE6,
			Drawable stateDrawable, int point)
	{
		if (mapView != null)
		{
			// Microdegrees to degrees; 39915000 becomes 39.915.
			LatLng latLng = new LatLng(latitudeE6 / 1E6,
					longitudeE6 / 1E6);

			// stateDrawable must be a BitmapDrawable, or the cast throws ClassCastException.
			BitmapDrawable bd = (BitmapDrawable) stateDrawable;

			Bundle bundle = new Bundle();
			// The index is kept with the marker so onMarkerClick can map it back to
			// monitoredTruckList; a z-index of point + 5 stacks later indices above earlier ones.
			bundle.putInt("point", point);

			OverlayOptions overlayOptions = new MarkerOptions()
					.position(latLng)
					.icon(BitmapDescriptorFactory.fromBitmap(bd.getBitmap()))
					.zIndex(point + 5).extraInfo(bundle);

			overlayOptionsList.add(overlayOptions);

			if (isMapLoaded)
			{
				// Markers are drawn once per batch, when the truck with the last index in
				// monitoredTruckList (or a focused device after the trucks) arrives.
				if (point >= (MapViewCommonFunction.monitoredTruckList.size() - 1))
				{
					overlayManager.addToMap();
				}
			}
		}
	}

	@Override
	public void animateTo(int latitudeE6, int longitudeE6)
	{
		if (mapView != null)
		{
			// Moving the camera also sets the focus used by searches and the info window.
			nowGeoPoint = new LatLng(latitudeE6 / 1E6,
					longitudeE6 / 1E6);

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(nowGeoPoint);
			mapView.getMap().animateMapStatus(u);
		}
	}

	@Override
	public void addPopupWindow(View view, int y)
	{
		if (mapView != null)
		{
			// The click handler toggles the description and rebuilds the window at the current
			// focus.
			infoWindowView = view;
			infoWindowView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TextView desc = (TextView) infoWindowView
							.findViewById(R.id.description);
					if (desc.getVisibility() == View.VISIBLE)
						desc.setVisibility(View.GONE);
					else
						desc.setVisibility(View.VISIBLE);

					// nowGeoPoint is read at click time, so the window follows the latest focus.
					infoWindow = new InfoWindow(infoWindowView, nowGeoPoint,
							-50);

					mapView.getMap().showInfoWindow(infoWindow);
				}
			});
		}
	}

	@Override
	public void animateToLastLocation()
	{
		// Needs nowGeoPoint to be non-null; the runnable sets it just before this call.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(nowGeoPoint);
		mapView.getMap().animateMapStatus(u);
	}

	public void refrushPoiPopupView(PoiInfo poiInfo)
	{
		// The popup is inflated once and reused; each call only retags it and rewrites its texts.
		if (mapViewCommonFunction.poiPopupView == null)
		{
			mapViewCommonFunction.poiPopupView = LayoutInflater.from(this)
					.inflate(R.layout.map_popup_info, null);
			mapViewCommonFunction.poiPopupView.setVisibility(View.VISIBLE);

			android.view.ViewGroup.LayoutParams geoLP = new android.view.ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

			mapViewCommonFunction.poiPopupView.setLayoutParams(geoLP);

			mapViewCommonFunction.poiPopupView
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The tag holds the PoiInfo set by the latest call, so a click
							// requests details for the place shown; the answer arrives in
							// onGetPoiDetailResult.
							PoiInfo poi = (PoiInfo) v.getTag();
							mPoiSearch
									.searchPoiDetail((new PoiDetailSearchOption())
											.poiUid(poi.uid));
						}
					});
		}

		mapViewCommonFunction.poiPopupView.setTag(poiInfo);
		TextView title = (TextView) mapViewCommonFunction.poiPopupView
				.findViewById(R.id.title);
		TextView desc = (TextView) mapViewCommonFunction.poiPopupView
				.findViewById(R.id.description);

		title.setText("名称：" + poiInfo.name);

		StringBuilder descStr = new StringBuilder();
		descStr.append("地址：" + poiInfo.address);
		// The phone line is added only when the number is non-empty.
		if (poiInfo.phoneNum != null && poiInfo.phoneNum.length() > 0)
			descStr.append("\n电话：" + poiInfo.phoneNum);

		desc.setText(descStr.toString());

		InfoWindow poiInfoWindow = new InfoWindow(
				mapViewCommonFunction.poiPopupView, poiInfo.location, -50);
		mapViewCommonFunction.showPoiPopupView();
		mapView.getMap().showInfoWindow(poiInfoWindow);
	}

	private void searchInit()
	{
		mPoiSearch = PoiSearch.newInstance();
		poiOverlay = new MyPoiOverlay(mapView.getMap());

		mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener()
				{
					public void onGetPoiResult(PoiResult poiResult)
					{
						// Any open place popup is closed before the outcome is shown.
						mapViewCommonFunction.dismissPoiPopupView();
						// A null result and "not found" end with a toast; NO_ERROR draws the
						// results and zooms to fit them; any other code shows a toast with the
						// code.
						if (poiResult == null
								|| poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)
						{
							Toast.makeText(
									TrackTruckPositionInBaiduMapActivity.this,
									"抱歉，未找到结果", Toast.LENGTH_LONG).show();
							return;
						}
						if (poiResult.error == SearchResult.ERRORNO.NO_ERROR)
						{
							poiOverlay.setData(poiResult);
							poiOverlay.addToMap();
							poiOverlay.zoomToSpan();
							return;
						}
						Toast.makeText(
								TrackTruckPositionInBaiduMapActivity.this,
								"抱歉，未找到结果" + poiResult.error, Toast.LENGTH_LONG)
								.show();
					}

					public void onGetPoiDetailResult(
							PoiDetailResult poiDetailResult)
					{
						// On success the details page for the uid is opened; otherwise a toast
						// shows the error code.
						if (poiDetailResult.error != SearchResult.ERRORNO.NO_ERROR)
						{
							Toast.makeText(
									TrackTruckPositionInBaiduMapActivity.this,
									"抱歉，此地点没有详情页面"
											+ poiDetailResult.error,
									Toast.LENGTH_SHORT).show();
						} else
						{
							PoiParaOption para = new PoiParaOption()
									.uid(poiDetailResult.getUid());
							BaiduMapPoiSearch.openBaiduMapPoiDetialsPage(para,
									TrackTruckPositionInBaiduMapActivity.this);
							Toast.makeText(
									TrackTruckPositionInBaiduMapActivity.this,
									"成功，查看详情页面", Toast.LENGTH_SHORT).show();
						}
					}
				});

	}
	
	@Override
	public void search(String keyword)
	{
		// Centres on the focus, falling back to the current map centre when there is none.
		if (nowGeoPoint != null)
		{
			poiSearchNearBy(keyword, nowGeoPoint, 4000);
		} 
		else
		{
			poiSearchNearBy(keyword, mapView.getMap().getMapStatus().target, 4000);
		}
	}

	private void poiSearchNearBy(String keyword, LatLng geoPoint, int radius)
	{
		// Earlier results are removed before a new request, since the listener only adds.
		poiOverlay.removeFromMap();

		PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption();
		nearbySearchOption.location(geoPoint);
		nearbySearchOption.keyword(keyword);
		nearbySearchOption.radius(radius);
		// One page of up to 20 results, nearest first.
		nearbySearchOption.pageCapacity(20); // 最大查询条数控制
		nearbySearchOption.sortType(PoiSortType.distance_from_near_to_far);
		nearbySearchOption.pageNum(0);

		mPoiSearch.searchNearby(nearbySearchOption);
	}

	@Override
	public void clearTruckOverlay()
	{
		// Before the map loads, only the buffered list has anything to clear.
		if (overlayManager != null)
		{
			poiOverlay.removeFromMap();
			overlayManager.removeFromMap();
		}
		overlayOptionsList.clear();
	}

	@Override
	public void updateTruckInfoView(int latitudeE6, int longitudeE6)
	{
		if (mapView != null)
		{
			// Needs addPopupWindow to have set infoWindowView; the window reopens with its
			// description collapsed.
			poiOverlay.removeFromMap();
			
			nowGeoPoint = new LatLng(latitudeE6 / 1E6,
					longitudeE6 / 1E6);

			((TextView) infoWindowView.findViewById(R.id.description))
			.setVisibility(View.GONE);

			infoWindow = new InfoWindow(infoWindowView, nowGeoPoint, -50);
			mapView.getMap().showInfoWindow(infoWindow);
		}
	}

	@Override
	public void setFocuseLocation(int latitudeE6, int longitudeE6)
	{
		// Only stores the focus and does not move the camera.
		nowGeoPoint = new LatLng(latitudeE6 / 1E6,
				longitudeE6 / 1E6);
	}

	@Override
	public void changeMapZoomToMakeAllTrucksIsInMap(int centerLati,
			int centerLongti, List<TruckInfo> list)
	{
		int maxLatiSpan = 0;
		int maxLongtiSpan = 0;
		// Needs at least two trucks; with one or none the zoom is left unchanged.
		if (mapView != null && list.size() > 1)
		{
			for (Iterator<TruckInfo> iterator = list.iterator(); iterator
					.hasNext();)
			{
				TruckInfo truckInfo = iterator.next();
				// Each span is the distance from the centre in microdegrees, such as 30000000
				// against 30010000, which gives 10000.
				int latiSpan = Math.abs(centerLati
						- (int) (truckInfo.getLatitude() * 1E6));
				int longtiSpan = Math.abs(centerLongti
						- (int) (truckInfo.getLongitude() * 1E6));
				if (latiSpan > maxLatiSpan)
				{
					maxLatiSpan = latiSpan;
				}
				if (longtiSpan > maxLongtiSpan)
				{
					maxLongtiSpan = longtiSpan;
				}
			}

			// If every truck has the centre's latitude or longitude, a span is 0 and the zoom is
			// left unchanged.
			if (maxLatiSpan != 0 && maxLongtiSpan != 0)
			{
				// The box is symmetric about the centre; with centre 30000000 and a largest span
				// of 10000 it runs from 29.99 to 30.01, which covers the farthest truck.
				LatLng northeast = new LatLng(
						(centerLati + maxLatiSpan) / 1E6,
						(centerLongti + maxLongtiSpan) / 1E6);

				LatLng southwest = new LatLng(
						(centerLati - maxLatiSpan) / 1E6,
						(centerLongti - maxLongtiSpan) / 1E6);

				LatLngBounds bounds = new LatLngBounds.Builder().include(
						southwest).include(northeast).build();

				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLngBounds(bounds);
				mapView.getMap().setMapStatus(u);
			}
		}
	}

	@Override
	public void destroyMapView()
	{
		// ignore
	}

	@Override
	public MapView getMapView()
	{
		return mapView;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public class LiOverlayManager extends OverlayManager
	{

		public LiOverlayManager(BaiduMap arg0)
		{
			super(arg0);
		}

		@Override
		public boolean onMarkerClick(Marker arg0)
		{
			// Markers without extras keep true; every marker handled below sets false.
			boolean use = true;

			Bundle bunlde = arg0.getExtraInfo();
			// icon extra
			if (bunlde == null)
			{
				use = true;
			} else
			{
				// Bundle.getInt returns 0 when the key is missing, so search markers read point 0
				// but take the index branch first.
				int point = bunlde.getInt("point");
				// poi info
				Object indexObject = bunlde.get("index");
				if (indexObject != null)
				{
					use = false;
					// The value is parsed through its string form, which works whatever numeric
					// type was stored.
					int index = Integer.parseInt(indexObject.toString());
					poiOverlay.poiClick(index);
				} else if (point >= MapViewCommonFunction.monitoredTruckList.size())
				{
					// The device drawn after the trucks is the focus, so the focus's window is
					// shown.
					use = false;
					mapViewCommonFunction.updateTruckPopInfo();
				} else// 图标
				{
					use = false;
					// point is below the list size here, so the get stays in range.
					TruckInfo truckInfo = MapViewCommonFunction.monitoredTruckList
							.get(point);
					if (truckInfo != null)
					{
						// Search results are cleared so the truck window is not mixed with place
						// markers.
						poiOverlay.removeFromMap();
						// The window's view exists only once a focus was shown, and may be hidden.
						mapViewCommonFunction.refrushPopupView();
						mapViewCommonFunction.showPopupView();
						
						TextView title = (TextView) infoWindowView
								.findViewById(R.id.title);
						TextView desc = (TextView) infoWindowView
								.findViewById(R.id.description);

						String time = "时间：" + truckInfo.getTime();
						String speed = "速度：" + truckInfo.getSpeed();

						title.setText(truckInfo.getLicensePlateNumber());
						desc.setText(time + "\n" + speed);

						// The tapped truck becomes the focus and the shared GpsObject, so later
						// refreshes describe it.
						nowGeoPoint = arg0.getPosition();
						MapViewCommonFunction.GpsObject = truckInfo;

						desc.setVisibility(View.GONE);
						infoWindow = new InfoWindow(infoWindowView, nowGeoPoint,-50);
						mapView.getMap().showInfoWindow(infoWindow);
					}
				}
			}

			return use;
		}

		@Override
		public boolean onPolylineClick(Polyline arg0)
		{
			return false;
		}

		@Override
		public List<OverlayOptions> getOverlayOptions()
		{
			// Returns the live list, not a copy, so any addToMap draws the current markers.
			return overlayOptionsList;
		}

	}

	private class MyPoiOverlay extends PoiOverlay
	{
		public MyPoiOverlay(BaiduMap baiduMap)
		{
			super(baiduMap);
		}

		@Override
		public boolean onPoiClick(int index)
		{
			// Taps on result markers and the index branch in onMarkerClick both go through
			// poiClick.
			poiClick(index);
			return true;
		}

		public void poiClick(int index)
		{
			super.onPoiClick(index);
			// The index refers to the last result set, which is only replaced by a new successful
			// search.
			PoiInfo poiInfo = getPoiResult().getAllPoi().get(index);
			refrushPoiPopupView(poiInfo);
		}
	}

	@Override
	public void dismissPopupOverlay()
	{
		// Removes only search results; any info window stays open.
		poiOverlay.removeFromMap();
	}

	@Override
	public void dismissPopupOverlayAll(int state)
	{
		poiOverlay.removeFromMap();
		mapView.getMap().hideInfoWindow();
		// With no focus, searches fall back to the map centre and onResume will not re-show the
		// window.
		nowGeoPoint = null;
	}
}
