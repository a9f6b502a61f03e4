package ru.rentenix.bean.server.main;

import com.google.gson.annotations.SerializedName;

/**
 * The coordinates part of a geocoded address.
 */
public class Address {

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
