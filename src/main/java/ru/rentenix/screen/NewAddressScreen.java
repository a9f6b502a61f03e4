package ru.rentenix.screen;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.AddressAdapter;
import ru.rentenix.adapter.DropDownAdapter;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.Pois;
import ru.rentenix.model.RecentAddresses;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;

/**
 * Picks one route point, the one AddressContainer.getInstance() describes. The address comes from
 * the suggestions for the typed text or from the list below it; EditAddressScreen, PoisScreen or
 * PointOnMapScreen confirm it, and their RESULT_OK closes this screen with RESULT_OK as well.
 */
public class NewAddressScreen extends BaseScreen implements AdapterView.OnItemClickListener {

    protected AutoCompleteTextView addressText;
    protected ListView list;
    protected DropDownAdapter suggestAdapter;
    protected AddressAdapter adapter;

    // Set once the address of the current location is in the list.
    private boolean isMyLocationShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_address_screen);
        initializeViews();
        fillList();

        // EditAddressScreen hands over the street being edited, which starts the suggestions.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("street")) {
            addressText.setText(intent.getStringExtra("street"));
            addressText.setSelection(addressText.getText().length());
        }

        Location location = api.getLocation();
        if (location != null) {
            requestMyLocation(location);
        } else if (canUpdateLocation()) {
            updateFineLocation();
        }
    }

    @Override
    protected int getScreenTitle() {
        int pos = addressContainer.getPosition();
        int size = addressContainer.getSize();
        // Same titles as EditAddressScreen: the first point is "from", the last is "to".
        return (pos == 0) ? R.string.from_address : (pos == size - 1) ? R.string.to_address : R.string.address;
    }

    @Override
    protected void initializeViews() {
        addressText = (AutoCompleteTextView) findViewById(R.id.addressText);
        suggestAdapter = new DropDownAdapter(this, R.layout.drop_down_list_item, new ArrayList<Address>());
        addressText.setAdapter(suggestAdapter);
        addressText.setThreshold(1);
        addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Choosing a suggestion puts its title into the field, which asks for nothing.
                if (!addressText.isPerformingCompletion()) {
                    requestSuggests(s.toString().trim());
                }
            }
        });
        addressText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseAddress(suggestAdapter.getItem(position));
            }
        });

        adapter = new AddressAdapter(this);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    /**
     * Rows in the order of AddressAdapter.ItemType: the point's current address, the current
     * location, the map, favourites, airports and railway stations, then recent addresses.
     */
    protected void fillList() {
        adapter.clearItems();
        Address current = addressContainer.getInitialAddress();
        if (current != null) {
            adapter.addItem(new AddressAdapter.Item(AddressAdapter.ItemType.CURRENT_ADDRESS, current));
        }
        // The current location row goes under this header once it is known (addMyLocation).
        adapter.addItem(new AddressAdapter.Item(getString(R.string.your_location)));
        adapter.addItem(new AddressAdapter.Item(AddressAdapter.ItemType.ON_MAP));

        List<FavouriteAddress> favourites = api.getFavouriteAddresses();
        if (favourites != null && !favourites.isEmpty()) {
            adapter.addItem(new AddressAdapter.Item(getString(R.string.my_addresses)));
            for (FavouriteAddress favourite : favourites) {
                adapter.addItem(new AddressAdapter.Item(AddressAdapter.ItemType.FAVOURITE, favourite));
            }
        }

        Pois pois = api.getRegionConfig() != null ? api.getRegionConfig().getPois() : null;
        if (pois != null && (!pois.getAirportAddresses().isEmpty() || !pois.getRailwaysAddresses().isEmpty())) {
            adapter.addItem(new AddressAdapter.Item(getString(R.string.places)));
            if (!pois.getAirportAddresses().isEmpty()) {
                adapter.addItem(new AddressAdapter.Item(AddressAdapter.ItemType.AIRPORT));
            }
            if (!pois.getRailwaysAddresses().isEmpty()) {
                adapter.addItem(new AddressAdapter.Item(AddressAdapter.ItemType.RAILWAY));
            }
        }

        RecentAddresses recent = api.getRecentAddresses();
        if (recent != null && recent.getAddresses() != null && !recent.getAddresses().isEmpty()) {
            adapter.addItem(new AddressAdapter.Item(getString(R.string.recent_addresses)));
            List<Address> recentAddresses = recent.getAddresses();
            // The adapter keeps the count, the screen trims the list to it.
            for (int i = 0; i < recentAddresses.size() && i < adapter.getRecentsCount(); i++) {
                adapter.addItem(new AddressAdapter.Item(AddressAdapter.ItemType.RECENT, recentAddresses.get(i)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Typing nothing offers nothing; any other text asks the server for the region's matches.
     */
    protected void requestSuggests(final String text) {
        if (text.length() == 0) {
            suggestAdapter.setAddresses(null);
            suggestAdapter.notifyDataSetChanged();
            addressText.dismissDropDown();
            return;
        }
        api.getSuggests(text, api.getRegionId(), new ResponseListener() {
            @Override
            public void onResponseSuccess(Response response) {
                // An answer for text the user has changed since is dropped.
                if (!text.equals(addressText.getText().toString().trim())) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<Address> addresses = (List<Address>) response.getData();
                suggestAdapter.setAddresses(addresses);
                suggestAdapter.notifyDataSetChanged();
                if (addresses != null && !addresses.isEmpty() && !isFinishing() && addressText.hasFocus()) {
                    addressText.showDropDown();
                }
            }

            @Override
            public void onResponseError(Response response) {
            }
        });
    }

    protected void requestMyLocation(Location location) {
        api.getGeocode(location.getLatitude(), location.getLongitude(), new ResponseListener() {
            @Override
            public void onResponseSuccess(Response response) {
                @SuppressWarnings("unchecked")
                List<Address> addresses = (List<Address>) response.getData();
                if (!isMyLocationShown && addresses != null && !addresses.isEmpty()) {
                    isMyLocationShown = true;
                    adapter.addMyLocation(new AddressAdapter.Item(AddressAdapter.ItemType.MY_LOCATION, addresses.get(0)));
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onResponseError(Response response) {
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // One fix is enough for the list, and no region is offered from this screen.
        api.setLocation(location);
        cancelLocationUpdates();
        if (!isMyLocationShown) {
            requestMyLocation(location);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AddressAdapter.Item item = adapter.getItem(position);
        Intent intent;
        switch (item.type) {
            case CURRENT_ADDRESS:
                // The point keeps its pickup details (entrance, comment, meet sign) from the order.
                fillAddressForEdit();
                startActivityForResult(new Intent(this, EditAddressScreen.class), OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
                break;
            case MY_LOCATION:
            case FAVOURITE:
            case RECENT:
                chooseAddress(item.address);
                break;
            case ON_MAP:
                // The map screen puts the address it finds into addressForEdit.
                fillAddressForEdit(null);
                startActivityForResult(new Intent(this, PointOnMapScreen.class), OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
                break;
            case AIRPORT:
            case RAILWAY:
                fillAddressForEdit(null);
                intent = new Intent(this, PoisScreen.class);
                intent.putExtra("type", (item.type == AddressAdapter.ItemType.AIRPORT ? AddressType.airport : AddressType.railway).name());
                startActivityForResult(intent, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * A new address for the point is completed and confirmed in EditAddressScreen.
     */
    protected void chooseAddress(Address address) {
        if (address != null) {
            hideSoftKeyboard(addressText);
            fillAddressForEdit(address);
            startActivityForResult(new Intent(this, EditAddressScreen.class), OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed point closes the picker; a cancelled one returns to it.
        if (requestCode == OrderScreen.SELECT_WAYPOINT_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCapptainActivity(getResources().getString(R.string.form_choice_address));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_choice_address));
        cancelLocationUpdates();
    }
}
