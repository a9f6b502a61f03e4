/*
 * Serializable holder for two Gson-read lists of points, airports and railways. Each list can be
 * returned as is, or as a list of Address objects that carry the point's id.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Pois implements Serializable {

	@SerializedName("airports")
	private List<Poi> airports;

	@SerializedName("railways")
	private List<Poi> railways;

	public List<Poi> getAirports() {
		return airports;
	}
	
	/**
	 * The id of each Poi is written onto the Address returned by its getFields, and that Address
	 * is added in list order. A null airports list yields an empty list, never null.
	 */
	public List<Address> getAirportAddresses() {
		List<Address> result = new ArrayList<Address>();
		if (this.airports != null) {
			for (Poi a : this.airports) {
				Address address = a.getFields();
				address.setId(a.getId());
				result.add(address);
			}
		}
		return result;
	}
	
	/**
	 * Follows the same steps as getAirportAddresses, but over the railways list.
	 */
	public List<Address> getRailwaysAddresses() {
		List<Address> result = new ArrayList<Address>();
		if (this.railways != null) {
			for (Poi a : this.railways) {
				Address address = a.getFields();
				address.setId(a.getId());
				result.add(address);
			}
		}
		return result;
	}
	
	public void setAirports(List<Poi> airports) {
		this.airports = airports;
	}

	public List<Poi> getRailways() {
		return railways;
	}

	public void setRailways(List<Poi> railways) {
		this.railways = railways;
	}

}
