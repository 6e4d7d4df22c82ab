/*
 * Shows a list of trucks whose rows can expand to show position, time, speed and direction. Each
 * row also offers a refresh, a weather lookup, a jump to the map and a checkbox that adds or
 * removes the truck from the shared monitored list. setAdapter(List) must run first: it copies the
 * data into truckList and builds itemIsOpenList, a parallel list of expanded flags that the other
 * methods resize or rewrite and that each row reads when built. Refresh and weather calls run on
 * new threads, and their results reach toasts, dialogs and row text through posts to the common
 * handler.
 */
package com.st.msp.client.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.WeatherInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TruckInfoConn;
import com.st.msp.client.conn.WeatherInfoConn;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.ActivityRecord;
import com.st.msp.client.viewcontroller.MainActivity;
import com.st.msp.client.viewcontroller.TrucksListActivity;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;

import java.util.ArrayList;
import java.util.List;

public class TruckListView extends ListView{
	/**
	 * 车辆监控状态图
	 * */
	public static final int TRUCK_STATE_IMG_RESOURCE[] = new int[]{
		R.drawable.truck_state_online_onstreet,//在线（动）,ID=0
		R.drawable.truck_state_online_parking,//在线（静）,ID=1
		R.drawable.truck_state_offline,//离线,ID=2
		R.drawable.truck_state_service_expire,//信息到期,ID=3
		R.drawable.truck_state_not_locating//未定位,ID=4
	};
	
	private Context context;
	/**
	 * A private copy of the caller's list, so later clear() and addAll() calls never change the
	 * list that was passed in.
	 */
	private List<TruckInfo> truckList;
	private boolean isOpenAll;
	/**
	 * One expanded flag per row, kept the same size as truckList; rows read it when built and the
	 * expand toggle writes it back, so the state survives a row being rebuilt.
	 */
	private List<Boolean> itemIsOpenList;
	/**
	 * Compared with TrucksListActivity.QUERY_TYPE and FLEET_TYPE when a row's map button is
	 * clicked; any other value makes that button do nothing.
	 */
	private int type;
	
	public TruckListView(Context context) {
		super(context);
		init(context);
	}
	
	public TruckListView(Context context,AttributeSet set) {
		super(context,set);
		init(context);
	}
	
	public TruckListView(Context context,AttributeSet set,int defStyle) {
		super(context,set,defStyle);
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
	}
	
	public boolean isOpenAll() {
		return isOpenAll;
	}
	
	/**
	 * Overwrites every row's flag and then rebuilds the rows; setAdapter(List) must have run
	 * first, since itemIsOpenList is created there.
	 */
	public void setOpenAll(boolean isOpenAll) {
		this.isOpenAll = isOpenAll;
		for(int i = 0 ; i < itemIsOpenList.size(); i++){
			itemIsOpenList.set(i, isOpenAll);
		}
		notifyDataSetChanged();
	}

	public void setAdapter(List<TruckInfo> data){
		itemIsOpenList = new ArrayList<Boolean>();
		// Only the first row starts expanded; an empty list gives no flags and no rows.
		for(int i = 0 ; i < data.size() ; i++){
			if(i == 0){
				itemIsOpenList.add(true);
			}else{
				itemIsOpenList.add(false);
			}
		}
		truckList = new ArrayList<TruckInfo>();
		truckList.addAll(data);
		MyListAdapter adapter = new MyListAdapter();
		setAdapter(adapter);
	}
	
	public void setDataAndnotifyDataSetChanged(List<TruckInfo> data){
		// Keeps the flags of rows that remain, dropping from the end or appending collapsed rows;
		// e.g. 5 flags and 3 trucks remove the last two, while 2 flags and 4 trucks add two false
		// entries.
		while(itemIsOpenList.size() != data.size()){
			if(itemIsOpenList.size() > data.size()){
				itemIsOpenList.remove(itemIsOpenList.size() - 1);
			}else{
				itemIsOpenList.add(false);
			}
		}
		truckList.clear();
		truckList.addAll(data);
		notifyDataSetChanged();
	}
	
