package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.RegionConfig;
import ru.rentenix.model.TariffExtra;

/**
 * Due to JSON object is too complicated and has nested tree structure, we are using Gson library here. This library is
 * able to parse complex JSON objects within pojo object, that mean we have to build classes structure same as json
 * object and let the parser to create an instance of JsonObject that contains all data.
 * 
 * @see {@link ru.rentenix.model.RegionConfig}
 */
public class RegionConfigParser extends Parser {
    @Override
    protected void parseCollection(JSONObject object) {
        GsonBuilder builder = new GsonBuilder();
        // The TariffExtra instance acts as its own adapter, so it must implement one of the
        // adapter types that GsonBuilder accepts.
        builder.registerTypeAdapter(TariffExtra.class, new TariffExtra());
        Gson parser = builder.create();
        try {
            // The org.json object is serialised back to a string because Gson reads text, not
            // org.json trees.
            RegionConfig regionConfig = parser.fromJson(object.toString(), RegionConfig.class);
            // A response with an error field counts as a failure: result stays unset and ok stays
            // false.
            if (regionConfig != null && regionConfig.getError() == null) {
                result = regionConfig;
                setOk(true);
            }
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void parseObject(JSONObject object, boolean addToCollection) {
        try {
            result = grabPois(object);
            setOk(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses pois from json object
     *
     * @param config config
     * @return {@code List<Address>}
     */
    private List<Address> grabPois(final JSONObject config) throws JSONException {
        // getJSONArray, getLong and getString throw if the field is missing. Only lat and lon fall
        // back to 0.
        final JSONArray poisArray = config.getJSONArray("pois");
        final List<Address> pois = new ArrayList<Address>();

        for (int i = 0; i < poisArray.length(); i++) {
            final JSONObject obj = poisArray.optJSONObject(i);
            final Address poi = new Address();
            poi.setId(obj.getLong("id"));
            poi.setTitle(obj.getString("title"));
            poi.setAddress(obj.getString("full_address"));
            poi.setLatitude(obj.optDouble("lat", 0));
            poi.setLongitude(obj.optDouble("lon", 0));
            poi.setRegion(obj.getLong("region"));
            // An address_type that is not exactly an AddressType constant name is read as poi.
            try {
                poi.setType(AddressType.valueOf(obj.getString("address_type")));
            } catch (IllegalArgumentException e) {
                poi.setType(AddressType.poi);
            }
            pois.add(poi);
        }

        // The sort is by title. getString guarantees titles are non-null, so compareTo cannot hit
        // null.
        Collections.sort(pois, new Comparator<Address>() {

            @Override
            public int compare(final Address o1, final Address o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        return pois;
    }
}
