/*
 * Changes the logged-in user's password. It checks that three fields are non-blank and that the
 * new and confirm values match, then calls ChangePasswordConn on a worker thread while a progress
 * dialog shows. ConnUtil.dealConnResult receives the result, a success runnable and a shared
 * StringBuilder, and returns whether the call succeeded. A runnable posted to the common handler
 * then shows the builder's text as a toast and closes the screen on success.
 */
package com.st.msp.client.viewcontroller.utility;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.conn.ChangePasswordConn;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.CommonActivity;

/**
 * 修改密码
 */
public class ChangePasswordActivity extends CommonActivity {
	private ProgressDialog progressDialog;
	private static final int MAX_FEED_BACK_NUM = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_password);
		widgetInit();
	}

	private void widgetInit() {
		// Created once and reused for every submit of this screen.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		final EditText old_password = (EditText) findViewById(R.id.old_password);
		final EditText new_password = (EditText) findViewById(R.id.new_password);
		final EditText comfirm_password = (EditText) findViewById(R.id.comfirm_password);
		Button change_psw_bt = (Button) findViewById(R.id.change_psw_bt);

		change_psw_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String old_password_str = old_password.getText()
						.toString();
				final String new_password_str = new_password.getText()
						.toString();
				String comfirm_password_str = comfirm_password.getText()
						.toString();

				// cph is the logged-in plate, read on the UI thread before the worker thread starts.
				final String cph = Constants.CurrentUser.getCph();
				// Blankness is tested on trimmed text, so a field holding only spaces counts as
				// empty.
				if (old_password_str.trim().length() > 0
						&& new_password_str.trim().length() > 0
						&& comfirm_password_str.trim().length() > 0) {

					// The check compares the text as typed, since the untrimmed new password is
					// what gets sent. For example "abc " and "abc" do not match.
					if (!new_password_str.equals(
							comfirm_password_str)) {
						Toast.makeText(ChangePasswordActivity.this, "两次输入密码不一致",
								Toast.LENGTH_SHORT).show();
					} else {
						progressDialog.show();
						// The fields were copied into final strings above, so this thread works
						// only on those copies.
						new Thread() {

							public void run() {

								final ConnResult connResult = ChangePasswordConn
										.changePassword(cph, old_password_str,
												new_password_str);

								final StringBuilder message = new StringBuilder();
								// Handed to dealConnResult with the same builder; when it runs, it
								// appends the server's result object, which becomes the toast
								// text.
								Runnable successRunnable = new Runnable() {

									@Override
									public void run() {
										message.append(connResult
												.getResultObject().toString());
									}
								};

								final boolean isSuccess = ConnUtil
										.dealConnResult(
												ChangePasswordActivity.this,
												successRunnable, connResult,
												message);

								// Cancelled before the toast is posted, so the dialog is gone
								// whatever the outcome.
								progressDialog.cancel();
								// The toast and finish run through the common handler rather than
								// on this worker thread.
								Constants.getCommonHandler().post(
										new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														ChangePasswordActivity.this,
														message.toString(),
														Toast.LENGTH_SHORT)
														.show();
												// On failure the screen stays open with the typed
												// values, so the user can correct them and submit
												// again.
												if (isSuccess) {
													finish();
												}
											}
										});
							};
						}.start();
					}

				} else {
					// Reached when any of the three fields is empty or only whitespace; nothing is
					// sent.
					Toast.makeText(ChangePasswordActivity.this, "密码不能为空",
							Toast.LENGTH_SHORT).show();
				}

			}

		});
	}
}
