package ru.rentenix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.rentenix.bean.base.IHaveIntId;

/**
 * One row of the order options list: a car class, a tariff extra, or a section header (section
 * set, only the title used). Gson fills car classes from the region config, where the id may come
 * as "id" or "pk" and the value as "value" or "price".
 */
public class OrderOption implements Serializable, IHaveIntId {

	private static final long serialVersionUID = 1L;

	@SerializedName(value = "id", alternate = {"pk"})
	private int id;

	@SerializedName("title")
	private String title;

	@SerializedName(value = "value", alternate = {"price"})
	private String value;

	private boolean section;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isSection() {
		return section;
	}

	public void setSection(boolean section) {
		this.section = section;
	}
}
