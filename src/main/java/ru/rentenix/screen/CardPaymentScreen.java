/*
 * Lets the user pay with or block a saved credit card after typing its CVV. The card comes from
 * the launching intent under CREDIT_CARD_KEY and the cost text under COST. The views are filled
 * only when a card is present. Both buttons first check that at least three CVV characters were
 * typed, then show the sending dialog and call api with this activity as listener. Errors show a
 * dialog with the server's message.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.rentenix.R;
import ru.rentenix.model.CreditCard;
import ru.rentenix.server.Response;

public class CardPaymentScreen extends BaseScreen implements View.OnClickListener {
	public static final String CREDIT_CARD_KEY = "CREDIT_CARD_KEY";
	public static final String COST = "COST";
	private CreditCard currentCard;
	private TextView costTextView;
	private ImageView cardIcon;
	private TextView cardTitle;
	private EditText cardCVV;

	@Override
	public void onCreate(Bundle savedBundleState) {
		super.onCreate(savedBundleState);

		setContentView(R.layout.card_payment_layout);

		// getExtras() must not be null here, so the launching intent has to carry extras.
		currentCard = (CreditCard) getIntent().getExtras().get(CREDIT_CARD_KEY);

		initializeViews();

		// Without a card the cost and title keep their layout text.
		if (currentCard != null) {
			fillData();
		}
	}

	private void fillData() {
		costTextView.setText(getIntent().getExtras().getString(COST));
		cardTitle.setText(currentCard.getTitle());
	}

	@Override
	public void initializeViews() {
		costTextView = (TextView) findViewById(R.id.cost);
		cardIcon = (ImageView) findViewById(R.id.card_icon);
		cardTitle = (TextView) findViewById(R.id.card_title);
		cardCVV = (EditText) findViewById(R.id.card_cvv);
		findViewById(R.id.blok_card_btn).setOnClickListener(this);
		findViewById(R.id.pay_button).setOnClickListener(this);
	}

	@Override
	protected int getScreenTitle() {
		return R.string.card_payment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.blok_card_btn:
			if (isCardValid()) {
				showProgressDialog(R.string.sending);
				api.blockCreditcard(currentCard, this);
			}
			break;
		case R.id.pay_button:
			if (isCardValid()) {
				showProgressDialog(R.string.sending);
				// The cost text (for example "from 350 ₽") carries the amount in its digits.
				String amount = costTextView.getText().toString().replaceAll("\\D", "");
				api.payByCard(currentCard, cardCVV.getText().toString(), amount.length() > 0 ? Integer.parseInt(amount) : 0, this);
			}
			break;
		}
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
		showDialog(getString(R.string.error), response.getErrorMessage());
	}

	private boolean isCardValid() {
		boolean result = false;
		// Only the length is checked, so any three or more characters pass. The dialog's button
		// just dismisses it, and the click handler does nothing further.
		if (cardCVV.getText() == null || cardCVV.getText().length() < 3) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.wrong_cvv))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			result = true;
		}
		return result;
	}
}
