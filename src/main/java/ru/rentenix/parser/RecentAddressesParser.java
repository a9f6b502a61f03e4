/*
 * Builds one RecentAddresses page from a JSON response, and only when the object has a resources
 * key; parseCollection does nothing. Paging fields are copied with opt defaults, so a missing
 * count or page becomes 0 and a missing next or prev becomes an empty string.
 */
package ru.rentenix.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.rentenix.model.Address;
import ru.rentenix.model.RecentAddresses;

public class RecentAddressesParser extends Parser {
	@Override
	protected void parseCollection(JSONObject object) {}

	@Override
	protected void parseObject(JSONObject object, boolean addToCollection) {
		if (object == null) {
			return;
		}
		// resources key holds a list with addresses
		if (object.has("resources")) {
			RecentAddresses recentAddresses = new RecentAddresses();
			recentAddresses.setCount(object.optInt("count"));
			recentAddresses.setPage(object.optInt("page"));
			recentAddresses.setNext(object.optString("next"));
			recentAddresses.setPrev(object.optString("prev"));
			
			// parsing addresses
			if (object.has("resources")) {
				JSONArray arrays = object.optJSONArray("resources");
				int length = arrays.length();
				for (int i = 0; i < length; i++) {
					JSONObject obj = arrays.optJSONObject(i);
					// Elements for which AddressParser returns null are skipped, so the list can
					// be shorter than resources.
					Address address = AddressParser.parseAddress(obj);
					if (address != null) {
						recentAddresses.addAddress(address);
					}
				}
			}
			setOk(true);
			this.result = recentAddresses;
		}
	}
}
