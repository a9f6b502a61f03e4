/*
 * Builds the parameter object for a geographic search from an Address. The from method copies the
 * address parts into a MinimumAddress, wraps it with the region in the nested Params holder, and
 * attaches that holder to a new instance whose method is fixed.
 */
package ru.rentenix.bean.params;

import ru.rentenix.bean.server.other.MinimumAddress;
import ru.rentenix.model.Address;

public class GeoSearchParams {

    private Params params;
    /**
     * No setter exists, so every instance reports the method "search".
     */
    private String method = "search";

    /**
     * Field mapping: housing goes to houseKorp, house goes to houseNo and building goes to
     * houseStr. A null address throws NullPointerException on the first getter.
     */
    public static GeoSearchParams from(Address address) {
        GeoSearchParams result = new GeoSearchParams();
        MinimumAddress minAddress = new MinimumAddress();
        minAddress.setCity(address.getCity());
        minAddress.setHouseKorp(address.getHousing());
        minAddress.setHouseNo(address.getHouse());
        minAddress.setHouseStr(address.getBuilding());
        minAddress.setStreet(address.getStreet());
        Params params = new Params();
        // The region from the Address is cast to int to fit the Params field.
        params.setRegion((int) address.getRegion());
        params.setAddress(minAddress);
        result.setParams(params);
        return result;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public static class Params {

        private MinimumAddress address;
        private int region;

        public int getRegion() {
            return region;
        }

        public void setRegion(int region) {
            this.region = region;
        }

        public MinimumAddress getAddress() {
            return address;
        }

        public void setAddress(MinimumAddress address) {
            this.address = address;
        }
    }

}
