/*
 * Holds the invitation texts for each sharing channel as delivered in the invite_texts JSON
 * object: an email body and subject, and texts for Facebook, SMS, VK and Twitter, each under its
 * own JSON key. Keys missing from the JSON leave the matching field null. Beyond the getters and
 * setters there is no logic, so choosing the text for a channel is up to the caller.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InviteText implements Serializable {

	@SerializedName("email")
	private String emailText;

	@SerializedName("email_subject")
	private String emailSubject;

	@SerializedName("facebook")
	private String facebookText;

	@SerializedName("sms")
	private String smsText;

	@SerializedName("vk")
	private String vkText;

	@SerializedName("twitter")
	private String twitterText;

	public String getTwitterText() {
		return twitterText;
	}

	public void setTwitterText(String twitterText) {
		this.twitterText = twitterText;
	}

	public String getVkText() {
		return vkText;
	}

	public void setVkText(String vkText) {
		this.vkText = vkText;
	}

	public String getSmsText() {
		return smsText;
	}

	public void setSmsText(String smsText) {
		this.smsText = smsText;
	}

	public String getFacebookText() {
		return facebookText;
	}

	public void setFacebookText(String facebookText) {
		this.facebookText = facebookText;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getEmailText() {
		return emailText;
	}

	public void setEmailText(String emailText) {
		this.emailText = emailText;
	}

}
