/*
 * Shows the receipt for one order: its addresses, date, duration and distance, the price breakdown
 * rows, and the driver and total price when the order is completed. onCreate looks the order up by
 * its "order_id" extra and closes the screen when the lookup returns null; every init method then
 * reads the shared order field. For history trips the options menu offers delete, repeat and
 * return. Repeat and return copy this order into the api's current order, switching region first
 * when it differs, and then navigate up to OrderScreen. A delete request ends in
 * onResponseSuccess, which sets a result code and finishes.
 */
package ru.rentenix.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.rentenix.RentenixGCMReceiver;
import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.model.Order;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.util.Pair;
import ru.rentenix.util.Utils;
import ru.rentenix.view.AddressesView;

public class CheckScreen extends BaseScreen {
	private AddressesView publishedAddresses;
	/**
	 * Looked up from the api in onCreate; when the lookup fails the screen finishes before any
	 * view setup reads it.
	 */
	private Order order;
	/**
	 * Value of the "order_id" extra, or -1 when absent; it is also passed on to ReviewScreen.
	 */
	private long orderId;
	/**
	 * Assigned only in the completed-order branch of initViews; onResume relabels it once a review
	 * exists.
	 */
	private Button btnWriteReview;
	/**
	 * From the "isHistory" extra; true shows the trip menu and suppresses both the bonus alert and
	 * the OrderScreen autoupdate flag.
	 */
	private boolean isHistoryTrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_screen);
		
		orderId = getIntent().getLongExtra("order_id", -1);
		isHistoryTrip = getIntent().getBooleanExtra("isHistory", false);
		order = api.getOrder(orderId);

		// Because finish is overridden, this early exit also runs
		// setShowAutoUpdateDialogInOrderScreen.
		if (order == null) {
			finish();
		} else {
            initializeViews();
            checkBonuses();
		}
	}

    private void checkBonuses(){
        // Pending bonus text from the GCM receiver; null means there is nothing to show.
        String alert = RentenixGCMReceiver.getBonusesAlert();
        if(!isHistoryTrip && alert != null){
            new AlertDialog.Builder(this)
                    .setMessage(alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void finish() {
        // Runs on every finish path, including the early exit in onCreate, so the OrderScreen
        // static flag is set before the screen closes.
        setShowAutoUpdateDialogInOrderScreen();
        super.finish();
    }

    private void setShowAutoUpdateDialogInOrderScreen(){
        // The flag is raised only when preferences say the autoupdate dialog has not been shown
        // yet and this is not a history view.
        if(!prefs.isAutoupdateShown() && !isHistoryTrip){
            OrderScreen.IS_SHOW_AUTOUPDATE_DIALOG = true;
        }
    }

	@Override
	void initializeViews() {
		initDistanceAndTime();
		initAddresses();
		initCheckInfo();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty review text or any non-zero rating counts as already reviewed; checking in
		// onResume updates the label after returning from ReviewScreen.
		if(!Utils.isEmpty(order.getReviewText()) ||  order.getTaxiRating() != 0)
			btnWriteReview.setText(R.string.review_btn_sent);
	}

	
	private void initViews(){
		TextView txtTripEnd = (TextView) findViewById(R.id.txt_trip_ended);
        txtTripEnd.setText(order.getStatusDescription());
        // For orders that are not completed the price block is removed, while the driver block is
        // made INVISIBLE so it still keeps its space in the layout.
        if (!Order.Status.Completed.equals(order.getCurrent_status())) {
          	findViewById(R.id.total_price_info).setVisibility(View.GONE);
          	findViewById(R.id.driver_info_layout).setVisibility(View.INVISIBLE);
        } else {
        	TextView txtTotalPrice = (TextView) findViewById(R.id.txt_total_price_value);
        	if (order == null)
       		{
       			txtTotalPrice.setText("0 " + getString(R.string.rub));
       		}else{
        		// The review button is wired only for completed orders.
        		btnWriteReview = (Button) findViewById(R.id.btn_review);
        		btnWriteReview.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				onWriteReviewBtnClick();
        			}
        		});
        		TextView txtDriver = (TextView) findViewById(R.id.txt_driver_name);
        		txtDriver.setText(order.getDriver_name());
        		
              	// Price and currency string are joined with a space, e.g. a price of 350 shows as
              	// "350 " plus the rub string.
              	txtTotalPrice.setText(order.getPrice() + " " + getString(R.string.rub));

              	TextView txtTripStatus = ((TextView) findViewById(R.id.txt_trip_status));

                if (Order.Status.Completed.equals(order.getCurrent_status())){
                	txtTripStatus.setText(order.getTripStatusForCheck(this));
                } else {
                    txtTripStatus.setVisibility(View.GONE);
                }
                if (Order.Status.CanceledByTaxistation.equals(order.getCurrent_status())){
                	findViewById(R.id.total_price_info).setVisibility(View.GONE);
                }
        	}
        }
	}
	
	 private void onWriteReviewBtnClick() {
		 Intent intent = new Intent(CheckScreen.this, ReviewScreen.class);
         // ReviewScreen receives the same order id this screen was opened with.
         intent.putExtra("order_id", orderId);
         startActivity(intent);
	}
	 
	private void initDistanceAndTime() {
		TextView txtDate = (TextView) findViewById(R.id.txt_date);
		TextView txtDistance = (TextView) findViewById(R.id.txt_distance);
		TextView txtDuration = (TextView) findViewById(R.id.txt_duration);
        View taxometerView = findViewById(R.id.layout_taxometer);
        if (order != null) {
            if (Order.Status.Completed.equals(order.getCurrent_status())) {
                // Duration is split into units of 60, e.g. 135 gives 2 and 15 and uses check_time,
                // while 45 gives 0 and 45 and uses the shorter check_time_short.
                int duration = order.getDuration();
                int hour = duration / 60;
                int minute = duration % 60;
                if (hour == 0) {
                    txtDuration.setText(getString(R.string.check_time_short, minute));
                } else {
                    txtDuration.setText(getString(R.string.check_time, order.getDuration() / 60, order.getDuration() % 60));
                }
                txtDistance.setText(getString(R.string.check_dist, order.getDistance()));
            } else {
                // INVISIBLE rather than GONE, so the layout keeps the taxometer's space.
                taxometerView.setVisibility(View.INVISIBLE);
            }
            // Falls back to an empty string when the order has no humanized time.
            txtDate.setText(!Utils.isEmpty(order.getHumanizedExactTime()) ? order.getHumanizedExactTime() : "");
        }
	}

    private void onRepeatTripClick() {
        if (order != null) {
            // When the order's region differs from the current one, the api location is moved to
            // that region's coordinates and the region dialog is shown; its listener continues to
            // goToRepeatOrder on success and shows an alert on error. If the global config has no
            // such region, nothing happens.
            if (api.getCurrentRegion().getId() != order.getRegion()) {
                long newRegionId = order.getRegion();
                RentenixRegion newRegion = api.getGlobalConfig().getRegionById(newRegionId);
                Location regLoc = new Location("");
                if(newRegion != null){
                regLoc.setLatitude(newRegion.getFields().getLatitude());
                regLoc.setLongitude(newRegion.getFields().getLongitude());
                api.setLocation(regLoc);
                if(regLoc != null){
                    prefs.setLastRegionUpdate(System.currentTimeMillis());

                showAutoDetectRegionDialog(newRegion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, new ResponseListener() {
                    @Override
                    public void onResponseSuccess(Response response) {
                        hideProgressDialog();
                        goToRepeatOrder();
                    }

                    @Override
                    public void onResponseError(Response response) {
                        hideProgressDialog();
                        showAlert(response);
                    }
                });
            } } }
            else{
                // Same region: the repeat order is built at once.
                goToRepeatOrder();
            }
        }
    }

    private void goToRepeatOrder(){
        // Analytics event carrying the order time and whether the order was completed.
        CapptainTools.sendSessionEvent(CapptainTools.OrderRepeat.with(order.getWhen(), order.getCurrent_status() == Order.Status.Completed), this);
        Order repeatOrder = api.getCurrentOrder();
        // The api's current order object is overwritten with this order's data and becomes the
        // repeat order.
        order.copyTo(repeatOrder);
        // recalculate urgent of repeat order
        if (!repeatOrder.getUrgent() && repeatOrder.getWhen() < api.getMinOrderTime()){
            repeatOrder.setUrgent(true);
        }
        api.setRepeatOrder(repeatOrder);
        //--- CapptainTools event
        CapptainTools.sendSessionEvent(CapptainTools.FromAddress.with(CapptainTools.EventAddress.Method.auto_repeat), this);
        // The destination event is sent only when the order has more than one waypoint.
        if ( order.getWaypoint_addresses().size() > 1) {
            CapptainTools.sendSessionEvent(CapptainTools.ToAddress.with(CapptainTools.EventAddress.Method.auto_repeat), this);
        }
        Intent intent = new Intent(this, OrderScreen.class);
        // NavUtils returns to the OrderScreen parent instead of starting a new copy on top of this
        // screen.
        NavUtils.navigateUpTo(this, intent);
    }

    private void onReturnTripClick() {
        if (order != null) {
            // Same region handling as onRepeatTripClick, but the success path continues to
            // goToReturnOrder.
            if (api.getCurrentRegion().getId() != order.getRegion()) {
                long newRegionId = order.getRegion();
                RentenixRegion newRegion = api.getGlobalConfig().getRegionById(newRegionId);
                Location regLoc = new Location("");
                if(newRegion != null){
                regLoc.setLatitude(newRegion.getFields().getLatitude());
                regLoc.setLongitude(newRegion.getFields().getLongitude());
                api.setLocation(regLoc);
                if(regLoc != null) {
                    prefs.setLastRegionUpdate(System.currentTimeMillis());

                    showAutoDetectRegionDialog(newRegion, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, new ResponseListener() {
                        @Override
                        public void onResponseSuccess(Response response) {
                            hideProgressDialog();
                            goToReturnOrder();
                        }

                        @Override
                        public void onResponseError(Response response) {
                            hideProgressDialog();
                            showAlert(response);
                        }
                    });
                }
            }}
        else{
                goToReturnOrder();
            }
        }
    }

    private void goToReturnOrder(){
        //--- CapptainTools event
        CapptainTools.sendSessionEvent(CapptainTools.OrderReturn.with(order.getWhen(), order.getCurrent_status() == Order.Status.Completed), this);
        Order repeatOrder = api.getCurrentOrder();
        order.copyTo(repeatOrder);
        // recalculate urgent of repeat order
        if (!repeatOrder.getUrgent() && repeatOrder.getWhen() < api.getMinOrderTime()){
            repeatOrder.setUrgent(true);
        }
        // Reversing the waypoints turns the trip around, e.g. A, B, C becomes C, B, A, so the old
        // destination becomes the pickup.
        Collections.reverse(repeatOrder.getWaypoint_addresses());
        api.setRepeatOrder(repeatOrder);
        //--- CapptainTools event
        CapptainTools.sendSessionEvent(CapptainTools.FromAddress.with(CapptainTools.EventAddress.Method.auto_return), this);
        if ( order.getWaypoint_addresses().size() > 1) {
            CapptainTools.sendSessionEvent(CapptainTools.ToAddress.with(CapptainTools.EventAddress.Method.auto_return), this);
        }
        Intent intent = new Intent(this, OrderScreen.class);
        NavUtils.navigateUpTo(this, intent);
    }

    private void showAlert(Response response){
        // A lost connection gets the no-network message; any other status code gets the
        // service-unavailable message.
        if(response.getStatusCode() == Response.CONNECTION_LOST)
            showDialog(null, getString(R.string.alert_NoNetwork), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, false);
        else
        showDialog(null, getString(R.string.alert_ServiceUnavailable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
    }

	private void onDeleteTripClick(){
		// The request is sent before the progress dialog is shown; its reply arrives in
		// onResponseSuccess as a DELETE response.
		api.deleteOrderFromHistory(order, this);
		showProgressDialog(R.string.please_wait);
	}

	private void initCheckInfo() {
		// Starts as an empty list, so with no order or an empty check list no rows are added.
		List<Pair<String, Integer>> checkList = new ArrayList<Pair<String, Integer>>();
		if (order != null) {
			checkList = order.getCheckList();
		}
		if (checkList != null && !checkList.isEmpty()) {
			LinearLayout checkTable = (LinearLayout) findViewById(R.id.table_check_info);
			for (Pair<String, Integer> pair : checkList) {
				// One row is inflated per pair, and both the fake and the real text views get the
				// same label and number.
				View row = getLayoutInflater().inflate(R.layout.check_info_item,
						null);
				TextView txtFakeValue = (TextView) row
						.findViewById(R.id.txt_fake_value);
				txtFakeValue.setText(String.valueOf(pair.second));

				TextView txtFake = (TextView) row
						.findViewById(R.id.txt_fake_info);
				txtFake.setText(pair.first);

				TextView txtValue = (TextView) row
						.findViewById(R.id.txt_check_info_value);
				txtValue.setText(String.valueOf(pair.second));

				TextView txtTitle = (TextView) row
						.findViewById(R.id.txt_check_info);
				txtTitle.setText(pair.first);

				checkTable.addView(row);
			}
		}
	}

	private void initAddresses() {
		if (order != null) {
			List<Address> addressesList = order.getWaypoint_addresses();
			publishedAddresses = (AddressesView) findViewById(R.id.publishedAddresses);
			publishedAddresses.setAddresses(addressesList);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The trip menu is inflated only for history trips; true is returned in every case.
        if(isHistoryTrip)
            getSupportMenuInflater().inflate(R.menu.trip_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Unlisted items, such as home navigation, are left to the base class.
		switch (item.getItemId()) {
            case R.id.delete_trip:
                onDeleteTripClick();
                break;
            case R.id.repeat_trip:
                onRepeatTripClick();
                break;
            case R.id.return_trip:
                onReturnTripClick();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
		}
		return result;
	}

	@Override
	public void onResponseSuccess(Response response) {
		// Only DELETE responses finish the screen; every response is still passed on to the base
		// class afterwards.
		if (response.getHttpMethodName().equals("DELETE")) {
            // result code telling the caller that the history has changed
            setResult(MyTripsScreen.DELETE_SUCCESS);
			finish();
		}
		super.onResponseSuccess(response);
	}

    @Override
    protected int getScreenTitle() {
        return  R.string.trip;
    }
}
