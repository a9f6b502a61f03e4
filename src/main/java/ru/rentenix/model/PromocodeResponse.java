package ru.rentenix.model;

/**
 * An accepted promo code and the bonuses it gave.
 */
public class PromocodeResponse {

	private String code;
	private String bonusesCharge;

	public void setCode(String code) {
		this.code = code;
	}

	public String getBonusesCharge() {
		return bonusesCharge;
	}

	public void setBonusesCharge(String bonusesCharge) {
		this.bonusesCharge = bonusesCharge;
	}
}
