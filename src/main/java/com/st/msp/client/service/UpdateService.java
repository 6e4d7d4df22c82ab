/*
 * Compares the server's version code with the installed one and offers the newer APK. checkVersion
 * runs the network query on a worker thread and posts all UI work to Constants.getCommonHandler().
 * What happens depends on the context type: a StartingActivity goes on to login after a failure,
 * when no update exists or when the user cancels, while other contexts show a toast instead. Only
 * SystemSettingActivity shows the waiting dialog. Accepting the update opens the download URL with
 * ACTION_VIEW and sets a static flag. getNotification builds a separate notification that reopens
 * LoginActivity.
 */
package com.st.msp.client.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.UpdataInfo;
import com.st.msp.client.conn.VersionConn;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Debug;
import com.st.msp.client.viewcontroller.LoginActivity;
import com.st.msp.client.viewcontroller.StartingActivity;
import com.st.msp.client.viewcontroller.utility.SystemSettingActivity;

/**
 * 更新版本检查
 */
public class UpdateService {

	private Context context;
	/**
	 * Static, so it is shared across instances; it is set true when the download URL is opened,
	 * and nothing here sets it back to false.
	 */
	public static boolean isDownloadingNewVersion = false;

	private static final String TAG = "UpdataService";
	private ProgressDialog progressDialog;

	public UpdateService(Context context) {
		this.context = context;
		// Created for every context, but only shown by checkVersion when the context is a
		// SystemSettingActivity.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.loading));
	}

	/**
	 * 检查是否有新版程序
	 */
	public void checkVersion() {
		if (context instanceof SystemSettingActivity) {
			progressDialog.show();
		}
		// The version query runs off the main thread, and toasts and dialogs are posted back
		// through the common handler.
		new Thread() {
			public void run() {
				try {
					PackageInfo packageInfo = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
					final int currentVersionCode = packageInfo.versionCode;

					VersionConn versionConn = new VersionConn();
					final ConnResult connResult = versionConn.getUpdataInfo();
					// A null result is reported as a network error; a result code of 0 counts as
					// failure, and its result object is turned into the toast text.
					if (connResult == null || connResult.getResultCode() == 0) {
						if (context instanceof StartingActivity) {
							StartingActivity startingActivity = (StartingActivity) context;
							startingActivity.goToLoginActivity();
						} else {
							// 设置界面：关闭等待框并提示失败原因
							final String message = connResult == null ? context.getString(R.string.net_error)
									: String.valueOf(connResult.getResultObject());
							Constants.getCommonHandler().post(new Runnable() {
								public void run() {
									Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
								}
							});
						}
						// The early return skips the cancel at the end of run, so the dialog is
						// closed here.
						progressDialog.cancel();
						return;
					}
					final UpdataInfo updataInfo = (UpdataInfo) connResult
							.getResultObject();
					Constants.getCommonHandler().post(new Runnable() {
						public void run() {
							// Only a strictly greater server code counts as new; e.g. server 5
							// against installed 5 is reported as no new version.
							if (updataInfo != null
									&& updataInfo.getVersionCode() > currentVersionCode) {
								showNewVersionDialog(context, updataInfo);
							} else {
								if (context instanceof StartingActivity) {
									StartingActivity startingActivity = (StartingActivity) context;
									startingActivity.goToLoginActivity();
								} else {
									Toast
											.makeText(
													context,
													context
															.getString(R.string.app_has_no_new_version),
													Toast.LENGTH_SHORT)
											.show();
								}
							}
						}
					});
				} catch (PackageManager.NameNotFoundException e) {
					// A missing package is only logged; no dialog or navigation follows, and run
					// continues to the final cancel.
					Debug.w(TAG, e.getMessage(), e);
				}
				// Reached after the UI runnable has been posted, so the waiting dialog may close
				// before the update dialog or toast appears.
				progressDialog.cancel();
			}
		}.start();

	}

	/**
	 * 发现新版本提示信息
	 */
	private void showNewVersionDialog(Context context,
			final UpdataInfo updataInfo) {
		AlertDialog.Builder generalAlertDialog = new AlertDialog.Builder(context);
		generalAlertDialog.setTitle(context.getString(R.string.update_or_not));
		generalAlertDialog.setMessage("版本描述："
				+ updataInfo.getDescription());
		generalAlertDialog.setPositiveButton(context
				.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadNewVersionApk(updataInfo);
					}
				});

		// Stays null for contexts other than StartingActivity, so the cancel button there only
		// closes the dialog.
		DialogInterface.OnClickListener cancelListener = null;
		if (context instanceof StartingActivity) {
			final StartingActivity startingActivity = (StartingActivity) context;
			cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startingActivity.goToLoginActivity();
				}
			};
		}

		generalAlertDialog.setNegativeButton(context
				.getString(R.string.cancel), cancelListener);
		generalAlertDialog.show();
	}

	/**
	 * 转到浏览器地址去下载新版apk
	 */
	private void downloadNewVersionApk(UpdataInfo updataInfo) {
		// Set before the view intent is started.
		isDownloadingNewVersion = true;
		Uri uri = Uri.parse(updataInfo.getUrl());
		 // ACTION_VIEW hands the URL to whichever installed app handles it, usually a browser, so
		 // the download happens outside this app.
		 Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	     context.startActivity(intent);
	}

	/**
	 * Tapping the notification brings LoginActivity forward; FLAG_AUTO_CANCEL removes the
	 * notification once it is tapped.
	 */
	public Notification getNotification(Context context, String message) {
		Notification updateNotification = new Notification();
		Intent updateIntent = new Intent(context, LoginActivity.class);
		// REORDER_TO_FRONT moves an existing LoginActivity to the top of its task instead of
		// starting a new one.
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent updatePendingIntent = PendingIntent.getActivity(context,
				0, updateIntent, 0);
		updateNotification.icon = R.drawable.icon;
		updateNotification.tickerText = message;
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.setLatestEventInfo(context, "", message,
				updatePendingIntent);
		return updateNotification;
	}

}
