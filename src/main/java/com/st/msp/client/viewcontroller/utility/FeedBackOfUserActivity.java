/*
 * Collects feedback text, capped at 200 characters, plus a contact field, and shows a live "n/200"
 * counter as the user types. Submitting non-blank feedback sends both fields through FeedBackConn
 * on a worker thread while a progress dialog shows. ConnUtil.dealConnResult returns whether the
 * call succeeded. A runnable posted to the common handler then shows the message as a toast and
 * closes the screen on success.
 */
package com.st.msp.client.viewcontroller.utility;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.FeedBackConn;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.CommonActivity;

/**
 * 用户反馈
 */
public class FeedBackOfUserActivity extends CommonActivity {
	private ProgressDialog progressDialog;
	/**
	 * Serves both as the input filter's limit and as the counter's denominator.
	 */
	private static final int MAX_FEED_BACK_NUM = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_of_user);
		widgetInit();
	}

	private void widgetInit() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		final EditText your_feed_back = (EditText) findViewById(R.id.your_feed_back);
		final EditText your_contact = (EditText) findViewById(R.id.your_contact);
		Button feed_back_bt = (Button) findViewById(R.id.feed_back_bt);

		final TextView suggestion_expire_text_num = (TextView) findViewById(R.id.suggestion_expire_text_num);
		// The length filter stops typing past 200 characters, so the counter tops out at 200/200.
		your_feed_back.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				MAX_FEED_BACK_NUM) });

		your_feed_back.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts every character, spaces included; for example "hi there" shows 8/200.
				String suggestion_expire_text_num_info = String.valueOf(s
						.toString().length());
				suggestion_expire_text_num
						.setText(suggestion_expire_text_num_info + "/"
								+ MAX_FEED_BACK_NUM);
			}
		});

		feed_back_bt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String your_feed_back_str = your_feed_back.getText()
						.toString();
				// Only the feedback text is required; the contact field is sent without any check.
				if (your_feed_back_str.trim().length() > 0) {
					progressDialog.show();
					new Thread() {

						public void run() {

							// Both views are read again here, so what is sent is their text at the
							// moment this thread runs.
							final ConnResult connResult = FeedBackConn
									.feedBack(your_feed_back.getText()
											.toString(), your_contact.getText()
											.toString());

							final StringBuilder message = new StringBuilder();
							Runnable successRunnable = new Runnable() {

								@Override
								public void run() {
									// The success text comes from a local string resource, not
									// from the server result.
									message.append(getString(R.string.feed_back_success));
								}
							};

							final boolean isSuccess = ConnUtil
									.dealConnResult(FeedBackOfUserActivity.this,
											successRunnable, connResult,
											message);

							progressDialog.cancel();
							Constants.getCommonHandler().post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(FeedBackOfUserActivity.this,
											message.toString(),
											Toast.LENGTH_SHORT).show();
									// On failure the activity stays open, so the typed feedback is
									// kept for another try.
									if (isSuccess) {
										finish();
									}
								}
							});
						};
					}.start();
				} else {
					// Whitespace-only feedback is treated as empty and nothing is sent.
					Toast.makeText(FeedBackOfUserActivity.this,
							R.string.user_feed_back_cannot_be_null,
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

}
