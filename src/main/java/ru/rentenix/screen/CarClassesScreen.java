/*
 * Lets the user choose car classes from the region config and returns the chosen class ids to the
 * caller. The caller's preselected ids arrive in the EXTRA_CLASS integer list and go to
 * CarClassesAdapter together with the region's classes. Leaving by back or by the home item is
 * blocked with an error dialog while no class is selected. Otherwise the selection is returned
 * under EXTRA_CLASS with RESULT_OK.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import ru.rentenix.R;
import ru.rentenix.adapter.CarClassesAdapter;
import ru.rentenix.util.Utils;

/**
 * Экран выбора класс машин
 */
@Deprecated
public class CarClassesScreen extends BaseScreen {
	/** class field name **/
	public static final String EXTRA_CLASS = "class";
	private ListView carClassesTable;
	private CarClassesAdapter mAdapter;

	@Override
	protected void initializeViews() {
		carClassesTable = (ListView) findViewById(R.id.carClassesTable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_classes_layout);
		initializeViews();
		// getIntegerArrayListExtra gives null when the caller passed no list, and the adapter
		// receives that value as is.
		ArrayList<Integer> classesId = getIntent()
				.getIntegerArrayListExtra(EXTRA_CLASS);
		mAdapter = new CarClassesAdapter(api.getRegionConfig().getCarClasses(),
				this, classesId);

		carClassesTable.setAdapter(mAdapter);
	}

	@Override
	protected int getScreenTitle() {
		return R.string.car_class_title;
	}

	@Override
	public void onBackPressed() {
		if (Utils.isEmpty(mAdapter.getSelectedCarClassesId())) {
			showDialog(R.string.error, R.string.select_car_class);
		} else {
			Intent data = new Intent();
			data.putIntegerArrayListExtra(EXTRA_CLASS,
					mAdapter.getSelectedCarClassesId());
			// setResult has to come before super.onBackPressed, which finishes the activity.
			setResult(RESULT_OK, data);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (Utils.isEmpty(mAdapter.getSelectedCarClassesId())) {
				showDialog(R.string.error, R.string.select_car_class);
				// Returning true consumes the home tap, so the screen stays open until a class is
				// chosen.
				return true;
			} else {
				Intent data = new Intent();
				data.putIntegerArrayListExtra(EXTRA_CLASS,
						mAdapter.getSelectedCarClassesId());
				setResult(RESULT_OK, data);
				return super.onMenuItemSelected(featureId, item);
			}
		} else
			return super.onMenuItemSelected(featureId, item);
	}


	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(this.getResources().getString(
				R.string.form_class));
	}
	
	/**
	 * Unlike the bonus screens, the Capptain activity here stops in onStop rather than onPause.
	 */
	protected void onStop() {
		super.onStop();
		stopCapptainActivity(this.getResources().getString(
				R.string.form_class));
	};
}
