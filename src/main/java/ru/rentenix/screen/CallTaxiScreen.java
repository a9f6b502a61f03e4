/*
 * Confirms the current order before it is sent. It shows the pickup address, time, expected price
 * and chosen options, then lets the user pick a payment method and order for themselves or, after
 * a phone number screen, for someone else. onCreate loads the order from api, starts a preorder
 * request for the price and minimum time, and requests payment methods; the order buttons stay
 * disabled until that list arrives. Payment methods become radio buttons whose positions match the
 * types list, which checkOrder uses to map the checked button back to a type. A successful order
 * response stores the returned order, opens ActiveTripScreen and finishes this screen.
 */
package ru.rentenix.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Order;
import ru.rentenix.model.PaymentMethodsResponse;
import ru.rentenix.model.PaymentTypes;
import ru.rentenix.model.PreorderResponse;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.util.NumberUtils;

/**
 * Экран отображения поездки
 */
public class CallTaxiScreen extends BaseScreen {

	/**
	 * Request code for PhoneScreen; onActivityResult sends the order only when this code comes
	 * back with RESULT_OK.
	 */
	public static final int PHONE_REQUEST_CODE = NumberUtils
			.generateNextRequestCode();
	private Order order;
	private PaymentMethodsResponse paymentMethods;
	private RadioGroup paymentMethodGroup;
	private Button orderForMeBtn;
	private Button orderForFriendBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same order object is later changed in place by checkOrder and the preorder callback
		// before it is sent.
		order = api.getCurrentOrder();

		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.hide();
		setContentView(R.layout.call_taxi_screen);
		// setOrderDetails and updateOptionsView read order and look up views, so they run after
		// both the order load and setContentView.
		setOrderDetails();
		paymentMethodGroup = (RadioGroup) findViewById(R.id.payment_method_group);
		updateOptionsView();
		initializeViews();

