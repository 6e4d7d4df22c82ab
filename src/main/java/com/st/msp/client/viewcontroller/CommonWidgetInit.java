/*
 * Static helpers that fill the shared title bar of an activity and return to MainActivity. The
 * title and back-button helpers look views up in the caller's current layout, so that layout must
 * contain title_name or return_bt, or the cast view is null and the call throws.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.st.msp.client.R;

/**
 * 一些常用的在不同Activity中都比较通用的控件设置,例如:设置顶部title,以及title栏的返回按钮
 * 设置title名称
 */
public class CommonWidgetInit {


	/**
	 * @param activity 调用该方法的Activity
	 * @param titleName 表示需要设置的title名称
	 */
	public static void setCommonTitle(Activity activity, final String titleName) {
		TextView titleNameView = (TextView) activity.findViewById(R.id.title_name);
		titleNameView.setText(titleName);
	}
	
	public static void setCommonTitleBackBtVisibility(final Activity activity,int visibility) {
		ImageButton returnBt = (ImageButton) activity.findViewById(R.id.return_bt);
		returnBt.setVisibility(visibility);
		// Only a visible button gets a listener, and a click on it finishes the activity passed
		// in. Hiding the button leaves any listener set earlier in place.
		if (visibility == View.VISIBLE) {
			returnBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}
	
	public static void backToUserInfoActivity(final Context context) {
		Intent intent = new Intent(context, MainActivity.class);  
		// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
		// new one. USERINFO_ACTIVITY is passed under MainActivity.INDEX.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(MainActivity.INDEX, MainActivity.USERINFO_ACTIVITY);
		context.startActivity(intent);
	}
	
}
