package ru.rentenix.model;

/**
 * One status change of an order (a "main.orderstatus" record, see OrderStatusParser).
 */
public class OrderStatus {

	private long id;
	private long orderId;
	private String type;
	private String comment;
	private String createdAt;

	public void setId(long id) {
		this.id = id;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
}
