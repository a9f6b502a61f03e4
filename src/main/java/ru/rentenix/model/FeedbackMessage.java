/*
 * Holds one message of a feedback conversation as plain mutable data. The direction field uses the
 * two constants below to tell outgoing from incoming messages, and the creation time is kept
 * twice: as a long and as a ready-made display string that is supplied separately.
 */
package ru.rentenix.model;

public class FeedbackMessage {

	/**
	 * The allowed values for direction; the constructor and setter accept any int, so nothing here
	 * enforces them.
	 */
	public static final int DIRECTION_OUTGOING = 1;
	public static final int DIRECTION_INCOMING = 2;
	
	protected long id;
	protected long passenger;
	protected int direction;
	protected String author;
	protected long createdAt;
	protected String content;
	
	/**
	 * Set independently of createdAt, so the two can disagree if only one of them is updated.
	 */
	protected String humanizedCreatedAt;
	
	public FeedbackMessage(){}
	
	public FeedbackMessage(
			long id, long passenger, int direction,
			String author, long createdAt, String content, 
			String humanizedCreatedAt){
		this.id = id;
		this.passenger = passenger;
		this.direction = direction;
		this.author = author;
		this.createdAt = createdAt;
		this.content = content;
		
		this.humanizedCreatedAt = humanizedCreatedAt;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPassenger() {
		return passenger;
	}

	public void setPassenger(long passenger) {
		this.passenger = passenger;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHumanizedCreatedAt() {
		return humanizedCreatedAt;
	}

	public void setHumanizedCreatedAt(String humanizedCreatedAt) {
		this.humanizedCreatedAt = humanizedCreatedAt;
	}
	
}
