/*
 * Plain holder for the fields of one push notification, filled through setters. PushType maps the
 * notification's type string to one of four constants. status reuses Order.Status, so it can hold
 * only states that enum defines.
 */
package ru.rentenix.model;

public class PushRequest {

    private int id;
    private PushType type;
    private Order.Status status;
    private String sound;
    private String alert;
    /**
     * orderId is a long, while id and fareId are ints.
     */
    private long orderId;
    private int fareId;
    private boolean accepted;
    private int bonusTotal;
    private int bonusIncrease;
    private int unread;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PushType getType() {
        return type;
    }

    public void setType(PushType type) {
        this.type = type;
    }

    public Order.Status getStatus() {
        return status;
    }

    public void setStatus(Order.Status status) {
        this.status = status;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getFareId() {
        return fareId;
    }

    public void setFareId(int fareId) {
        this.fareId = fareId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public int getBonusTotal() {
        return bonusTotal;
    }

    public void setBonusTotal(int bonusTotal) {
        this.bonusTotal = bonusTotal;
    }

    public int getBonusIncrease() {
        return bonusIncrease;
    }

    public void setBonusIncrease(int bonusIncrease) {
        this.bonusIncrease = bonusIncrease;
    }

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}


	/**
	 * Each constant stores a capitalised wire name, for example "Order" for TYPE_ORDER. getByName
	 * matches against that name, not against the constant's own name.
	 */
	public static enum PushType {

        TYPE_ORDER("Order"),
        TYPE_REVIEW("Review"),
        TYPE_BONUSES("Bonuses"),
        TYPE_FEEDBACK ("Feedback");

        private final String type;

        public String getType() {
            return type;
        }

        /**
         * Scans the constants in declaration order and calls equals on each stored name with the
         * argument. A null argument therefore returns null rather than throwing. Matching is
         * case-sensitive: "Order" gives TYPE_ORDER, while "order" or any unknown string gives
         * null, which callers must check for.
         */
        public static PushType getByName(String name) {
            for (PushType pushType : PushType.values()) {
                if (pushType.getType().equals(name)) return pushType;
            }
            return null;
        }

        private PushType(String type) {
            this.type = type;
        }
    }

}
