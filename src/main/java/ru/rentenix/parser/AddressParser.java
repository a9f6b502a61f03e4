/*
 * Turns one server record of the form {pk, fields:{...}} into an Address. parseAddress holds all
 * the field mapping and is static, so it can run without a parser instance. parseObject wraps it
 * and either sets the result or appends to a list already held in result. When the record lacks pk
 * or fields nothing is stored and the ok flag keeps its earlier value.
 */
package ru.rentenix.parser;

import java.util.List;

import org.json.JSONObject;

import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;

public class AddressParser extends Parser {

    @Override
    protected void parseCollection(JSONObject data) {

    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {
        Address address = parseAddress(data);

        if (address != null) {
            setOk(true);
            if (addToCollection) {
                // Collection mode appends only when result already holds a List, and this class's
                // parseCollection never creates one.
                if (result != null && result instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<Address> addresses = (List<Address>) result;
                    addresses.add(address);
                }
            } else {
                setResult(address);
            }
        }
    }

    /**
     * Returns null unless both "pk" and "fields" exist; otherwise every field is set, with a
     * default for anything missing.
     */
    public static Address parseAddress(JSONObject data) {
        Address address = null;

        if (data.has("fields") && data.has("pk")) {
            address = new Address();
            address.setId(data.optLong("pk"));

            JSONObject fields = data.optJSONObject("fields");

            //Updating all entries one by one
            address.setTitle(!"null".equals(fields.optString("title")) ? fields.optString("title") : "");
            address.setRegion(fields.optLong("region"));
            // A JSON null read with optString comes back as the text "null", which each string
            // field maps to "". A missing key already yields "", so "house_no": null gives an
            // empty house rather than "null".
            address.setHouseTitle(!"null".equals(fields.optString("house")) ? fields.optString("house") : "");
            address.setHouse(!"null".equals(fields.optString("house_no")) ? fields.optString("house_no") : "");
            address.setHousing(!"null".equals(fields.optString("house_korp")) ? fields.optString("house_korp") : "");
            address.setBuilding(!"null".equals(fields.optString("house_str")) ? fields.optString("house_str") : "");
            // A missing or non-numeric lat or lon becomes 0.0, which reads the same as a real
            // zero.
            address.setLatitude(fields.optDouble("lat", 0));
            address.setLongitude(fields.optDouble("lon", 0));
            address.setStreet(!"null".equals(fields.optString("street")) ? fields.optString("street") : "");
            address.setStreetType(!"null".equals(fields.optString("street_type")) ? fields.optString("street_type") : "");
            address.setCity(!"null".equals(fields.optString("city")) ? fields.optString("city") : "");
            address.setCityType(!"null".equals(fields.optString("city_type")) ? fields.optString("city_type") : "");
            // A missing address_type, or one that is not exactly an enum constant name, is read as
            // the generic poi type.
            try {
                address.setType(AddressType.valueOf(fields.optString("address_type")));
            } catch (IllegalArgumentException e) {
                address.setType(AddressType.poi);
            }
            address.setAddress(!"null".equals(fields.optString("full_address")) ? fields.optString("full_address") : "");
            address.setNiceAddress(!"null".equals(fields.optString("nice_address")) ? fields.optString("nice_address") : "");
            // out_of_city defaults to false when missing, and distance to 0 like the coordinates.
            address.setOutOfCity(fields.optBoolean("out_of_city"));
            address.setDistance(fields.optDouble("distance", 0));
        }

        return address;
    }
}
