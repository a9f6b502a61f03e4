/*
 * Parses favourite address records of the form {pk, fields:{title, entrance_no, comment, address}}
 * into FavouriteAddress objects. The nested address goes through a separate AddressParser, and
 * grabAddressData copies its result in. parseCollection resets result to a new list and feeds each
 * "resources" entry to parseObject in collection mode. Both methods share one ok flag.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.Address;
import ru.rentenix.model.FavouriteAddress;

public class FavouriteAddressParser extends Parser {

    @Override
    public void parseObject(JSONObject data, boolean addToCollection) {
        FavouriteAddress favouriteAddress = new FavouriteAddress();
        try {
            if (data.has("pk")) {
                favouriteAddress.setFavouriteId(data.optLong("pk"));
            }

            if (data.has("fields")) {
                JSONObject fields = data.getJSONObject("fields");

                // As in AddressParser, a JSON null comes back as the text "null" and is stored as
                // "". Missing keys also give "".
                favouriteAddress.setFavouriteTitle(!"null".equals(fields.optString("title")) ? fields.optString("title") : "");
                favouriteAddress.setEntrance_no(!"null".equals(fields.optString("entrance_no")) ? fields.optString("entrance_no") : "");
                favouriteAddress.setComment(!"null".equals(fields.optString("comment")) ? fields.optString("comment") : "");

                if (fields.has("address")) {
                    JSONObject addressObject = fields.getJSONObject("address");
                    //Parse the address using AddressParser, which is a Parser itself
                    Parser addressParser = new AddressParser();
                    addressParser.parse(addressObject, false);
                    Address address = (Address) addressParser.getResult();
                    favouriteAddress.grabAddressData(address);
                }

            }
            // Set even when "fields" was absent, so a record with only pk still counts as parsed
            // and is kept.
            setOk(true);
        } catch (Exception e) {
            e.printStackTrace();
            setOk(false);
        }
        // Storing happens outside the try. In collection mode a record that failed halfway is
        // left out.
        if (addToCollection) {
            if (isOk() && result != null && result instanceof List<?>) {
                @SuppressWarnings("unchecked") List<FavouriteAddress> favouriteAddresses = (List<FavouriteAddress>) result;
                favouriteAddresses.add(favouriteAddress);
            }
        } else {
            setResult(favouriteAddress);
        }

    }

    @Override
    public void parseCollection(JSONObject data) {

        result = new ArrayList<FavouriteAddress>();

        if (data != null) {
            if (data.has("resources")) {
                try {
                    JSONArray resources = data.getJSONArray("resources");
                    if (resources != null && resources.length() > 0) {
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject row = resources.getJSONObject(i);
                            parseObject(row, true);
                        }
                    }
                    // Set after the loop, so a record that set ok false along the way does not
                    // show in the final flag. Only a JSONException reading the array or an entry
                    // ends with false.
                    setOk(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setOk(false);
                }
            }
        }

    }

}
