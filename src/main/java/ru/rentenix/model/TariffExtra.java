/*
 * An OrderOption that also serves as its own Gson deserializer. It builds a fresh TariffExtra from
 * a JSON object, taking id, title, price and a type name. Unknown or missing type names end up
 * reported as other.
 */
package ru.rentenix.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class TariffExtra extends OrderOption implements JsonDeserializer<TariffExtra> {

	@SerializedName("type")
	private EXTRA_TYPE type;

	/**
	 * Returns null for null or non-object JSON. Each key is optional, and a missing one leaves
	 * that property unset. "price" is stored through setValue. Example:
	 * {"id":3,"price":"50","type":"wifi"} gives id 3, value "50" and type other.
	 */
	@Override
	public TariffExtra deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		TariffExtra result = null;
		if (json != null) {
			if (json.isJsonObject()) {
				JsonObject object = json.getAsJsonObject();
				result = new TariffExtra();
				if (object.has("id")) {
					result.setId(object.get("id").getAsInt());
				}
				if (object.has("title")) {
					result.setTitle(object.get("title").getAsString());
				}
				if (object.has("price")) {
					result.setValue(object.get("price").getAsString());
				}
				if (object.has("type")) {
					// A name outside EXTRA_TYPE is read as other.
					try {
						result.setType(EXTRA_TYPE.valueOf(object.get("type").getAsString()));
					} catch (IllegalArgumentException e) {
						result.setType(EXTRA_TYPE.other);
					}
				}				
			}
		}		
		return result;
	}
	
	public EXTRA_TYPE getType() {
		// Never returns null. An unset type, such as one from JSON without a "type" key, is
		// reported as other.
		return this.type != null ? this.type : EXTRA_TYPE.other;
	}

	public void setType(EXTRA_TYPE type) {
		this.type = type;
	}

	/**
	 * Constant names must equal the JSON strings exactly, because valueOf is case-sensitive.
	 * Adding a constant is enough to make its name recognised in deserialize.
	 */
	public enum EXTRA_TYPE {
		other, smoke, conditioner, child_seat, meet_sign, long_length
	}
}
