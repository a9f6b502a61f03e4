package ru.rentenix.model;

import ru.rentenix.bean.base.ResponseFields;

/**
 * An airport or railway station of the region config: a {pk, fields} record whose fields are the
 * address.
 */
public class Poi extends ResponseFields<Address> {

	private static final long serialVersionUID = 1L;

	public long getId() {
		return pk;
	}
}
