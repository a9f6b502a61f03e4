package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where the driver's car is (Gson target of DriverPositionParser).
 */
public class DriverPosition {

	@SerializedName("lat")
	private double lat;

	@SerializedName("lon")
	private double lon;

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
