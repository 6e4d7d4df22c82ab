/*
 * Shows the app's full name and, on the next line, its version name read from the package manager,
 * under the shared title bar with a visible back button.
 */
package com.st.msp.client.viewcontroller.utility;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.st.msp.client.R;
import com.st.msp.client.util.Debug;
import com.st.msp.client.viewcontroller.CommonWidgetInit;

/**
 * 关于我们：显示程序名称和版本
 */
public class OurInfoActivity extends Activity {
	private static final String TAG = "OurInfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.our_info);
		CommonWidgetInit.setCommonTitle(this, "关于我们");
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);

		// If the package lookup fails, the screen still opens, with an empty version name in the
		// formatted line.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Debug.w(TAG, e.getMessage(), e);
		}
		TextView centerText = (TextView) findViewById(R.id.centerText);
		centerText.setText(getString(R.string.complete_app_name) + "\n" + getString(R.string.version_name, versionName));
	}
}
