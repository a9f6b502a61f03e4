/*
 * Lists airport or railway addresses from the region config, chosen by the type string extra. A
 * tap puts the chosen address into addressForEdit and opens EditAddressScreen, and a RESULT_OK
 * from the editor is passed back before this screen closes. type is read inside getScreenTitle
 * through getIntentData, so the list built in onCreate depends on that call having run first.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.PoiAdapter;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;

public class PoisScreen extends BaseScreen implements AdapterView.OnItemClickListener {
    protected ListView list;
    protected AddressType type;
    protected List<Address> pois;
    protected PoiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pois_screen);
        // Any type other than airport or railway leaves pois unset, and the adapter receives
        // whatever pois holds.
        if (AddressType.airport.equals(type)) {
            pois = api.getRegionConfig().getPois().getAirportAddresses();
        } else if (AddressType.railway.equals(type)) {
            pois = api.getRegionConfig().getPois().getRailwaysAddresses();
        }
        adapter = new PoiAdapter(this, pois);
        initializeViews();
    }

	@Override
	protected int getScreenTitle() {
        getIntentData();
		return getTitleByType(type);
	}

    protected void getIntentData() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("type")) {
            // valueOf throws for a string that names no AddressType constant; without the extra,
            // type keeps its previous value.
            type = AddressType.valueOf(intent.getStringExtra("type"));
        }
    }

    @Override
    protected void initializeViews() {
        list = (ListView)findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
    }

    protected int getTitleByType(AddressType type) {
        // The generic places title stays unless type is airport or railway.
        int res = R.string.places;
        switch (type) {
            case airport:
                res = R.string.airports;
                break;
            case railway:
                res = R.string.railways;
        }
        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes pois directly, the same list handed to the adapter.
        Address poi = pois.get(position);
        addressForEdit.setAddress(poi);
        Intent intent = new Intent(this, EditAddressScreen.class);
        startActivityForResult(intent, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed edit closes this list; any other result returns the user to it.
        if (requestCode == OrderScreen.SELECT_WAYPOINT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Передаём в кэппинг ресурс, который покрывает экран
        startCapptainActivity(this.getResources().getString(R.string.form_list_categories));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(this.getResources().getString(R.string.form_list_categories));

    }
}
