/*
 * Collects a contact phone number for the current order. The field starts with the +7( prefix and
 * is reformatted by PhoneUtils.formatPhone after every edit. The order button checks the number
 * and stores its cleaned form in the current order, then finishes with RESULT_OK. If the user is
 * not registered, EditProfileScreen is started during onCreate.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.rentenix.R;
import ru.rentenix.model.Order;
import ru.rentenix.util.PhoneUtils;
import ru.rentenix.util.Utils;

public class PhoneScreen extends BaseScreen implements View.OnClickListener {

	protected EditText phone;
	protected Button orderBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_screen);
		initializeViews();
        
        	if (!api.isRegistered()) {
        		Intent intent = new Intent(this, EditProfileScreen.class);
    			startActivity(intent);
        	}
	}
	
	@Override
	protected int getScreenTitle() {
		return R.string.another_phone;
	}
	
	@Override
	protected void initializeViews() {
		phone = (EditText) findViewById(R.id.phone);
		// The watcher is attached before the prefix is set, so the prefix also passes through the
		// formatter.
		phone.addTextChangedListener(phoneWatcher);
		phone.setText("+7(");
		orderBtn = (Button) findViewById(R.id.orderBtn);
		orderBtn.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.orderBtn:
				hideSoftKeyboard(phone);
				orderTaxi();
				break;

			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		startCapptainActivity(getResources().getString(R.string.form_edit_phone));
		
		showKeyboard(phone);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		stopCapptainActivity(getResources().getString(R.string.form_edit_phone));
	}
	
	protected void orderTaxi() {
		// An invalid number shows an error dialog and leaves the screen open with the order
		// unchanged.
		if (Utils.isPhoneValid(phone.getText().toString())) {
			final String tel = PhoneUtils.cleanPhone(phone.getText().toString());
			Order order = api.getCurrentOrder();
			order.setContact_phone(tel);
			setResult(RESULT_OK);
			finish();
		} else {
			showDialog(R.string.error, R.string.phone_format_descr);
		}
	}
	
	TextWatcher phoneWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// reformat the typed number and keep the cursor at the end
			String text = s.toString();
			String tel = PhoneUtils.formatPhone(text);
			// setText fires this watcher again, so text is replaced only when formatting changes
			// it, which ends the cycle once the text is stable.
			if (!tel.equals(text)) {
				phone.setText(tel);
			}
			// The cursor is moved to the end after every edit, because setText would otherwise
			// leave it at the start.
			phone.setSelection(phone.getText().length());
		}
		
	};
}
