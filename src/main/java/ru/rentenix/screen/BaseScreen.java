/*
 * Base activity for the app's screens. onCreate fetches the Api, Preferences and ObjectStorage
 * singletons and sets up the action bar. onResume and onPause switch a network receiver on and
 * off, and Up and Back both go through navigateUp unless holdBack vetoes them. Pickup details move
 * from the current Order into the static working copy addressForEdit, then back into the shared
 * addressContainer, then into the Order. Location fixes from either subscription method go through
 * applyLocation, which may suggest switching to the nearest region and stores declined region ids
 * in preferences.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evriza.capptain.android.sdk.CapptainAgent;

import java.util.List;

import ru.rentenix.RentenixGCMReceiver;
import ru.rentenix.R;
import ru.rentenix.dialog.GooglePlayServicesErrorFragment;
import ru.rentenix.model.Address;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.server.NetworkConnectionReceiver;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.storage.ObjectStorage;
import ru.rentenix.storage.Preferences;
import ru.rentenix.util.AddressContainer;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.util.Utils;
import ru.rentenix.view.DemoCallbacks;

public abstract class BaseScreen extends SherlockFragmentActivity  implements LocationListener, ResponseListener {
	public static final String ORDER_ID_EXTRA = "order_id";

	protected Api api;
	protected InputMethodManager imm;
	protected Preferences prefs;
	protected ObjectStorage objStorage;
	
	protected ProgressDialog progress;
	protected Handler handler = new Handler();

	protected String bestProvider;
	
	/**
	 * Static, so every screen instance shares it; each onCreate reassigns it from
	 * AddressContainer.getInstance().
	 */
	protected static AddressContainer addressContainer;
	/**
	 * Static working copy edited by address screens; it is created only when null, so an edit in
	 * progress survives moving to another screen.
	 */
	protected static AddressContainer addressForEdit;
	
	protected Order order;
	
	/**
	 * Values stored by prefs.setCountRunApp: -1 never prompts again, -2 waits until
	 * checkNewVersion sees a new version code, 0 shows the rating prompt now, and 20 restarts the
	 * countdown. From 20, showReviewDialog lowers the count once per call (20→19…1→0), so the
	 * prompt appears on the 21st call.
	 */
	public static final int REVIEW_STATUS_NEVER = -1;
	public static final int REVIEW_STATUS_NEXT_VER = -2;
	public static final int REVIEW_STATUS_SHOW = 0;
	public static final int REVIEW_STATUS_STEP_COUNT = 20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		api = Api.getInstance();
		prefs = Preferences.getInstance();
		objStorage = ObjectStorage.getInstance();
		addressContainer = AddressContainer.getInstance();
		if (addressForEdit == null) {
		    addressForEdit = new AddressContainer();
		}

		// Configure ActionBar
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
			actionbar.setDisplayHomeAsUpEnabled(true);
			
			// The default getScreenTitle returns -1, which keeps the action bar's default title;
			// subclasses return a string resource id.
			if(getScreenTitle() != -1) {
				actionbar.setTitle(getScreenTitle());
			}
		}
		
	}

	/**
	 * Rebuilds the screen for the new configuration by relaunching its own intent with CLEAR_TOP
	 * after finishing, instead of adapting the existing views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Intent restart = getIntent();
		restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(restart);
	}
	
	/**
	 * Package-private and abstract, so only subclasses in ru.rentenix.screen can become concrete.
	 */
	abstract void initializeViews();
	
	@Override
	protected void onResume() {
		super.onResume();
		// Включаем BroadcastReceiver который следит за изменениями статуса соединения с сетью
		
		ComponentName receiver = new ComponentName(this, NetworkConnectionReceiver.class);
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(
					 receiver,
					 PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					 PackageManager.DONT_KILL_APP);
		
		
		// Refreshed on every resume; sendPreorder clones this field, so it sends the order as it
		// stood at the last resume.
		order = api.getCurrentOrder();
		int checkForPlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// A missing or outdated Play Services only shows the error fragment, with the result code
		// under "errorCode"; resume still goes on to start active-order updates.
		if (checkForPlayServices != ConnectionResult.SUCCESS) {
			GooglePlayServicesErrorFragment fr = new GooglePlayServicesErrorFragment();
			Bundle bndl = new Bundle();
			bndl.putInt("errorCode", checkForPlayServices);
			fr.setArguments(bndl);
			fr.show(getSupportFragmentManager(), "playServiceDialog");
		} 
		api.startUpdateActiveOrders();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Отключаем BroadcastReceiver
		ComponentName receiver = new ComponentName(this, NetworkConnectionReceiver.class);
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(
					 receiver,
					 PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					 PackageManager.DONT_KILL_APP);
		
		hideProgressDialog();
		// Detaches this screen from Api callbacks, so responses that arrive while paused don't
		// reach it; the progress dialog is dismissed first.
		api.removeResponseListener(this);
	}
	
    /**
     * Hook for subclasses: returning true swallows both Up and Back without any navigation.
     */
    protected boolean holdBack() {
    	return false;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
			{
				// The item counts as handled even when holdBack blocks it, so the superclass never
				// sees the home click.
				if(!holdBack()){
					if(getCurrentFocus() instanceof EditText) {
						hideSoftKeyboard( (EditText) getCurrentFocus());
					}
					navigateUp(false);
				}
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if(!holdBack()) {
			navigateUp(true);
		}
	}

	/**
	 * With no parent activity declared, falls back to the system back behaviour (Back) or to
	 * finish (Up). Otherwise, if this activity is outside the app's task, it rebuilds the parent
	 * chain as a new task; if not, it returns to the parent within the task.
	 */
	private void navigateUp(boolean fromBackPressed){
		Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
        	if(fromBackPressed) {
        		super.onBackPressed();
        	} else {
        		finish();
        	}
        } else 
	        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
	            // This activity is NOT part of this app's task, so create a new task
	            // when navigating up, with a synthesized back stack.
	            TaskStackBuilder.create(this)
	                    // Add all of this activity's parents to the back stack
	                    .addNextIntentWithParentStack(upIntent)
	                    // Navigate up to the closest parent
	                    .startActivities();
	        } else {
	            // This activity is part of this app's task, so simply
	            // navigate up to the logical parent activity.
	        	NavUtils.navigateUpTo(this, upIntent);
	        }
        
	}
	
	/**
	 * Starts an edit of the current point: copies the shared container, then overlays the pickup
	 * details saved in the current Order. api.getCurrentOrder must not return null here.
	 */
	protected void fillAddressForEdit() {
		addressForEdit = addressContainer.getCopy();
		Order order = api.getCurrentOrder();	
		addressForEdit.setEntrance(order.getEntrance());
		addressForEdit.setComment(order.getFrom_comment());
		addressForEdit.setMeet_sign_text(order.getMeet_sign_text());
		addressForEdit.setIsMeet_sign(order.isMeetSign());
		addressForEdit.setFlight_number(order.getFlight_number());	
	}
	
	/**
	 * Starts an edit for a newly picked address with every detail cleared. Only a FavouriteAddress
	 * used as the pickup point (isFrom) keeps its entrance number.
	 */
	protected void fillAddressForEdit(Address address) {
		addressForEdit = addressContainer.getCopy();
		addressForEdit.setEntrance(null);
		if (address instanceof FavouriteAddress) {
			if (addressForEdit.isFrom()) {
				addressForEdit.setEntrance(((FavouriteAddress) address).getEntrance_no());
			}
		}
		addressForEdit.setComment(null);
		addressForEdit.setMeet_sign_text(null);
		addressForEdit.setIsMeet_sign(false);
		addressForEdit.setFlight_number(null);
		addressForEdit.setAddress(address);
	}
	
	/**
	 * Commits the working copy to the shared container and marks it confirmed; fillOrder then
	 * copies it into the order.
	 */
	protected void fillAddressContainer() {
		addressContainer.setComment(addressForEdit.getComment());
		addressContainer.setEntrance(addressForEdit.getEntrance());
		addressContainer.setFlight_number(addressForEdit.getFlight_number());
		addressContainer.setIsMeet_sign(addressForEdit.getIsMeet_sign());
		addressContainer.setMeet_sign_text(addressForEdit.getMeet_sign_text());
		addressContainer.setAddress(addressForEdit.getAddress());
		addressContainer.setConfirmed(true);
	}
	
	protected void fillOrder() {
		Order order = api.getCurrentOrder();
		
		// Comment, entrance, flight and meet sign belong to the pickup point only.
		if(addressContainer.isFrom()) {
			order.setFrom_comment(addressContainer.getComment());
			order.setEntrance(addressContainer.getEntrance());
			order.setFlightNumber(addressContainer.getFlight_number());
			order.setMeetSign(addressContainer.getIsMeet_sign());
			order.setMeetSignText(addressContainer.getMeet_sign_text());
		}
	}
	
	/**
	 * endJob finds the job by name, so stopCapptainActivity needs the same activityName to close
	 * what this call started.
	 */
	protected void startCapptainActivity(String activityName) {
		CapptainAgent.getInstance(this).startActivity(this, activityName, null);
		CapptainAgent.getInstance(this).startJob(activityName, null);
	}
	
	protected void stopCapptainActivity(String activityName) {
		CapptainAgent.getInstance(this).endActivity(); 
		CapptainAgent.getInstance(this).endJob(activityName);
	}
	
	/**
	 * True when some enabled provider other than passive exists. Examples: [] and ["passive"] give
	 * false; ["passive","network"] and ["gps"] give true.
	 */
	protected boolean canUpdateLocation() {
		// Получаем менеджер позиционирования
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager!=null) {
			List <String> sp = locationManager.getProviders(true);
			if (sp != null && sp.size()>0) {
				return sp.size() != 1 || !sp.get(0).equals(LocationManager.PASSIVE_PROVIDER);
			}
		}
		return false;
	}
	
	/**
	 * Subscribes to every enabled non-passive provider with 0 ms and 0 m thresholds, so each fix
	 * reaches onLocationChanged until cancelLocationUpdates runs.
	 */
	protected void updateLocation() {
		// Получаем менеджер позиционирования
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager!=null) {
			// Получаем список всех доступных источников
			List <String> sp = locationManager.getProviders(true);
			// Если источники есть
			if (sp != null && sp.size()>0) {
				// Перебираем все источники
				for (String s: sp){
					if(!s.equals(LocationManager.PASSIVE_PROVIDER)) {
						// подписываемся на их обновления
						locationManager.requestLocationUpdates(s, 0, 0, this);				
					}
				}
			}
		}
	}
	
	/**
	 * Picks one enabled provider matching fine accuracy and asks for fixes at least 30 000 ms and
	 * 100 m apart. The provider is kept in bestProvider so onProviderDisabled can recognise it.
	 */
	protected void updateFineLocation() {
		LocationManager locationManager = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			bestProvider = locationManager.getBestProvider(criteria, true);
			if (bestProvider != null) {
				locationManager.requestLocationUpdates(bestProvider, 1000*30, 100, this);
			}
		}
	}

	/**
	 * Reuses a single ProgressDialog per screen and updates its texts even while it is showing.
	 */
	public void showProgressDialog(String title, String message) {
		if( progress==null) {
			progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		progress.setTitle(title);
		progress.setMessage(message);
		if( !progress.isShowing() ) {
			progress.show();
		}
	}
	
	public void showProgressDialog(int titleResId, int messageResId) {
		showProgressDialog(getString(titleResId), getString(messageResId));
	}

	/**
	 * A message id of 0 or less gives a null message. Non-cancelable is set on the reused dialog
	 * and persists, so later calls to the other overloads also show it as non-cancelable.
	 */
	public void showProgressDialog(int messageResId) {
		showProgressDialog(null, messageResId > 0 ? getString(messageResId) : null);
		if(progress!=null)
			progress.setCancelable(false);
	}
	
	public void hideProgressDialog() {
		if(progress!=null && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
	public void showDialog(int titleResId, int messageResId) {
		showDialog(titleResId, messageResId, null);
	}
	
	public void showDialog(String title, String message) {
		showDialog(title, message, null);
	}
	
	public void showDialog(int titleResId, int messageResId, DialogInterface.OnClickListener okListener) {
		showDialog(getString(titleResId), getString(messageResId), okListener);
	}
	
	public void showDialog(String title, String message, DialogInterface.OnClickListener okListener) {
		showDialog(title, message, okListener, true);
	}

	public void showDialog(String title, String message, DialogInterface.OnClickListener okListener, boolean cancelable) {
		// The dialog is dropped when the screen is finishing or the app is not in the foreground;
		// okListener then never runs.
		if(!isFinishing() && isActive()) {
			new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, okListener)
				.setCancelable(cancelable)
				.create()
				.show();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		applyLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Removing updates for this listener also stops subscriptions made by updateLocation, not
		// only the best-provider one.
		if(provider.equals(bestProvider)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	protected void applyLocation(Location location) {
		applyLocation(location, null, null, null);
	}
	
	/**
	 * Records the location, then offers the nearest region only if it isn't in the declined list,
	 * more than an hour has passed since the last prompt, and it differs from the current region.
	 * The timestamp is saved only when the prompt is shown. A null location fires
	 * onCanceledListener with BUTTON_NEGATIVE. With no nearest region, or a region not due for a
	 * prompt, no listener runs.
	 */
	protected void applyLocation(Location location, final DialogInterface.OnClickListener onSuccessListener,
			final DialogInterface.OnClickListener onCanceledListener, final ResponseListener loadingRegionListener) {
		api.setLocation(location);
		
		if( location != null ) { 
			RentenixRegion region = api.findNearestRegion(location);
			boolean updateVersion = false;
			if (region != null) {
				updateVersion = isUpdateRegion(region.getId());
			}

			long lastCheckUpdateDate = prefs.getLastRegionUpdate();
			long interval = 1000 * 60 * 60; // 1 hour
			// Example: with lastCheckUpdateDate 3 000 000 ms behind now (50 min), 3 000 000 > 3
			// 600 000 fails and nothing happens; at 3 700 000 ms the region check proceeds.
			if(updateVersion & (( System.currentTimeMillis() - lastCheckUpdateDate) > interval)) {
				if(region != api.getCurrentRegion()) {
					prefs.setLastRegionUpdate(System.currentTimeMillis());
					propmtAutoupdate(region, onCanceledListener, loadingRegionListener);
				} else if(onSuccessListener!=null) {
					// The region is already current, so success is reported with a null dialog.
					onSuccessListener.onClick(null,DialogInterface.BUTTON_POSITIVE);
				}
			}
		} else if(onCanceledListener!=null) {
			onCanceledListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}
	}	
	
	protected void showAutoDetectRegionDialog(final RentenixRegion region) {
		showAutoDetectRegionDialog(region, null, null);
	}
	
	/**
	 * Confirming calls api.setRegionId. The progress dialog is shown only when
	 * loadingRegionListener is given, leaving that listener's response path to dismiss it. Unlike
	 * propmtAutoupdate, this dialog is shown without an isActive check.
	 */
	protected void showAutoDetectRegionDialog(final RentenixRegion region, 
			final DialogInterface.OnClickListener onCanceledListener,
			final ResponseListener loadingRegionListener) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.autodetect_region_title)
				.setMessage(String.format(getString(R.string.autodetect_region_descr),
						region.getFields().getTitleLocalized()))
				.setPositiveButton(R.string.set_title,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(loadingRegionListener!=null)
									showProgressDialog(R.string.please_wait);
								api.setRegionId(region.getId(), loadingRegionListener);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									if(onCanceledListener!=null)
										onCanceledListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
							}
						}).show();
	}
	
	/**
	 * Returns false only when region_id appears in the comma-separated declined list. Example:
	 * with "12,7", id 7 matches "7" and gives false, while id 70 matches no entry and gives true.
	 * An empty preference gives true.
	 */
	protected boolean isUpdateRegion(long region_id) {
		
		boolean retval = true;
		
		String curRegionId = Long.toString(region_id);
		String notUpdatedRegionsPref = prefs.getNotUpdatedRegions();
		
		if (TextUtils.isEmpty(notUpdatedRegionsPref)) 
			return retval;
		
		String notUpdatedRegions[] = notUpdatedRegionsPref.split(",");
		
		if (notUpdatedRegions == null)
			return retval;
		
		for (int i = 0; i < notUpdatedRegions.length; i++) {
			if (notUpdatedRegions[i].equals(curRegionId)) 
				return false;
		}
		
		return retval;

	}
	
	/**
	 * First step of the region prompt: Yes opens showAutoDetectRegionDialog. Cancel adds the
	 * region to the declined list so isUpdateRegion blocks it from then on. Dismissing with Back
	 * runs neither button, so onCanceledListener is not called.
	 */
	private void propmtAutoupdate(final RentenixRegion region, final DialogInterface.OnClickListener onCanceledListener,
			final ResponseListener loadingRegionListener) {

		if (isActive()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.autodetect_region_title)
					.setMessage(R.string.autodetect_region_show)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showAutoDetectRegionDialog(region, onCanceledListener, loadingRegionListener);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String notUpdatedRegions = prefs.getNotUpdatedRegions();
									// Appending example: "" becomes "12", and "12" becomes "12,7".
									notUpdatedRegions += TextUtils.isEmpty(notUpdatedRegions) ? 
														String.valueOf(region.getId()) : 
														","+String.valueOf(region.getId());
									prefs.setNotUpdatedRegions(notUpdatedRegions);
									
									if(onCanceledListener!=null)
										onCanceledListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
								}
							}).show();
		}
	}
	
	/**
	 * Stops every subscription this listener holds, from both updateLocation and
	 * updateFineLocation.
	 */
	protected void cancelLocationUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager!=null) {
			locationManager.removeUpdates(this);
		}
	}
	
	/**
	 * Default response handling only hides the progress dialog; subclasses that override it need
	 * super to keep that.
	 */
	@Override 
	public void onResponseSuccess(Response response) {
		hideProgressDialog();
	}
	
	@Override
	public void onResponseError(Response response){
		hideProgressDialog();
		// Besides hiding the progress dialog, the error message is reported through
		// CapptainAgent.sendError.
		CapptainAgent.getInstance(this).sendError(response.getErrorMessage(), null);
	}

	protected void hideSoftKeyboard(EditText... ets) {
		// Null or empty varargs do nothing; otherwise the keyboard is hidden for each field's
		// window token.
		if( ets == null || ets.length == 0 ) {
			return;
		}
		for (EditText et : ets)
			hideSoftKeyboard(et.getWindowToken());
	}

	protected void hideSoftKeyboard(IBinder token) {
		imm.hideSoftInputFromWindow(token, 0);
	}
	
	/**
	 * Checks whether the app as a whole is in the foreground, not whether this particular activity
	 * is resumed.
	 */
	protected boolean isActive() {
		return RentenixGCMReceiver.isAppOnForeground(this);
	}
	
	protected int getScreenTitle() {
		return -1;
	}
	
	/**
	 * checkNewVersion runs first because it may reset the counter before it is read. In the
	 * prompt, the write button opens the market and stores -2, the never button stores -1, and the
	 * plain cancel stores 20. Dismissing with Back or by touching outside stores nothing, so the
	 * count stays 0 and the next call shows the prompt again.
	 */
	public void showReviewDialog() {
		checkNewVersion();
		
		int countRunApp = prefs.getCountRunApp();
			
		if( countRunApp == REVIEW_STATUS_SHOW) {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.review_app_layout, null);
			
			final android.app.AlertDialog ad = new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.review_app_title)
				.setView(view)
				.setCancelable(true)
				.show();

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int curRunApp = REVIEW_STATUS_STEP_COUNT;
					
					if (view.getId() == R.id.btnWriteReview) {
						Utils.startMarket(BaseScreen.this);
						curRunApp = REVIEW_STATUS_NEXT_VER;
					} else if (view.getId() == R.id.btnCancelForver) {
						curRunApp = REVIEW_STATUS_NEVER;
					}
					prefs.setCountRunApp(curRunApp);
					ad.dismiss();
				}
			};
			
			view.findViewById(R.id.btnWriteReview).setOnClickListener(listener);
			view.findViewById(R.id.btnCancelForver).setOnClickListener(listener);
			view.findViewById(R.id.btnCancel).setOnClickListener(listener);
		} else if (countRunApp != REVIEW_STATUS_NEVER && countRunApp != REVIEW_STATUS_NEXT_VER) {
			// Counts down positive values; the stored -1 and -2 are left as they are.
			prefs.setCountRunApp(--countRunApp);
		}	
		
	}

	public void initActionBarForDemo(DemoCallbacks callbacks) {
		initActionBarForDemo(callbacks, false);
	}

	/**
	 * Replaces the action bar with the demo title view, hiding home, Up and the logo, so the home
	 * branch of onOptionsItemSelected can't be reached from the bar. Close asks for confirmation
	 * except on the last page. callbacks is used only when the info button is clicked.
	 */
	public void initActionBarForDemo(final DemoCallbacks callbacks,
			final boolean lastPage) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			View customView = getLayoutInflater().inflate(
					R.layout.demo_title, null);
			
			ImageButton btnInfo = (ImageButton)customView.findViewById(R.id.btn_info);
			ImageButton btnClose = (ImageButton)customView.findViewById(R.id.btn_close);

			btnInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callbacks.toogleBubbleVisibility();
				}
			});
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!lastPage)
						showAlertDialog2Buttons(getString(R.string.realy_close_demo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();		
							}
						});
					else
						finish();
				}
			});
			
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	public void showAlertDialog2Buttons(CharSequence message, DialogInterface.OnClickListener listener) {
		showAlertDialog2Buttons(message, "OK", listener);
	}
	
	public void showAlertDialog2Buttons(int messageId, int positiveButtonTextId, DialogInterface.OnClickListener listener) {
		showAlertDialog2Buttons(getString(messageId), getString(positiveButtonTextId), listener);

	}
	
	/**
	 * The negative button has no listener, so it only dismisses the dialog.
	 */
	public void showAlertDialog2Buttons(CharSequence message, CharSequence positiveButtonText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(positiveButtonText, listener).
			setNegativeButton(getString(R.string.cancel), null).show();
	}
	
	/**
	 * A stored version code of 0 is replaced by the installed one, so no reset happens. A
	 * different code resets the counter to 20 and sets first order completed, unless the user
	 * chose never. Example: stored 14, installed 15 and count -2 give count 20. An AppUpdate event
	 * with both codes is sent on every call before the installed code is stored.
	 */
	private void checkNewVersion() {
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int currentVersionCode = prefs.getCurrentVersionCode() != 0 ? prefs.getCurrentVersionCode() : pinfo.versionCode;
			int countRunApp = prefs.getCountRunApp();

			/* Если новая версия приложения, то сбрасываем счетчик запусков */
			if (currentVersionCode != pinfo.versionCode) {
				if (countRunApp != REVIEW_STATUS_NEVER) {
					prefs.setCountRunApp(REVIEW_STATUS_STEP_COUNT);
					prefs.setFirstOrderCompleted(true);
				}
			}
			
			CapptainTools.sendSessionEvent(CapptainTools.AppUpdate.with(currentVersionCode, pinfo.versionCode), BaseScreen.this);
			prefs.setCurrentVersionCode(pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void showKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void sendPreorder() {
		// The clone is taken on the main thread, so the background request works on a snapshot
		// that later edits to order don't change. The order field must have been set by onResume
		// first.
		final Order preorder = order.clone();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The request runs on the AsyncTask's worker thread, with this screen registered
				// to receive its response.
				api.getPreorder(preorder, BaseScreen.this);
				return null;
			}
		}.execute();
	}
}
