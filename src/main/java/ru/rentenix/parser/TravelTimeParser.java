/*
 * Both parser hooks are empty, so neither sets a result nor calls setOk.
 */
package ru.rentenix.parser;

import org.json.JSONObject;

public class TravelTimeParser extends Parser {

	@Override
	protected void parseCollection(JSONObject object) {
	}

	@Override
	protected void parseObject(JSONObject json, boolean addToCollection) {

	}

}
