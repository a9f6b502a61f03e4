package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where the driver's car is, and when it was there (Gson target of DriverPositionParser).
 */
public class DriverPosition {

	@SerializedName("lat")
	private double lat;

	@SerializedName("lon")
	private double lon;

	@SerializedName("timestamp")
	private long timestamp;

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
