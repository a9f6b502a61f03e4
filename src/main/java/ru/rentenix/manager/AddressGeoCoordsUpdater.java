/*
 * Fills in coordinates for addresses that have no server id (id 0) by geocoding their nice address
 * through Api. setInitialAddresses must come before update, which walks the list. A result already
 * cached in completed is copied at once; otherwise one request per distinct nice address is sent
 * and tracked in inProgress. Each successful response caches its coordinates and writes them into
 * the first matching address of the list.
 */
package ru.rentenix.manager;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.rentenix.bean.params.GeoSearchParams;
import ru.rentenix.model.Address;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;

public class AddressGeoCoordsUpdater {

    /**
     * The caller's list itself, not a copy; coordinates are written into its elements.
     */
    private List<Address> initialAddresses;
    /**
     * Nice addresses with a request outstanding, so repeated update calls send no duplicates;
     * entries leave on success or error, letting a failed lookup be retried by the next update.
     */
    private HashSet<String> inProgress = new HashSet<>();
    /**
     * Never cleared, so later update calls fill matching addresses without a new request.
     */
    private HashMap<String, LatLng> completed = new HashMap<>();

    public void setInitialAddresses(List<Address> initialAddresses) {
        this.initialAddresses = initialAddresses;
    }

    public void update() {
        for (Address addr : initialAddresses) {
            if (addr != null && addr.getId() == 0L) {
                final String niceAddr = addr.getNiceAddress();
                boolean isInCompleted = false;
                for (String inCompletedNice : completed.keySet()) {
                    if (equalsNiceAddresses(inCompletedNice, niceAddr)) {
                        LatLng newCoords = completed.get(inCompletedNice);
                        addr.setLatitude(newCoords.latitude);
                        addr.setLongitude(newCoords.longitude);
                        isInCompleted = true;
                        break;
                    }
                }
                if (!isInCompleted) {
                    boolean isInProgress = false;
                    for (String inProgressNice : inProgress) {
                        if (equalsNiceAddresses(inProgressNice, niceAddr)) {
                            isInProgress = true;
                            break;
                        }
                    }
                    if (!isInProgress) {
                        inProgress.add(niceAddr);
                        Api.getInstance().getGeocodeByAddress(GeoSearchParams.from(addr), new GeocodeByAddressResponseListener(niceAddr));
                    }
                }
            }
        }
    }

    private class GeocodeByAddressResponseListener implements ResponseListener {

        private String mNiceAddress;

        public GeocodeByAddressResponseListener(String niceAddress) {
            mNiceAddress = niceAddress;
        }

        @Override
        public void onResponseSuccess(Response response) {
            ru.rentenix.bean.server.main.Address address = (ru.rentenix.bean.server.main.Address) response.getData();
            inProgress.remove(mNiceAddress);
            if (address != null) {
                LatLng coords = new LatLng(address.getLat(), address.getLon());
                completed.put(mNiceAddress, coords);
                // Only the first match is updated before returning. Example: of two id-0 entries
                // with the same nice address, one gets coordinates now and the other on the next
                // update, from completed.
                for (Address addr : initialAddresses) {
                    if (addr != null && addr.getId() == 0L) {
                        final String curNice = addr.getNiceAddress();
                        if (equalsNiceAddresses(mNiceAddress, curNice)) {
                            addr.setLatitude(coords.latitude);
                            addr.setLongitude(coords.longitude);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onResponseError(Response response) {
            inProgress.remove(mNiceAddress);
        }
    }

    /**
     * A null on either side never matches.
     */
    private boolean equalsNiceAddresses(String nice1, String nice2) {
        return nice1 != null && nice2 != null
                ? nice1.equals(nice2)
                : false;
    }

}
