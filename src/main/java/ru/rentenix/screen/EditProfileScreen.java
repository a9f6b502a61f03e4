/*
 * Lets the passenger edit name, email and phone, keeping the phone field in a "+7" mask while
 * typing. onCreate wires the views, reads whether the screen was opened to edit the phone, then
 * pre-fills the fields from prefs. Saving checks name and email and writes them to prefs. If the
 * cleaned phone differs from the stored one, it registers again and opens ConfirmPhoneScreen on
 * the create/ response; otherwise it sends an edit and finishes. The new phone reaches prefs only
 * when confirmation returns RESULT_OK, which also becomes this screen's result.
 */
package ru.rentenix.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Passenger;
import ru.rentenix.server.Response;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.PhoneUtils;
import ru.rentenix.util.Utils;

public class EditProfileScreen extends BaseScreen implements View.OnClickListener {
    public static final int CONFIRM_PHONE_REQUEST_CODE = NumberUtils.generateNextRequestCode();
    /**
     * Upper bound on the trimmed full name ("first last") checked in setEditedName; longer input
     * is rejected with a dialog.
     */
    private static final short MAX_NAME_SYMBOLS = 20;
    /**
     * Boolean extra; when true, populateFields leaves the phone as the bare "+7(" prefix instead
     * of the stored number.
     */
    public static final String IS_EDIT_PHONE_EXTRA = "editPhone";

    protected EditText username;
    protected EditText phone;
    protected EditText email;
    protected Button saveBtn;
    private boolean isEditPhone;
    /**
     * Caret offset at the start of the last edit, written by beforeTextChanged and read by
     * afterTextChanged to tell forward typing from deletion.
     */
    private int beforeSel = 0;

    /**
     * Opens the screen without IS_EDIT_PHONE_EXTRA, so isEditPhone stays false and a registered
     * user's stored phone is pre-filled.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, EditProfileScreen.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_screen);
        initializeViews();
        // Must run before populateFields, which reads isEditPhone.
        getIntentData();
        populateFields();
    }

    @Override
    protected int getScreenTitle() {
        return R.string.personal_details;
    }

    @Override
    protected void initializeViews() {
        username = (EditText) findViewById(R.id.username);
        phone = (EditText) findViewById(R.id.phone);
        // Attached before populateFields sets the phone text, so the pre-filled value is also run
        // through the mask.
        phone.addTextChangedListener(phoneWatcher);
        email = (EditText) findViewById(R.id.email);
        saveBtn = (Button) findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(this);
    }

    protected void populateFields() {
        final String firstname = prefs.getPassengerFirstname();
        final String lastname = prefs.getPassengerLastname();
        // Joins first and last name with one space; with only a last name, the result starts with
        // a space, e.g. " Petrov".
        String fullname = "";
        if (!TextUtils.isEmpty(firstname)) {
            fullname += firstname;
        }
        if (!TextUtils.isEmpty(lastname)) {
            fullname += " " + lastname;
        }
        if (!TextUtils.isEmpty(fullname)) {
            username.setText(fullname);
        }

        email.setText(prefs.getPassengerEmail());
        // Default prefix for new or phone-editing users; replaced below only for a registered user
        // with a stored phone.
        phone.setText("+7(");
        if (api.isRegistered() && !isEditPhone) {
            String tel = prefs.getPassengerPhone();
            if (!TextUtils.isEmpty(tel)) {
                phone.setText(PhoneUtils.formatPhone(tel));
            }
        }

        final InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(username, 0);
        showKeyboard(username);
        final Editable text = username.getText();
        if (!TextUtils.isEmpty(text)) {
            // Places the caret after the pre-filled name so typing appends to it.
            username.setSelection(text.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                save();
                break;
        }
    }

    /**
     * Stops at the first failing check: connectivity, then name, then email, then phone format.
     * Name and email are written to prefs before the phone is checked, so a bad phone still leaves
     * them stored.
     */
    protected void save() {
        if (!RentenixApplication.getInstance().isConnectionAvailable()) {
            showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
            return;
        }
        final Passenger editPassenger = new Passenger();
        if (!setEditedName(editPassenger)) {
            return;
        }
        if (!setEditedEmail(editPassenger)) {
            return;
        }
        getBundlerForPassenger(editPassenger);
        final String phoneNumber = phone.getText().toString();
        if (Utils.isPhoneValid(phoneNumber)) {
            final String tel = PhoneUtils.cleanPhone(phoneNumber);

            // The cleaned phone number serves as the passenger's username on the server.
            editPassenger.setUsername(tel);
            editPassenger.setDeviceId(api.getDeviceId());

            // A changed number needs re-registration and SMS-style confirmation via the create/
            // response; an unchanged one is a plain profile edit.
            if (phoneWasChanged()) {
                api.register(editPassenger, this);
                showProgressDialog(null, getString(R.string.registration_title));
            } else {
                api.editPassenger(editPassenger, this);
                showProgressDialog(null, getString(R.string.sending));
            }
            progress.setCancelable(false);
        } else {
            showDialog(R.string.error, R.string.phone_format_descr);
        }
    }

    /**
     * Sends one analytics event per field that differs from prefs, then overwrites the name and
     * email prefs with the passenger's values.
     */
    private void getBundlerForPassenger(Passenger passenger) {
        if (!prefs.getPassengerFirstname().equals(passenger.getFirstname())) {
            CapptainTools.sendSessionEvent(CapptainTools.ProfileUpdate.with("firstname"), this);
        }
        if (!prefs.getPassengerLastname().equals(passenger.getLastname())) {
            CapptainTools.sendSessionEvent(CapptainTools.ProfileUpdate.with("lastname"), this);
        }
        if (!prefs.getPassengerEmail().equals(passenger.getEmail())) {
            CapptainTools.sendSessionEvent(CapptainTools.ProfileUpdate.with("email"), this);
        }
        if (phoneWasChanged()) {
            CapptainTools.sendSessionEvent(CapptainTools.ProfileUpdate.with("phone"), this);
        }
        prefs.setPassengerFirstname(passenger.getFirstname());
        prefs.setPassengerLastname(passenger.getLastname());
        prefs.setPassengerEmail(passenger.getEmail());
    }

