package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to adding a card: the bank's page where the user enters the card.
 */
public class AddCreditCard {

	@SerializedName(value = "redirect_url", alternate = {"redirectUrl"})
	private String redirectUrl;

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
