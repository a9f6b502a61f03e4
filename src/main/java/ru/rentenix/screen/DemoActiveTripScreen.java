/*
 * Plays a scripted demo taxi trip on a map that uses only bundled tiles. The order moves from
 * Published to CarOnTheWayToPassenger, CabWaitingForPassenger, PassengerInCab and then Completed,
 * and each status shows its own panel. OrderStatusUpdater posts one delayed status change at a
 * time. It writes the status into the shared order and goes through onOrderUpdated and
 * notifyOrderUpdated, which either refresh the views or show an info dialog; startScreen, from
 * DemoCallbacks, then continues the flow. RouteUpdater moves the driver marker point by point
 * along a route and updates the arrival time or the taxometer. At the route's end it schedules the
 * next status or shows the completion dialog.
 */
package ru.rentenix.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.evriza.capptain.android.sdk.CapptainAgent;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.util.CustomMapTileProvider;
import ru.rentenix.util.Pair;
import ru.rentenix.view.AddressesView;
import ru.rentenix.view.CarView;
import ru.rentenix.view.DemoCallbacks;
import ru.rentenix.view.DemoHorizontalAddressesView;
import ru.rentenix.view.TaxometerView;
import ru.rentenix.view.TimerViewDemo;

/**
 * onOrderUpdated ignores its list argument and re-reads the order field. A call with null, as
 * setCurrentStatus makes, therefore works.
 */
public class DemoActiveTripScreen extends BaseScreen implements Api.OnOrderUpdateListener, DemoCallbacks {

    protected View progressLayout;

    protected View publishedLayout;
    protected TextView publishedTripTime;
    protected AddressesView publishedAddresses;

    protected View carOnTheWayLayout;
    protected TextView carOnTheWayDriverAddress;
    protected TextView carOnTheWayArrivalTime;

    protected View carWaitingLayout;
    protected TextView carWaitingDriverAddress;
    protected TimerViewDemo carWaitingTimer;
    protected View carWaitingCarLayout;
    protected CarView carWaitingCar;

    protected View passengerInCabLayout;
    protected DemoHorizontalAddressesView passengerInCabWaypoints;
    protected TextView passengerInCabAddress;
    protected TaxometerView taxometer;

    protected View checkLayout;

    protected View driverLayout;
    protected View driverWithPassengerLayout;
    protected TextView driverName;
    protected Button callBtn;

    protected TextView bubbleView;
    /**
     * Whether the bubble is shown. toogleBubbleVisibility flips it, and updateDriverLayout
     * overwrites it on every view update, so the value from the intent lasts only until the first
     * updateViews.
     */
    protected boolean bubbleVisible;

    protected GoogleMap map;

    protected OrderStatusUpdater statusUpdater;
    protected RouteUpdater routeUpdater;

    /**
     * The last status whose one-time set-up in updateLayout has run. It stays null until the first
     * update, so each status's set-up branch runs on its first pass.
     */
    protected Order.Status previousStatus;

    protected Order order;

    public final static String TAG = DemoActiveTripScreen.class.getSimpleName();

