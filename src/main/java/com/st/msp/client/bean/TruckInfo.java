/*
 * Holds one truck's latest report and passes between screens as a Parcelable. getStatusId turns
 * the status text into an icon index through STATUS_LIST. getDegress reuses TruckHistoryPath's
 * direction-to-angle conversion. copyTo refreshes an existing instance in place. writeToParcel and
 * CREATOR must handle the same nine fields in the same order, or values shift into the wrong
 * fields.
 */
package com.st.msp.client.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * 车辆信息（用putParcelableArrayList在界面间传递，所以是Parcelable）
 * 
 */
public class TruckInfo implements Parcelable {

	/**
	 * 车辆状态，下标即状态ID，和view/TruckListView、track/MapViewCommonFunction中图标数组的顺序一致
	 */
	private static final List<String> STATUS_LIST = Arrays.asList("在线（动）", "在线（静）", "离线", "信息到期", "未定位");

	private String customerName;

	private String direction;

	private float latitude;

	private float longitude;

	/**
	 * 车牌号
	 */
	private String licensePlateNumber;

	private String position;

	private String speed;

	private String status;

	private String time;

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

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

	public String getLicensePlateNumber() {
		return licensePlateNumber;
	}

	public void setLicensePlateNumber(String licensePlateNumber) {
		this.licensePlateNumber = licensePlateNumber;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * int getStatusId()<br>
	 * 状态ID：在线（动）0，在线（静）1，离线2，信息到期3，未定位4；其他状态为5，没有对应的图标
	 */
	public int getStatusId() {
		int index = STATUS_LIST.indexOf(status);
		// indexOf compares with equals. For example, "离线" gives 2, while "报废" or null finds
		// nothing and gives size(), which is 5, one past the last icon.
		return index == -1 ? STATUS_LIST.size() : index;
	}

	/**
	 * int getDegress()<br>
	 * 得到方向的角度，同TruckHistoryPath，未知方向为0
	 */
	public int getDegress() {
		// A throwaway TruckHistoryPath is built only to reuse its conversion, so both classes give
		// the same angle for the same text; "东南" gives 135.
		TruckHistoryPath path = new TruckHistoryPath();
		path.setDirection(direction);
		return path.getDegress();
	}

	/**
	 * void copyTo(TruckInfo info)<br>
	 * 把本对象的数据复制到info中
	 */
	public void copyTo(TruckInfo info) {
		// customerName is copied too, even though it has no getter; info must not be null.
		info.customerName = customerName;
		info.direction = direction;
		info.latitude = latitude;
		info.longitude = longitude;
		info.licensePlateNumber = licensePlateNumber;
		info.position = position;
		info.speed = speed;
		info.status = status;
		info.time = time;
	}

	@Override
	public int describeContents() {
		// Nothing written holds a file descriptor, so the flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes is the parcel layout; the reads in CREATOR must follow it
		// exactly, floats included.
		dest.writeString(customerName);
		dest.writeString(direction);
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeString(licensePlateNumber);
		dest.writeString(position);
		dest.writeString(speed);
		dest.writeString(status);
		dest.writeString(time);
	}

	public static final Parcelable.Creator<TruckInfo> CREATOR = new Parcelable.Creator<TruckInfo>() {
		public TruckInfo createFromParcel(Parcel in) {
			// Fields are filled directly on a no-argument instance, so no setter runs while
			// unparceling.
			TruckInfo info = new TruckInfo();
			info.customerName = in.readString();
			info.direction = in.readString();
			info.latitude = in.readFloat();
			info.longitude = in.readFloat();
			info.licensePlateNumber = in.readString();
			info.position = in.readString();
			info.speed = in.readString();
			info.status = in.readString();
			info.time = in.readString();
			return info;
		}

		public TruckInfo[] newArray(int size) {
			return new TruckInfo[size];
		}
	};
}
