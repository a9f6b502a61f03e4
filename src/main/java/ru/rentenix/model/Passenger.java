/*
 * Holds one passenger's account data: identity, bonus and trip figures, and account flags. It is a
 * Serializable bean filled through its constructors or setters. encode sends only the registration
 * subset (phone-style username, device id, names and email) as a JSON string. The private append
 * helper builds URL query pairs. inviteUrl is kept apart from both constructors and can only be
 * set through its setter.
 */
package ru.rentenix.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Passenger implements Serializable {

	protected long id;
	protected String apiToken;
	protected int bonusAmount;
	protected int bonusHold;
	protected String creditcardId;
	protected String dateJoined;
	protected String deviceId;
	protected String email;
	protected String firstname;
	protected String lastname;
	protected String inviter;
	protected boolean isActive;
	protected boolean isBlocked;
	protected boolean isStaff;
	protected boolean isSuperuser;
	protected String lastLogin;
	protected int tripsAmount;
	protected int tripsDistance;
	protected int tripsDuration;
	protected int tripsPrice;
	protected int unread;
	protected String username;

	public Passenger() {
	}

	/**
	 * Fills exactly the five fields that encode sends. Every other field keeps its default: 0 for
	 * numbers, false for flags, null for strings.
	 */
	public Passenger(String username, String deviceId, String firstname, String lastname, String email) {
		this.username = username;
		this.deviceId = deviceId;
		this.firstname = firstname;
		this.lastname = lastname;
		this.email = email;
	}

	/**
	 * Arguments follow the field declaration order, with inviter placed between lastname and
	 * isActive. Many neighbouring parameters share a type (several Strings, four trip ints, four
	 * booleans), so passing two of them in swapped order still compiles and silently stores wrong
	 * values.
	 */
	public Passenger(
		long id,
		String apiToken,
		int bonusAmount,
		int bonusHold,
		String creditcardId,
		String dateJoined,
		String deviceId,
		String email,
		String firstname,
		String lastname,
		String inviter,
		boolean isActive,
		boolean isBlocked,
		boolean isStaff,
		boolean isSuperuser,
		String lastLogin,
		int tripsAmount,
		int tripsDistance,
		int tripsDuration,
		int tripsPrice,
		int unread,
		String username)
	{
		this.id = id;
		this.apiToken = apiToken;
		this.bonusAmount = bonusAmount;
		this.bonusHold = bonusHold;
		this.creditcardId = creditcardId;
		this.dateJoined = dateJoined;
		this.deviceId = deviceId;
		this.email = email;
		this.firstname = firstname;
		this.lastname = lastname;
		this.inviter = inviter;
		this.isActive = isActive;
		this.isBlocked = isBlocked;
		this.isStaff = isStaff;
		this.isSuperuser = isSuperuser;
		this.lastLogin = lastLogin;
		this.tripsAmount = tripsAmount;
		this.tripsDistance = tripsDistance;
		this.tripsDuration = tripsDuration;
		this.tripsPrice = tripsPrice;
		this.unread = unread;
		this.username = username;
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public int getBonusAmount() {
		return bonusAmount;
	}

	public void setBonusAmount(int bonusAmount) {
		this.bonusAmount = bonusAmount;
	}

	public int getBonusHold() {
		return bonusHold;
	}

	public void setBonusHold(int bonusHold) {
		this.bonusHold = bonusHold;
	}

	public String getCreditcardId() {
		return creditcardId;
	}

	public void setCreditcardId(String creditcardId) {
		this.creditcardId = creditcardId;
	}

	public String getDateJoined() {
		return dateJoined;
	}

	public void setDateJoined(String dateJoined) {
		this.dateJoined = dateJoined;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getInviter() {
		return inviter;
	}

	public void setInviter(String inviter) {
		this.inviter = inviter;
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Bean-style names drop the "is" prefix from the setter while the getter keeps it, so isActive
	 * pairs with setActive.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public boolean isStaff() {
		return isStaff;
	}

	public void setStaff(boolean isStaff) {
		this.isStaff = isStaff;
	}

	public boolean isSuperuser() {
		return isSuperuser;
	}

	public void setSuperuser(boolean isSuperuser) {
		this.isSuperuser = isSuperuser;
	}

	public String getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}

	public int getTripsAmount() {
		return tripsAmount;
	}

	public void setTripsAmount(int tripsAmount) {
		this.tripsAmount = tripsAmount;
	}

	public int getTripsDistance() {
		return tripsDistance;
	}

	public void setTripsDistance(int tripsDistance) {
		this.tripsDistance = tripsDistance;
	}

	public int getTripsDuration() {
		return tripsDuration;
	}

	public void setTripsDuration(int tripsDuration) {
		this.tripsDuration = tripsDuration;
	}

	public int getTripsPrice() {
		return tripsPrice;
	}

	public void setTripsPrice(int tripsPrice) {
		this.tripsPrice = tripsPrice;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * username goes out under the key "mobile" rather than "username". With org.json, putting a
	 * null value removes the key, so any of these five fields left null is simply absent from the
	 * output.
	 */
	public String encode() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", username);
			obj.put("device_id", deviceId);
			obj.put("first_name", firstname);
			obj.put("last_name", lastname);
			obj.put("email", email);
		} catch (JSONException e) {
			// A failed put is only logged. Whatever keys were already added are still returned, so
			// the caller gets a partial object instead of an exception.
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Appends one name=value pair to a query string. Null values and blank strings are skipped
	 * entirely, so the parameter does not appear. The '&' separator is written only when the
	 * builder already holds text. Example: from an empty builder, append(b, "a", " x ") gives
	 * "a=x", and then append(b, "f", true) gives "a=x&f=True".
	 */
	private static void append(StringBuilder builder, String param, Object value) {
		// Because && binds tighter than ||, this reads as: null, or a String that is empty after
		// trimming.
		if (value == null || (value instanceof String) && (((String)value).trim().length() == 0)) {
			return;
		}
		if (builder.length() != 0) {
			builder.append('&');
		}
		builder.append(param);
		builder.append('=');
		if (value instanceof String) {
			try {
				// The value is trimmed before encoding. The encoding runs on the string after its
				// "+" characters have been replaced.
				builder.append(URLEncoder.encode(((String) value).trim().replace("+", "%20"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run. If it did, the name and '=' would already be in the builder
				// with no value after them.
				e.printStackTrace();
			}
		} else if (value instanceof Boolean) {
			// Booleans are written capitalised, "True" or "False", not as Java's toString form.
			builder.append(((Boolean)value) ? "True" : "False");
		} else {
			builder.append(value);
		}
	}

	/**
	 * Neither constructor assigns this field, so it stays null until setInviteUrl is called.
	 */
	private String inviteUrl;


	public void setInviteUrl(String inviteUrl) {
		this.inviteUrl = inviteUrl;
	}

	public String getInviteUrl() {
		return inviteUrl;
	}
}
