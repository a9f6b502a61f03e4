/*
 * Lets the user type a promo code and send it with api.sendPromocode, showing a progress dialog
 * until a reply arrives. The send button is enabled only when the text is non-empty and does not
 * start with a space; both the text watcher and onResume apply that rule. A successful reply with
 * a PromocodeResponse shows the charged bonuses in a dialog whose button closes the screen. An
 * error reply either marks the code as incorrect and clears it, or shows the server's message.
 */
package ru.rentenix.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.PromocodeResponse;
import ru.rentenix.server.Response;

public class PromocodeScreen extends BaseScreen implements View.OnClickListener {
	protected EditText	promoCode;
	protected Button	getPointsBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promocode_screen);
		initializeViews();
	}

	@Override
	protected int getScreenTitle() {
		return R.string.promocode;
	}

	@Override
	protected void initializeViews() {
		getPointsBtn = (Button) findViewById(R.id.getPointsBtn);
		getPointsBtn.setOnClickListener(this);

		promoCode = (EditText) findViewById(R.id.promoCode);
		promoCode.addTextChangedListener(promoCodeWatcher);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_promo_code));
		// The watcher reacts only to text changes, so the button state for the text already
		// present is set here.
		updateSendCodeBtn();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_promo_code));
	}

	private TextWatcher	promoCodeWatcher		= new TextWatcher() {
													@Override
													public void onTextChanged(CharSequence s, int start, int before, int count) {
														// This is the same rule as updateSendCodeBtn. For
														// example, "abc" and "abc " enable the button, while
														// "" and " abc" disable it.
														getPointsBtn.setEnabled(promoCode.length() > 0 && promoCode.getText().toString().charAt(0) != ' ');
													}

													@Override
													public void beforeTextChanged(CharSequence s, int start, int count, int after) {
													}

													@Override
													public void afterTextChanged(Editable s) {
													}
												};

	protected void updateSendCodeBtn() {
		boolean enabled = false;
		if (promoCode.getText() != null && promoCode.getText().length() > 0 && promoCode.getText().toString().charAt(0) != ' ') {
			enabled = true;
		}
		getPointsBtn.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.getPointsBtn:
				// Only emptiness is checked here; a code with a leading space cannot reach this
				// point because the button is disabled.
				if (promoCode.getText() != null && promoCode.getText().toString().length() > 0) {
					if (RentenixApplication.getInstance().isConnectionAvailable()) {
						String promocode = promoCode.getText().toString();
						api.sendPromocode(promocode, this);
						// Both onResponseSuccess and onResponseError hide this dialog.
						showProgressDialog(R.string.bonus_promo_processing);
					} else {
						showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
					}
				}
				break;
		}
	}

	@Override
	public void onResponseSuccess(Response response) {
		hideProgressDialog();
		if (response.getApiMethod().equals("promocode/")) {
			Object data = response.getData();
			// Data of any other type, or null data, only hides the progress dialog and leaves the
			// screen open.
			if (data != null && data instanceof PromocodeResponse) {
				PromocodeResponse promocodeResponse = (PromocodeResponse) data;
				hideSoftKeyboard(getWindow().getDecorView().getWindowToken());
				// The bonuses_charged text is formatted with the charged amount. Tapping the
				// dialog's button closes this screen.
				showDialog("", String.format(getResources().getString(R.string.bonuses_charged), promocodeResponse.getBonusesCharge()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			
		}
	}

	@Override
	public void onResponseError(Response response) {
		hideProgressDialog();
		// A non-OK status is shown as an incorrect code and clears the field. An OK status that
		// still arrives here shows the server's message, and only while the screen is active.
		if (response.getStatusCode() != Response.OK) {
			showDialog(null, getString(R.string.bonus_promo_incorrect));
			promoCode.setText(null);
		} else {
			if (isActive()) {
				showDialog(getString(R.string.error), response.getErrorMessage());
			}
		}
	}
}
