/*
 * Holds a truck's daily figures (average and top speed, driving time, mileage) as the server's
 * text. No units are converted and no arithmetic is done here, so callers that need numbers must
 * parse them.
 */
package com.st.msp.client.bean;

/**
 * 
 * 车辆当天的里程统计
 * 
 */
public class TruckMileage {

	/**
	 * 平均速度
	 */
	private String avgSpeed;

	/**
	 * 行驶时间
	 */
	private String drivingtime;

	/**
	 * 最高速度
	 */
	private String maxSpeed;

	/**
	 * 里程
	 */
	private String mileage;

	public String getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(String avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public String getDrivingtime() {
		return drivingtime;
	}

	public void setDrivingtime(String drivingtime) {
		this.drivingtime = drivingtime;
	}

	public String getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(String maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}
}
