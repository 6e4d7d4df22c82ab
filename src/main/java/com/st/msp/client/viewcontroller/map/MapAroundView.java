/*
 * Shows a bottom popup grid of six nearby-place categories over the host's map. The grid and its
 * adapter are built on the first show and reused afterwards, while each show wraps the grid in a
 * new PopupWindow. Tapping a category asks the host to search for that label, shows a toast,
 * closes the popup and reports the label through FeedBackConn on a background thread.
 */
package com.st.msp.client.viewcontroller.map;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.conn.FeedBackConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapAroundView {
	private Context context;
	private IMapActivity mapActivity;
	private GridView arroundMenuView;

	public MapAroundView(Context context, IMapActivity mapActivity) {
		this.context = context;
		this.mapActivity = mapActivity;
	}

	private PopupWindow popupWindow;

	public void show() {
		if (arroundMenuView == null) {
			arroundMenuView = (GridView) LayoutInflater.from(context).inflate(
					R.layout.map_arround_menu, null);

			// IMG_RES and TXT_RES are parallel arrays, so index i pairs icon i with label i. The
			// loop runs over IMG_RES, so TXT_RES must be at least as long.
			int[] IMG_RES = new int[] { R.drawable.map_arround_menu_icon_0,
					R.drawable.map_arround_menu_icon_1,
					R.drawable.map_arround_menu_icon_2,
					R.drawable.map_arround_menu_icon_3,
					R.drawable.map_arround_menu_icon_4,
					R.drawable.map_arround_menu_icon_5, };

			String[] TXT_RES = new String[] { "餐饮",
					"停车场", "汽车维修",
					"加油站", "银行",
					"住宿" };

			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < IMG_RES.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", IMG_RES[i]);
				map.put("txt", TXT_RES[i]);
				list.add(map);
			}

			// The keys "img" and "txt" fill R.id.img and R.id.txt in each grid cell.
			SimpleAdapter adapter = new SimpleAdapter(context, list,
					R.layout.map_arround_menu_item, new String[] { "img", "txt"},
					new int[] {R.id.img, R.id.txt });
			arroundMenuView.setAdapter(adapter);
			arroundMenuView.setNumColumns(3);

			arroundMenuView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							final TextView txtView = (TextView) view
									.findViewById(R.id.txt);
							mapActivity.search(txtView.getText().toString());
							Toast.makeText(
									context,
									"开始查找周边"
											+ txtView.getText().toString(),
									Toast.LENGTH_SHORT).show();
							// The listener is created once but reads the popupWindow field at
							// click time, so it closes the popup from the latest show.
							popupWindow.dismiss();

							new Thread() {

								public void run() {
									FeedBackConn.searchVehicleSurrounding(
											txtView.getText().toString(), null);
								}

							}.start();

						}
					});
		}

		// The last argument makes the popup focusable, so it takes key input while shown.
		popupWindow = new PopupWindow(arroundMenuView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// A background drawable is set so the popup can close on an outside touch or the back key.
		popupWindow.setBackgroundDrawable(new ColorDrawable());

		popupWindow.showAtLocation(mapActivity.getMapView(), Gravity.BOTTOM, 0,
				0);

	}
}
