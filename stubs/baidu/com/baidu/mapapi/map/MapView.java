// Stand-in for the Baidu map SDK (see stubs/baidu). The real MapView draws the map with a native
// renderer; this one is a plain FrameLayout holding one BaiduMap. It draws only a background, and
// the BaiduMap's info window view is its child.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
		setBackgroundColor(0xFFF2EFE9);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFF2EFE9);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** There are no zoom controls to show. */
	public void showZoomControls(boolean show) {
	}

	/**
	 * Empty here; the real MapView pauses, resumes and releases its map rendering on these calls.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.laidOut();
	}
}
