/*
 * A plain holder for the server's record of a device push token, filled through one setter per
 * field with no checks or derived values. Any field that is never set keeps Java's default: null
 * for strings, 0 for numbers, false for flags.
 */
package ru.rentenix.model;

/**
 * The server's record of this device's push token (see DeviceTokenParser).
 */
public class DeviceToken {

	private long id;
	private boolean builtIn;
	private String deviceId;
	private String deviceName;
	private String deviceToken;
	private String language;
	private String lastMessage;
	private String lastUsage;
	private String model;
	private String os;
	private String passenger;
	private String source;
	/**
	 * status is a bare int with no named values here, and valid is a separate flag. Nothing in
	 * this class derives either one from the other, so the two can disagree if they are set that
	 * way.
	 */
	private int status;
	private boolean valid;
	private String vendor;
	private String version;

	public void setId(long id) {
		this.id = id;
	}

	public void setBuiltIn(boolean builtIn) {
		this.builtIn = builtIn;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public void setLastUsage(String lastUsage) {
		this.lastUsage = lastUsage;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
