/*
 * Shows the system settings screen. onCreate builds a progress dialog, wires each settings row to
 * its target screen or action, and then shows extra rows based on the stored user type. Fleet
 * owners whose login type is LOGIN_BY_CPH get a change-password row. Office users get an
 * equipment-check row that brings the main screen forward on a chosen page. The share row fetches
 * recommendation text on a worker thread, passes the result through ConnUtil.dealConnResult, and
 * on success opens an SMS composer prefilled with that text.
 */
package com.st.msp.client.viewcontroller.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TextInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TextConn;
import com.st.msp.client.record.UserInfoRecord;
import com.st.msp.client.service.UpdateService;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.CommonWidgetInit;
import com.st.msp.client.viewcontroller.LoginActivity;
import com.st.msp.client.viewcontroller.MainActivity;

public class SystemSettingActivity extends Activity {
	/**
	 * Built once in onCreate and shown only while the share text is fetched; the worker thread
	 * cancels it after the connection result has been handled.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.system_setting);
		
		// Must exist before widgetInit attaches the share listener, because shareToFriend shows it
		// directly.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_data));
		widgetInit();
		// Runs after widgetInit, so the role-specific rows are added on top of the common wiring;
		// an unknown user type adds no row.
		checkUserTypeAndShow();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed by returning true, so the default back handling never runs; every other
		// key falls through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonWidgetInit.backToUserInfoActivity(this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private void widgetInit() {
		CommonWidgetInit.setCommonTitle(this, getString(R.string.system_setting));
		// The title's own back button is hidden, leaving the hardware back key in onKeyDown as the
		// way back.
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);
		
		TextView system_setting_map_refrushing_setting = (TextView) findViewById(R.id.system_setting_map_refrushing_setting);
		system_setting_map_refrushing_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, RefrushingSettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SystemSettingActivity.this.startActivity(intent);
			}
		});
		
		TextView system_stop_time_setting = (TextView) findViewById(R.id.system_stop_time_setting);
		system_stop_time_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, StopTimeSettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SystemSettingActivity.this.startActivity(intent);
			}
		});
		
		TextView system_setting_change_user = (TextView) findViewById(R.id.system_setting_change_user);
		system_setting_change_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, LoginActivity.class);
				// REORDER_TO_FRONT brings an existing LoginActivity instance forward instead of
				// stacking a new one; the extra passes CHANGE_USER_TYPE as the request type.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(LoginActivity.REQUEST_TYPE, LoginActivity.CHANGE_USER_TYPE);
				SystemSettingActivity.this.startActivity(intent);
			}
		});
		
		TextView system_setting_our_info = (TextView) findViewById(R.id.system_setting_our_info);
		system_setting_our_info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, OurInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				SystemSettingActivity.this.startActivity(intent);
			}
		});
		
		TextView system_setting_version_check = (TextView) findViewById(R.id.system_setting_version_check);
		system_setting_version_check.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh UpdateService is built on each click and bound to this activity as its
				// context.
				UpdateService updateService = new UpdateService(SystemSettingActivity.this);
				updateService.checkVersion();
			}
		});
		
		TextView system_setting_exit_app = (TextView) findViewById(R.id.system_setting_exit_app);
		system_setting_exit_app.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Tools.PopupExit(SystemSettingActivity.this);
			}
		});
		
		TextView share_to_friend = (TextView) findViewById(R.id.share_to_friend);
		share_to_friend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareToFriend();
			}
		});
		
		TextView system_setting_user_feed_back = (TextView) findViewById(R.id.system_setting_user_feed_back);
		system_setting_user_feed_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, FeedBackOfUserActivity.class);
				SystemSettingActivity.this.startActivity(intent);
			}
		});
	}
	
	private void checkUserTypeAndShow() {
		int currentUserType = Constants.getUserType(this);
		
		switch (currentUserType) {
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
		UserInfoRecord ur = new UserInfoRecord(this);
		// The row is made visible and clickable only for LOGIN_BY_CPH; otherwise it keeps whatever
		// visibility the layout gives it.
		if (ur.getLoginType() == UserInfo.LOGIN_BY_CPH) {
			TextView system_setting_change_password = (TextView) findViewById(R.id.system_setting_change_password);
			system_setting_change_password.setVisibility(View.VISIBLE);
			system_setting_change_password.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SystemSettingActivity.this, ChangePasswordActivity.class);
					SystemSettingActivity.this.startActivity(intent);
				}
			});
		}
	}
	
	private void OfficeUserViewInit() {
		TextView system_setting_equipment_check = (TextView) findViewById(R.id.system_setting_equipment_check);
		system_setting_equipment_check.setVisibility(View.VISIBLE);
		system_setting_equipment_check.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemSettingActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The INDEX extra tells MainActivity which page to show, here
				// EQUIPMENTCHECK_ACTIVITY.
				intent.putExtra(MainActivity.INDEX, MainActivity.EQUIPMENTCHECK_ACTIVITY);
				SystemSettingActivity.this.startActivity(intent);
			}
		});
	}
	
	private void shareToFriend() {
		this.progressDialog.show();
		// getServerInfoText returns its result synchronously, so the request runs on a plain
		// thread and UI work is posted back through the common handler.
		new Thread() {
			
			@Override
			public void run() {
				final ConnResult result = (new TextConn()).getServerInfoText(TextConn.GET_TEXT_RECOMMOND_TO_FRIEND);
				// Handed to dealConnResult together with the result.
				StringBuilder message = new StringBuilder();
				Runnable successRunnable = new Runnable() {
					
					@Override
					public void run() {
						// The cast assumes that a successful result always carries a TextInfo
						// object.
						final TextInfo textInfo = (TextInfo) result.getResultObject();
						// Posting to the common handler means starting the activity does not
						// depend on which thread dealConnResult runs the success runnable on.
						Constants.getCommonHandler().post(new Runnable() {
							
							@Override
							public void run() {
								// Null or empty text skips the SMS screen without any message; the
								// dialog is still cancelled afterwards.
								if (textInfo.getText() != null && textInfo.getText().length() > 0) {
									 //此处用意图传递短信内容  
									 Intent intent=new Intent(Intent.ACTION_VIEW);  
									 // This MIME type targets the messaging app, and "sms_body" is
									 // the extra it reads for the prefilled text.
									 intent.setType("vnd.android-dir/mms-sms");  
									 intent.putExtra("sms_body",textInfo.getText());  
									 SystemSettingActivity.this.startActivity(intent);
								}
							}
						});
					}
				};
				ConnUtil.dealConnResult(SystemSettingActivity.this, successRunnable, result, message);
				// Runs on the worker thread once dealConnResult returns, so the dialog closes on
				// both success and failure.
				SystemSettingActivity.this.progressDialog.cancel();
			}
		}.start();
	}
}
