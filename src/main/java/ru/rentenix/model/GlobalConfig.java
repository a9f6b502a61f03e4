/*
 * Gson fills this object from the server's global settings JSON through the SerializedName keys,
 * including the nested invite texts, minimum version, regions, vendor names and feature switches.
 * Callers read the values through getters, and getRegionById looks up a region with a fallback to
 * RentenixRegion.DEFAULT_REGION. Because it and its nested types are Serializable, the whole
 * config can be stored or passed as one unit.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Global settings received from the server. Represents
 * "GlobalConfig" json model
 * <p/>
 */
public class GlobalConfig implements Serializable {

	private static final long serialVersionUID = -5062964035556264590L;

	/**
	 * Remote server utc date time
	 */
	private long utc;

	@SerializedName("invite_texts")
	private InviteText inviteText;

	@SerializedName("current_ios_version")
	private long iosVersion;

	@SerializedName("current_android_version")
	private long androidVersion;

	@SerializedName("ios_version_update_text")
	private String iosUpdateText;

	@SerializedName("android_version_update_text")
	private String androidUpdateText;

	/**
	 * "min_version" maps to an RenteNixVersion object, not a number like the two version fields
	 * above.
	 */
	@SerializedName("min_version")
	private RenteNixVersion renteNixVersion;

	@SerializedName("bonuses_invite_help_text")
	private String bonusInviteText;

	/**
	 * Stays null when the JSON has no regions key; getRegionById allows for that.
	 */
	@SerializedName("regions")
	private List<RentenixRegion> regionList;

	/**
	 *	Список причин отмены заказа 
	 */
	@SerializedName("canceled_by_user_reasons")
	private List<String> canceledByUserReasons;

	/**
	 * Like vendorPaths, vendorNames and featuresGlobalConfig, this has a getter but no setter, so
	 * only reflection, as in Gson deserialization, assigns it.
	 */
	@SerializedName("error")
	private String error;

	/**
	 * Пути к приложка поставщикам внутри apk
	 */
	@SerializedName("android_builin_paths")
	private String[] vendorPaths;

	/**
	 * Названия приложений поставщиков
	 */
	@SerializedName("android_apk_vendor_names")
	private VendorNames vendorNames;

	@SerializedName("features")
	private FeaturesGlobalConfig featuresGlobalConfig;

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public InviteText getInviteText() {
		return inviteText;
	}

	public void setInviteText(InviteText inviteText) {
		this.inviteText = inviteText;
	}

	public long getIosVersion() {
		return iosVersion;
	}

	public void setIosVersion(long iosVersion) {
		this.iosVersion = iosVersion;
	}

	public long getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(long androidVersion) {
		this.androidVersion = androidVersion;
	}

	public String getIosUpdateText() {
		return iosUpdateText;
	}

	public void setIosUpdateText(String iosUpdateText) {
		this.iosUpdateText = iosUpdateText;
	}

	public String getAndroidUpdateText() {
		return androidUpdateText;
	}

	public void setAndroidUpdateText(String androidUpdateText) {
		this.androidUpdateText = androidUpdateText;
	}

	public RenteNixVersion getRenteNixVersion() {
		return renteNixVersion;
	}

	public void setRenteNixVersion(RenteNixVersion renteNixVersion) {
		this.renteNixVersion = renteNixVersion;
	}

	public String getBonusInviteText() {
		return bonusInviteText;
	}

	public void setBonusInviteText(String bonusInviteText) {
		this.bonusInviteText = bonusInviteText;
	}

	/**
	 * Returns the list itself, so changes made through it also change this config.
	 */
	public List<RentenixRegion> getRegionList() {
		return regionList;
	}

	/**
	 * Linear search that returns the first region whose id matches. A null list or no match
	 * returns the shared DEFAULT_REGION, so the result is never null; for example, asking for id 7
	 * among regions 1 and 3 yields the default region, whose id is 1.
	 */
	public RentenixRegion getRegionById(long id) {
		RentenixRegion returnedRegion = RentenixRegion.DEFAULT_REGION;
		if (regionList != null) {
			for (RentenixRegion region : regionList) {
				if (region.getId() == id) {
					returnedRegion = region;
					break;
				}
			}
		}
		return returnedRegion;
	}

	public void setRegionList(List<RentenixRegion> regionList) {
		this.regionList = regionList;
	}

	public List<String> getCanceledByUserReasons() {
		return canceledByUserReasons;
	}

	public void setCanceledByUserReasons(List<String> canceledByUserReasons) {
		this.canceledByUserReasons = canceledByUserReasons;
	}

	public String getError() {
		return error;
	}

	/**
	 * Returns the array itself rather than a copy.
	 */
	public String[] getVendorPaths() {
		return vendorPaths;
	}

	public VendorNames getVendorNames() {
		return vendorNames;
	}

	public FeaturesGlobalConfig getFeaturesGlobalConfig() {
		return featuresGlobalConfig;
	}

}