    /**
     * Copies the email onto the passenger even when invalid; an empty address is accepted, a
     * non-empty one must pass Utils.isValidEmailAddress.
     */
    private boolean setEditedEmail(Passenger passenger) {
        boolean result = false;
        String emailAddress = email.getText().toString();
        passenger.setEmail(emailAddress);
        if (!emailAddress.isEmpty()) {
            if (!Utils.isValidEmailAddress(emailAddress)) {
                showWrongEmailDialog();
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Splits on single spaces and keeps only the first two pieces: "Ivan Petrov Jr" gives first
     * "Ivan", last "Petrov"; "Ivan  Petrov" gives an empty second piece, so the last name is "".
     * An empty field is accepted and leaves the passenger's names unset.
     */
    private boolean setEditedName(Passenger passenger) {
        boolean result = false;
        final String fullname = username.getText().toString().trim();
        String firstname;
        String lastname = "";
        if (!TextUtils.isEmpty(fullname)) {
            if (fullname.length() > MAX_NAME_SYMBOLS) {
                Utils.showAlertDialog1Button(EditProfileScreen.this, getString(R.string.max_num_symbols));
            } else {
                final String[] values = fullname.split(" ");
                firstname = values[0];
                if (values.length > 1) {
                    lastname = values[1];
                }
                passenger.setFirstname(firstname);
                passenger.setLastname(lastname);
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    private void showWrongEmailDialog() {
        Utils.showAlertDialog1Button(EditProfileScreen.this, getString(R.string.empty_mail));
    }

    /**
     * Compares cleaned numbers, with null meaning no number: both null gives false, exactly one
     * null gives true, otherwise true only when they differ.
     */
    protected boolean phoneWasChanged() {
        final String oldPhone = PhoneUtils.cleanPhone(prefs.getPassengerPhone());
        final String newPhone = PhoneUtils.cleanPhone(phone.getText().toString());
        return (oldPhone != null || newPhone != null) && (oldPhone == null || newPhone == null ||
                !oldPhone.equals(newPhone));
    }

    @Override
    public void onResponseSuccess(Response response) {
        super.onResponseSuccess(response);
        // create/ answers api.register. The confirm screen gets the cleaned number still shown in
        // the field.
        if (response.getApiMethod().equals("create/")) {
            hideSoftKeyboard(username, phone, email);
            final String tel = PhoneUtils.cleanPhone(phone.getText().toString());
            startActivityForResult(new Intent(this, ConfirmPhoneScreen.class).putExtra("phone",
                    tel), CONFIRM_PHONE_REQUEST_CODE);
        } else if (response.getApiMethod().equals("")) {
            finish();
        }
    }

    @Override
    public void onResponseError(Response response) {
        hideProgressDialog();
        // The dialog is skipped once the screen is no longer active.
        if (this.isActive()) {
            showDialog(getString(R.string.error), response.getErrorMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCapptainActivity(getResources().getString(R.string.form_edit_profile));
        showKeyboard(phone);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_edit_profile));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONFIRM_PHONE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                final String tel = PhoneUtils.cleanPhone(phone.getText().toString());
                // The phone is persisted only after confirmation succeeds, so an abandoned
                // confirmation keeps the old number in prefs.
                prefs.setPassengerPhone(tel);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An edit at offset 0 leaves the previous value, so the forward-typing test below then
            // compares against an older position.
            if (start != 0)
                beforeSel = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Read before setText, which would reset the caret.
            int sel = phone.getSelectionStart();
            final String text = s.toString();
            String tel = PhoneUtils.formatPhone(text);
            // Anything that does not format to a "+7..." number collapses back to the bare "+7"
            // prefix, so the prefix cannot be deleted.
            if (!tel.startsWith("+7"))
                tel = "+7";
            if (!tel.equals(text)) {
                // This setText fires the watcher again; the nested pass finds the text already
                // equal to its formatted form and skips setText.
                phone.setText(tel);
            }
            // Cursor positions right before inserted separators of the formatted number
            Set<Integer> v1 = new HashSet<Integer>(Arrays.asList(new Integer[]{9, 13, 16}));
            Set<Integer> v2 = new HashSet<Integer>(Arrays.asList(new Integer[]{3, 8}));

            // When typing forward, the caret is pushed past the separators the formatter just
            // inserted: landing on 8 moves it to 10, landing on 13 moves it to 14. Deletions
            // (beforeSel >= sel) keep the caret where it is.
            if (v1.contains(sel) && beforeSel < sel)
                sel = sel + 1;
            else if (v2.contains(sel) && beforeSel < sel)
                sel = sel + 2;

            int len = phone.length();

            // Out-of-range or very short text sends the caret to the end: with length 2 it goes to
            // 2, and with sel 17 and length 17 it also goes to 17.
            phone.setSelection(len >= 3 && sel < len ? sel : len);
        }
    };

    public void getIntentData() {
        // Without the extra, isEditPhone keeps its default false.
        if (getIntent() != null && getIntent().hasExtra(IS_EDIT_PHONE_EXTRA)) {
            isEditPhone = getIntent().getBooleanExtra(IS_EDIT_PHONE_EXTRA, false);
        }
    }
}
