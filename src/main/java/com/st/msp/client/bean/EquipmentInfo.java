/*
 * Holds one located device: float coordinates, place text, location time, and the device and truck
 * numbers. It has plain accessors plus copyTo, which overwrites another instance field by field so
 * that instance keeps its identity.
 */
package com.st.msp.client.bean;

/**
 * 
 * 定位设备信息
 * 
 */
public class EquipmentInfo {

	private float latitude;

	private float longitude;

	private String position;

	private String time;

	/**
	 * 设备号
	 */
	private String gpsNumber;

	/**
	 * 绑定的车辆
	 */
	private String truckBind;

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getGpsNumber() {
		return gpsNumber;
	}

	public void setGpsNumber(String gpsNumber) {
		this.gpsNumber = gpsNumber;
	}

	public String getTruckBind() {
		return truckBind;
	}

	public void setTruckBind(String truckBind) {
		this.truckBind = truckBind;
	}

	/**
	 * void copyTo(EquipmentInfo info)<br>
	 * 把本对象的数据复制到info中
	 */
	public void copyTo(EquipmentInfo info) {
		// Writes straight into info's fields, so info must not be null. All six fields are
		// replaced, and the strings are shared rather than duplicated, which is harmless because
		// strings are immutable.
		info.latitude = latitude;
		info.longitude = longitude;
		info.position = position;
		info.time = time;
		info.gpsNumber = gpsNumber;
		info.truckBind = truckBind;
	}
}
