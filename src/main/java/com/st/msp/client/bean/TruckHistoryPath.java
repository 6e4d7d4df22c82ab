/*
 * Serializable bean for one point on a vehicle's history track, holding a direction label,
 * coordinates, a speed and a report time. Coordinates arrive as strings and are parsed to float
 * when set. getDegress turns the direction label into a rotation angle through a shared static
 * lookup table.
 */
package com.st.msp.client.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @desc 车辆历史轨迹点
 */
public class TruckHistoryPath implements Serializable {

	/**
	 * Map<String, Integer> DIRECTION_MAP<br>
	 * 车辆的方向
	 */
	private static final Map<String, Integer> DIRECTION_MAP = new HashMap<String, Integer>();

	static {
		// Each compass label maps to degrees clockwise from north in 45-degree steps, e.g. the
		// east label gives 90 and the south-west label gives 225.
		DIRECTION_MAP.put("正北", 0);
		DIRECTION_MAP.put("东北", 45);
		DIRECTION_MAP.put("正东", 90);
		DIRECTION_MAP.put("东南", 135);
		DIRECTION_MAP.put("正南", 180);
		DIRECTION_MAP.put("西南", 225);
		DIRECTION_MAP.put("正西", 270);
		DIRECTION_MAP.put("西北", 315);
		// This second put uses the same key as the first entry, so it replaces 0 and the north
		// label resolves to 360.
		DIRECTION_MAP.put("正北", 360);
	}

	/**
	 * 车辆的方向
	 */
	private String direction;

	/**
	 * 纬度
	 */
	private float latitude;

	/**
	 * 经度
	 */
	private float longitude;

	/**
	 * 速度
	 */
	private String speed;

	/**
	 * 时间
	 */
	private String reportTime;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		// Float.parseFloat throws NumberFormatException for text that is not a number and
		// NullPointerException for null, so callers must pass a numeric string.
		this.latitude = Float.parseFloat(latitude);
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = Float.parseFloat(longitude);
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	/**
	 * int getDegress()<br>
	 * 得到方向的角度
	 * 
	 */
	public int getDegress() {
		// A null or unrecognised direction is not in the map, so it falls back to 0; a known label
		// returns its table angle.
		return DIRECTION_MAP.containsKey(getDirection()) ? DIRECTION_MAP.get(getDirection()) : 0;
	}
}
