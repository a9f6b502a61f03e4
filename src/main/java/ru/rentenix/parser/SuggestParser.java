/*
 * Collects address suggestions: parseCollection replaces result with a new list and, for each
 * resources element, runs a fresh AddressParser through parse(obj, false) and appends its result
 * cast to Address. Without a resources key the list stays empty and setOk is not called;
 * parseObject is empty.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.Address;

public class SuggestParser extends Parser {
	@Override
	protected void parseCollection(JSONObject object) {
		result = new ArrayList<Address>();
		if (object != null && object.has("resources")) {
			try {
				JSONArray resources = object.getJSONArray("resources");
				if (resources != null && resources.length() > 0) {
					for (int i = 0; i < resources.length(); i++) {
						JSONObject addressObj = resources.getJSONObject(i);
						Parser parser = new AddressParser();
						parser.parse(addressObj, false);
						((List<Address>) result).add((Address) parser.getResult());
					}
				}
				setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
				setOk(false);
			}
		}
	}

	@Override
	protected void parseObject(JSONObject json, boolean addToCollection) {}
}
