/*
 * Builds the truck-management menu screen by inflating rows for truck search, history path and
 * goods resource into the layout's parent container, plus a mileage row for fleet owners; each row
 * opens another activity when tapped. Rows that need server data show the shared progressDialog,
 * run the request on a new thread, and hand the ConnResult to ConnUtil.dealConnResult with a
 * success runnable that starts the next activity. The worker thread then cancels the dialog. The
 * goods-resource row also reads and clears a NewFlagRecord flag, and unless
 * GoodsResourceLineRecord says not to, it shows a notice dialog before navigating. An orientation
 * sensor listener is registered in onCreate and removed in onDestroy; its callbacks are empty.
 */
package com.st.msp.client.viewcontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TextInfo;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TextConn;
import com.st.msp.client.conn.TruckInfoConn;
import com.st.msp.client.record.GoodsResourceLineRecord;
import com.st.msp.client.record.NewFlagRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.map.TruckHistoryPathActivity;

import java.util.ArrayList;

public class ManagementActivity extends CommonActivity implements SensorEventListener{
	public static final int QUERY_BY_NICK_NAME=0x000;
	public static final int QUERY_BY_LICENSE_PLATE_NUMBER=0x001;
	private LinearLayout parent;
	private SensorManager sensorMgr;
	private Sensor sensor;

