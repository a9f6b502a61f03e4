/*
 * Holds the feature switches of the global config; the JSON key cards sets bankCardEnabled, which
 * stays false when the key is absent.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FeaturesGlobalConfig implements Serializable {

	private static final long serialVersionUID = 6541242334494437449L;

	@SerializedName("cards")
	private boolean bankCardEnabled;

	public boolean isBankCardEnabled() {
		return bankCardEnabled;
	}

	public void setBankCardEnabled(boolean isBankCardEnabled) {
		this.bankCardEnabled = isBankCardEnabled;
	}

}
