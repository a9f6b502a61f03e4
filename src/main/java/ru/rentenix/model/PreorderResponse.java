/*
 * Gson-read reply to a pre-order check. It carries an error text, whether bonuses may be applied,
 * the time to taxi as both a number and a readable string, the minimal order time, and the
 * expected price as a string.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

public class PreorderResponse {

	/**
	 * The only field with a setter, so callers can set or clear the error after parsing.
	 */
	@SerializedName("error")
	private String error;

	@SerializedName("can_be_bonused")
	private boolean isCanBonused;

	@SerializedName("time_to_taxi")
	private int timeTaxi;

	@SerializedName("time_to_taxi_humanized")
	private String timeText;

	@SerializedName("minimal_order_time")
	private int minimalOrderTime;

	@SerializedName("expected_price")
	private String expectedPrice;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean isCanBonused() {
		return isCanBonused;
	}

	public int getTimeTaxi() {
		return timeTaxi;
	}

	public String getTimeText() {
		return timeText;
	}

	public int getMinimalOrderTime() {
		return minimalOrderTime;
	}

	public String getExpectedPrice() {
		return expectedPrice;
	}

}