	/**
	 * One dialog instance is shared by every row's fetch, so it is created once in widgetInit
	 * rather than per click.
	 */
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		CommonWidgetInit.setCommonTitle(ManagementActivity.this, this.getString(R.string.truckManangement));
		// Must follow setContentView, because widgetInit looks up R.id.parent in the inflated
		// layout.
		widgetInit();
		sensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        //根据Type得到Sensor
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
       //注册sensorMgr、需要三个参数:1、SensorEventListener监听者;2、Sensor传感器类型;
		//3、模式:模式可以选择延迟的方式，如SENSOR_DELAY_NORMAL，SENSOR_DELAY_UI，SENSOR_DELAY_GAME，SENSOR_DELAY_FASTEST
		sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back is consumed and routed to the user info screen instead of finishing this activity;
		// every other key falls through to the default handling.
		boolean retValue = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			CommonWidgetInit.backToUserInfoActivity(this);
		}else
			retValue = super.onKeyDown(keyCode, event);
		return retValue;
	}
	private void widgetInit(){
		// When this activity is embedded in another activity, the progress dialog is attached to
		// the parent's context; otherwise it falls back to this activity.
		Context context = getParent();
		if(context == null)
		    context = this;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getString(R.string.loading));
		CommonWidgetInit.setCommonTitleBackBtVisibility(ManagementActivity.this, View.GONE);
		parent = (LinearLayout)findViewById(R.id.parent);
		// Rows appear in the order they are added: search, history path, goods resource, then the
		// fleet-owner mileage row added later by checkUserTypeAndShow.
		LinearLayout searchTruck = (LinearLayout) LayoutInflater.from(ManagementActivity.this).inflate(R.layout.management_search, null);
		parent.addView(searchTruck);
		
		/**
		 * 历史轨迹
		 */
		LinearLayout truckHistoryPath = (LinearLayout) LayoutInflater.from(ManagementActivity.this).inflate(R.layout.management_truck_path_history, null);
		parent.addView(truckHistoryPath);
		
		/**
		 * 货源分布
		 */
		LinearLayout goodsResource = (LinearLayout) LayoutInflater.from(ManagementActivity.this).inflate(R.layout.management_goods_resource, null);
		// The goods-resource row is added hidden, yet it still receives the new-flag icon and
		// click listener below.
		goodsResource.setVisibility(View.GONE);
		
		//判断货源信息是否更新
		final NewFlagRecord nfr=new NewFlagRecord(ManagementActivity.this);
		if(nfr.getGrflag())
		{
			TextView textview=(TextView) goodsResource.findViewById(R.id.goodsResource);
			Drawable nav_up=getResources().getDrawable(R.drawable.system_setting_right_icon1);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so the intrinsic
			// minimum size is set first.
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
			textview.setCompoundDrawables(null, null, nav_up, null);
		}
		parent.addView(goodsResource);
		goodsResource.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//是否已选择不再提示
				final GoodsResourceLineRecord grlr=new GoodsResourceLineRecord(ManagementActivity.this);
				
				//清除更新标记
				if(nfr.getGrflag())
				{
					TextView textview=(TextView) goodsResource.findViewById(R.id.goodsResource);
					Drawable nav_up=getResources().getDrawable(R.drawable.system_setting_right_icon);
					nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					textview.setCompoundDrawables(null, null, nav_up, null);
					// Persisting false means later visits show the normal icon and this block is
					// skipped.
					nfr.setGrflag(false);
				}

                //向服务器请求货源信息
				if(!grlr.getNpoFlag())
				{
						progressDialog.show();
						new Thread(){
							@Override
							public void run() {
								// The blocking request runs on this worker thread, not the UI
								// thread; the same request is made in the else branch.
								ConnResult result = new TextConn().getServerInfoText(3);
								StringBuilder message = new StringBuilder();
				                final Runnable successRunnable = new Runnable(){
				    				@Override
				    				public void run() {
				    					final TextInfo textInfo = (TextInfo)result.getResultObject();
				    					// The prompt dialog is built inside a post to the common
				    					// handler, so the progressDialog.cancel() after
				    					// dealConnResult runs as soon as the post is queued, not
				    					// after the dialog appears.
				    					Constants.getCommonHandler().post((new Runnable(){
				    		                @Override
				    		                public void run(){
				    		                	 AlertDialog.Builder dialog=new AlertDialog.Builder(ManagementActivity.this);
				    		                	 dialog.setTitle("温馨提示");
				    		                	 LinearLayout view=(LinearLayout)getLayoutInflater().inflate(R.layout.goods_resource_message, null);
				    		                	 dialog.setView(view);
				    		                	 dialog.create();
				    		                     final Dialog messageDialog = dialog.show();
				    		                	 TextView title=(TextView)view.findViewById(R.id.goods_resource_message);
				    		                	 // Dialog text is the localized prefix, then the
				    		                	 // server-supplied text, then a trailing newline.
				    		                	 title.setText(ManagementActivity.this.getString(R.string.goods_resource_message)+textInfo.getText()+"\n");
				    		                	 Button button=(Button)view.findViewById(R.id.message_comfirm);
				    		                	 final CheckBox checkBox=(CheckBox)view.findViewById(R.id.not_point_out);
				    		                	 // A one-element array lets the checkbox listener
				    		                	 // write a value that the button listener reads,
				    		                	 // since the anonymous classes can only capture final
				    		                	 // locals.
				    		                	 final boolean[] npo=new boolean[1];
				    		                	 checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
													
				    		                		 @Override
				    		                		 public void onCheckedChanged(CompoundButton buttonView,
				    		                				 boolean isChecked) {
				    		                			 npo[0]=isChecked;
				    		                		 }
												});
				    		                	 button.setOnClickListener(new View.OnClickListener() {
												
				    		                		 @Override
				    		                		 public void onClick(View arg0) {
				    		                			 messageDialog.dismiss();
				    		                			 // The checkbox choice is stored only when confirm is
				    		                			 // pressed; if the dialog is closed any other way,
				    		                			 // the flag stays unchanged and no activity is
				    		                			 // opened.
				    		                			 grlr.setNpoFlag(npo[0]);
			                    		                	 Bundle data=new Bundle();
			            		                		 // The server text travels to GoodsResourceActivity
			            		                		 // under the "msg" key.
			            		                		 data.putString("msg", textInfo.getText());
			            		                         Intent intent = new Intent(ManagementActivity.this, GoodsResourceActivity.class);
			            		                         intent.putExtras(data);
			            		                         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            		                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            		                         ManagementActivity.this.startActivity(intent);
				    		                		 }
				    		                	 });
			            		        }
			                    	}));
				    				}
				                };
				                ConnUtil.dealConnResult(ManagementActivity.this, successRunnable, result, message);
				                progressDialog.cancel();
						}
					}.start();
				}
				else
				{
					// The user chose not to be reminded, so the same text is fetched and
					// GoodsResourceActivity opens without the prompt.
					progressDialog.show();
					new Thread(){
						@Override
						public void run() {
							ConnResult result = new TextConn().getServerInfoText(3);
							StringBuilder message = new StringBuilder();
			                final Runnable successRunnable = new Runnable(){
			    				@Override
			    				public void run() {
			    					final TextInfo textInfo = (TextInfo)result.getResultObject();
			    					// Navigation is posted to the common handler, the same as in
			    					// the prompt branch.
			    					Constants.getCommonHandler().post((new Runnable(){
			    		                @Override
			    		                public void run(){
			    		                	 Bundle data=new Bundle();
		            		                 data.putString("msg", textInfo.getText());
		            		                 Intent intent = new Intent(ManagementActivity.this, GoodsResourceActivity.class);
		            		                 intent.putExtras(data);
		            		                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            		                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            		                 ManagementActivity.this.startActivity(intent);
			    		        }
			    			}));
			    			}
						};
					ConnUtil.dealConnResult(ManagementActivity.this, successRunnable, result, message);
					progressDialog.cancel();
					}
			}.start();
				}
			}
		});
		
		/**
		 * 车辆查找
		 */
		searchTruck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagementActivity.this,SearchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ManagementActivity.this.startActivity(intent);
			}
		});
		// Office users open the history screen directly with no extras, while fleet owners first
		// fetch their truck list; other user types get no response.
		truckHistoryPath.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Constants.getUserType(v.getContext()) == UserInfo.OFFICE_USER){
					Intent intent = new Intent(ManagementActivity.this,TruckHistoryPathActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ManagementActivity.this.startActivity(intent);
				}else if(Constants.getUserType(v.getContext()) == UserInfo.FLEET_OWNER){
					progressDialog.show();
					new Thread(){
						public void run(){
							TruckInfoConn trackInfoConn = new TruckInfoConn();
							// Declared final because the success runnable reads it after the
							// thread body has built it.
							final ConnResult connResult = trackInfoConn.getFleetOwnerTruckList();
							StringBuilder message = new StringBuilder();
			                Runnable successRunnable = new Runnable(){
			    				@Override
			    				public void run() {
			    					// Relies on the result object of a fleet-owner truck-list
			    					// request being an ArrayList of TruckInfo; any other type
			    					// fails this cast.
			    					ArrayList<TruckInfo> trackList = (ArrayList<TruckInfo>)connResult.getResultObject();
			    					Intent intent = new Intent(ManagementActivity.this,TruckHistoryPathActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Bundle bundle = new Bundle();
									// The list is passed as parcelables under "trackList", the key
									// the history screen receives.
									bundle.putParcelableArrayList("trackList",trackList);
									intent.putExtras(bundle);
									ManagementActivity.this.startActivity(intent);
			    				}
							};
							ConnUtil.dealConnResult(ManagementActivity.this, successRunnable, connResult, message);
							progressDialog.cancel();
						}
					}.start();
				}
			}
		});
		// Called last so any user-type-specific rows are appended below the three common rows.
		checkUserTypeAndShow();
	}
	
	private void checkUserTypeAndShow(){
		// Only FLEET_OWNER adds a row; OFFICE_USER calls an empty initializer, and any other type
		// adds nothing.
		switch(Constants.getUserType(this)){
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
	
	private void FleetOwnerViewInit(){
		LinearLayout queryMileage = (LinearLayout) LayoutInflater.from(ManagementActivity.this).inflate(R.layout.management_mileage, null);
		parent.addView(queryMileage);
		TextView truckMileageBtn = (TextView)queryMileage.findViewById(R.id.truckMileage);
		// Only the truckMileage text view is clickable here, not the whole inflated row.
		truckMileageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				new Thread(){
					public void run(){
						TruckInfoConn trackInfoConn = new TruckInfoConn();
						// The same fleet-owner truck-list request as the history-path row; only
						// the target activity differs.
						final ConnResult connResult = trackInfoConn.getFleetOwnerTruckList();
						StringBuilder message = new StringBuilder();
		                Runnable successRunnable = new Runnable(){
		    				@Override
		    				public void run() {
		    					ArrayList<TruckInfo> trackList = (ArrayList<TruckInfo>)connResult.getResultObject();
		    					Intent intent = new Intent(ManagementActivity.this,TruckMileageActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Bundle bundle = new Bundle();
								bundle.putParcelableArrayList("trackList",trackList);
								intent.putExtras(bundle);
								ManagementActivity.this.startActivity(intent);
		    				}
						};
						ConnUtil.dealConnResult(ManagementActivity.this, successRunnable, connResult, message);
						progressDialog.cancel();
					}
				}.start();
			}
		});
	}
	
	private void OfficeUserViewInit(){
	}
	/**
	 * Both sensor callbacks are empty, so registering the orientation sensor has no visible effect
	 * on this screen.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDestroy() {
		// The listener was registered at the fastest rate, so it is removed before the activity is
		// destroyed to stop events reaching this instance.
		sensorMgr.unregisterListener(this);
		super.onDestroy();
	}
	
	
}
