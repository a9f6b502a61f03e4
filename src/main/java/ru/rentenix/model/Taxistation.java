package ru.rentenix.model;

import java.io.Serializable;

/**
 * A taxi company of a region and its phone number, as dialled (number) and as shown
 * (humanizedNumber).
 */
public class Taxistation implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private long regionId;
	private String number;
	private String humanizedNumber;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRegionId(long regionId) {
		this.regionId = regionId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getHumanizedNumber() {
		return humanizedNumber;
	}

	public void setHumanizedNumber(String humanizedNumber) {
		this.humanizedNumber = humanizedNumber;
	}
}
