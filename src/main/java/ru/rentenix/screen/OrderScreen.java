package ru.rentenix.screen;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.adapter.TaxistationPhonesAdapter;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.dialog.DatePickerFragment;
import ru.rentenix.dialog.TimePickerFragment;
import ru.rentenix.model.Address;
import ru.rentenix.model.Order;
import ru.rentenix.model.Taxistation;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.Utils;
import ru.rentenix.view.WaypointContainer2;
import ru.rentenix.view.WaypointView2;

/**
 * The app's hub. It shows the current order with its route and time, fills the pickup point from
 * GPS, and opens options, ordering, active orders, profile, support and the taxi station phones.
 */
public class OrderScreen extends BaseScreen implements View.OnClickListener,
        WaypointView2.OnAddressAutoupdateClickListener, DatePickerDialog.OnDateSetListener, Api.OnOrderUpdateListener {

    /**
     * Request code of every screen that picks a route point. A RESULT_OK under it means the point
     * in AddressContainer.getInstance() is confirmed.
     */
    public static final int SELECT_WAYPOINT_REQUEST_CODE = NumberUtils.generateNextRequestCode();

    /**
     * Set by CheckScreen after a finished trip. The next resume offers to turn on updates once and
     * then clears it.
     */
    public static boolean IS_SHOW_AUTOUPDATE_DIALOG;

    public static final int MENU_PROFILE = 0;
    public static final int MENU_SUPPORT = 1;
    public static final int CONTEXT_MENU_DELETE = 0;

    private static MobileAppTracker mobileAppTracker;
    // The rate-the-app counter counts app starts, so it is checked once per process.
    private static boolean isReviewDialogChecked;

    protected WaypointContainer2 waypointContainer;
    protected TextView timeText;
    protected Button optionsBtn;
    protected Button orderBtn;
    protected Button activeOrdersBtn;
    protected Button taxistationsBtn;

    // Set while a route point waits for the address of the current location.
    private boolean isWaitingForLocation;
    // Only the first fix of this screen may offer another region.
    private boolean isLocationApplied;
    // Position of the route point whose context menu is open.
    private int contextMenuPosition;

    public static MobileAppTracker getMobileAppTracker(Context context) {
        if (mobileAppTracker == null) {
            mobileAppTracker = new MobileAppTracker(context.getApplicationContext(), "YOUR_MAT_ADVERTISER_ID",
                    "YOUR_MAT_CONVERSION_KEY");
        }
        return mobileAppTracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_screen);

        // The hub is the root of the app, so it has no Up button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        initializeViews();

        if (!isReviewDialogChecked) {
            isReviewDialogChecked = true;
            showReviewDialog();
        }
        // The advised update notice comes at most once a week, isShowVersionText keeps the time.
        if (api.getGlobalConfig() != null && api.isShowVersionText()) {
            showUpdateDialog(api.getGlobalConfig().getAndroidUpdateText());
        }
    }

    @Override
    protected int getScreenTitle() {
        return R.string.app_name;
    }

    @Override
    protected void initializeViews() {
        waypointContainer = (WaypointContainer2) findViewById(R.id.waypoints);
        // The rows register their context menu with this activity, so it is set before the first
        // row is drawn in onResume.
        waypointContainer.setActivity(this);
        waypointContainer.setOnAddressAutoupdateClickListener(this);
        timeText = (TextView) findViewById(R.id.time);
        timeText.setOnClickListener(this);
        optionsBtn = (Button) findViewById(R.id.optionsBtn);
        optionsBtn.setOnClickListener(this);
        orderBtn = (Button) findViewById(R.id.orderBtn);
        orderBtn.setOnClickListener(this);
        activeOrdersBtn = (Button) findViewById(R.id.activeOrdersBtn);
        activeOrdersBtn.setOnClickListener(this);
        taxistationsBtn = (Button) findViewById(R.id.taxistationsBtn);
        taxistationsBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCapptainActivity(getResources().getString(R.string.form_order));
        // BaseScreen.onResume has read the current order again, since screens above may have
        // replaced it (CheckScreen repeats a trip and navigates up to this screen).
        checkOrderTime();
        waypointContainer.setOrder(order);
        // Redraws the rows, also for an order without addresses, where setOrder draws nothing, and
        // empties rows whose favourite was deleted meanwhile; the order follows the rows.
        waypointContainer.checkFavoriteAddress();
        updateOrderWaypoints();
        updateTimeView();
        updateActiveOrdersButton();
        api.addOrderUpdateListener(this);

        if (canUpdateLocation()) {
            updateFineLocation();
        }

        if (IS_SHOW_AUTOUPDATE_DIALOG) {
            IS_SHOW_AUTOUPDATE_DIALOG = false;
            if (!prefs.isAutoupdateShown()) {
                prefs.setAutoupdateShown(true);
                showUpdateDialog(getString(R.string.autoupdate_text));
            }
        }

        // The message is removed from storage when DialogScreen reads it, so it is shown once.
        if (api.hasPushMessage()) {
            startActivity(new Intent(this, DialogScreen.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_order));
        api.removeOrderUpdateListener(this);
        cancelLocationUpdates();
        if (isWaitingForLocation) {
            waypointContainer.cancelAutoupdate();
        }
        // The draft survives a restart of the app; Api drops it when it gets too old.
        objStorage.saveCurrentOrder(order);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_PROFILE, Menu.NONE, R.string.profile)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_SUPPORT, 1, R.string.support)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_PROFILE:
                startActivity(new Intent(this, ProfileScreen.class));
                break;
            case MENU_SUPPORT:
                startActivity(new Intent(this, SupportScreen.class));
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
            case R.id.time:
                showDatePicker();
                break;
            case R.id.optionsBtn:
                startActivity(new Intent(this, OrderOptionsScreen.class));
                break;
            case R.id.orderBtn:
                callTaxi();
                break;
            case R.id.activeOrdersBtn:
                Intent intent = new Intent(this, TripsScreen.class);
                intent.putExtra("isActiveTrips", true);
                startActivity(intent);
                break;
            case R.id.taxistationsBtn:
                loadTaxistations();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_WAYPOINT_REQUEST_CODE && resultCode == RESULT_OK) {
            applyAddressContainer();
        }
    }

    /**
     * Copies the confirmed point into its row and the order. Confirmed is cleared afterwards, so a
     * point is taken only once.
     */
    private void applyAddressContainer() {
        if (addressContainer.isConfirmed()) {
            addressContainer.setConfirmed(false);
            order = api.getCurrentOrder();
            waypointContainer.setAddress(addressContainer.getPosition(), addressContainer.getAddress());
            updateOrderWaypoints();
        }
    }

    /**
     * The order takes the shown rows in their order. Empty rows at the end are left out, an empty
     * row between two points stays as null, so the order cannot be sent until it is filled.
     */
    private void updateOrderWaypoints() {
        List<Address> addresses = new ArrayList<Address>();
        for (int i = 0; i < waypointContainer.getVisibleWaypointCount(); i++) {
            addresses.add(waypointContainer.getAddress(i));
        }
        while (!addresses.isEmpty() && addresses.get(addresses.size() - 1) == null) {
            addresses.remove(addresses.size() - 1);
        }
        order.setWaypoint_addresses(addresses);
        objStorage.saveCurrentOrder(order);
    }

    private void callTaxi() {
        if (!order.isValidAddress()) {
            showDialog(getString(R.string.error), getString(R.string.order_no_address));
        } else if (order.isHasAdjacentAddresses()) {
            showDialog(getString(R.string.error), getString(R.string.order_same_addresses));
        } else {
            if (order.getUrgent()) {
                order.setWhen(api.getMinOrderTime());
            }
            startActivity(new Intent(this, CallTaxiScreen.class));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Registered by the rows on their address buttons, which carry the row position as tag.
        if (v.getTag() instanceof Integer) {
            contextMenuPosition = (Integer) v.getTag();
            // The last empty row cannot go, the route keeps at least one row.
            if (waypointContainer.getAddress(contextMenuPosition) != null || waypointContainer.getVisibleWaypointCount() > 1) {
                menu.add(android.view.Menu.NONE, CONTEXT_MENU_DELETE, android.view.Menu.NONE, R.string.delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == CONTEXT_MENU_DELETE) {
            // A filled row is cleared, an empty row is removed.
            waypointContainer.removeAddress(contextMenuPosition);
            updateOrderWaypoints();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onOrderUpdated(List<Order> orders) {
        // Called on the polling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateActiveOrdersButton();
            }
        });
    }

    private void updateActiveOrdersButton() {
        activeOrdersBtn.setVisibility(api.hasActiveOrders() ? View.VISIBLE : View.GONE);
    }

    // ----- Pickup from GPS -----

    @Override
    public void onAddressAutoupdateClick(int position, boolean needNotify) {
        Location location = api.getLocation();
        if (location == null && bestProvider != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(bestProvider);
        }
        if (location != null) {
            requestAutoupdateAddress(location);
        } else if (canUpdateLocation()) {
            // The address is asked for when the first fix arrives.
            isWaitingForLocation = true;
            updateFineLocation();
        } else {
            waypointContainer.cancelAutoupdate();
            showDialog(getString(R.string.error), getString(R.string.location_unavailable));
        }
    }

    @Override
    public void onCanceledAutoupdate() {
        isWaitingForLocation = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isLocationApplied) {
            // The first fix may offer the region the user is in.
            isLocationApplied = true;
            applyLocation(location);
        } else {
            api.setLocation(location);
        }
        if (isWaitingForLocation) {
            requestAutoupdateAddress(location);
        }
    }

    private void requestAutoupdateAddress(Location location) {
        isWaitingForLocation = false;
        api.getGeocode(location.getLatitude(), location.getLongitude(), new ResponseListener() {
            @Override
            public void onResponseSuccess(Response response) {
                @SuppressWarnings("unchecked")
                List<Address> addresses = (List<Address>) response.getData();
                if (addresses != null && !addresses.isEmpty()) {
                    // The row that was waiting takes the nearest address.
                    if (waypointContainer.setAutoupdateAddress(addresses.get(0)) != WaypointContainer2.UNSET) {
                        updateOrderWaypoints();
                    }
                } else {
                    waypointContainer.cancelAutoupdate();
                }
            }

            @Override
            public void onResponseError(Response response) {
                waypointContainer.cancelAutoupdate();
            }
        });
    }

    // ----- Time -----

    /**
     * An urgent order always leaves as soon as possible. A region that takes no urgent orders gets
     * a time in the allowed range instead.
     */
    private void checkOrderTime() {
        if (order.getUrgent() && !api.getRegionConfig().canUrgent()) {
            order.setUrgent(false);
        }
        if (order.getUrgent() || order.getWhen() < api.getMinOrderTime()) {
            order.setWhen(api.getMinOrderTime());
        } else if (order.getWhen() > api.getMaxOrderTime()) {
            order.setWhen(api.getMaxOrderTime());
        }
    }

    private void updateTimeView() {
        timeText.setText(order.getUrgent() ? getString(R.string.urgent_descr) : order.getTimeString(order.getWhen()));
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(order.getWhen());
        DatePickerFragment.newInstance(calendar, order.getUrgent()).show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * -1 for year, month and day means urgent. Any date goes on to the time picker.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (year == -1 && monthOfYear == -1 && dayOfMonth == -1) {
            order.setUrgent(true);
            order.setWhen(api.getMinOrderTime());
            updateTimeView();
        } else {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(order.getWhen());
            calendar.set(year, monthOfYear, dayOfMonth);
            TimePickerFragment timePicker = TimePickerFragment.getInstance(calendar);
            timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // The time is taken to the minute, without the seconds of the earlier time.
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // The pickers limit the day and, on the first day, the time; the range is
                    // checked again here for the last day.
                    long when = Math.max(api.getMinOrderTime(), Math.min(calendar.getTimeInMillis(), api.getMaxOrderTime()));
                    order.setUrgent(false);
                    order.setWhen(when);
                    updateTimeView();
                }
            });
            timePicker.show(getSupportFragmentManager(), "timePicker");
        }
    }

    // ----- Updates -----

    private void showUpdateDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(!TextUtils.isEmpty(message) ? message : getString(R.string.update_text))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.startMarket(OrderScreen.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ----- Taxi stations -----

    /**
     * Online the list is asked for and kept; offline, or when the request fails, the kept list is
     * shown.
     */
    private void loadTaxistations() {
        if (RentenixApplication.getInstance().isConnectionAvailable()) {
            showProgressDialog(R.string.please_wait);
            api.getTaxistations(api.getRegionId(), new ResponseListener() {
                @Override
                public void onResponseSuccess(Response response) {
                    hideProgressDialog();
                    @SuppressWarnings("unchecked")
                    List<Taxistation> taxistations = (List<Taxistation>) response.getData();
                    api.setTaxistation(taxistations);
                    showTaxistations(taxistations);
                }

                @Override
                public void onResponseError(Response response) {
                    hideProgressDialog();
                    showTaxistations(api.getBufferedTaxistation());
                }
            });
        } else {
            showTaxistations(api.getBufferedTaxistation());
        }
    }

    private void showTaxistations(final List<Taxistation> taxistations) {
        if (taxistations == null || taxistations.isEmpty()) {
            showDialog(getString(R.string.taxistations), getString(R.string.taxistations_empty));
            return;
        }
        final TaxistationPhonesAdapter adapter = new TaxistationPhonesAdapter();
        adapter.setObjects(taxistations);
        new AlertDialog.Builder(this)
                .setTitle(R.string.taxistations)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callTaxistation(adapter.getItem(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void callTaxistation(Taxistation taxistation) {
        RentenixApplication.trackTaxistation(taxistation);
        // The dialler drops the spaces and brackets of the shown number.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", taxistation.getHumanizedNumber(), null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
