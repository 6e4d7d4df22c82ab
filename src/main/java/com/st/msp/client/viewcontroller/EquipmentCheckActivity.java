/*
 * Looks up a device by its number, shows its last position and bound vehicle, and lets the user
 * mark the check as passed or open the device on a map. The search button stores the typed number
 * in gpsNumber and runs executeQuery; re-check runs the same query again. The query runs on a
 * worker thread and posts its result text through the common handler. A successful query fills
 * currentEquipmentInfo and reveals the normal and map buttons, which then act on that stored
 * number and record. The back key returns to MainActivity instead of closing the screen.
 */
package com.st.msp.client.viewcontroller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.EquipmentInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.EquipmentConn;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;

import java.util.List;

public class EquipmentCheckActivity extends CommonActivity {
	
	private EditText searchConditionET;
	private Button equipmentNormal;
	private Button equipmentReCheck;
	private View checkResultInfoParent;
	private TextView checkResultInfoView;
	private ProgressDialog progressDialog;
	private ImageButton showInMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.equipment_check);
		CommonWidgetInit.setCommonTitle(this, getString(R.string.equipment_install_check));
		// The title back button is hidden because the hardware back key is handled in onKeyDown.
		CommonWidgetInit.setCommonTitleBackBtVisibility(this,View.GONE);
		widgetInit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is consumed and routed to MainActivity rather than finishing this screen. Other
		// keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonWidgetInit.backToUserInfoActivity(this);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Holds the first device from the latest successful query. It stays null until a query
	 * succeeds, and a later failed query does not clear it.
	 */
	private EquipmentInfo currentEquipmentInfo;
	
	private void widgetInit() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		checkResultInfoParent = findViewById(R.id.check_result_info_parent);
		checkResultInfoView = (TextView) findViewById(R.id.check_result_info);
		equipmentNormal = (Button) findViewById(R.id.equipment_normal);
		equipmentReCheck = (Button) findViewById(R.id.equipment_re_check);
		searchConditionET  = (EditText) findViewById(R.id.search_condition);
		showInMap = (ImageButton) findViewById(R.id.show_in_map);
		searchConditionET.setHint(getString(R.string.put_in_equipment_num));
		ImageButton searchExecute = (ImageButton) findViewById(R.id.execute);
		
		searchExecute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is captured only here, so re-check repeats the query for the last
				// searched number even if the field has been edited since.
				gpsNumber = searchConditionET.getText().toString();
				executeQuery.run();
			}
		});
		
		equipmentNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				// The device is marked as checked on a worker thread so the network call does not
				// block the UI.
				new Thread() {
					public void run() {
						EquipmentConn equipmentConn = new EquipmentConn();
						final ConnResult connResult = equipmentConn.updataEquipmentCheckSuccess(gpsNumber);
						final StringBuilder message = new StringBuilder();
						Runnable successRunnable = new Runnable() {
							@Override
							public void run() {
								message.append(getString(R.string.updata_equipment_check_success));
							}
						};
						// The success runnable appends the confirmation text. The toast below
						// shows whatever the builder holds once dealConnResult returns.
						ConnUtil.dealConnResult(EquipmentCheckActivity.this, successRunnable, connResult, message);
						progressDialog.cancel();
						// The toast is posted through the common handler rather than shown from
						// this worker thread.
						Constants.getCommonHandler().post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(EquipmentCheckActivity.this, message.toString(), Toast.LENGTH_SHORT).show();
							}
						});
						
					}
				}.start();
			}
		});
		
		equipmentReCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeQuery.run();
			}
		});
		
		showInMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the map for the stored record and passes
				// MainActivity.EQUIPMENTCHECK_ACTIVITY along with it.
				MapViewCommonFunction.setGpsObjectAndComeInThisInterface(EquipmentCheckActivity.this, 
						currentEquipmentInfo,MainActivity.EQUIPMENTCHECK_ACTIVITY);
			}
		});
	}
	
	/**
	 * Shared by the search, normal and re-check handlers. It is written on click and read by the
	 * worker threads.
	 */
	private String gpsNumber;
	private Runnable executeQuery = new Runnable() {
		@Override
		public void run() {
			// An empty field only shows a toast and starts no query.
			if (gpsNumber.length() == 0) {
				Toast.makeText(EquipmentCheckActivity.this, getString(R.string.query_condition_cannot_be_null), Toast.LENGTH_SHORT).show();
			} else {
				// The result area shows a querying note, and both action buttons are hidden, so
				// they cannot act on an old result while the new one loads.
				checkResultInfoParent.setVisibility(View.VISIBLE);
				checkResultInfoView.setText(getString(R.string.querying));
				equipmentNormal.setVisibility(View.INVISIBLE);
				showInMap.setVisibility(View.GONE);
				new Thread() {
					public void run() {
						EquipmentConn equipmentConn = new EquipmentConn();
						final ConnResult connResult = equipmentConn.queryEquipmentPositionByEquipmentNum(gpsNumber);
						final StringBuilder message = new StringBuilder();
						Runnable successRunnable = new Runnable() {
							@Override
							public void run() {
								@SuppressWarnings("unchecked")
								List<EquipmentInfo> equipmentInfoList = (List<EquipmentInfo>) connResult.getResultObject();
								if (equipmentInfoList.size()>0) {
									final EquipmentInfo equipmentInfo = equipmentInfoList.get(0);
									currentEquipmentInfo = equipmentInfo;
									// Builds four labelled lines: device number, positioning time,
									// position and bound vehicle.
									message.append("设备号：").append(equipmentInfo.getGpsNumber()).append('\n');
									message.append("定位时间：").append(equipmentInfo.getTime()).append('\n');
									message.append("定位位置：").append(equipmentInfo.getPosition()).append('\n');
									message.append("绑定车辆：").append(equipmentInfo.getTruckBind());
									// The button visibility changes are posted to the common
									// handler instead of being made from the thread running this
									// runnable.
									Constants.getCommonHandler().post(new Runnable() {
										@Override
										public void run() {
											equipmentNormal.setVisibility(View.VISIBLE);
											showInMap.setVisibility(View.VISIBLE);
											
										}
									});
								} else {
									message.append(getString(R.string.query_equipment_failed));
								}
							}
						};
						ConnUtil.dealConnResult(EquipmentCheckActivity.this, successRunnable, connResult, message);
						// Posted after dealConnResult returns, so the view receives the complete
						// message, or an empty string if nothing was appended.
						Constants.getCommonHandler().post(new Runnable() {
							@Override
							public void run() {
								checkResultInfoView.setText(message.toString());
							}
						});
					}
				}.start();
			}
		}
	};

}