    /**
     * Used for the tile provider, for every camera move that sets a zoom, and in the missing-tiles
     * report, so tiles and camera share one zoom level.
     */
    private final static int ZOOM_LEVEL = 14;
    /**
     * Minutes the demo arrival text starts from. It also caps the taxometer time and sets the size
     * of the distance result array.
     */
    private final static int ROUTE_TIME = 10;
    /**
     * Total trip length in meters. Per-segment distances are scaled so their sum reaches it, and
     * 7000 matches the 7.0 km set at the route's end.
     */
    private final static int ROUTE_LEN = 7000;
    /**
     * Created once by setDriverMarkerStartPosition and moved by RouteUpdater for each point of the
     * route.
     */
    private Marker currentDriverMarker;
    private Marker passengerMarker;
    private Marker destinationMarker;
    private Marker startMarker;
    /**
     * Zero until the driver marker is created. calculateVisibleBounds uses them as the inward
     * margin, so before that the bounds are shrunk only by the layouts.
     */
    private int driverMarkerWidth;
    private int driverMarkerHeight;
    private Point screenSize;
    /**
     * Count of route points finished while the passenger is in the cab. It is passed to the
     * waypoint view, whose maximum is set to the body route size.
     */
    private int progressCount = 0;
    /**
     * Set only when the map exists. At completion it supplies the list of tiles that could not be
     * found.
     */
    CustomMapTileProvider provider;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status is forced to Published before any view work, because initializeViews reads
        // the driver name and route and updateViews picks panels by status.
        order = api.getDemoOrder();
        order.setCurrent_status(Order.Status.Published);
        setContentView(R.layout.demo_active_trip_screen);
        initializeViews();
        getIntentData();
        initActionBarForDemo(this);
        updateViews();
        // Created after the first updateViews, and not started here. Nothing advances until
        // startScreen runs while the status is Published.
        statusUpdater = new OrderStatusUpdater();
        DemoOrderScreen.showInfoDialog(getSupportFragmentManager(), R.string.demo_mode_order_taken_text);
    }

    /**
     * bubbleVisible ends true only when the intent has show_bubble and bubble_visible is
     * explicitly false. A missing bubble_visible defaults to true, which gives false.
     */
    protected void getIntentData() {
        Intent intent = getIntent();
        if (null != intent){
            if (intent.hasExtra("show_bubble")){
                bubbleVisible = true;
                if (intent.getBooleanExtra("bubble_visible", true)){
                    bubbleVisible = false;
                }
            }
        }
    }

    /**
     * The waiting timer runs only in CabWaitingForPassenger, so it is stopped only then. The
     * status updater keeps its running flag on pause so that onResume can repost.
     */
    @Override protected void onPause() {
        super.onPause();
        stopCapptainActivity(getResources().getString(R.string.form_demo_mode));
        if (order.getCurrent_status() == Order.Status.CabWaitingForPassenger) {
            carWaitingTimer.stop();
        }
        if (statusUpdater != null) {
            statusUpdater.pause();
        }
        if (map != null){
            map.stopAnimation();
        }
        if (routeUpdater != null){
            routeUpdater.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        startCapptainActivity(getResources().getString(R.string.form_demo_mode));
        // Without Play services the map cannot work. Cancelling the error dialog finishes the
        // screen, and the else branch is skipped while the dialog is shown.
        int GPStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GPStatus != ConnectionResult.SUCCESS){
            Dialog dialogGP = GooglePlayServicesUtil.
                                    getErrorDialog(GPStatus, this, 0, new DialogInterface.OnCancelListener() {
                                        @Override public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
            dialogGP.show();
        } else {
            // What onPause stopped goes on: the route animation, a pending status change and the
            // waiting countdown once its views are up.
            if (routeUpdater != null && routeUpdater.isPause()){
                routeUpdater.resume();
            }
            // This reposts only if a change was still scheduled, and it waits the full interval
            // again, not the time that was left.
            statusUpdater.resume();
            if (order.getCurrent_status() == Order.Status.CabWaitingForPassenger
                    && previousStatus == Order.Status.CabWaitingForPassenger) {
                carWaitingTimer.start();
            }
        }
    }

    /**
     * The timer is stopped whatever the status. Stopping the route moves its current point to the
     * last one and clears the map.
     */
    @Override protected void onDestroy() {
        carWaitingTimer.stop();
        if (routeUpdater != null) {
            routeUpdater.stop();
        }
        super.onDestroy();
    }

    /**
     * Looks up every panel once. Later code reads only these fields, so the layout must contain
     * all these ids.
     */
    @Override protected void initializeViews() {
        progressLayout = findViewById(R.id.progress_layout);

        publishedLayout = findViewById(R.id.publishedLayout);
        publishedTripTime = (TextView) findViewById(R.id.publishedTripTime);
        publishedAddresses = (AddressesView) findViewById(R.id.publishedAddresses);

        carOnTheWayLayout = findViewById(R.id.carOnTheWayLayout);
        carOnTheWayDriverAddress = (TextView) findViewById(R.id.carOnTheWayDriverAddress);
        carOnTheWayArrivalTime = (TextView) findViewById(R.id.carOnTheWayArrivalTime);

        carWaitingLayout = findViewById(R.id.carWaitingLayout);
        carWaitingDriverAddress = (TextView) findViewById(R.id.carWaitingDriverAddress);
        carWaitingTimer = (TimerViewDemo) findViewById(R.id.carWaitingTimer);
        carWaitingCarLayout = findViewById(R.id.carWaitingCarLayout);
        carWaitingCar = (CarView) findViewById(R.id.carWaitingCar);
        // Needs the order field already set, which onCreate does before calling this method.
        carWaitingCar.setOrder(order);

        passengerInCabLayout = findViewById(R.id.passengerInCabLayout);
        passengerInCabWaypoints = (DemoHorizontalAddressesView) findViewById(R.id.passengerInCabWaypoints);
        passengerInCabAddress = (TextView) findViewById(R.id.passengerInCabAddress);

        taxometer = (TaxometerView) findViewById(R.id.taxometer);


        driverLayout = findViewById(R.id.driverLayout);
        driverWithPassengerLayout = findViewById(R.id.driverWithPassengerLayout);
        driverName = (TextView) findViewById(R.id.driverName);
        driverName.setText(order.getDriver_name());
        callBtn = (Button) findViewById(R.id.callBtn);

        // getMap can return null, and every map use below and in the updaters checks for that.
        // Without a map the status updater never starts.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.map)).getMap();
        if (map != null) {
            // The base map is turned off and asset tiles are drawn at zIndex -1, so only bundled
            // tiles show, beneath the markers.
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            provider = new CustomMapTileProvider(getResources().getAssets(), ZOOM_LEVEL);
            map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(-1));
            // The camera starts at the first point of the driver route, which is also where the
            // driver marker is later placed.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(order.getDriverRoute().get(0), ZOOM_LEVEL));

            map.getUiSettings().setZoomControlsEnabled(false);
            // Gestures are off, so the camera moves only through code: the start position and the
            // animateCamera calls when the driver leaves the visible bounds.
            map.getUiSettings().setAllGesturesEnabled(false);
        }

        bubbleView = (TextView) findViewById(R.id.bubbleView);
        bubbleView.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        toogleBubbleVisibility();
                    }
                }
        );
    }

    /**
     * Does nothing while the order is null. Panels and the driver bar are set first, then the
     * per-status set-up in updateLayout, then the fare.
     */
    protected void updateViews() {
        if (order != null) {
            selectLayout();
            updateDriverLayout();
            updateLayout();
            updateFare();
        }
    }

    /**
     * The pair's first element is the fare title and the second is the price. A null pair leaves
     * the taxometer as it was.
     */
    private void updateFare() {
        Pair<String, String> humanizedFare = order.getHumanizedFare();
        if (humanizedFare != null) {
            taxometer.setPrice(humanizedFare.second);
            taxometer.setPriceTitle(humanizedFare.first);
        }
    }

    /**
     * The three search statuses share one panel, and each other active status has its own. For
     * Completed or any other status all four panels are gone.
     */
    protected void selectLayout() {
        Order.Status status = order.getCurrent_status();
        publishedLayout.setVisibility(status == Order.Status.Preview || status == Order.Status.Published
                || status == Order.Status.WaitForCarAssigment ? View.VISIBLE : View.GONE);
        carOnTheWayLayout.setVisibility(status == Order.Status.CarOnTheWayToPassenger ? View.VISIBLE : View.GONE);
        carWaitingLayout.setVisibility(status == Order.Status.CabWaitingForPassenger ? View.VISIBLE : View.GONE);
        passengerInCabLayout.setVisibility(status == Order.Status.PassengerInCab ? View.VISIBLE : View.GONE);
    }

    /**
     * Search statuses hide the driver bar and show the progress spinner. In the cab, the passenger
     * variant and a review tip are shown. The remaining statuses show the driver bar.
     */
    protected void updateDriverLayout() {
        Order.Status status = order.getCurrent_status();
        if (status == Order.Status.Preview || status == Order.Status.Published
                || status == Order.Status.WaitForCarAssigment) {
            driverLayout.setVisibility(View.GONE);
            bubbleVisible = false;
            bubbleView.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        } else if (status == Order.Status.PassengerInCab) {
            driverLayout.setVisibility(View.GONE);
            driverWithPassengerLayout.setVisibility(View.VISIBLE);
            bubbleVisible = true;
            bubbleView.setVisibility(View.VISIBLE);
            bubbleView.setText(R.string.demo_review_tip);
            progressLayout.setVisibility(View.INVISIBLE);
        } else {
            bubbleVisible = true;
            bubbleView.setVisibility(View.VISIBLE);
            driverLayout.setVisibility(View.VISIBLE);
            // The driver bar is opaque black while waiting and black at alpha 0xbb otherwise, so
            // the map partly shows through while the car is moving.
            driverLayout.setBackgroundColor(status == Order.Status.CabWaitingForPassenger ? Color.BLACK : Color.parseColor("#bb000000"));
            callBtn.setText(status == Order.Status.Completed ? R.string.leave_review : R.string.call);
            // A resource id of 0 sets no left drawable, so the phone icon disappears on the review
            // button.
            callBtn.setCompoundDrawablesWithIntrinsicBounds(status == Order.Status.Completed ? 0 : R.drawable.icon_phone, 0, 0, 0);
            progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    //updates address layout
    protected void updateLayout() {
        Order.Status status;
        switch ((status = order.getCurrent_status())) {
            case Preview:
            case Published:
            case WaitForCarAssigment:
                if (previousStatus == Order.Status.Preview && previousStatus == Order.Status.Published
                        && previousStatus == Order.Status.WaitForCarAssigment) {
                    break;
                }
                publishedAddresses.setAddresses(order.getWaypoint_addresses());
                // The time is lowercased to fit inside the accepted-order pattern after the status
                // description.
                String time = order.getTimeString(order.getWhen()).toLowerCase();
                StringBuilder builder = new StringBuilder();
                builder.append(getString(R.string.car_search));
                builder.append(getString(R.string.order_accepted_pattern, order.getStatusDescription(), time));
                publishedTripTime.setText(builder.toString());
                // Published is recorded even when the status was Preview or WaitForCarAssigment.
                setPreviousStatus(Order.Status.Published);
                break;
            case CabWaitingForPassenger:
                if (previousStatus != status) {
                    Address address = order.getFrom_address();
                    if (address != null) {
                        carWaitingDriverAddress.setText(address.getNiceAddress());
                    }
                    setPreviousStatus(Order.Status.CabWaitingForPassenger);

                }
                // Guarded so that repeated updateViews calls while waiting do not restart the
                // countdown.
                if (!carWaitingTimer.isRunning()) {
                    carWaitingTimer.loadTimeAndType();
                    carWaitingTimer.start();
                }
                break;
            case CarOnTheWayToPassenger:
                if (previousStatus != status) {
                    // Adds a marker only if none exists, so a driver marker left from an earlier
                    // call stays where it is.
                    setDriverMarkerStartPosition(order.getDriverRoute().get(0));

                    Address address = order.getWaypoint_addresses().get(0);
                    if (address != null) {
                        carOnTheWayDriverAddress.setText(address.getNiceAddress());
                    }
                    // The arrival text starts at ROUTE_TIME. setDriverPosition then lowers it as
                    // route points pass.
                    carOnTheWayArrivalTime.setText(String.format(getString(R.string.arrival_time_pattern_for_demo), ROUTE_TIME));
                    // The route updater is created only here. The PassengerInCab and Completed
                    // cases use it without a null check, so they rely on this branch having run
                    // first.
                    if (routeUpdater == null) {
                        routeUpdater = new RouteUpdater();
                    }
                    routeUpdater.setRoute(order.getDriverRoute());
                    setPreviousStatus(Order.Status.CarOnTheWayToPassenger);
                }
                // Only the first pass or a stopped updater starts it. start resets the current
                // point to the route's first point.
                if (!routeUpdater.isRunning()) {
                    routeUpdater.start(ROUTE_TIME);
                }
                break;
            case Completed:
                // stop moves the current point to the end and clears every marker from the map
                // before the waypoint progress is shown full.
                routeUpdater.stop();
                passengerInCabWaypoints.setFull();
                break;
            case PassengerInCab:
                if (previousStatus != status) {
                    setDriverMarkerStartPosition(order.getBody().get(0));
                    prefs.setWaitingTime(-1);
                    passengerInCabWaypoints.setAddresses(order.getWaypoint_addresses());
                    // The maximum equals the body route size, matching progressCount, which grows
                    // by one for each finished point.
                    passengerInCabWaypoints.setMAXprogress(order.getBody().size());
                    Address address = order.getWaypoint_addresses().get(1);
                    if (address != null) {
                        passengerInCabAddress.setText(address.getNiceAddress());
                    }
                    // The taxometer restarts from zero for the ride. setDriverPosition fills in
                    // time and distance as points pass.
                    taxometer.setTime(0);
                    taxometer.setDistance(0);
                    routeUpdater.setRoute(order.getBody());
                    setPreviousStatus(Order.Status.PassengerInCab);
                }
                // Unlike the on-the-way case, start runs on every pass in this status. Each call
                // resets the current point to the first point and posts another start.
                routeUpdater.start(ROUTE_TIME);
                break;
        }
    }

    public void setPreviousStatus(Order.Status status) {
        this.previousStatus = status;
    }

    @Override public void onOrderUpdated(List<Order> orders) {
        notifyOrderUpdated();
    }

    /**
     * Updates may come from any thread, so the work runs on the UI thread. Waiting and in-cab
     * statuses show only a dialog here, and their views are updated later through startScreen.
     */
    protected void notifyOrderUpdated() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (order == null) {
                    return;
                }
                Log.d(TAG, "Current order status: " + order.getCurrent_status());
                if (order.isFinished()) {
                    Log.i(TAG, "isFinished");
                    if (order.getCurrent_status() == Order.Status.Completed) {
                        // Both updaters are stopped before leaving, so no delayed runnable posts
                        // to the finished screen.
                        statusUpdater.stop();
                        routeUpdater.stop();
                        String missingTiles = provider.getMissingTiles();
                        // The error is sent only when at least one tile was missing. It reports
                        // the zoom level together with the provider's list.
                        if (!missingTiles.isEmpty()){
                            CapptainAgent.getInstance(DemoActiveTripScreen.this).sendError(
                                    new StringBuilder().append("Missing Tiles. Zoom=").append(ZOOM_LEVEL).append(" ").append(missingTiles).toString(),
                                    null
                            );
                        }
                        // The demo cheque screen replaces this one, and finish removes this screen
                        // from the back stack.
                        Intent intent = new Intent(DemoActiveTripScreen.this, DemoChequeScreen.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    if (order.getCurrent_status() == Order.Status.CabWaitingForPassenger) {
                        DemoOrderScreen.showInfoDialog(getSupportFragmentManager(), R.string.demo_mode_taxi_arrived_text);
                    } else if (order.getCurrent_status() == Order.Status.PassengerInCab) {
                        DemoOrderScreen.showInfoDialog(getSupportFragmentManager(), R.string.demo_mode_taxi_waiting_text);
                    } else {
                        updateViews();
                    }
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the bubble's space in the layout, so toggling does not shift the other
     * views.
     */
    @Override public void toogleBubbleVisibility() {
        bubbleVisible = !bubbleVisible;
        bubbleView.setVisibility(bubbleVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Continues the demo after an info dialog, according to the current status. For
     * PassengerInCab, the first call sets up the ride and starts the route. A later call, once
     * previousStatus matches, schedules Completed.
     */
    @Override public void startScreen() {
        if (order.getCurrent_status() == Order.Status.Published) {
            // The first status change, to CarOnTheWayToPassenger, comes STATUS_CHANGE_INTERVAL
            // later.
            statusUpdater.start();
        } else if (order.getCurrent_status() == Order.Status.CabWaitingForPassenger) {
            updateViews();
            if (!carWaitingTimer.isRunning()) {
                carWaitingTimer.start();
            }
            statusUpdater.start();
        } else if (order.getCurrent_status() == Order.Status.PassengerInCab) {
            if (previousStatus != Order.Status.PassengerInCab){
                updateViews();
            } else {
                statusUpdater.start();
            }
        } else if (order.getCurrent_status() == Order.Status.Completed){
            // For Completed the posted change finds no next status and only stops the updater.
            statusUpdater.start();
        } else {
            // This covers CarOnTheWayToPassenger: the views are set up and the route animation
            // starts, and its end schedules the next status.
            updateViews();
        }
    }

    /**
     * Adds the driver marker at most once. The drawable's minimum size becomes the margin used by
     * calculateVisibleBounds, and the camera is centred on the marker.
     */
    private void setDriverMarkerStartPosition(LatLng latlng) {
        if (null == currentDriverMarker && null != map) {
            currentDriverMarker = map.addMarker(new MarkerOptions()
                    .position(latlng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_map_pin_centered))
            );
            Drawable dr = getResources().getDrawable(R.drawable.driver_map_pin_centered);
            driverMarkerWidth = dr.getMinimumWidth();
            driverMarkerHeight = dr.getMinimumHeight();
            map.moveCamera(CameraUpdateFactory.newLatLng(latlng));
        }
    }

    /**
     * Added at most once, and the route runnable calls this again for every animation start.
     */
    private void setPassengerMarkerPosition(LatLng latlng) {
        if (null == passengerMarker && null != map) {
            passengerMarker = map.addMarker(new MarkerOptions()
                    .position(latlng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_map_pin_centered))
            );
        }
    }

    /**
     * The label bitmap comes from ActiveTripScreen's helper. Like the start marker, it is added at
     * most once.
     */
    private void setDestinationMarkerPosition(LatLng latlng, String waypoint) {
        if (null == destinationMarker && null != map) {
            Bitmap bm = ActiveTripScreen.getWayPointBitmap(DemoActiveTripScreen.this, waypoint);
            destinationMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm)).position(latlng));
        }
    }

    private void setStartMarkerPosition(LatLng latlng, String waypoint) {
        if (null == startMarker && null != map) {
            Bitmap bm = ActiveTripScreen.getWayPointBitmap(DemoActiveTripScreen.this, waypoint);
            startMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm)).position(latlng));
        }
    }

    // Visible map area minus the overlaid top and bottom layouts and the driver marker size
    private LatLngBounds calculateVisibleBounds() {
        // Screen corners are moved inward by the overlays and the marker size. For example, on a
        // 1080x1920 map with a 200 px top layout, a 60x80 marker and a 300 px driver layout,
        // topRight becomes (1020, 325) and bottomLeft becomes (60, 1620).
        int topLayoutHeight = 45; // fixed top offset in px
        // Only the panel shown for the current status adds its height to the top inset.
        Order.Status status = order.getCurrent_status();
        if (status == Order.Status.CarOnTheWayToPassenger) {
            topLayoutHeight += carOnTheWayLayout.getHeight();
        } else if (status == Order.Status.PassengerInCab) {
            topLayoutHeight += passengerInCabLayout.getHeight();
        }
        int bottomLayoutHeight = driverLayout.getHeight();
        Projection proj = map.getProjection();
        VisibleRegion visibleRegion = proj.getVisibleRegion();
        LatLng topRight = visibleRegion.farRight;
        LatLng bottomLeft = visibleRegion.nearLeft;
        Point topRightPoint = proj.toScreenLocation(topRight);
        Point bottomLeftPoint = proj.toScreenLocation(bottomLeft);
        topRightPoint.x -= driverMarkerWidth;
        topRightPoint.y += topLayoutHeight + driverMarkerHeight;
        bottomLeftPoint.x += driverMarkerWidth;
        bottomLeftPoint.y -= bottomLayoutHeight;
        // LatLngBounds takes the south-west corner first. The shifted bottom-left point gives it,
        // since this map is never rotated.
        return new LatLngBounds(proj.fromScreenLocation(bottomLeftPoint), proj.fromScreenLocation(topRightPoint));
    }

    /**
     * True when the point lies outside the area left visible by the overlays, so the camera
     * recentres only when the driver reaches an edge.
     */
    private boolean needToMoveCamera(LatLng point) {
        LatLngBounds visibleBounds = calculateVisibleBounds();
        return !(visibleBounds.contains(point));
    }

    /**
     * Runs on the looper of the thread that created it, here the UI thread. Each route point takes
     * a DELAY_MILLIS animation of 10 ms frames. The last frame advances to the next point, so a
     * 40-point route takes about 24 s after the first delay.
     */
    class RouteUpdater extends Handler {

        /**
         * One segment lasts 600 ms. After start or resume, 1000 ms pass before the first segment.
         */
        public final static int DELAY_MILLIS = 600;
        public final static int FIRST_TIME_DELAY_MILLIS = 1000;

        protected List<LatLng> route;
        protected LatLng current;

        protected boolean running;
        private boolean isPause;
        private Interpolator interpolator;
        private int sizeRoute;
        private int timeRoute;
        /**
         * Scaled meters summed over segments and capped at ROUTE_LEN. The value is not reset when
         * a new route is set.
         */
        private float distanceCovered;

        /**
         * setRoute must come first. timeRoute is in minutes and feeds only the displayed numbers;
         * the animation speed comes from DELAY_MILLIS.
         */
        public void start(int timeRoute) {
            setCurrent(route.get(0));
            interpolator = new LinearInterpolator();
            this.timeRoute = timeRoute;
            resume();
       }

        /**
         * Only the pending start runnable is removed. Resuming continues from the current point,
         * because start is not called again.
         */
        protected void pause() {
            running = false;
            isPause = true;
            removeCallbacks(updateRouteRunnable);
        }

        protected void resume() {
            running = true;
            isPause = false;
            postDelayed(updateRouteRunnable, FIRST_TIME_DELAY_MILLIS);
        }

        protected boolean isPause(){ return isPause; }

        /**
         * map.clear removes all markers and overlays from the map, while the marker fields keep
         * their references.
         */
        protected void stop() {
            setCurrent(route.get(route.size() - 1));
            pause();
            if (null != map) {
                map.clear();
            }
        }

        /**
         * Makes sure the markers for the current status exist, then starts the chain of segments
         * from the current point.
         */
        protected Runnable updateRouteRunnable = new Runnable() {
            @Override public void run() {
                if (order.getCurrent_status() == Order.Status.CarOnTheWayToPassenger) {
                    setPassengerMarkerPosition(route.get(route.size() -1));
                } else if (order.getCurrent_status() == Order.Status.PassengerInCab) {
                    String[] way_points = getResources().getStringArray(R.array.way_points);
                    // Index 0 of the way_points array labels the first route point, and index 1
                    // labels the last.
                    setStartMarkerPosition(route.get(0), way_points[0]);
                    setDestinationMarkerPosition(route.get(route.size() -1), way_points[1]);
                }
                setDriverPosition(current);
            }

        };

        public boolean isRunning() {
            return running;
        }


        public void setCurrent(LatLng current) {
            this.current = current;
        }

        public void setRoute(List<LatLng> route) {
            this.route = route;
            sizeRoute = route.size();
        }

        public boolean isHalfOfRoute() {
            // indexOf finds the first equal point. For a 40-point route this is true only while
            // the current point is index 20.
            return (route.indexOf(current) == route.size() / 2);
        }

        /**
         * A negative value means not yet computed. It is set from the first measured segment and
         * kept for the updater's lifetime, also across later routes.
         */
        private double koefToKm = -1;

        /**
         * Updates the arrival text or the taxometer for the target, then, if running, animates
         * from the marker's position to the target. Each finished segment calls this again with
         * the next point.
         */
        protected void setDriverPosition(final LatLng target) {
            final long start = SystemClock.uptimeMillis();
            final LatLng startLatLng = currentDriverMarker.getPosition();
            int currentTime = 0;
            if ((timeRoute > 0) && (order.getCurrent_status() == Order.Status.CarOnTheWayToPassenger)){
                int currentPoint = route.indexOf(target);
                if (currentPoint > 0) {
                    // passed is the fraction of the route already covered. For example, with index
                    // 10 of 40 points it is 0.25, and with timeRoute 10 the arrival text shows
                    // floor(10 - 2.5) = 7.
                    float passed = (currentPoint * 100f / sizeRoute) / 100f;
                    int minutesLeft = (int) Math.floor(timeRoute - (timeRoute * passed));
                    carOnTheWayArrivalTime.setText(String.format(getString(R.string.arrival_time_pattern_for_demo), minutesLeft));
                }
            } else if (order.getCurrent_status() == Order.Status.PassengerInCab){
                int currentPoint = route.indexOf(target);
                if (currentPoint > 0) {
                    float passed = (currentPoint * 100f / sizeRoute) / 100f;
                    // For example, index 20 of 40 with timeRoute 10 gives passed 0.5 and round(5)
                    // = 5 minutes. The result is capped at ROUTE_TIME.
                    currentTime = Math.min(Math.round (timeRoute * passed), ROUTE_TIME);
                    taxometer.setTime(currentTime);
                }
                // distanceBetween writes the distance into index 0 and bearings into later slots,
                // so only meters[0] is read.
                float[] meters = new float[ROUTE_TIME];
                int currentPoint2 = route.indexOf(target);
                if (currentPoint2 > 0) {
                    LatLng previousPoint = route.get(currentPoint2 - 1);
                    Location.distanceBetween(previousPoint.latitude, previousPoint.longitude, target.latitude, target.longitude, meters);
                    if (koefToKm < 0) {
                        // Scales each segment so that the average segment counts as ROUTE_LEN
                        // divided by the point count. For example, 70 points and a 50 m first
                        // segment give 100 / 50 = 2.0.
                        koefToKm = (ROUTE_LEN / route.size()) / meters[0];
                    }
                    distanceCovered += meters[0] * koefToKm;
                    distanceCovered = Math.min(distanceCovered, ROUTE_LEN);
                    taxometer.setDistance((double)distanceCovered/1000);
                }
            }
            // When the updater is paused no frames are posted, but the progress numbers above and
            // the end-of-route branch below still run.
            if (routeUpdater.isRunning()) {
                post(new Runnable() {
                    @Override public void run() {
                        long elapsed = SystemClock.uptimeMillis() - start;
                        // A linear interpolation of elapsed / 600. On the last frame t can exceed
                        // 1 and overshoot slightly, so the marker is then snapped exactly to the
                        // target.
                        float t = interpolator.getInterpolation((float) elapsed / DELAY_MILLIS);
                        double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
                        double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
                        LatLng newPos = new LatLng(lat, lng);
                        Log.i("UPDATE DRIVER", "POSITION " + newPos.toString());
                        currentDriverMarker.setPosition(newPos);
                        if (t < 1.0) {
                            // Post again 10ms later.
                            postDelayed(this, 10);
                        } else {
                            currentDriverMarker.setPosition(target);
                            // Checked once per segment with the last frame's position, so the
                            // camera pans only when the driver crosses the inset bounds.
                            if (needToMoveCamera(newPos)) {
                                map.animateCamera(CameraUpdateFactory.newLatLng(newPos));
                            }
                            if (order.getCurrent_status() == Order.Status.PassengerInCab) {
                                progressCount++;
                                passengerInCabWaypoints.updateProgress(progressCount);
                            }
                            // Goes by the current point, not the target. After the last point, the
                            // chain of segments stops.
                            int position = route.indexOf(current);
                            if (position < route.size() - 1) {
                                current = route.get(position + 1);
                                setDriverPosition(current);
                            }
                        }
                        // Once the current point is the last one, every frame of the final segment
                        // removes the passenger marker, and in the cab also the driver marker.
                        if ((t < 1.0) && (route.indexOf(current) == route.size() - 1)){
                            if (order.getCurrent_status() == Order.Status.CarOnTheWayToPassenger) {
                                passengerMarker.remove();
                            } else if (order.getCurrent_status() == Order.Status.PassengerInCab) {
                                passengerMarker.remove();
                                currentDriverMarker.remove();
                            }
                        }
                    }
                });
            }
            // This runs when the last point becomes the target, at the start of the final segment
            // rather than after its animation.
            if (route.indexOf(target) == route.size() - 1) {
                if (order.getCurrent_status() == Order.Status.PassengerInCab) {
                    taxometer.setDistance(7.0); // 7 km
                    taxometer.setTime(ROUTE_TIME);
                    passengerInCabWaypoints.setFull();
                    DemoOrderScreen.showInfoDialog(getSupportFragmentManager(), R.string.demo_mode_taxi_completed_text);
                } else {
                    // On the way to the passenger, this schedules CabWaitingForPassenger
                    // STATUS_CHANGE_INTERVAL later.
                    statusUpdater.start();
                }
            }
        }
    }

    /**
     * Holds at most the one status change that it posts. setCurrentStatus writes the new status
     * into the order and handles the update right away on this handler's thread.
     */
    class OrderStatusUpdater extends Handler {
        public final static int FIRST_STATUS_CHANGE_INTERVAL = 1000;
        public final static int STATUS_CHANGE_INTERVAL = 5000;

        /**
         * Starts at Published to match onCreate and is kept in step with the order only through
         * setCurrentStatus.
         */
        protected Order.Status currentStatus = Order.Status.Published;
        /**
         * True from start until the posted change runs or stop is called. resume reposts only
         * while it is true.
         */
        private  boolean running;

        public void setCurrentStatus(Order.Status status){
            currentStatus = status;
            order.setCurrent_status(currentStatus);
            onOrderUpdated(null);
        }
        /**
         * Without a map this does nothing, so the demo stays at Published. Each call waits
         * STATUS_CHANGE_INTERVAL, 5000 ms.
         */
        public void start() {
            if (null != map) {
                running = true;
                postDelayed(updateStatusRunnable, STATUS_CHANGE_INTERVAL);
            }
        }

        public void stop() {
            running = false;
            removeCallbacks(updateStatusRunnable);
        }

        /** Drops the pending status change but keeps running, so resume posts it again. */
        public void pause() {
            removeCallbacks(updateStatusRunnable);
        }

        /**
         * Restarts the whole interval, so a pause halfway through delays the change by the full 5
         * s again.
         */
        public void resume() {
            if (running) {
                start();
            }
        }

        protected Runnable updateStatusRunnable = new Runnable() {
            @Override public void run() {
                // Nothing is pending once the change runs, until the next start().
                running = false;
                if (!hasNextStatus()) {
                    stop();
                } else {
                    nextStatus();
                }
            }
        };

        /**
         * Null and the cancelled, expired and completed statuses are end states, so a change
         * posted in one of them only stops the updater.
         */
        public boolean hasNextStatus() {
            return currentStatus != null
                    && currentStatus != Order.Status.CanceledByUser
                    && currentStatus != Order.Status.CanceledByTaxistation
                    && currentStatus != Order.Status.Expired
                    && currentStatus != Order.Status.Completed;
        }

        /**
         * The check is repeated because nextStatus is public and can be called outside the
         * runnable.
         */
        public void nextStatus() {
            if (hasNextStatus()) {
                Log.i("NEXT STATUS", "-->");
                Order.Status next = getNextStatus();
                setCurrentStatus(next);

            }
        }

        /**
         * Steps one status forward. The three search statuses all lead to CarOnTheWayToPassenger,
         * and any status not listed gives null.
         */
        protected Order.Status getNextStatus() {
            Order.Status nextStatus = null;
            switch (currentStatus) {
                case Preview:
                case Published:
                case WaitForCarAssigment: {
                    nextStatus = Order.Status.CarOnTheWayToPassenger;
                    break;
                }
                case CarOnTheWayToPassenger: {
                    nextStatus = Order.Status.CabWaitingForPassenger;
                    break;
                }
                case CabWaitingForPassenger: {
                    nextStatus = Order.Status.PassengerInCab;
                    break;
                }
                case PassengerInCab: {
                    nextStatus = Order.Status.Completed;
                    break;
                }
            }
            return nextStatus;
        }
    }

}
