/*
 * Shows a notice that the device cannot use Google Map, under the common title bar with its back
 * button hidden. The hardware Back key is routed to the shared map back handler.
 */
package com.st.msp.client.viewcontroller.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.st.msp.client.R;
import com.st.msp.client.viewcontroller.CommonWidgetInit;
import com.st.msp.client.viewcontroller.track.MapViewCommonFunction;

/**
 * 您的设备不支持Google Map
 */
public class YourEquipmentCannotUseGoogleMap extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.your_equipement_cannot_use_google_map);

		CommonWidgetInit.setCommonTitle(this,
				getString(R.string.your_equipement_cannot_use_google_map));
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			MapViewCommonFunction.backClick(this);
			// Returning true consumes Back, so the activity is not finished by the default path;
			// MapViewCommonFunction.backClick alone decides what happens.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
