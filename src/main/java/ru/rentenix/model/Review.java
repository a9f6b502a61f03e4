/*
 * Plain bean for a review tied to an order. It can be built empty, from every field, or from just
 * rating, order id and text. Everything else is read and written through getters and setters.
 */
package ru.rentenix.model;

public class Review {

	protected long id;
	/**
	 * comment and content are separate strings. The short constructor fills only content.
	 */
	protected String comment;
	protected float rating;
	protected long passenger;
	protected long createdAt;
	protected long taxistationId;
	protected String content;
	protected int status;
	protected String taxiResponse;
	protected long orderId;


	public Review() {

	}

	/**
	 * Arguments follow the field declaration order. passenger, createdAt, taxistationId and
	 * orderId are all longs, so swapped arguments still compile.
	 */
	public Review(long id, String comment, float rating, long passenger,
		long createdAt, long taxistationId, String content, int status, String taxiResponse, long orderId) {
		this.id = id;
		this.comment = comment;
		this.rating = rating;
		this.passenger = passenger;
		this.createdAt = createdAt;
		this.taxistationId = taxistationId;
		this.content = content;
		this.status = status;
		this.taxiResponse = taxiResponse;
		this.orderId = orderId;
	}
	
	/**
	 * Leaves id, passenger, createdAt, taxistationId and status at 0, and comment and taxiResponse
	 * null.
	 */
	public Review(float rating, long orderId, String content) {
		this.rating = rating;
		this.orderId = orderId;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	/**
	 * The parameter is named reviewId, but it sets the id field that getId returns.
	 */
	public void setId(long reviewId) {
		this.id = reviewId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public long getPassenger() {
		return passenger;
	}

	public void setPassenger(long passenger) {
		this.passenger = passenger;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getTaxistationId() {
		return taxistationId;
	}

	public void setTaxistationId(long taxistationId) {
		this.taxistationId = taxistationId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTaxiResponse() {
		return taxiResponse;
	}

	public void setTaxiResponse(String taxiResponse) {
		this.taxiResponse = taxiResponse;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}
}
