/*
 * Login screen that signs the user in either with a user name and password or with a cph and its
 * password. A radio group picks the mode and swaps the matching input layout into login_type_view.
 * onCreate builds the widgets and the UserInfoRecord. Each onResume reads the request type from
 * the launching intent, which may start an automatic login, and then fills the bottom text. Both
 * login paths call UserInfoConn.login on a background thread and pass the result to
 * ConnUtil.dealConnResult with a success runnable, which saves the entered values and opens
 * MainActivity on its user-info tab; any message the call leaves behind is shown as a toast.
 */
package com.st.msp.client.viewcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TextInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.conn.ConnConfigure;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TextConn;
import com.st.msp.client.conn.UserInfoConn;
import com.st.msp.client.record.UserInfoRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Debug;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;

@SuppressWarnings("deprecation")
public class LoginActivity extends CommonActivity {
	private static final String TAG = "LoginActivity";
	/**
	 * Intent extra key read by dealRequest; its value is one of the three type constants below,
	 * and a missing extra means LOGIN_TYPE.
	 */
	public static final String REQUEST_TYPE = "request_type";
	public static final int LOGIN_TYPE = 0;
	public static final int SESSION_TIMEOUT_TYPE = 1;
	public static final int CHANGE_USER_TYPE = 2;
	/**
	 * Refreshed from the launching intent on every onResume.
	 */
	private int requestType = LOGIN_TYPE;
	/**
	 * Points at the VIP checkbox of whichever input layout was inflated last, since both layout
	 * builders reassign it.
	 */
	private CheckBox vipPass;
	/**
	 * Holds the persisted login preferences and saved credentials; it is created in
	 * BtLisenterInit, which onCreate runs before the first onResume reads it.
	 */
	private UserInfoRecord userInfoRecord;
	private ProgressDialog progressDialog;
	/**
	 * Static cache of the server-supplied bottom text, shared by every instance, so the text is
	 * fetched only while this is null; dealloc resets it so that the next onResume fetches it
	 * again.
	 */
	private static String bottomTextString;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		Constants.visitWayInit(this);
		Constants.mobileInfoInit(this);
		progressDialog = new ProgressDialog(this);  
		progressDialog.setMessage(getString(R.string.loading));
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);
		MapViewCommonFunction.doDestroy();
		// Creates userInfoRecord and selects the saved login mode; it must stay after
		// setContentView because it looks up views in the login layout.
		BtLisenterInit();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, so an auto-login can start each time the screen returns while the
		// record has auto-login on and the intent asks for LOGIN_TYPE.
		dealRequest();
		bottomTextViewInit();
		Tools.attentedByUsingWap(this);
	}
	
    public static void dealloc() {
    	bottomTextString = null;
    }
    
	/**
	 * Acts on the request type carried by the intent. A plain login tries the saved credentials
	 * when auto-login is enabled, picking the cph or user-name overload by the saved login type.
	 * Change-user shows the back button and labels the current user.
	 */
	private void dealRequest() {
		requestType = getIntent().getIntExtra(REQUEST_TYPE, LOGIN_TYPE);
		TextView has_logined_user_info = (TextView) findViewById(R.id.has_logined_user_info);
		switch (requestType) {
			case LOGIN_TYPE:
				if (userInfoRecord.isAutoLogin()) {
					if (userInfoRecord.getLoginType() == UserInfo.LOGIN_BY_CPH) {
						loginDeal(userInfoRecord.getCph(), userInfoRecord.getCphPasswd(), true);
					} else {
						loginDeal(userInfoRecord.getUserName(), userInfoRecord.getPasswd());
					}
				}
				break;
			case SESSION_TIMEOUT_TYPE:
				has_logined_user_info.setVisibility(View.GONE);
				has_logined_user_info.setText(getString(R.string.session_timeout));
				break;
			case CHANGE_USER_TYPE:
				CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);
				has_logined_user_info.setVisibility(View.GONE);
				Constants.getUserType(this);
				if (Constants.CurrentUser != null) {
					has_logined_user_info.setText("已登录用户：" + 
							Constants.CurrentUser.getUserChineseName());
				}
				break;
		}
	}

	/**
	 * Builds the record, checks the radio button for the saved login type and inflates its layout,
	 * then wires the radio group and auto-login checkbox to write straight into the record. The
	 * first setChecked call happens before the group listener is attached, so it does not rewrite
	 * the login type.
	 */
	private void BtLisenterInit() {
		userInfoRecord = new UserInfoRecord(this);
		Button button = (Button) findViewById(R.id.login);
		RadioGroup loginType = (RadioGroup) findViewById(R.id.loginType);
		RadioButton loginByUserPsw = (RadioButton) findViewById(R.id.loginType_up);
		RadioButton loginByCPh = (RadioButton) findViewById(R.id.loginType_cph);
		if (userInfoRecord.getLoginType() == UserInfo.LOGIN_BY_CPH) {
			loginByCPh.setChecked(true);
			loginByCph();
		} else {
			loginByUserPsw.setChecked(true);
			loginByUserPswInit();
		}
		RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.loginType_cph:
					userInfoRecord.setLoginType(UserInfo.LOGIN_BY_CPH);
					loginByCph();
					break;
				// Any id other than the cph button counts as user-name login.
				default:
					userInfoRecord.setLoginType(UserInfo.LOGIN_BY_USER_PSW);
					loginByUserPswInit();
					break;
				}
			}
		};
		loginType.setOnCheckedChangeListener(onCheckedChangeListener);
		CheckBox autoLoginCB = (CheckBox) findViewById(R.id.auto_login);
		autoLoginCB.setChecked(userInfoRecord.isAutoLogin());
		autoLoginCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				userInfoRecord.setAutoLogin(isChecked);
			}
		});
	}
	
	/**
	 * Reports whether the Google Maps MapActivity class can be loaded; when it is absent, it logs
	 * the exception and returns false.
	 */
	private  boolean checkIsCanUseGoogleMap() {
		try {
			Class.forName("com.google.android.maps.MapActivity");
			return true;
		} catch (ClassNotFoundException e) {
			Debug.w(TAG, e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * User-name login. Both inputs must be non-empty, otherwise only a toast is shown. It closes
	 * the activities registered with MyActivityManager, shows the progress dialog and runs the
	 * network login off the main thread.
	 */
	private void loginDeal(final String usernameInput, final String passwdInput){
		if(usernameInput.length() != 0 && passwdInput.length() != 0){
			MyActivityManager.getSingleTon().finishAll();
			progressDialog.show();
			new Thread() {
				public void run() {
					UserInfoConn userInfoConn = new UserInfoConn();
					UserInfo userInfo = new UserInfo();
					userInfo.setUserName(usernameInput);
					userInfo.setPasswd(passwdInput);
					// Every login request asks for the Baidu map type.
					userInfo.setMapType(UserInfo.BAIDU_MAP);
					final ConnResult result = userInfoConn.login(userInfo);
					// dealConnResult fills this with any text meant for the user; a non-empty
					// value is toasted through the common handler because this code runs on the
					// worker thread.
					final StringBuilder message = new StringBuilder();
					Runnable successRunnable = new Runnable() {
						public void run() {
							UserInfoConn.setAllUrl();
							userInfoRecord.setLoginType(UserInfo.LOGIN_BY_USER_PSW);
							userInfoRecord.setUserName(usernameInput);
							// The password is kept only when save-password is on; otherwise the
							// stored one is cleared to an empty string.
							if (userInfoRecord.isSavePasswd()) {
								userInfoRecord.setPasswd(passwdInput);
							} else {
								userInfoRecord.setPasswd("");
							}
							// Global current user, read by other screens such as the change-user
							// label in dealRequest.
							Constants.CurrentUser = (UserInfo) result.getResultObject();
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							// REORDER_TO_FRONT reuses a running MainActivity, which then gets the
							// extra in onNewIntent.
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							// Opens MainActivity on its user-info tab (index 2).
							intent.putExtra(MainActivity.INDEX, MainActivity.USERINFO_ACTIVITY);
							startActivity(intent);
							// Removes the login screen, so going back from MainActivity does not
							// return here.
							finish();
						}
					};
					
					ConnUtil.dealConnResult(LoginActivity.this, successRunnable, result , message);
					if (message.length() > 0) {
						Constants.getCommonHandler().post(new Runnable() {
							public void run() {
								Toast.makeText(LoginActivity.this, message.toString(),
										Toast.LENGTH_SHORT).show();	
							}
						});
					}
					progressDialog.cancel();
				}
			}.start();
		}else{
			Toast.makeText(LoginActivity.this, getString(R.string.username_or_passwd_cannot_be_null), 
					Toast.LENGTH_SHORT).show();	
		}
	}
	
	

	/**
	 * Cph login. Only the cph must be non-empty, and the password may be blank. It follows the
	 * same worker-thread flow as the user-name overload, but on success it does not write the
	 * login type, which the radio listener or the saved record has already set to cph.
	 */
	private void loginDeal(final String cph, final String cph_psw, boolean flag) {
		if (cph == null || cph.length() == 0) {
			Toast.makeText(LoginActivity.this, getString(R.string.cph_cannot_be_null), 
					Toast.LENGTH_SHORT).show();	
		} else {
			MyActivityManager.getSingleTon().finishAll();
			progressDialog.show();
			new Thread() {
				public void run() {
					UserInfoConn userInfoConn = new UserInfoConn();
					UserInfo userInfo = new UserInfo();
					userInfo.setCph(cph);
					userInfo.setPasswd(cph_psw);
					userInfo.setMapType(UserInfo.BAIDU_MAP);
					final ConnResult result = userInfoConn.login(userInfo);
					final StringBuilder message = new StringBuilder();
					Runnable successRunnable = new Runnable() {
						public void run() {
							UserInfoConn.setAllUrl();
							// The cph and its password are stored only when save-cph is on;
							// otherwise the previously saved values are left as they were.
							if (userInfoRecord.isSavecph()) {
								userInfoRecord.setCph(cph);
								userInfoRecord.setCphPasswd(cph_psw);
							}
							Constants.CurrentUser = (UserInfo) result.getResultObject();
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra(MainActivity.INDEX, MainActivity.USERINFO_ACTIVITY);
							startActivity(intent);
							finish();
						}
					};
					
					ConnUtil.dealConnResult(LoginActivity.this, successRunnable, result , message);
					if (message.length() > 0) {
						Constants.getCommonHandler().post(new Runnable() {
							public void run() {
								Toast.makeText(LoginActivity.this, message.toString(),
										Toast.LENGTH_SHORT).show();	
							}
						});
					}
					progressDialog.cancel();
				}
			}.start();
		}
	}
	
	/**
	 * Shows the bottom text. When the static cache is empty, it fetches the text once on a
	 * background thread; the success path then sets the cache and the view through the common
	 * handler.
	 */
	private void bottomTextViewInit(){
		final TextView bottomTextView = (TextView) findViewById(R.id.bottom_text);
		if (bottomTextString == null) {
			new Thread() {
				public void run() {
					final ConnResult result = new TextConn().getServerInfoText(1);
					final StringBuilder message = new StringBuilder();
					Runnable successRunnable = new Runnable() {
						public void run() {
							final TextInfo textInfo = (TextInfo) result.getResultObject();
							Constants.getCommonHandler().post(new Runnable() {
								public void run() {
									bottomTextString = textInfo.getText();
									// The captured view can be null when the layout has no
									// bottom_text view, so only the cache is updated in that case.
									if (bottomTextView != null) {
										bottomTextView.setText(bottomTextString);
										bottomTextView.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					};
					ConnUtil.dealConnResult(LoginActivity.this, successRunnable, result , message);
				}				
			}.start();
		} else {
			bottomTextView.setText(bottomTextString);
			bottomTextView.setVisibility(View.VISIBLE);
		}
 	}

	/**
	 * Called when the server reports an expired session; FLAG_ACTIVITY_NEW_TASK lets it start the
	 * login screen from a context that is not an Activity.
	 */
	public static void dealSessionIsTimeout(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(REQUEST_TYPE, SESSION_TIMEOUT_TYPE);
		context.startActivity(intent);
	}
	
	/**
	 * Replaces the mode-specific area with the user-name form, pre-filled from the record. The VIP
	 * checkbox applies ConnConfigure.vipSet or normalSet at once and on each toggle, and the
	 * shared login button is rebound so that it submits this form.
	 */
	private void loginByUserPswInit() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout loginByUserPswLayout = (LinearLayout)inflater.inflate(R.layout.login_usepsw, null);
		LinearLayout loginTypeLayout = (LinearLayout)findViewById(R.id.login_type_view);
		loginTypeLayout.removeAllViews();
		loginTypeLayout.addView(loginByUserPswLayout);
		final EditText usernameET = (EditText) loginByUserPswLayout.findViewById(R.id.username);
		usernameET.setText(userInfoRecord.getUserName());
		final EditText passwdET = (EditText) loginByUserPswLayout.findViewById(R.id.passwd);
		passwdET.setText(userInfoRecord.getPasswd());
		CheckBox savePasswdCB = (CheckBox) loginByUserPswLayout.findViewById(R.id.save_passwd);
		savePasswdCB.setChecked(userInfoRecord.isSavePasswd());
		vipPass = (CheckBox) loginByUserPswLayout.findViewById(R.id.vip_pass);
		vipPass.setChecked(userInfoRecord.isSaveVipPass());
		if(vipPass.isChecked()){
			ConnConfigure.vipSet();
		}else{
			ConnConfigure.normalSet();
		}
		vipPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					ConnConfigure.vipSet();
				}else{
					ConnConfigure.normalSet();
				}
				userInfoRecord.setVipPass(isChecked);
			}
		});
		savePasswdCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				userInfoRecord.setSavePasswd(isChecked);
			}
		});
		
		// The login button sits outside login_type_view, so each layout builder replaces its click
		// listener, and the last one built decides which form is submitted.
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String usernameInput = usernameET.getText().toString();
				String passwdInput = passwdET.getText().toString();
				loginDeal(usernameInput, passwdInput);
			}
		});
	}
	
	/**
	 * Cph counterpart of loginByUserPswInit, with the save-cph checkbox in place of save-password;
	 * the login button then calls the three-argument loginDeal.
	 */
	private void loginByCph() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout loginByCphLayout = (LinearLayout)inflater.inflate(R.layout.login_cph, null);
		LinearLayout loginTypeLayout = (LinearLayout)findViewById(R.id.login_type_view);
		loginTypeLayout.removeAllViews();
		loginTypeLayout.addView(loginByCphLayout);
		final EditText cphET = (EditText) loginByCphLayout.findViewById(R.id.cph);
		cphET.setText(userInfoRecord.getCph());
		final EditText cph_pswET = (EditText) loginByCphLayout.findViewById(R.id.cph_psw);
		cph_pswET.setText(userInfoRecord.getCphPasswd());
		CheckBox saveCphCB = (CheckBox) loginByCphLayout.findViewById(R.id.save_cph);
		saveCphCB.setChecked(userInfoRecord.isSavecph());
		vipPass = (CheckBox) loginByCphLayout.findViewById(R.id.vip_pass);
		vipPass.setChecked(userInfoRecord.isSaveVipPass());
		if(vipPass.isChecked()){
			ConnConfigure.vipSet();
		}else{
			ConnConfigure.normalSet();
		}
		vipPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					ConnConfigure.vipSet();
				}else{
					ConnConfigure.normalSet();
				}
				userInfoRecord.setVipPass(isChecked);
			}
		});
		saveCphCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				userInfoRecord.setSavecph(isChecked);
			}
		});
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String cph = cphET.getText().toString();
				String cph_psw = cph_pswET.getText().toString();
				loginDeal(cph, cph_psw, true);
			}
		});
	}

	
}
