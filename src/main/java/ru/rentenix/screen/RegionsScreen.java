/*
 * Shows the region list from the Api's global config and, on a tap, asks the server to switch to
 * that region. The tap calls api.setRegionId with this screen as listener and shows a progress
 * dialog. onResponseSuccess records the update time and closes the screen. onResponseError shows
 * the server message only while the screen is still active.
 */
package ru.rentenix.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;

public class RegionsScreen extends BaseScreen implements AdapterView.OnItemClickListener, ResponseListener {
	
	protected ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regions_screen);
		initializeViews();

        // ArrayAdapter fills each row of the region_view layout with the region's toString text.
        ArrayAdapter<RentenixRegion> adapter = new ArrayAdapter<RentenixRegion>(this,
        		R.layout.region_view, api.getGlobalConfig().getRegionList());
        listView.setAdapter(adapter);
	}
	
	@Override
	protected int getScreenTitle() {
		return R.string.region;
	}

	@Override
	protected void initializeViews() {
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no connection only a dialog is shown and no request is sent.
		if (!RentenixApplication.getInstance().isConnectionAvailable()) {
    		showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
    	} else {
    		RentenixRegion region = (RentenixRegion)parent.getItemAtPosition(position);
            api.setRegionId(region.getId(), this);
            ((ArrayAdapter<?>)parent.getAdapter()).notifyDataSetChanged();
            showProgressDialog("", getResources().getString(R.string.choosing_region));
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_choice_region));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_choice_region));
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		
		// Stores the moment of the last region update in preferences before the screen closes.
		prefs.setLastRegionUpdate(System.currentTimeMillis());
        finish();
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
    	// An error that arrives after the screen has gone inactive shows no dialog.
    	if (isActive()) {
    		showDialog(getString(R.string.error), response.getErrorMessage());
    	}
	}

}
