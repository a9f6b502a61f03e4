/*
 * Confirms a phone number with a four-digit code sent by SMS. The number comes from the "phone"
 * intent extra and is shown formatted, and the confirm button is enabled only while the field
 * holds exactly four digits. While the screen is resumed, a high-priority SMS receiver copies a
 * four-character code from the expected sender into the field. A successful "token/" response
 * stores the phone, resets the update time and starts the device-token and favourites requests.
 * The favourites response then closes the screen with RESULT_OK.
 */
package ru.rentenix.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.capptain.android.sdk.CapptainAgent;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.server.Response;
import ru.rentenix.util.PhoneUtils;

/**
 * Screen for entering the 4-digit SMS code sent to the phone. While visible, it also fills the
 * code in from an incoming SMS sent by "renteNix".
 */
public class ConfirmPhoneScreen extends BaseScreen implements View.OnClickListener {
	public final static String TAG = ConfirmPhoneScreen.class.getSimpleName();

	protected EditText code;
	protected TextView phoneText;
	protected Button confirmBtn;

	/**
	 * Taken from the "phone" extra and sent together with the code; it stays null when the extra
	 * is missing.
	 */
	protected String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_phone_screen);
		
		// Views are bound first because getIntentData writes into phoneText.
		initializeViews();

		getIntentData();
	}

    @Override
    protected int getScreenTitle(){
        return R.string.phone_confirmation;
    }

	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_sms));
		// start listen sms broadcast
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		
		// Priority 999 places this receiver ahead of lower-priority receivers, which is what lets
		// abortBroadcast keep the SMS from reaching them.
		filter.setPriority(999);
		
		// Registered in onResume and unregistered in onPause, so the receiver is active only while
		// the screen is in the foreground.
		registerReceiver(smsReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_sms));
		// unregister sms broadcast
		unregisterReceiver(smsReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 23 has an empty title and shows only a mail icon as its action view.
        MenuItem item = menu.add(Menu.NONE, 23, Menu.NONE, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ImageView image = new ImageView(ConfirmPhoneScreen.this);
        image.setPadding(0, 0, 10, 0);
        image.setImageResource(R.drawable.mail);

        item.setActionView(image);         

        return true;
    }

	protected void getIntentData() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("phone")) {
			phone = intent.getStringExtra("phone");
			if (!TextUtils.isEmpty(phone)) {
				// The formatted number is placed into confirm_phone_text, and the result is parsed
				// as HTML before it is shown.
				String confirmPhoneText = String.format(getString(R.string.confirm_phone_text), PhoneUtils.formatPhoneToDisplayWithoutBrackets(phone));

                phoneText.setText(Html.fromHtml(confirmPhoneText));
                phoneText.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	protected void initializeViews() {
		phoneText = (TextView) findViewById(R.id.confirmPhoneText);
		
		code = (EditText) findViewById(R.id.code);
		code.setInputType(InputType.TYPE_CLASS_NUMBER);
		code.addTextChangedListener(codeWatcher);
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(this);
	}

	TextWatcher codeWatcher = new TextWatcher() {
		
		// Holds the field's content as it was before the latest change.
		protected CharSequence text;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// When the new text contains non-digits, the button state is computed from the
			// previous text instead; the field itself is not changed.
			if (!TextUtils.isDigitsOnly(s))
                s = text;
			// For example, "1234" enables the button, while "123" or "12345" disable it.
			if (!TextUtils.isEmpty(s) && s.length() == 4 && TextUtils.isDigitsOnly(s)) {
				confirmBtn.setEnabled(true);
			} else {
				confirmBtn.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
			text = s;
		}

		@Override
		public void afterTextChanged(Editable s) { }
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirmBtn: {
				confirm();
				break;
			}
            default:
                break;
		}
	}

	protected void confirm() {
		// Without a connection only a dialog is shown and no request is sent.
		if (!RentenixApplication.getInstance().isConnectionAvailable()) {
			showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
    	} else {
    		String codeStr = code.getText().toString();
    		// The four-digit check is repeated at click time before the code is sent.
    		if (!TextUtils.isEmpty(codeStr) && codeStr.length() == 4 && TextUtils.isDigitsOnly(codeStr)) {
    			api.confirm(phone, codeStr, this);
    			showProgressDialog(null, getString(R.string.check_code));
    		}
    	}
	}

	@Override
	public void onResponseSuccess(Response response) {
		// Responses are routed by the api method string they carry.
		if (response.getApiMethod().equals("token/")) {
			hideSoftKeyboard(code);
            // Orders are cleared and the last update time is reset to 0 before the new phone is
            // stored.
            api.clearOrders(true);
			prefs.setPassengerPhone(phone);
			prefs.setLastUpdateTime(0);
			
			// send device token
			api.sendDeviceToken(this);
			// get passenger favourites
			api.getFavourites(this);
			
			// Capptain set phone
			Bundle capptainParams = new Bundle();
			// The analytics user id is the phone number prefixed with "+".
			capptainParams.putString("userid", "+".concat(phone));
			CapptainAgent.getInstance(this).sendAppInfo(capptainParams);
			prefs.setCapptainPhoneSend(true);
		}

		else if (response.getApiMethod().equals("favoriteaddress/%s/")) {

            OrderScreen.getMobileAppTracker(this).trackAction("825762704");

            hideProgressDialog();
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onResponseError(Response response) {
		hideProgressDialog();
		// The error dialog appears only while the screen is active; pressing OK clears the field
		// and reopens the keyboard.
		if (isActive()) {
			showDialog(R.string.error, R.string.invalid_code, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialogInterface, int i) {
		            code.setText(null);
		            showKeyboard(code);
		        }
		    });
		}
	}

	BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
		    // Retrieve the renteNix message body
			Bundle bundle = intent.getExtras(); // ---get the SMS message 
		    if (bundle != null) {
		    	// Retrieve the SMS message sent
		    	Object[] pdus = (Object[]) bundle.get("pdus");
		    	final SmsMessage[] msgs = new SmsMessage[pdus.length];
        
		    	for (int i=0; i<msgs.length; i++) {
		    		msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
		    		// The sender is compared case-insensitively.
		    		if (msgs[i].getOriginatingAddress().equalsIgnoreCase("renteNix")) {
		    			// The code is the trimmed text after the last colon, e.g. "Code: 1234"
		    			// gives "1234"; only its length is checked before it is filled in.
		    			int p = msgs[i].getMessageBody().lastIndexOf(':');
            			if (p >= 0) {
            				String codeStr = msgs[i].getMessageBody().substring(p+1).trim();
            			
							if (codeStr.length() == 4) {
								ConfirmPhoneScreen.this.code.setText(codeStr);
								// The broadcast is aborted only when it carried a single PDU.
								if (pdus.length==1) // only sms from renteNix server
									abortBroadcast();
							}
            			}
		    		}
		    	}
		    }
		}
            
	};
}
