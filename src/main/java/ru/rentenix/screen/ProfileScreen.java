/*
 * Shows the passenger's profile (name, phone, email, avatar, bonus count, favourite address count
 * and region) and sends taps on each row to the matching screen. On each resume it starts an
 * orders update and asks the api for passenger info, which comes back through onResponseSuccess.
 * It then refills the views from prefs, objStorage and the api. When an unregistered user taps
 * trips, addresses, bonuses or promocode, EditProfileScreen opens with a REQ_REGISTER_AFTER_*
 * code, and onActivityResult opens the wanted screen once that returns RESULT_OK. The avatar flow
 * runs from the action dialog to the camera or a library pick, then to a crop activity, whose
 * bitmap is saved in objStorage and shown.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.fragments.TourFragmentActivity;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.model.Passenger;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.tasks.UpdateOrdersAsyncTask;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.PhoneUtils;

public class ProfileScreen extends BaseScreen implements View.OnClickListener, ResponseListener {
	public static final String TAG = ProfileScreen.class.getSimpleName();
	
	/**
	 * These codes and the four private ones below come from NumberUtils.generateNextRequestCode.
	 * onActivityResult tells results apart only by comparing the request code against them.
	 */
	public static final int	TAKE_PHOTO_REQUEST_CODE				= NumberUtils.generateNextRequestCode();
	public static final int	CROP_PHOTO_REQUEST_CODE				= NumberUtils.generateNextRequestCode();
	public static final int	SELECT_FROM_LIBRARY_REQUEST_CODE	= NumberUtils.generateNextRequestCode();
	public static final int	CHANGE_LOCALE_REQUEST_CODE	        = NumberUtils.generateNextRequestCode();

	/**
	 * Each one is used when an unregistered user taps a section. EditProfileScreen is started with
	 * the matching code, and a RESULT_OK for it opens that section's screen.
	 */
	private static final int REQ_REGISTER_AFTER_PROMO = NumberUtils.generateNextRequestCode();
	private static final int REQ_REGISTER_AFTER_BONUSES = NumberUtils.generateNextRequestCode();
	private static final int REQ_REGISTER_AFTER_ADDRESSES = NumberUtils.generateNextRequestCode();
	private static final int REQ_REGISTER_AFTER_TRIPS = NumberUtils.generateNextRequestCode();

	/**
	 * These are the item ids given to menu.add; onOptionsItemSelected switches on them.
	 */
	public static final int	SETTINGS_MENU_ITEM						= 0;
	public static final int	EDIT_MENU_ITEM						= 1;
	
	/**
	 * This is set just before the camera is launched, and it points at the temp file the camera
	 * writes into.
	 */
	private Uri				tempPhotoUri;

	protected ImageView		avatar;
	protected TextView		username;
	protected TextView		phone;
	protected TextView		email;
	protected TextView		regionTitle;
	protected TextView		addressesCount;
	protected LinearLayout	addresses;
	protected LinearLayout	region;
	protected LinearLayout	trips;
	protected LinearLayout	bonuses;
	protected TextView		bonusesCount;
	protected LinearLayout	promocode;
    protected LinearLayout  productOverview;
	protected TextView		bankcardInfo;
	protected LinearLayout	bankcard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the package "ru.rentenix" gets the normal layout. Any other package name loads the
		// dev layout, which holds the server radio group.
		if ("ru.rentenix".equals(getPackageName())) {
			setContentView(R.layout.profile_screen);
		} else {
			setContentView(R.layout.profile_screen_dev);
		}

		initializeViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The bank card form tracking starts when the bankcard row opens PaymentMethodScreen, so
		// coming back here ends it before the profile tracking starts.
		stopCapptainActivity(getResources().getString(R.string.form_bank_card));
		startCapptainActivity(getResources().getString(R.string.form_user_profile));
		UpdateOrdersAsyncTask updateOrdersAsyncTask = new UpdateOrdersAsyncTask();
		updateOrdersAsyncTask.execute();

		// The reply comes to onResponseSuccess, which refreshes the bonus count. updateUserInfo
		// first shows the values already stored.
		api.updatePassengerInfo(this);
		updateUserInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_user_profile));
	}

	@Override
	protected int getScreenTitle() {
		return R.string.profile;
	}
	
	@Override
	protected void initializeViews() {
		avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		username = (TextView) findViewById(R.id.username);
		phone = (TextView) findViewById(R.id.phone);
		email = (TextView) findViewById(R.id.email);
		trips = (LinearLayout) findViewById(R.id.trips);
		trips.setOnClickListener(this);
		bankcard = (LinearLayout) findViewById(R.id.bankcard);
		bankcardInfo = (TextView) findViewById(R.id.bankcardInfo);
		View bankcardDivider = findViewById(R.id.bankcard_divider);
		// The bank card row, its info text and its divider are shown and clickable only when the
		// api allows credit cards. Otherwise all three are hidden.
		if (api.isCreaditCardsAllowed()) {
			bankcard.setOnClickListener(this);
			bankcard.setVisibility(View.VISIBLE);
			bankcardInfo.setVisibility(View.VISIBLE);
			bankcardDivider.setVisibility(View.VISIBLE);
		} else {
			bankcard.setVisibility(View.GONE);
			bankcardInfo.setVisibility(View.GONE);
			bankcardDivider.setVisibility(View.GONE);
		}
		bonuses = (LinearLayout) findViewById(R.id.bonuses);
		bonuses.setOnClickListener(this);
		bonusesCount = (TextView) findViewById(R.id.bonusesCount);
		addresses = (LinearLayout) findViewById(R.id.addresses);
		addresses.setOnClickListener(this);
		addressesCount = (TextView) findViewById(R.id.addressesCount);
		promocode = (LinearLayout) findViewById(R.id.promocode);
		promocode.setOnClickListener(this);
        productOverview = (LinearLayout) findViewById(R.id.productOverview);
        productOverview.setOnClickListener(this);
		region = (LinearLayout) findViewById(R.id.region);
		region.setOnClickListener(this);
		regionTitle = (TextView) findViewById(R.id.regionTitle);
		// Server selection group exists only in the developer layout
		final RadioGroup group = (RadioGroup) findViewById(R.id.server_choose_rb_group);
		if (group != null) {
			// The saved server is checked before the listener is attached. If the order were
			// reversed, this initial check would run saveServer and finish the screen at once.
			setCheck(group, prefs.getCurrentServer());
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					saveServer(checkedId);
				}
			});
		}
	}

	/**
	 * Developer maps to 0, test to 1 and production to 2. Any other id stores nothing, but the
	 * screen still finishes.
	 */
	private void saveServer(int checkedId) {
		switch (checkedId) {
			case R.id.radioButtonDeveloper:
				prefs.setCurrentServer(0);
				break;
			case R.id.radioButtonTest:
				prefs.setCurrentServer(1);
				break;
			case R.id.radioButtonProduction:
				prefs.setCurrentServer(2);
				break;
		}
		finish();
	}

	/**
	 * This is the reverse of saveServer's mapping. A value outside 0 to 2 leaves no button
	 * checked.
	 */
	private void setCheck(RadioGroup group, int currentServer) {
		switch (currentServer) {
			case 0:
				group.check(R.id.radioButtonDeveloper);
				break;
			case 1:
				group.check(R.id.radioButtonTest);
				break;
			case 2:
				group.check(R.id.radioButtonProduction);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem settingsMenuItem = menu.add(Menu.NONE, SETTINGS_MENU_ITEM, Menu.NONE, R.string.settings);
		settingsMenuItem.setIcon(R.drawable.icon_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Its order value of 1 places edit after settings, which is added with Menu.NONE (0).
		MenuItem editMenuItem = menu.add(Menu.NONE, EDIT_MENU_ITEM, 1, R.string.edit);
		editMenuItem.setIcon(R.drawable.icon_edit_gray).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
			case EDIT_MENU_ITEM:
				intent = new Intent(this, EditProfileScreen.class);
				// The "editPhone" extra carries whether the user is already registered.
				intent.putExtra("editPhone", api.isRegistered());
				startActivity(intent);
				break;

			case SETTINGS_MENU_ITEM:
				// It is started for a result so that onActivityResult can restart this screen when
				// settings returns RESULT_OK.
				startActivityForResult(new Intent(this, SettingsScreen.class), CHANGE_LOCALE_REQUEST_CODE);
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.avatar:
				showSelectActionDialog();
				break;
			// Trips, addresses, bonuses and promocode share one rule: a registered user goes
			// straight to the screen, and anyone else is sent to register first with a code that
			// reopens the section afterwards.
			case R.id.trips:
				if (api.isRegistered()) {
					startActivity(new Intent(this, MyTripsScreen.class));
				} else {
					EditProfileScreen.startForResult(this, REQ_REGISTER_AFTER_TRIPS);
				}
				break;
			case R.id.addresses:
				if (api.isRegistered()) {
					startActivity(new Intent(this, FavouriteAddressesScreen.class));
				} else {
					EditProfileScreen.startForResult(this, REQ_REGISTER_AFTER_ADDRESSES);
				}
				break;
			case R.id.bonuses:
				if (api.isRegistered()) {
					startActivity(new Intent(this, BonusesScreen.class));
				} else {
					EditProfileScreen.startForResult(this, REQ_REGISTER_AFTER_BONUSES);
				}
				break;
			case R.id.promocode:
				if (api.isRegistered()) {
					startActivity(new Intent(this, PromocodeScreen.class));
				} else {
					EditProfileScreen.startForResult(this, REQ_REGISTER_AFTER_PROMO);
				}
				break;
			case R.id.region:
				startActivity(new Intent(this, RegionsScreen.class));
				break;
			case R.id.bankcard:
				Intent intent = new Intent(this, PaymentMethodScreen.class);
				startActivity(intent);
				// This tracking is stopped in onResume when the user comes back from the payment
				// screen.
				startCapptainActivity(getResources().getString(R.string.form_bank_card));
				break;
			case R.id.productOverview:
				startActivity(new Intent(this, TourFragmentActivity.class));
				break;
		}
	}

	/**
	 * onResume calls this after it requests fresh passenger info, so each view shows the locally
	 * held value until the reply arrives.
	 */
	protected void updateUserInfo() {
		updatePersonalDetails();
		updateUserPhoto();
		updateUserBonuses();
		updateUserAddresses();
		updateUserRegion();
	}

	protected void updatePersonalDetails() {
		// The phone is filled only for a registered user with a stored number. In every other case
		// the view keeps whatever text it already had.
		if (api.isRegistered()) {
			String tel = prefs.getPassengerPhone();
			if (!TextUtils.isEmpty(tel)) {
				phone.setText(PhoneUtils.formatPhone(tel));
			}
		}

		String emailAddress = prefs.getPassengerEmail();
		if (!TextUtils.isEmpty(emailAddress)) {
			email.setText(emailAddress);
			email.setVisibility(View.VISIBLE);
		} else {
			email.setVisibility(View.GONE);
		}

		String firstname = prefs.getPassengerFirstname();
		String lastname = prefs.getPassengerLastname();
		// With firstname "Ann" and lastname "Lee" the result is "Ann Lee". When both are empty,
		// the name view is hidden.
		String fullname = "";
		if (!TextUtils.isEmpty(firstname)) {
			fullname += firstname;
		}
		if (!TextUtils.isEmpty(lastname)) {
			fullname += " " + lastname;
		}
		if (!TextUtils.isEmpty(fullname)) {
			username.setText(fullname);
			username.setVisibility(View.VISIBLE);
		} else {
			username.setVisibility(View.GONE);
		}
	}

	protected void updateUserPhoto() {
		// With no stored avatar, the default contact drawable is shown.
		Bitmap photo = objStorage.getPassengerAvatar();
		if (photo != null) {
			avatar.setImageBitmap(photo);
		} else {
			avatar.setImageResource(R.drawable.contact_avatar);
		}
	}

	protected void updateUserBonuses() {
		Passenger passenger = api.getPassenger();
		// With no passenger loaded, the pattern shows 0 bonuses.
		int bonuses = (passenger != null) ? passenger.getBonusAmount() : 0;
		bonusesCount.setText(getString(R.string.bonuses_amount_pattern, bonuses));
	}

	protected void updateUserAddresses() {
		List<FavouriteAddress> addressList = api.getFavouriteAddresses(-1L);
		int addressListSize = 0;
		// A null list and an empty list both show "0".
		if (addressList != null && !addressList.isEmpty()) {
			addressListSize = addressList.size();
		}
		addressesCount.setText(String.valueOf(addressListSize));
	}

	protected void updateUserRegion() {
		// With no current region, the title is hidden rather than left with old text.
		RentenixRegion r = api.getCurrentRegion();
		if (r != null) {
			regionTitle.setText(r.getFields().getTitleLocalized());
			regionTitle.setVisibility(View.VISIBLE);
		} else {
			regionTitle.setVisibility(View.GONE);
		}
	}

	protected void showSelectActionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The listener below matches the tapped item by its text, not by its position. This is
		// because the list changes with camera support and with whether an avatar exists.
		String[] items = getSelectActionItems();
		builder.setTitle(R.string.select_action).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ListView list = ((AlertDialog) dialog).getListView();
				String checked = (String) list.getAdapter().getItem(which);

				if (checked.equals(getString(R.string.take_photo))) {
					try {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera is told to write the full image into this file through
						// EXTRA_OUTPUT, and the crop step later reads it back through
						// tempPhotoUri.
						File photoFile = File.createTempFile("avatar_temp_file", "", Environment.getExternalStorageDirectory());
						tempPhotoUri = Uri.fromFile(photoFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
						startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
					} catch (Exception e) {
					}
				} else if (checked.equals(getString(R.string.select_from_library))) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(intent, SELECT_FROM_LIBRARY_REQUEST_CODE);
				} else if (checked.equals(getString(R.string.delete))) {
					// Saving null clears the avatar, so the following refresh falls back to the
					// default drawable.
					objStorage.savePassengerAvatar(null);
					updateUserPhoto();
				}

				dialog.dismiss();
			}
		}).create().show();
	}

	protected String[] getSelectActionItems() {
		List<String> itemsList = new ArrayList<String>();
		// "Take photo" is offered only on devices with a camera, and "delete" only when an avatar
		// is stored. "Select from library" is always offered.
		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (hasCamera) {
			itemsList.add(getString(R.string.take_photo));
		}
		itemsList.add(getString(R.string.select_from_library));
		if (objStorage.getPassengerAvatar() != null) {
			itemsList.add(getString(R.string.delete));
		}

		String[] items = new String[itemsList.size()];
		for (int i = 0; i < itemsList.size(); i++) {
			items[i] = itemsList.get(i);
		}

		return items;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, TAKE_PHOTO_REQUEST_CODE's below too.
		if (resultCode == RESULT_OK) {
			if (requestCode == CROP_PHOTO_REQUEST_CODE) {
				// The crop activity returns the bitmap under "data", because callCropPhoto sets
				// return-data to true. Without extras, nothing is saved.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");

					objStorage.savePassengerAvatar(photo);
					updateUserPhoto();
				}
			} else if (requestCode == SELECT_FROM_LIBRARY_REQUEST_CODE) {
				// The picked image is not saved directly; it first goes through cropping, and the
				// CROP_PHOTO result stores it.
				Uri selectedImageUri = data.getData();
				callCropPhoto(selectedImageUri);
			} else if (requestCode == CHANGE_LOCALE_REQUEST_CODE) {
				// The screen is restarted with its own intent, so every view is built again after
				// settings returns OK.
				Intent restart = getIntent();
				finish();
				startActivity(restart);
			} else if (requestCode == TripsScreen.TRIP_REPEAT_REQUEST_CODE) {
				// This passes a repeat-trip result up to whoever opened the profile, then closes
				// it.
				setResult(RESULT_OK);
				finish();
			} else if (requestCode == REQ_REGISTER_AFTER_PROMO) {
				// Registration succeeded, so the section the user originally tapped is opened now.
				startActivity(new Intent(this, PromocodeScreen.class));
			} else if (requestCode == REQ_REGISTER_AFTER_BONUSES) {
				startActivity(new Intent(this, BonusesScreen.class));
			} else if (requestCode == REQ_REGISTER_AFTER_ADDRESSES) {
				startActivity(new Intent(this, FavouriteAddressesScreen.class));
			} else if (requestCode == REQ_REGISTER_AFTER_TRIPS) {
				startActivity(new Intent(this, MyTripsScreen.class));
			}
		}

		// Only a photo taken crops: a cancelled camera leaves the temp file empty, and a screen
		// recreated meanwhile has lost tempPhotoUri.
		if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK && tempPhotoUri != null) {
			callCropPhoto(tempPhotoUri);
		}
	}

	/**
	 * The bitmap is scaled to reqHeight while keeping its aspect ratio. For example, a 200x100
	 * bitmap with reqHeight 50 gives a factor of 0.5 and a width of round(200 * 0.5) = 100, which
	 * yields 100x50.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int reqHeight) {
		int currBitmapHeight = bitmap.getHeight();
		int currBitmapWidth = bitmap.getWidth();
		float factor = ((float) reqHeight / (float) currBitmapHeight);
		int reqWidth = Math.round(((float) currBitmapWidth) * factor);
		return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
	}

	protected void callCropPhoto(Uri uri) {
		try {
			// The aspect ratio and the output size are both taken from the avatar view's current
			// pixel size, so the cropped image fits the view.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", avatar.getWidth());
			intent.putExtra("aspectY", avatar.getHeight());
			intent.putExtra("outputX", avatar.getWidth());
			intent.putExtra("outputY", avatar.getHeight());
			intent.putExtra("return-data", true);

			startActivityForResult(intent, CROP_PHOTO_REQUEST_CODE);
		} catch (Exception e) {
		}
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// The MediaStore DATA column is queried for the uri, and the value from the first row is
		// returned.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
		// Only a response whose method matches this string is treated as passenger info. Its bonus
		// amount updates the counter with the same pattern that updateUserBonuses uses.
		if (response.getApiMethod().equals("?%s")) {
			Passenger passenger = (Passenger) response.getData();
			bonusesCount.setText(getString(R.string.bonuses_amount_pattern, passenger.getBonusAmount()));
		}
	}

}
