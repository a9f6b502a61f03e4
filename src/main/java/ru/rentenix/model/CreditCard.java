package ru.rentenix.model;

/**
 * A saved bank card. The title is the masked card number and the value the card holder's name
 * (see CreditCardParser). Lists show the title.
 */
public class CreditCard extends OrderOption {

	private static final long serialVersionUID = 1L;

	private long createdTime;
	private int status;

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