		// This is the dialog that sendOrder later makes non-cancelable; while payment methods load
		// it stays cancelable.
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		api.getPaymentMethods(order, this);
		showProgressDialog(R.string.sending);
		progress.setCancelable(true);
		// The buttons wait for the payment methods response, since checkOrder refuses to send
		// without payment types.
		disableButtons();

	}

	private void disableButtons() {
		orderForMeBtn.setEnabled(false);
		orderForFriendBtn.setEnabled(false);
	}

	private void enableButtons() {
		orderForMeBtn.setEnabled(true);
		orderForFriendBtn.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled phone screen sends nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PHONE_REQUEST_CODE)
				sendOrder();
		}
	}

	@Override
	public void onResponseSuccess(Response response) {
		hideProgressDialog();
		// Responses are told apart by their API method template string, which has to match the
		// request's template exactly.
		if (response.getApiMethod().equals("order/%s/")) {
			Order order = (Order) response.getData();
			OrderScreen.getMobileAppTracker(this).trackAction("825761932");
			// The server's order replaces the current one before ActiveTripScreen opens, and
			// finish takes this screen off the back stack.
			api.setCurrentOrder(order);
			Intent intent = new Intent(this, ActiveTripScreen.class);
			intent.putExtra("order_id", order.getId());
			startActivity(intent);
			finish();
		} else if (response.getApiMethod().equals("rpc/order?payload={\"method\": \"payment_types\", \"params\": %s }")) {
			addPaymentMethods((PaymentMethodsResponse) response.getData());
			// The buttons are enabled even when the list is empty; checkOrder still blocks sending
			// then.
			enableButtons();
		}
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
		// Only a failed order re-enables the buttons. After a failed payment-method request they
		// stay disabled, leaving only cancel.
		if (response.getApiMethod().equals("order/%s/")) {
			enableButtons();
		}
		showDialog(null, response.getErrorMessage());
	}

	private void updateOptionsView() {
		if (order.isNoSmoke()) {
			ImageView noSmoke = (ImageView) findViewById(R.id.no_smoke_icon);
			noSmoke.setVisibility(View.VISIBLE);
		}
		if (order.isChildSeat()) {
			ImageView childIcon = (ImageView) findViewById(R.id.child_icon);
			childIcon.setVisibility(View.VISIBLE);
		}
		if (order.isLongLength()) {
			ImageView bagIcon = (ImageView) findViewById(R.id.bag_icon);
			bagIcon.setVisibility(View.VISIBLE);
		}
		if (order.isConditioner()) {
			ImageView conditionIcon = (ImageView) findViewById(R.id.condition_icon);
			conditionIcon.setVisibility(View.VISIBLE);
		}
		if (order.isMeetSign()) {
			ImageView signIcon = (ImageView) findViewById(R.id.sign_icon);
			signIcon.setVisibility(View.VISIBLE);
		}

	}

	@Override
	void initializeViews() {

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.orderForMeBtn:
					// Without a connection an alert is shown and nothing is sent.
					if (RentenixApplication.getInstance().isConnectionAvailable())
						sendOrder();
					else
						new AlertDialog.Builder(CallTaxiScreen.this)
								.setMessage(
										getString(R.string.no_interner_connection_descr))
								.setTitle(
										getString(R.string.no_interner_connection_title))
								.setPositiveButton(getString(R.string.ok), null)
								.show();
					break;
				case R.id.orderForFriendBtn:
					if (RentenixApplication.getInstance().isConnectionAvailable()) {
						Intent intent = new Intent(CallTaxiScreen.this,
								PhoneScreen.class);
						startActivityForResult(intent, PHONE_REQUEST_CODE);
					} else
						new AlertDialog.Builder(CallTaxiScreen.this)
								.setMessage(
										getString(R.string.no_interner_connection_descr))
								.setTitle(
										getString(R.string.no_interner_connection_title))
								.setPositiveButton(getString(R.string.ok), null)
								.show();
					break;
				case R.id.cancel:
					finish();
					break;
				}

			}
		};

		Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(clickListener);
		orderForMeBtn = (Button) findViewById(R.id.orderForMeBtn);
		orderForMeBtn.setOnClickListener(clickListener);
		orderForFriendBtn = (Button) findViewById(R.id.orderForFriendBtn);
		orderForFriendBtn.setOnClickListener(clickListener);
	}

	private void sendOrderToCapptain(Order order) {
		if (order != null)
			CapptainTools.sendSessionEvent(
					CapptainTools.OrderEvent.with(order), this);
	}

	private void sendOrder() {
		if (checkOrder()) {
			progress.setCancelable(false);
			disableButtons();
			api.sendOrder(order, this);
			sendOrderToCapptain(order);
			showProgressDialog(R.string.sending);
		}
	}

	private boolean checkOrder() {
		// With no payment types the order is never sent, whatever is checked.
		if (paymentMethods == null || paymentMethods.types == null
				|| paymentMethods.types.size() == 0) {
			return false;
		} else {
			boolean result = false;
			int selectedId = paymentMethodGroup.getCheckedRadioButtonId();
			// no payment type selected yet
			if (selectedId != 0 && selectedId != View.NO_ID) {
				result = true;
				RadioButton selectedRb = (RadioButton) findViewById(selectedId);
				// The child index matches the types index while the group holds only the added
				// buttons, because addPaymentMethods drops any type whose button failed. For
				// example, with two types and the second button checked, selection is 1 and
				// types.get(1) decides clearing.
				int selection = paymentMethodGroup.indexOfChild(selectedRb);
				PaymentTypes paymentMethod = paymentMethods.types.get(selection);
				// Only the type string "bonuses" sets clearing; any other type clears it.
				if (paymentMethod.type.equals("bonuses")) {
					order.setClearing(true);
				} else {
					order.setClearing(false);
				}
			}
			// The time is raised to the API minimum even when nothing is selected; for example,
			// when 100 with minimum 150 becomes 150. Sending still needs result to be true.
			if (order.getWhen() < api.getMinOrderTime()) {
				order.setWhen(api.getMinOrderTime());
			}
			return result;
		}
	}

	private void setOrderDetails() {

		TextView where = (TextView) findViewById(R.id.where);
		where.setText(getString(R.string.to)
				+ order.getFrom_address().getNiceAddress());

		TextView when = (TextView) findViewById(R.id.when);
		when.setText(order.getTimeString(order.getWhen()));

		final TextView tariff = (TextView) findViewById(R.id.tariff);
		// On error the tariff text and the time stay as they are.
		api.getPreorder(order, new ResponseListener() {
			@Override
			public void onResponseSuccess(Response response) {
				PreorderResponse preorder = (PreorderResponse) response
						.getData();
				tariff.setText(preorder.getExpectedPrice());
				// The time is only moved later, never earlier: when 1000 with minimal 1200 becomes
				// 1200, while 1500 stays 1500.
				if(preorder.getMinimalOrderTime() > order.getWhen()){
					order.setWhen(preorder.getMinimalOrderTime());
				}	

			}

			@Override
			public void onResponseError(Response response) {
			}
		});

	}

	private void addPaymentMethods(PaymentMethodsResponse paymentMethods) {
		this.paymentMethods = paymentMethods;

		if (this.paymentMethods.types != null) {
			// After a removal the later items shift down, so i is decremented to revisit the item
			// that moved into slot i.
			for (int i = 0; i < this.paymentMethods.types.size(); i++) {
				PaymentTypes paymentMethod = this.paymentMethods.types.get(i);
				try {
					// The type equal to defaultType is checked; if several match, each check call
					// moves the selection to the newest one.
					addPaymentItem(paymentMethod, paymentMethod.type
							.equals(this.paymentMethods.defaultType));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// No button for an unknown type: it leaves the list too, so the buttons keep
					// lining up with types.
					this.paymentMethods.types.remove(i--);
				}

			}
		}
	}

	private void addPaymentItem(PaymentTypes paymentMethod, boolean isChecked)
			throws IllegalArgumentException {
		RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(
				R.layout.radio_button_item, null);
		StringBuilder builder = new StringBuilder();
		if (paymentMethod.title != null)
			builder.append(paymentMethod.title);
		if (paymentMethod.subTitle != null)
			builder.append(" ").append(paymentMethod.subTitle);
		radioButton.setText(builder);

		// TYPES.valueOf throws IllegalArgumentException for a type string with no matching
		// constant. That happens before addView, so addPaymentMethods can drop the type without a
		// button left behind.
		radioButton.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(
						PaymentTypes.TYPES.valueOf(paymentMethod.type).getDrawableId()),
				null, null);

		int size = (int) (getResources()
				.getDimension(R.dimen.radio_button_size));
		// The button is added as a square, with radio_button_size as both width and height.
		paymentMethodGroup.addView(radioButton, size, size);
		if (isChecked)
			paymentMethodGroup.check(radioButton.getId());
	}

}
