/*
 * Holds a city's weather as four strings. The low and high temperatures stay text, so they are
 * shown as received and never compared or computed here.
 */
package com.st.msp.client.bean;

/**
 * 
 * 车辆所在城市的天气
 * 
 */
public class WeatherInfo {

	private String city;

	private String lowTemp;

	private String highTemp;

	private String weather;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLowTemp() {
		return lowTemp;
	}

	public void setLowTemp(String lowTemp) {
		this.lowTemp = lowTemp;
	}

	public String getHighTemp() {
		return highTemp;
	}

	public void setHighTemp(String highTemp) {
		this.highTemp = highTemp;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}
}
