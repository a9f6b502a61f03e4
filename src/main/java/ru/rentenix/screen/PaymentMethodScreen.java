/*
 * Lists the user's saved credit cards and opens CardPaymentScreen for the tapped card, passing the
 * expected price of the current preorder. Each resume requests a preorder for a clone of the
 * current order and then the card list. onResponseSuccess routes replies by API method and HTTP
 * method. A GET on creditcard/ fills the list, and a POST opens WebViewScreen at the returned
 * redirect URL. The add card button sends that POST.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.AddCreditCard;
import ru.rentenix.model.CreditCard;
import ru.rentenix.model.Passenger;
import ru.rentenix.model.PreorderResponse;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;

public class PaymentMethodScreen extends AbstractPaymentMethod implements android.view.View.OnClickListener, ResponseListener {
	public static final String TAG = PaymentMethodScreen.class.getSimpleName();
	
	private List<CreditCard> paymentMethods;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android needs window features requested before content is set, so this call comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		initializeViews();
	}
	
	@Override
	protected void initializeViews() {
		super.initializeViews();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The card pays the current order's estimated price.
				PreorderResponse preorder = api.getPreorder();
				Intent intent = new Intent(PaymentMethodScreen.this, CardPaymentScreen.class);
				// The position indexes paymentMethods directly because updateListAdapter builds
				// the adapter from that same list.
				intent.putExtra(CardPaymentScreen.CREDIT_CARD_KEY, paymentMethods.get(position));
				// The cost extra is null when no preorder is held.
				intent.putExtra(CardPaymentScreen.COST, preorder != null ? preorder.getExpectedPrice() : null);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		startCapptainActivity(getResources().getString(R.string.form_payment_method));
		
		if (RentenixApplication.getInstance().isConnectionAvailable()) {
			// Without a connection only a dialog is shown instead of the preorder request, but the
			// spinner is still turned on and the card list is still requested.
			api.getPreorder(api.getCurrentOrder().clone(), this);
		} else {
			showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
		}
		// The spinner is cleared when the card list GET succeeds or when any response fails.
		setSupportProgressBarIndeterminateVisibility(true);
		api.getCreditCards(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		stopCapptainActivity(getResources().getString(R.string.form_payment_method));
	}
	
	private void updateListAdapter(boolean isCanBonused) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_card_button:
				// The progress dialog covers the wait for the POST reply, which leads to the
				// redirect below.
				showProgressDialog(0);
				api.addCreditcard(this);
				break;
	
			default:
				super.onClick(v);
				break;
		}
		
	}
	@Override
	public void updateListAdapter() {

		// A null card list leaves the list view with no adapter.
		if (paymentMethods!=null){
		
			adapter = new ArrayAdapter<CreditCard>(this, R.layout.item, paymentMethods);
		} else 
			adapter = null;
		

		list.setAdapter(adapter);
		list.setSelected(true);
	}
	
	protected int getUserBonuses() {
		Passenger passenger = api.getPassenger();
		// Gives 0 bonuses when no passenger is loaded.
		return passenger != null ? passenger.getBonusAmount() : 0;
	}
	
	
	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		if ("rpc/order?payload={\"method\": \"preorder\", \"params\": %s }".equals(response.getApiMethod())) {
			PreorderResponse preorderResponse = (PreorderResponse) response.getData();
			// A preorder reply that carries an error is ignored.
			if (preorderResponse != null && preorderResponse.getError() == null) {
				updateListAdapter(preorderResponse.isCanBonused());
			}
		} else if ("creditcard/".equals(response.getApiMethod())&&(response.getHttpMethodName().equalsIgnoreCase("GET"))) {
			setSupportProgressBarIndeterminateVisibility(false);
			paymentMethods = (List<CreditCard>) response.getData();
			updateListAdapter();
		
		}
		else if ("creditcard/".equals(response.getApiMethod())&&(response.getHttpMethodName().equalsIgnoreCase("POST"))){
			AddCreditCard addCreditCard = (AddCreditCard) response.getData();
			
			// adding a card continues on the payment provider's page
			if (addCreditCard!=null){
				Intent webViewIntent = new Intent(this, WebViewScreen.class);
				webViewIntent.putExtra("url", addCreditCard.getRedirectUrl());
				startActivity(webViewIntent);
			
			}
			if ("creditcard/".equals(response.getApiMethod())) {
			
			}
		}
	}

	
}
