/*
 * Edits one stop of an order's route by filling the form from the address held by addressForEdit
 * and hiding rows by address type and route position. On save it checks the fields, writes them
 * back into the address and addressForEdit, then calls fillAddressContainer and fillOrder and
 * closes with RESULT_OK. A star menu item adds the address as a favourite, or deletes it after a
 * confirm. The kind of request sent is kept in action and favourite, so the response handlers and
 * the retry after a 401 in onActivityResult know what was sent. After a POST, PUT or DELETE reply
 * the favourites list is requested again, and a later reply on the same path with another HTTP
 * method reloads the address and redraws the views and menu.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.TariffExtra;
import ru.rentenix.server.Response;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.Utils;
import ru.rentenix.view.CustomSwitch;

/**
 * Handles clicks on the street field and the save button, and changes of the meet-sign switch.
 */
public class EditAddressScreen extends BaseScreen implements View.OnClickListener, CustomSwitch.OnCheckedChangeListener {
    /**
     * Kind of favourite request last sent, read when its reply comes back or when a 401 retry
     * runs.
     */
    public enum FavouriteAction {
        ADD, DELETE, EDIT
    }

    /**
     * Marks the return from EditProfileScreen after a 401, so onActivityResult can send the
     * pending add-, delete- or edit-favourite request again.
     */
    public static final int UNAUTHORIZED_REQUEST_CODE = NumberUtils.generateNextRequestCode();
	/**
	 * Item id of the star menu item; the subclass matches the same id to close its screen.
	 */
	public static final int MENU_FAVOURITE = 0;

	protected LinearLayout addressLayout;
	protected EditText addressStreet, house, housing, building, porch, poiTitle, flight, comment;
	protected LinearLayout porchLayout, poiLayout, flightLayout;

    protected LinearLayout meetLayout;
    protected CustomSwitch meetBtn;
    protected EditText meetText;
    private TextView meetSignText;

