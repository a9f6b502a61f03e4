package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "min_version" object of the global config: the oldest app version, e.g. "2.3", that may
 * still be used.
 */
public class RenteNixVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("version")
	private String version;

	public String getVersion() {
		return version;
	}
}
