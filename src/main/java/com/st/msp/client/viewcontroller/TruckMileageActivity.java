/*
 * Shows one day's driving figures for a truck chosen from the list passed in under "trackList".
 * The license plates fill a spinner, and each selection queries TruckMileageConn on a worker
 * thread. The success callback fills a StringBuilder with today's start and end times, mileage,
 * top speed, driving time and average speed, or with a not-found text. That text is then posted to
 * the detail view.
 */
package com.st.msp.client.viewcontroller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.TruckMileage;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TruckMileageConn;
import com.st.msp.client.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TruckMileageActivity extends CommonActivity {
	private static final String TAG = "TruckMileageActivity";
	ArrayList<String> truckLicencesList;
	Spinner truckListSpinner;
	ArrayAdapter<String> truckListSpinnerAdapter;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.management_mileage_page);
		CommonWidgetInit.setCommonTitle(this, "里程查询");
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));

		// The caller must put the truck list in the extras under "trackList" as a Serializable.
		Bundle bundle = getIntent().getExtras();
		@SuppressWarnings("unchecked")
		ArrayList<TruckInfo> trackList = (ArrayList<TruckInfo>) bundle
				.getSerializable("trackList");
		truckLicencesList = new ArrayList<String>();
		// Spinner positions follow the order of the passed list; only the plate numbers are kept.
		for (TruckInfo truckInfo : trackList) {
			truckLicencesList.add(truckInfo.getLicensePlateNumber());
		}

		final TextView mileageDeatailView = (TextView) this
				.findViewById(R.id.detail_mileage);

		truckListSpinner = (Spinner) this.findViewById(R.id.truckListSpinner);
		truckListSpinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, truckLicencesList);
		truckListSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		truckListSpinner.setAdapter(truckListSpinnerAdapter);
		truckListSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Each selection, including the spinner's first automatic one, starts a
						// new query for that plate.
						Spinner spinner = (Spinner) adapterView;
						final String licence = (String) spinner
								.getItemAtPosition(position);

						progressDialog.show();
						// The query runs off the UI thread, and the dialog shown above stays up
						// until it ends.
						new Thread() {
							public void run() {
								TruckMileageConn truckMileageConn = new TruckMileageConn();
								final ConnResult connResult = truckMileageConn
										.getTruckMileageFromLicenseNumber(
												licence);
								final StringBuilder message = new StringBuilder();

								Runnable successRunnable = new Runnable() {

									@Override
									public void run() {
										// A null bean means no mileage record, and the not-found
										// text is shown instead of figures.
										final TruckMileage truckMileageBean = (TruckMileage) connResult
												.getResultObject();
										if (truckMileageBean != null) {
											// The two time lines show today's date from the device
											// clock, 00:00:00 to 23:59:59, and do not come from
											// the result.
											SimpleDateFormat sdf = new SimpleDateFormat(
													"yyyy-MM-dd",
													Locale.SIMPLIFIED_CHINESE);
											String today = sdf
													.format(new Date());

											message.append(today
													+ " 00:00:00\n");
											message.append(today
													+ " 23:59:59\n");

											message.append(truckMileageBean
													.getMileage() + "公里\n");
											message.append(truckMileageBean
													.getMaxSpeed() + "公里/小时\n");
											message.append(truckMileageBean
													.getDrivingtime()
													+ "小时\n");
											message.append(truckMileageBean
													.getAvgSpeed() + "公里/小时\n");
										} else {
											message.append("暂时该车牌号货车的里程信息");

										}

									}
								};

								// Any text that dealConnResult adds to message ends up in the
								// detail view together with what the success callback wrote.
								ConnUtil.dealConnResult(TruckMileageActivity.this,
										successRunnable, connResult, message);

								// Always posted, so the detail view is replaced even when message
								// is empty.
								Constants.getCommonHandler().post(
										new Runnable() {

											@Override
											public void run() {
												mileageDeatailView
														.setText(message
																.toString());
											}
										});
								// Cancelled whatever the outcome, once the query has returned.
								progressDialog.cancel();
							}
						}.start();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
	}

}