    protected Button saveBtn;
    // Edition of favourite address
    protected FavouriteAddress favourite;
    /**
     * Null until a favourite request is sent; the retry in onActivityResult treats null like ADD.
     */
    protected FavouriteAction action;
    /**
     * Address shown and edited here; after a favourites list reply it is replaced by the
     * favourite's copy or by addressForEdit's own address.
     */
    protected Address address;
    protected Address contextAddress;
    /**
     * Not cancelable, so the back key does not close it while a request runs; dismissed in
     * onResponseError.
     */
    protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_address_screen);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);

		// With no address there is nothing to edit, so the screen closes before any view is looked
		// up; the subclass checks isFinishing for the same reason.
		address = this.addressForEdit.getAddress();

		if (address == null)
			finish();
		else {
			// Order matters: the views must be found before showLayout and updateViews touch them.
			initializeViews();
			showLayout();
			updateViews();
		}
	}

    @Override
    protected int getScreenTitle()
    {
        // Picks the title by route position. With 3 stops, position 0 gives from_address, 2 gives
        // to_address and 1 gives address; with a single stop, position 0 is tested first and gives
        // from_address.
        int pos = addressForEdit.getPosition();
        int size = addressForEdit.getSize();
        return (pos == 0) ? R.string.from_address : (pos == size - 1) ? R.string.to_address : R.string.address;
    }

	@Override
	protected void initializeViews() {
		addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
		addressStreet = (EditText) findViewById(R.id.addressStreet);
		addressStreet.setOnClickListener(this);
		house = (EditText) findViewById(R.id.house);
		housing = (EditText) findViewById(R.id.housing);
		building = (EditText) findViewById(R.id.building);
		porchLayout = (LinearLayout) findViewById(R.id.porchLayout);
		porch = (EditText) findViewById(R.id.porch);
		poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
		poiTitle = (EditText) findViewById(R.id.poiTitle);
		flightLayout = (LinearLayout) findViewById(R.id.flightLayout);
		flight = (EditText) findViewById(R.id.flight);
        meetLayout = (LinearLayout) findViewById(R.id.meetLayout);
        meetSignText = (TextView) findViewById(R.id.meetSignText);
        meetBtn = (CustomSwitch) findViewById(R.id.meetBtn);
        // The switch's on-label is the value of the region's first meet_sign extra, or the yes
        // string if the region has none.
        List<TariffExtra> extras = api.getRegionConfig().getExtras();
        String onText = getResources().getString(R.string.yes);
        for(TariffExtra extra : extras) {
            if(extra.getType() == TariffExtra.EXTRA_TYPE.meet_sign) {
                onText = extra.getValue();
                break;
            }
        }
		meetBtn.setOnText(onText);
		meetBtn.setOnCheckedChangeListener(this);
		meetText = (EditText) findViewById(R.id.meetTextEdit);
		comment = (EditText) findViewById(R.id.comment);
		saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(this);
	}

    @Override
    public void onCheckedChanged(CustomSwitch switcher, boolean isChecked)
    {
        // The sign text field is shown only while the switch is on.
        meetText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

	protected void showLayout() {
		// Addresses for which isAirAndTrain is true hide the street block; POI addresses show the
		// POI title row.
		addressLayout.setVisibility(address.isAirAndTrain() ? View.GONE : View.VISIBLE);
		poiLayout.setVisibility(address.isPOI() ? View.VISIBLE : View.GONE);
	}

	protected void updateViews() {
        // POI addresses show their title with an icon chosen by type, and may show the flight and
        // meet-sign rows.
        if(address.isPOI()) {
            poiTitle.setText(address.getTitle());
            poiTitle.setCompoundDrawablesWithIntrinsicBounds(Utils.getPoiResourceId(address.getType()), 0, 0, 0);

            List<TariffExtra> extras = api.getRegionConfig().getExtras();
            TariffExtra meetSignExtra = null;
            for(TariffExtra extra : extras) {
                if(TariffExtra.EXTRA_TYPE.meet_sign.equals(extra.getType())) {
                    meetSignExtra = extra;
                    break;
                }
            }
            // The flight and meet-sign rows stay only for airport or railway POIs, and only if the
            // region offers a meet_sign extra; otherwise both are hidden.
            if(meetSignExtra == null || (address.getType() != AddressType.airport && address.getType() != AddressType.railway)) {
                flightLayout.setVisibility(View.GONE);
                meetLayout.setVisibility(View.GONE);
            } else {
                // only for the first point
                if (addressForEdit.getPosition() == 0) {
                    flightLayout.setVisibility(View.VISIBLE);
                } else {
                    flightLayout.setVisibility(View.GONE);
                }
                // The flight text is filled even when the row is hidden at later positions.
                flight.setText(addressForEdit.getFlight_number());

                // Meet-sign fields apply only when isFrom is true. The visibility of meetText is
                // set here too, so it matches the restored switch state.
                if (addressForEdit.isFrom()) {
                    meetSignText.setText(meetSignExtra.getTitle());
                    meetBtn.setChecked(addressForEdit.getIsMeet_sign());
                    meetText.setVisibility(meetBtn.isChecked() ? View.VISIBLE : View.GONE);
                    meetText.setText(addressForEdit.getMeet_sign_text());
                } else {
                    meetLayout.setVisibility(View.GONE);
                }
            }
        }
		addressStreet.setText(address.getStreet());
		// A null house is turned into empty text. Set, not appended: the views are filled again
		// after a favourite is added or deleted.
		house.setText(address.getHouse() != null ? address.getHouse() : "");
		housing.setText(address.getHousing());
		building.setText(address.getBuilding());
		// Entrance and comment belong to isFrom stops; other stops hide both rows.
		if (addressForEdit.isFrom()) {
			porchLayout.setVisibility(View.VISIBLE);
			porch.setText(addressForEdit.getEntrance());
			comment.setText(addressForEdit.getComment());
		} else {
			porchLayout.setVisibility(View.GONE);
			comment.setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Airport and railway stops get no star item. The icon shows whether the address already
        // matches a favourite: fstar if found, star if not.
        if (address != null && address.getType() != AddressType.airport && address.getType() != AddressType.railway)
            menu.add(Menu.NONE, MENU_FAVOURITE, Menu.NONE, null).setIcon(
                    api.getFavouriteAddress(address, true) != null ? R.drawable.fstar : R.drawable.star)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(MENU_FAVOURITE);
        if (item != null) {
            // Runs again on each supportInvalidateOptionsMenu, so the star follows the favourites
            // list after a reply.
            item.setIcon(api.getFavouriteAddress(address, true) != null ? R.drawable.fstar : R.drawable.star);
            FavouriteAddress addr = api.getFavouriteAddress(address, true);
            item.setChecked(addr != null);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_FAVOURITE:
                // Without a connection a dialog is shown and no request starts. Otherwise an
                // address that matches a favourite is offered for deletion, and any other is
                // offered for adding.
                if (RentenixApplication.getInstance().isConnectionAvailable()) {
                    FavouriteAddress addr = api.getFavouriteAddress(address, true);
                    if (addr != null) {
                        showDeleteFavouriteDialog(addr);
                    } else
                        showAddFavouriteDialog();
                } else
                    showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResponseSuccess(Response response) {
        // Only replies on the favourite address path are handled here; replies on any other API
        // path are ignored.
        if (response.getApiMethod().equals("favoriteaddress/%s/")) {
            if (response.getHttpMethodName().equals("POST") || response.getHttpMethodName().equals("PUT")) {
                // Keeps the server's copy of the favourite, so the later list reply can look it up
                // by its id.
                favourite = (FavouriteAddress) response.getData();
                api.requestFavourites(this);
            } else if (response.getHttpMethodName().equals("DELETE")) {
                api.requestFavourites(this);
            } else {
                super.onResponseSuccess(response);
                // After a delete the screen falls back to addressForEdit's own address; after an
                // add or edit it takes the favourite from the refreshed list by the id kept above.
                if (action == FavouriteAction.DELETE) {
                    favourite = null;
                    address = addressForEdit.getAddress();
                } else {
                    address = api.getFavouriteAddress(favourite.getId());
                }
                // The new address is stored back, then the star, the layout and the fields are
                // redrawn from it.
                addressForEdit.setAddress(address);
                supportInvalidateOptionsMenu();
                showLayout();
                updateViews();
            }
        }
    }

    @Override
    public void onResponseError(Response response) {
        super.onResponseError(response);
        mProgressDialog.dismiss();
        // The save button is enabled again, so the user can try once more.
        saveBtn.setEnabled(true);
        // A 401 sends the user to the profile screen. The add, delete or edit is retried on return.
        if (response.getStatusCode() == Response.UNAUTHORIZED) {
            EditProfileScreen.startForResult(this, UNAUTHORIZED_REQUEST_CODE);
        } else if (isActive()) {
            showDialog(getString(R.string.error), response.getErrorMessage());
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                save();
                break;
            case R.id.addressStreet:
                Intent data = new Intent(this, NewAddressScreen.class);
                Bundle bundle = new Bundle();
                // The current street is passed to the picker under the key "street".
                bundle.putString("street", address.getStreet());
                data.putExtras(bundle);
                startActivityForResult(data, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics activity keyed by form_address_edit starts on resume and stops on pause,
        // so it spans the time the screen is in front.
        startCapptainActivity(getResources().getString(R.string.form_address_edit));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_address_edit));
    }

    protected void save() {
        // A visible flight field must not contain a space: "SU 100" is cleared and rejected, while
        // "SU100" and an empty field pass.
        if (flightLayout.getVisibility() == View.VISIBLE && flight.getText() != null &&
                flight.getText().length() > 0 &&
                flight.getText().toString().contains(" ")) {

            flight.setText("");
            showDialog(getString(R.string.error), getString(R.string.empty_flight_number));

        } else if (meetBtn.isChecked() == true && (meetText.getText() == null
                || meetText.getText().length() == 0 || meetText.getText().toString().charAt(0) == ' ')) {

            // Reached when the switch is on and the sign text is empty or starts with a space, as
            // in " abc"; the field is cleared and an error shown, and nothing is saved.
            meetText.setText("");
            showDialog(getString(R.string.error), getString(R.string.empty_sign_text));
        } else {
            // Set when house, housing, building or entrance differ from the stored values; an
            // edited address has its id reset at the end.
            boolean addressEdited = false;
            // The comment is trimmed, and only isFrom stops store it.
            String commentText = comment.getText().toString().trim();

            if (addressForEdit.isFrom()) {
                addressForEdit.setComment(commentText);
            }

            // POI stops skip the house checks; only the flight number (for airports) and the
            // meet-sign values are copied.
            if(address.isPOI()) {
                if (address.getType() == AddressType.airport)
                    addressForEdit.setFlight_number(flight.getText().toString().trim());
                addressForEdit.setIsMeet_sign(meetBtn.isChecked());
                addressForEdit.setMeet_sign_text(meetText.getText().toString().trim());
            } else {
                if (house.getText() == null || house.getText().length() == 0
                        || house.getText().toString().charAt(0) == ' ')
                {
                    // House is required and must not start with a space: an empty field or " 12"
                    // is cleared, an error shown, and save returns without closing.
                    house.setText("");
                    showDialog(getString(R.string.error), getString(R.string.empty_house_text));
                    return;
                } else {
                    String old = address.getHouse();
                    String newHome = house.getText().toString().trim();
                    // A house stored as null and typed as "12" counts as a change, since equals
                    // against null is false.
                    if(!newHome.equals(old))
                        addressEdited = true;
                    address.setHouse(house.getText().toString().trim());
                }

                String old = address.getHousing();
                String newHousing = housing.getText().toString().trim();
                // The same rule applies to housing: an empty field against a stored null still
                // marks the address edited, because "".equals(null) is false.
                if(!newHousing.equals(old))
                    addressEdited = true;
                address.setHousing(housing.getText().toString().trim());

                old = address.getBuilding();
                String newBuilding = building.getText().toString().trim();
                if(!newBuilding.equals(old))
                    addressEdited = true;
                address.setBuilding(building.getText().toString().trim());

                if (addressForEdit.isFrom())
                {
                    String porchText = porch.getText().toString().trim();
                    old = order.getEntrance();
                    if(!porchText.equals(old))
                        addressEdited = true;
                    // The entrance is written to addressForEdit, not to the address object.
                    addressForEdit.setEntrance(porchText);
                }
            }

            // An id of 0 detaches the changed address from the stored id it came with, as the
            // add-favourite dialog does for typed changes.
            if(addressEdited)
                address.setId(0L);

            // The edited values go to the address container and then to the order before the
            // screen closes with RESULT_OK.
            fillAddressContainer();
            fillOrder();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Asks for confirmation before deleting; No only closes the dialog.
     */
    protected void showDeleteFavouriteDialog(final FavouriteAddress favourite) {
        new AlertDialog.Builder(this).setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action and favourite are set before the request so the list reply
                        // can tell a delete from an add, and a 401 can retry it.
                        action = FavouriteAction.DELETE;
                        EditAddressScreen.this.favourite = favourite;
                        api.deleteFavourite(favourite, EditAddressScreen.this);
                        showProgressDialog(R.string.please_wait);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the profile screen sends the request again; any other
        // result leaves it unsent.
        if (resultCode == RESULT_OK) {
            if (requestCode == UNAUTHORIZED_REQUEST_CODE) {
                // Retries the request that got the 401, with the favourite kept before it.
                if (action == FavouriteAction.DELETE)
                    api.deleteFavourite(favourite, this);
                else if (action == FavouriteAction.EDIT)
                    api.editFavourite(favourite, this);
                else
                    api.addFavourite(favourite, this);
                // Shows the same wait dialog as the first attempt while the retried request runs.
                showProgressDialog(R.string.please_wait);
            }
        }
    }

    /**
     * Builds a dialog with one title field of at most 40 characters; OK stays disabled until the
     * field has text.
     */
    protected void showAddFavouriteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setHint(R.string.name_of_destination);
        et.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        InputFilter lengthFilter = new InputFilter.LengthFilter(40); //40 chars limit
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = lengthFilter;
        et.setFilters(fArray);

        builder.setTitle(R.string.to_favourites)
                .setView(et)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The title is trimmed: "  " enables OK but trims to empty, so the
                        // empty-name message is shown instead of a request.
                        String favouriteTitle = et.getText().toString().trim();
                        if(!TextUtils.isEmpty(favouriteTitle)) {
                            // The entrance is read from the porch field only for non-POI isFrom
                            // stops; for all others it is null.
                            String porch = null;
                            if (addressForEdit.isFrom() && !address.isPOI())
                                porch = EditAddressScreen.this.porch.getText().toString().trim();
                            // The favourite starts from addressForEdit's address, then takes the
                            // house, housing and building typed on this screen.
                            favourite = new FavouriteAddress(addressForEdit.getAddress(), favouriteTitle, null, porch);
                            favourite.setRegion(api.getRegionId());
                            favourite.setHouse(EditAddressScreen.this.house.getText().toString().trim());
                            favourite.setHousing(EditAddressScreen.this.housing.getText().toString().trim());
                            favourite.setBuilding(EditAddressScreen.this.building.getText().toString().trim());
                            // Typed house, housing or building make another address, sent in full
                            // rather than by the id it was picked with.
                            if (!address.isPOI() && (!favourite.getHouse().equals(address.getHouse())
                                    || !favourite.getHousing().equals(address.getHousing())
                                    || !favourite.getBuilding().equals(address.getBuilding())))
                                favourite.setId(0L);
                            favourite.setComment(EditAddressScreen.this.comment.getText().toString().trim());
                            // setEntrance_no reads the porch field whatever the stop type.
                            favourite.setEntrance_no(EditAddressScreen.this.porch.getText().toString().trim());

                            // If the list already holds a matching favourite, already_exists is
                            // shown and no request is sent.
                            if (api.getFavouriteAddress(favourite, true) == null) {
                                action = FavouriteAction.ADD;
                                api.addFavourite(favourite, EditAddressScreen.this);
                                // For isFrom stops the typed comment and entrance are also stored
                                // on addressForEdit.
                                if (addressForEdit.isFrom()) {
                                    addressForEdit.setComment(EditAddressScreen.this.comment.getText().toString().trim());
                                    addressForEdit.setEntrance(EditAddressScreen.this.porch.getText().toString().trim());
                                }
                                showProgressDialog(R.string.please_wait);
                            } else {
                                Toast.makeText(EditAddressScreen.this, R.string.already_exists, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            new AlertDialog.Builder(EditAddressScreen.this)
                                    .setMessage(getString(R.string.empty_dest_name))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                        }
                        // Both buttons stop the analytics activity that is started just before the
                        // dialog shows.
                        stopCapptainActivity(getResources().getString(R.string.form_add_favourite_address));
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopCapptainActivity(getResources().getString(R.string.form_add_favourite_address));
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled as soon as the text is non-empty, even if it holds only spaces.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        startCapptainActivity(getResources().getString(R.string.form_add_favourite_address));
        dialog.show();
        // Disabled only after show, because the dialog's buttons are available only once it is
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Show soft keyboard
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(et);
            }
        }, 100);
    }
}
