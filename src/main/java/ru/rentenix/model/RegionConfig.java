/*
 * Gson-read, Serializable settings for one region: whether urgent orders are allowed, an integer
 * time zone, car classes, points of interest, tariff extras and an error text. Two lookups turn
 * car class ids into titles.
 */
package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RegionConfig implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -5786895621327063084L;

	@SerializedName("has_urgent")
	private boolean canUrgent;

	public boolean canUrgent() {
		return canUrgent;
	}

	public void setCanUrgent(boolean canUrgent) {
		this.canUrgent = canUrgent;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	@SerializedName("tz")
	private int timeZone;

	@SerializedName("car_classes")
	private List<CarClass> carClasses;

	@SerializedName("pois")
	private Pois pois;

	@SerializedName("extras")
	private List<TariffExtra> extras;

	@SerializedName("error")
	private String error;

	public List<CarClass> getCarClasses() {
		return carClasses;
	}

	/**
	 * Returns the title of the first car class whose id equals the argument. It returns null when
	 * nothing matches or when no car classes were loaded.
	 */
	public String getCarClassById(int id) {
		String result = null;
		if (this.carClasses != null) {
			for (CarClass carClass : this.carClasses) {
				if (carClass.getId() == id) {
					result = carClass.getTitle();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Joins the titles of matching classes with ", ", in the order of carClasses rather than the
	 * order of the ids given. Example: classes [1 Economy, 2 Comfort] with ids [2, 1] give
	 * "Economy, Comfort". Repeated ids add a title only once. A null list on either side, or no
	 * match, gives "".
	 */
	public String getCarClassByIds(List<Integer> carClassIds) {
		StringBuilder result = new StringBuilder();
		if (carClassIds != null) {
			if (this.carClasses != null) {
				for (CarClass carClass : this.carClasses) {
					if (carClassIds.contains(carClass.getId())) {
						if (result.length() > 0) {
							result.append(", ");
						}
						result.append(carClass.getTitle());
					}
				}
			}
		}
		return result.toString();
	}

	public void setCarClasses(List<CarClass> carClasses) {
		this.carClasses = carClasses;
	}

	public Pois getPois() {
		return pois;
	}

	public void setPois(Pois pois) {
		this.pois = pois;
	}

	public List<TariffExtra> getExtras() {
		return extras;
	}

	public void setExtras(List<TariffExtra> extras) {
		this.extras = extras;
	}

	public String getError() {
		return error;
	}

}
