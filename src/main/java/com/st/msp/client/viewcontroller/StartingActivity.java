/*
 * Splash screen that picks the bundled background whose height-to-width ratio is closest to the
 * screen's. On each resume it checks the network: Wi-Fi starts a version check at once, mobile
 * data asks first, and no network offers the wireless settings. If a new version is already
 * downloading and some network is present, it skips the check and goes to login. goToLoginActivity
 * keeps the splash visible for at least DELAY_TIME measured from the latest resume. The static
 * UpdateService.isDownloadingNewVersion flag is shared with the update service and is reset here
 * on create.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.service.UpdateService;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Tools;

public class StartingActivity extends Activity {

	// 启动页面图片
	// 图片	宽*高		比例
	// start_bg_480_854	480	854	1.779167
	// start_bg_480_800	480	800	1.666667
	// start_bg_720_1280	720	1280	1.777778
	// start_bg_800_1280	800	1280	1.6

	// 图片资源,保存资源ID，资源图片宽，高
	// 宽高必须对应资源图片宽，高坐标
	final private static int IMG_RESOURCES[][] = {
			{ R.drawable.start_bg_480_800, 480, 800 },
			{ R.drawable.start_bg_480_854, 480, 854 },
			{ R.drawable.start_bg_720_1280, 720, 1280 },
			{ R.drawable.start_bg_800_1280, 800, 1280 }, };

	private long enterTime; // 开始加载启动图片时间
	private long endTime; // 数据加载完成时间

	/** 延时2秒跳转到登录界面 */
	private static final long DELAY_TIME = 2000L;

	/**
	 * Example: a 720×1280 screen has a ratio of 1.7778. The differences are 0.1111, 0.0014, 0 and
	 * 0.1778, so start_bg_720_1280 is chosen.
	 */
	private void setBackgroundImg() {
		ImageView bgImg = (ImageView) this.findViewById(R.id.bg_img);
		// 屏幕高宽比
		float ScreenHToW = (float) Constants.Screen_h / Constants.Screen_w;
		// 图片高宽比和屏幕高宽比之差
		float[] DifferenceArray = new float[IMG_RESOURCES.length];
		int i;
		for (i = 0; i < IMG_RESOURCES.length; i++) {
			float imgHToW = (float) IMG_RESOURCES[i][2] / IMG_RESOURCES[i][1];

			DifferenceArray[i] = Math.abs(ScreenHToW - imgHToW);
		}

		// 找出和屏幕高宽比最近的图片
		float min = DifferenceArray[0];
		// Finds the smallest difference.
		for (i = 1; i < DifferenceArray.length; i++) {
			if (min > DifferenceArray[i]) {
				min = DifferenceArray[i];
			}
		}

		// 设置合适的图片
		for (i = 0; i < DifferenceArray.length; i++) {
			// Ties go to the first matching row in IMG_RESOURCES.
			if (min == DifferenceArray[i]) {
				bgImg.setImageResource(IMG_RESOURCES[i][0]);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start);

		// 初始化屏幕宽高
		Constants.InitScreenWH(this);
		// Must follow InitScreenWH, because the image choice reads Constants.Screen_h and
		// Screen_w.
		setBackgroundImg();
		UpdateService.isDownloadingNewVersion = false;
	}

	protected void onResume() {
		super.onResume();
		// Reset on every resume, so the splash delay counts from the most recent return to this
		// screen.
		enterTime = System.currentTimeMillis();
		int netState = Tools.NetWorkState(this);
		// A download already in progress skips the version check, but only while netState is not
		// -1, the no-network case below.
		if (UpdateService.isDownloadingNewVersion && netState != -1) {
			goToLoginActivity();
			return;
		}

		switch (netState) {
		case ConnectivityManager.TYPE_WIFI:
			Toast.makeText(this, getString(R.string.wifi_opened),
					Toast.LENGTH_SHORT).show();

			UpdateService updateService = new UpdateService(this);
			updateService.checkVersion();

			break;
		case ConnectivityManager.TYPE_MOBILE:
			showUsingMobileNetDialog(this);
			break;
		// -1 is treated as no network and offers the wireless settings. When the user comes back
		// from settings, onResume runs again and checks the network anew.
		case -1:
			showNetSettingDialog(this);
			break;
		default:
			break;
		}
	}

	/**
	 * OK starts the version check over mobile data; Cancel closes the splash.
	 */
	private void showUsingMobileNetDialog(final Context context) {
		Builder exitDialog = new AlertDialog.Builder(context);
		exitDialog.setTitle(context.getString(R.string.attention));
		exitDialog.setMessage(context.getString(R.string.mobile_opened));
		exitDialog.setPositiveButton(context.getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						{
							UpdateService updateService = new UpdateService(
									context);
							updateService.checkVersion();

						}
					}
				});
		exitDialog.setNegativeButton(context.getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		exitDialog.show();
	}

	private void showNetSettingDialog(final Context context) {
		Builder exitDialog = new AlertDialog.Builder(context);
		exitDialog.setTitle(context.getString(R.string.attention));
		exitDialog.setMessage(context.getString(R.string.net_is_off));
		exitDialog.setPositiveButton(
				context.getString(R.string.set_net_state),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						// Started from the dialog's context, and the dialog is cancelled so it is
						// gone when the user returns.
						context.startActivity(intent);

						dialog.cancel();
					}
				});
		exitDialog.setNegativeButton(context.getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		exitDialog.show();
	}

	public void goToLoginActivity() {
		endTime = System.currentTimeMillis();
		// Example: if 500 ms have passed since enterTime, login opens 1500 ms later; if 2500 ms
		// have passed, the delay is negative and is clamped to 0.
		long delay = DELAY_TIME - (endTime - enterTime);
		Handler commonHandler = Constants.getCommonHandler();
		commonHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(StartingActivity.this, LoginActivity.class);
				startActivity(intent);
				// Finishing keeps the splash out of the back stack behind the login screen.
				StartingActivity.this.finish();
			}
		}, (delay > 0) ? delay : 0);
	}
}
