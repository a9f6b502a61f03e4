/*
 * Lets the user cancel an order by picking a reason and optionally writing a comment. The order id
 * comes from the "order_id" extra; without one the screen returns RESULT_CANCELED and closes
 * before any view is set up. Reasons come from the global config through RefusalAdapter, and the
 * cancel button is enabled only once a non-empty reason is selected. A tap logs an event and sends
 * api.cancelOrder. On success the order is removed locally and RESULT_OK is returned; on error a
 * dialog is shown and the screen stays open.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.rentenix.R;
import ru.rentenix.adapter.RefusalAdapter;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Order;
import ru.rentenix.server.Response;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.view.ExpandableListView;

public class RefusalScreen extends BaseScreen {
	/**
	 * A value of 0 means no order was passed.
	 */
	protected long				orderId;

	private ExpandableListView	reasonsTable;
	Button						btnRefuse;
	private RefusalAdapter		mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refusal_screen);
		getIntentData();
		if (orderId == 0) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			initializeViews();
		}
	}

	@Override
	protected int getScreenTitle() {
		return R.string.reason_for_refusal;
	}

	@Override
	void initializeViews() {
		reasonsTable = (ExpandableListView) findViewById(R.id.reasonsTable);
		final EditText comments = (EditText) findViewById(R.id.comments);

		btnRefuse = (Button) findViewById(R.id.refuseBtn);
		// The button stays disabled until the adapter reports a non-empty selected reason.
		btnRefuse.setEnabled(false);
		btnRefuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Order order = api.getActiveOrder(orderId);
				if (RentenixApplication.getInstance().isConnectionAvailable()) {
					// If the order is missing or cannot be cancelled, the tap does nothing, with
					// no dialog.
					if ((order != null) && order.isCancellable()) {

						// The event records the selected reason id and whether a comment was
						// typed.
						CapptainTools.sendSessionEvent(CapptainTools.OrderCancel.with(mAdapter.getSelectedResonId(), comments.getText().length() > 0), RefusalScreen.this);

						showProgressDialog(null, getString(R.string.canceling));
						// The comment is trimmed before sending, while the event above only checks
						// whether the raw text is non-empty.
						api.cancelOrder(order.getId(), mAdapter.getSelectedResonId(), comments.getText().toString().trim(), RefusalScreen.this);
					}
				} else {
					showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
				}
			}
		});

		mAdapter = new RefusalAdapter(api.getGlobalConfig().getCanceledByUserReasons(), this);
		mAdapter.setOnSelectionChanged(new RefusalAdapter.OnSelectionChangedListener() {
			@Override
			public void onSelectionChangedListener(String selectedReason) {
				btnRefuse.setEnabled((selectedReason != null) && (!selectedReason.isEmpty()));
			}
		});
		reasonsTable.setAdapter(mAdapter);
	}

	protected void getIntentData() {
		Intent intent = getIntent();
		if ((intent != null) && (intent.hasExtra("order_id"))) {
			// When the extra is absent, orderId keeps its default of 0, which onCreate treats as
			// no order.
			orderId = intent.getLongExtra("order_id", 0);
		}
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		// The order is removed locally only after the server confirms the cancellation.
		api.deleteActiveOrder(orderId);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
		// The screen stays open after an error, so the user can try again.
		showDialog(getString(R.string.error), response.getErrorMessage());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_cancel_order));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_cancel_order));
	}
}