	/**
	 * When header or footer views were added, getAdapter returns a HeaderViewListAdapter wrapper,
	 * so the inner BaseAdapter is unwrapped to notify it; before any adapter is set, nothing
	 * happens.
	 */
	public void notifyDataSetChanged() {
		BaseAdapter adapter = null;
		if (getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) getAdapter();
			adapter = (BaseAdapter) listAdapter.getWrappedAdapter();
		} else
			adapter = (BaseAdapter) getAdapter();

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private class MyListAdapter extends BaseAdapter{
		
		public MyListAdapter(){
			super();
		}

		@Override
		public int getCount() {
			return truckList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read their data straight from truckList by position rather than through
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			//获取需要选择和取消监控的CheckBox
			View view = LayoutInflater.from(context).inflate(R.layout.trucklist_item, null);
			// A new row is inflated on every call and convertView is not reused, so the listeners
			// below are bound to this row's position and views only.
			final CheckBox select = (CheckBox)view.findViewById(R.id.select);
			final View titleBar = view.findViewById(R.id.title_bar);
			final TextView title = (TextView)view.findViewById(R.id.title_name);
			final ImageButton showInMap = (ImageButton)view.findViewById(R.id.show_in_map);
			final ImageButton WeatherInfoImgBtn = (ImageButton)view.findViewById(R.id.weatherInfo);
			final ImageButton open = (ImageButton)view.findViewById(R.id.open);
			final View detailedInfoView = view.findViewById(R.id.detail_info_view);
			final TextView detailedInfoDescription = (TextView)view.findViewById(R.id.detail_info_description);
			final ImageButton refrush = (ImageButton)view.findViewById(R.id.refrush);	

			//获取当前对应的车辆信息对象
			final TruckInfo info = truckList.get(position);
			view.setTag(info);
			title.setText(info.getLicensePlateNumber());
			//状态ID超出图标范围时不设置状态图标
			if(info.getStatusId() < TRUCK_STATE_IMG_RESOURCE.length){
				Drawable stateDrawable = getResources().getDrawable(TRUCK_STATE_IMG_RESOURCE[info.getStatusId()]);
				stateDrawable.setBounds(0, 0, stateDrawable.getMinimumWidth(), stateDrawable.getMinimumHeight());
				title.setCompoundDrawables(stateDrawable, null, null, null);
			}
			
			//设置车辆具体信息（车辆信息对应读取的对象值）
			updateTruckInfoView(detailedInfoDescription,info);
			if(itemIsOpenList.get(position)){
				detailedInfoView.setVisibility(View.VISIBLE);
				open.setImageResource(R.drawable.truck_list_item_opened);
			}else{
				detailedInfoView.setVisibility(View.GONE);
				open.setImageResource(R.drawable.truck_list_item_contraction);
			}
			// Shared by the expand button and the whole title bar; it flips the detail panel from
			// its current visibility and records the new state in itemIsOpenList, so a rebuilt row
			// opens the same way.
			OnClickListener openListener = new OnClickListener() {
				public void onClick(View v) {
					if(detailedInfoView.getVisibility() == View.VISIBLE){
						detailedInfoView.setVisibility(View.GONE);
						open.setImageResource(R.drawable.truck_list_item_contraction);
						itemIsOpenList.set(position, false);
					}else{
						detailedInfoView.setVisibility(View.VISIBLE);
						open.setImageResource(R.drawable.truck_list_item_opened);
						itemIsOpenList.set(position, true);
					}
				}
			};
			open.setOnClickListener(openListener);
			titleBar.setOnClickListener(openListener);
			
			//刷新当前车辆信息
			refrush.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(context, "刷新车辆信息：（"+info.getLicensePlateNumber()+"）", Toast.LENGTH_SHORT).show();
					new Thread(){
						public void run(){
							TruckInfoConn trackInfoConn = new TruckInfoConn();
							// Runs on the new thread, and the captured info is the row's data as
							// it was when the row was built.
							final ConnResult connResult = trackInfoConn.getTrackInfoFromLicenseNumber(info.getLicensePlateNumber());
							final StringBuilder message = new StringBuilder();
							// Handed to ConnUtil.dealConnResult along with the message builder; it
							// appends a success or failure note depending on whether any truck
							// came back, and it posts the replacement of the row's entry to the
							// common handler.
							Runnable successRunnable = new Runnable(){
								public void run(){
									@SuppressWarnings("unchecked")
									final List<TruckInfo> trackList = (List<TruckInfo>)connResult.getResultObject();
									if(trackList.size()>0){
										message.append("刷新车辆信息成功：");
										message.append(info.getLicensePlateNumber());
										final TruckInfo newInfo = trackList.get(0);
										Constants.getCommonHandler().post(new Runnable(){
											@Override
											public void run() {
												// Replaces the entry at this row's position, so
												// later map and monitor actions use the refreshed
												// data; not when the list has since been replaced
												// and the position holds another truck or none.
												if(position < truckList.size() && truckList.get(position).getLicensePlateNumber().equals(info.getLicensePlateNumber())){
													truckList.set(position, newInfo);
													updateTruckInfoView(detailedInfoDescription,newInfo);
												}
											}
										});
									}else{
										message.append("刷新车辆信息失败：");
										message.append(info.getLicensePlateNumber());
									}
								}
							};
							ConnUtil.dealConnResult(context, successRunnable, connResult, message);
							
							//提示刷新结果
							Constants.getCommonHandler().post(new Runnable(){
								public void run() {
									Toast.makeText(context,message.toString() , Toast.LENGTH_SHORT).show();				
								}
							});
						}
					}.start();
				}
			});
			
			//在地图上显示当前车辆信息（切换地图界面）
			showInMap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The entry is read at click time, so a truck replaced by a refresh is the one
					// shown on the map.
					TruckInfo info = truckList.get(position);
					// The list type decides which screen value travels with the truck:
					// ActivityRecord.NOT_TAB_HOST for queries and MainActivity.TRACKSLIST_ACTIVITY
					// for fleet lists.
					switch(getType()){
					case TrucksListActivity.QUERY_TYPE:
						MapViewCommonFunction.setGpsObjectAndComeInThisInterface(context,info,ActivityRecord.NOT_TAB_HOST);
						break;
					case TrucksListActivity.FLEET_TYPE:
						MapViewCommonFunction.setGpsObjectAndComeInThisInterface(context,info,MainActivity.TRACKSLIST_ACTIVITY);
						break;
						
				}
				}
			});
			
			//获取当前车辆的当前位置的天气信息
			WeatherInfoImgBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new Thread(){
						public void run(){
							WeatherInfoConn weatherInfoConn = new WeatherInfoConn();
							final ConnResult connResult = weatherInfoConn.getWeatherInfoFromLicenseNumber(info.getLicensePlateNumber());
							final StringBuilder message = new StringBuilder();
							// Builds the text from the city, current weather and the day's high
							// and low, or a not-available note when no weather object came back.
							Runnable successRunnable = new Runnable(){
								public void run(){
									final WeatherInfo weatherInfoBean = (WeatherInfo)connResult.getResultObject();
									if(weatherInfoBean!=null){
										message.append("现在"+weatherInfoBean.getCity()+"的天气是："+weatherInfoBean.getWeather()+"。");
										message.append("今日最高："+weatherInfoBean.getHighTemp()+"，最低："+weatherInfoBean.getLowTemp()+"。");
									}else{
										message.append("对不起，暂时查询不到当地天气，请稍后再试");
									}
								}
							};
							ConnUtil.dealConnResult(context, successRunnable, connResult, message);
							
							Constants.getCommonHandler().post(new Runnable(){
								public void run() {
									//定义一个点击，关闭Dialog
									DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									};
									//定义一个显示查询信息的文本
									TextView weatherText = new TextView(context);
									// No answer, or any result code other than 1, also
									// appends the "not available" text.
									if(connResult==null||connResult.getResultCode()!=1){
										message.append("对不起，暂时查询不到当地天气，请稍后再试");
									}
									weatherText.setText("  "+message.toString());
									weatherText.setPadding(10, 0, 0, 0);
									new AlertDialog.Builder(context).setTitle("当地天气")
											                        .setView(weatherText)
											                        .setNegativeButton("知道了", closeListener)
											                        .show();
								}
							});
						}
					}.start();
				}
			});
			
			//判断当前车辆是否被选择，若是，则显示选中图标，若不是，则显示未选中图标
			if(MapViewCommonFunction.containsTruckInfo(MapViewCommonFunction.monitoredTruckList, info)){
				select.setChecked(true);
			}
			select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// truckList.get(position) is read at toggle time, so a refreshed entry is what
					// gets added to or removed from the shared monitored list.
					if(isChecked){
						MapViewCommonFunction.addTruckInfoFromMonitoredTruckList(MapViewCommonFunction.monitoredTruckList,truckList.get(position));
					}else{
						MapViewCommonFunction.removeTruckInfoFromMonitoredTruckList(MapViewCommonFunction.monitoredTruckList,truckList.get(position));
					}
				}
			});
			return view;
		}
		
		/**
		 * Writes position, time, speed and direction as four newline-separated lines; it runs when
		 * a row is built and again after a refresh.
		 */
		private void updateTruckInfoView(TextView detailedInfoDescription,TruckInfo info){
			String positionText = "车辆位置：" + info.getPosition();
			String timeText = "时间：" + info.getTime();
			String speedText = "速度：" + info.getSpeed();
			String directionText = "行驶方向：" + info.getDirection();
			detailedInfoDescription.setText(positionText + "\n" + timeText + "\n" + speedText + "\n" + directionText );
		}
		
	}
}
