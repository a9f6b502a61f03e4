/*
 * Maps a whole non-empty JSON object onto an InAppMessage with plain Gson; a null or empty object,
 * or a Gson syntax error, leaves result unset and never calls setOk.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import ru.rentenix.model.InAppMessage;

public class SimpleParser extends Parser {

	@Override
	public void parseObject(JSONObject object, boolean addToCollection) {
		if (object != null && object.length() > 0) {
			Gson parser = new Gson();
			try {
				InAppMessage message = parser.fromJson(object.toString(), InAppMessage.class);
				result = message;
				setOk(true);
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void parseCollection(JSONObject json) {

	}
}
