/*
 * Holds one bonus history entry as plain mutable data: an id, the creation time and a humanized
 * form of it as two separate strings, a description, the related order id and a sign value. There
 * is no logic beyond the getters and setters, so nothing here keeps the two time strings
 * consistent.
 */
package ru.rentenix.model;

public class BonusesRecord {

	protected long id;
	protected String createdAt;
	protected String description;
	protected String humanizedTime;
	protected long orderId;

	/**
	 * Kept as a String, so any formatting or meaning of the sign is left to whoever fills and
	 * reads it.
	 */
	protected String signValue;

	public BonusesRecord(){}
	
	public BonusesRecord(
			long id,
			String createdAt,
			String description,
			String humanizedTime,
			long orderId,
			String signValue){
		
		this.id = id;
		this.createdAt = createdAt;
		this.description = description;
		this.humanizedTime = humanizedTime;
		this.orderId = orderId;
		this.signValue = signValue;
		
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHumanizedTime() {
		return humanizedTime;
	}

	public void setHumanizedTime(String humanizedTime) {
		this.humanizedTime = humanizedTime;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public String getSignValue() {
		return signValue;
	}

	public void setSignValue(String signValue) {
		this.signValue = signValue;
	}
}
