/*
 * Describes one service region as the server sends it: a primary key under pk and a nested fields
 * object with titles, a time zone offset, centre coordinates and two flags. Fields turns the
 * stored offset into a java.util.TimeZone whenever it is asked for. A built-in default region is
 * created once when the class loads, and GlobalConfig.getRegionById returns it when no region
 * matches.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.TimeZone;

public class RentenixRegion implements Serializable {

	private static final long serialVersionUID = 5067150290600642988L;

	/**
	 * One shared, mutable instance; calling a setter on it or on its Fields changes the fallback
	 * for every caller.
	 */
	public static final RentenixRegion DEFAULT_REGION = createDefaultRegion();

	@SerializedName("pk")
	private long id;

	@SerializedName("fields")
	private Fields fields;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Fields getFields() {
		return fields;
	}

	public void setFields(Fields fields) {
		this.fields = fields;
	}

	/**
	 * Uses the localized title as the text form, so it relies on fields having been set.
	 */
	@Override
	public String toString() {
		return getFields().getTitleLocalized();
	}

	public static class Fields implements Serializable {

		private static final long serialVersionUID = 3126218778187353541L;

		@SerializedName("title_in")
		private String titleIn;

		@SerializedName("title")
		private String title;

		@SerializedName("short_title")
		private String titleShort;

		@SerializedName("title_localized")
		private String titleLocalized;

		/**
		 * Offset from UTC in seconds; getTimeZone divides it by 3600.
		 */
		@SerializedName("tz")
		private int timeZone;

		@SerializedName("lat")
		private double latitude;

		@SerializedName("lon")
		private double longitude;

		@SerializedName("has_bonuses")
		private boolean hasBonuses;

		@SerializedName("rentenix_enabled")
		private boolean rentenixEnabled;

		public String getTitleIn() {
			return titleIn;
		}

		public void setTitleIn(String titleIn) {
			this.titleIn = titleIn;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitleShort() {
			return titleShort;
		}

		public void setTitleShort(String titleShort) {
			this.titleShort = titleShort;
		}

		public String getTitleLocalized() {
			return titleLocalized;
		}

		public void setTitleLocalized(String titleLocalized) {
			this.titleLocalized = titleLocalized;
		}

		/**
		 * Builds a GMT+H:00 or GMT-H:00 id from whole hours: the default 10800 seconds gives 3, so
		 * GMT+3:00. Integer division drops any remaining minutes, and an offset of zero gives
		 * GMT+0:00.
		 */
		public TimeZone getTimeZone() {
			int visibleTimeZone = timeZone / (60 * 60);
			return TimeZone.getTimeZone("GMT" + (visibleTimeZone >= 0 ? "+"
					: "-") + Math.abs(visibleTimeZone) + ":00");
		}

		public void setTimeZone(int timeZone) {
			this.timeZone = timeZone;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public boolean isHasBonuses() {
			return hasBonuses;
		}

		public void setHasBonuses(boolean hasBonuses) {
			this.hasBonuses = hasBonuses;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public boolean isRentenixEnabled() {
			return rentenixEnabled;
		}

		public void setRentenixEnabled(boolean rentenixEnabled) {
			this.rentenixEnabled = rentenixEnabled;
		}
	}

	/**
	 * Fixed fallback values: id 1, Moscow titles, an offset of 10800 seconds (GMT+3), bonuses and
	 * the rentenix flag enabled, and centre coordinates near 55.76, 37.62.
	 */
	private static RentenixRegion createDefaultRegion() {
		RentenixRegion region = new RentenixRegion();
		region.setId(1L);

		Fields fields = new Fields();
		fields.setTitleIn("Москве");
		fields.setTitle("Москва");
		fields.setTitleShort("Москва");
		fields.setTitleLocalized("Москва");
		fields.setTimeZone(10800);
		fields.setHasBonuses(true);
		fields.setLongitude(37.61763334);
		fields.setLatitude(55.75578612);
		fields.setRentenixEnabled(true);
		region.setFields(fields);

		return region;
	}

}
