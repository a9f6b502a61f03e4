package ru.rentenix.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.DriverPosition;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.util.NumberUtils;
import ru.rentenix.util.Pair;
import ru.rentenix.view.AddressesView;
import ru.rentenix.view.CarView;
import ru.rentenix.view.TaxometerView;
import ru.rentenix.view.TimerView;

/**
 * Follows one placed order ("order_id") the way DemoActiveTripScreen plays the demo: the car
 * search with its expiry countdown, the car on its way with the driver and the car on the map, the
 * waiting timer, the taxometer with the passenger in the cab, and the receipt once the trip is
 * completed. Api's order poller (and the order push) keep it current; the car's position is asked
 * for every few seconds while a car serves the order. The order can be cancelled while it is
 * cancellable.
 */
public class ActiveTripScreen extends BaseScreen implements Api.OnOrderUpdateListener {

    /**
     * Request code of RefusalScreen. A RESULT_OK under it means the order was cancelled.
     */
    public static final int CANCEL_ORDER_REQUEST_CODE = NumberUtils.generateNextRequestCode();

    private static final long DRIVER_POSITION_INTERVAL = 5000;
    private static final int ZOOM_LEVEL = 15;

    protected TextView statusText;

    protected View progressLayout;
    protected TextView searchTimeLeft;

    protected View publishedLayout;
    protected TextView publishedTripTime;
    protected AddressesView publishedAddresses;

    protected View carOnTheWayLayout;
    protected TextView carOnTheWayDriverAddress;
    protected TextView carOnTheWayArrivalTime;

    protected View carWaitingLayout;
    protected TextView carWaitingDriverAddress;
    protected TimerView carWaitingTimer;

    protected View passengerInCabLayout;
    protected TextView passengerInCabAddress;

    protected View driverLayout;
    protected CarView car;
    protected Button callBtn;
    protected View driverWithPassengerLayout;
    protected TaxometerView taxometer;
    protected Button cancelBtn;

    protected GoogleMap map;
    private boolean cameraPlaced;

    protected long orderId;
    protected Order activeOrder;
    protected Order.Status previousStatus;
    /**
     * The car's last reported position; null until the first answer for the current status.
     */
    protected LatLng driverPosition;
    private boolean orderRequested;

    /**
     * A map marker for a route point: a yellow pin with the title written on it.
     */
    public static Bitmap getWayPointBitmap(Context context, String title) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * density);
        textPaint.setFakeBoldText(true);
        String text = title != null ? title : "";
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int padding = (int) (6 * density);
        int tail = (int) (8 * density);
        int width = Math.max(bounds.width(), (int) (8 * density)) + padding * 2;
        int bodyHeight = (int) (textPaint.descent() - textPaint.ascent()) + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, bodyHeight + tail, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        pinPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(0, 0, width, bodyHeight), padding, padding, pinPaint);
        // The tail points at the spot on the map.
        Path path = new Path();
        path.moveTo(width / 2f - tail, bodyHeight - 1);
        path.lineTo(width / 2f + tail, bodyHeight - 1);
        path.lineTo(width / 2f, bodyHeight + tail);
        path.close();
        canvas.drawPath(path, pinPaint);

        canvas.drawText(text, (width - bounds.width()) / 2f - bounds.left, padding - textPaint.ascent(), textPaint);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_trip_screen);
        initializeViews();
        getIntentData();
    }

    @Override
    protected int getScreenTitle() {
        return R.string.active_trip;
    }

    @Override
    protected void initializeViews() {
        statusText = (TextView) findViewById(R.id.status);
        progressLayout = findViewById(R.id.progress_layout);
        searchTimeLeft = (TextView) findViewById(R.id.searchTimeLeft);

        publishedLayout = findViewById(R.id.publishedLayout);
        publishedTripTime = (TextView) findViewById(R.id.publishedTripTime);
        publishedAddresses = (AddressesView) findViewById(R.id.publishedAddresses);

        carOnTheWayLayout = findViewById(R.id.carOnTheWayLayout);
        carOnTheWayDriverAddress = (TextView) findViewById(R.id.carOnTheWayDriverAddress);
        carOnTheWayArrivalTime = (TextView) findViewById(R.id.carOnTheWayArrivalTime);

        carWaitingLayout = findViewById(R.id.carWaitingLayout);
        carWaitingDriverAddress = (TextView) findViewById(R.id.carWaitingDriverAddress);
        carWaitingTimer = (TimerView) findViewById(R.id.carWaitingTimer);

        passengerInCabLayout = findViewById(R.id.passengerInCabLayout);
        passengerInCabAddress = (TextView) findViewById(R.id.passengerInCabAddress);

        driverLayout = findViewById(R.id.driverLayout);
        car = (CarView) findViewById(R.id.car);
        driverWithPassengerLayout = findViewById(R.id.driverWithPassengerLayout);
        taxometer = (TaxometerView) findViewById(R.id.taxometer);

        callBtn = (Button) findViewById(R.id.callBtn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeOrder != null) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activeOrder.getDriver_mobile())));
                }
            }
        });
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActiveTripScreen.this, RefusalScreen.class);
                intent.putExtra(ORDER_ID_EXTRA, orderId);
                startActivityForResult(intent, CANCEL_ORDER_REQUEST_CODE);
            }
        });

        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
        }
    }

    protected void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getLongExtra(ORDER_ID_EXTRA, 0);
        }
    }

    /**
     * The push notification opens this screen with SINGLE_TOP, so a running screen switches to
     * the order of the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getIntentData();
        previousStatus = null;
        orderRequested = false;
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering also wakes the poller, so the status is fresh soon after the screen shows.
        api.addOrderUpdateListener(this);
        updateViews();
        handler.post(clockUpdater);
        restartDriverPositionUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        api.removeOrderUpdateListener(this);
        handler.removeCallbacks(clockUpdater);
        handler.removeCallbacks(driverPositionUpdater);
    }

    @Override
    protected void onDestroy() {
        carWaitingTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onOrderUpdated(List<Order> orders) {
        // Called on the polling thread; the order is read from api again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    protected void updateViews() {
        if (isFinishing()) {
            return;
        }
        // A just finished order may already have moved from the active list to history. An order
        // found in neither, or only as an unfinished copy in history, is fetched once.
        activeOrder = api.getActiveOrder(orderId);
        if (activeOrder != null) {
            orderRequested = false;
        } else {
            activeOrder = api.getOrder(orderId);
            if (activeOrder == null || !activeOrder.isFinished()) {
                requestOrder();
            }
        }
        if (activeOrder == null) {
            statusText.setText(R.string.please_wait);
            cancelBtn.setVisibility(View.GONE);
            return;
        }

        Order.Status status = activeOrder.getCurrent_status();
        if (status == Order.Status.Completed) {
            showCheck();
            return;
        }
        if (status != previousStatus) {
            // A new stage: the car's position is asked for at once, the old one no longer counts.
            previousStatus = status;
            driverPosition = null;
            restartDriverPositionUpdates();
        }
        statusText.setText(activeOrder.getStatusDescription());
        boolean searching = status == Order.Status.Preview || status == Order.Status.Published
                || status == Order.Status.WaitForCarAssigment;
        progressLayout.setVisibility(searching ? View.VISIBLE : View.GONE);
        publishedLayout.setVisibility(searching ? View.VISIBLE : View.GONE);
        carOnTheWayLayout.setVisibility(status == Order.Status.CarOnTheWayToPassenger ? View.VISIBLE : View.GONE);
        carWaitingLayout.setVisibility(status == Order.Status.CabWaitingForPassenger ? View.VISIBLE : View.GONE);
        passengerInCabLayout.setVisibility(status == Order.Status.PassengerInCab ? View.VISIBLE : View.GONE);
        driverLayout.setVisibility(status == Order.Status.CarOnTheWayToPassenger
                || status == Order.Status.CabWaitingForPassenger ? View.VISIBLE : View.GONE);
        driverWithPassengerLayout.setVisibility(status == Order.Status.PassengerInCab ? View.VISIBLE : View.GONE);
        cancelBtn.setVisibility(activeOrder.isCancellable() ? View.VISIBLE : View.GONE);

        String pickup = getAddressText(activeOrder.getFrom_address());
        if (searching) {
            publishedTripTime.setText(activeOrder.getTimeString());
            publishedAddresses.setAddresses(activeOrder.getWaypoint_addresses());
        }
        carOnTheWayDriverAddress.setText(pickup);
        carWaitingDriverAddress.setText(pickup);
        passengerInCabAddress.setText(getAddressText(activeOrder.getToAddress()));
        car.setOrder(activeOrder);

        if (status == Order.Status.CabWaitingForPassenger) {
            // The timer goes on from the reading kept in Preferences.
            if (!carWaitingTimer.isRunning()) {
                carWaitingTimer.loadTimeAndType();
                carWaitingTimer.start();
            }
        } else if (status.ordinal() > Order.Status.CabWaitingForPassenger.ordinal()) {
            // The waiting is over: the next order's waiting starts afresh.
            carWaitingTimer.stop();
            prefs.setWaitingTime(-1);
        }

        Pair<String, String> humanizedFare = activeOrder.getHumanizedFare();
        if (humanizedFare != null) {
            taxometer.setPrice(humanizedFare.second);
            taxometer.setPriceTitle(humanizedFare.first);
        }
        updateClock();
        updateDriverViews();
    }

    private String getAddressText(Address address) {
        return address != null ? address.getNiceAddress() : getString(R.string.address_not_specified);
    }

    /**
     * Asks the server for the order once; Api puts it into its lists and tells the listeners.
     */
    protected void requestOrder() {
        if (orderRequested || orderId == 0) {
            return;
        }
        orderRequested = true;
        new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                api.internalGetOrder(params[0]);
                return null;
            }
        }.execute(orderId);
    }

    /**
     * The second-by-second parts: the time left to find a car and the time of the ride.
     */
    protected void updateClock() {
        if (activeOrder == null) {
            return;
        }
        if (progressLayout.getVisibility() == View.VISIBLE) {
            int left = Math.max(0, activeOrder.getCurrentProgress());
            searchTimeLeft.setText(getString(R.string.car_search_time_left, String.format("%02d:%02d", left / 60, left % 60)));
        }
        if (activeOrder.getCurrent_status() == Order.Status.PassengerInCab) {
            taxometer.setTime((int) Math.max(0, (api.getServerTime() - activeOrder.getStatus_updated()) / 60000));
        }
    }

    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            updateClock();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable driverPositionUpdater = new Runnable() {
        @Override
        public void run() {
            requestDriverPosition();
            handler.postDelayed(this, DRIVER_POSITION_INTERVAL);
        }
    };

    private void restartDriverPositionUpdates() {
        handler.removeCallbacks(driverPositionUpdater);
        handler.post(driverPositionUpdater);
    }

    /**
     * The car's position is asked for while a car serves the order; the passenger's own position
     * goes with the request.
     */
    protected void requestDriverPosition() {
        if (activeOrder == null || !hasCar(activeOrder.getCurrent_status())) {
            return;
        }
        Location location = api.getLocation();
        if (location != null) {
            api.getDriverCurrentPosition(orderId, location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), location.getTime() / 1000, this);
        } else {
            api.getDriverCurrentPosition(orderId, 0, 0, 0, api.getServerTime() / 1000, this);
        }
    }

    private static boolean hasCar(Order.Status status) {
        return status == Order.Status.CarOnTheWayToPassenger || status == Order.Status.CabWaitingForPassenger
                || status == Order.Status.PassengerInCab;
    }

    @Override
    public void onResponseSuccess(Response response) {
        super.onResponseSuccess(response);
        // Before a car is found the answer is empty.
        if (response.getData() instanceof DriverPosition && activeOrder != null) {
            DriverPosition position = (DriverPosition) response.getData();
            driverPosition = new LatLng(position.getLat(), position.getLon());
            updateDriverViews();
        }
    }

    /**
     * The map, the arrival time and the distance covered, from the car's position. Until it is
     * known the car stands at the start of its route.
     */
    protected void updateDriverViews() {
        Order.Status status = activeOrder.getCurrent_status();
        List<LatLng> route = status == Order.Status.PassengerInCab ? activeOrder.getBody() : activeOrder.getDriverRoute();
        if (!hasCar(status) || route == null || route.isEmpty()) {
            Address from = activeOrder.getFrom_address();
            if (map != null && from != null && (from.getLatitude() != 0 || from.getLongitude() != 0)) {
                LatLng pickup = new LatLng(from.getLatitude(), from.getLongitude());
                map.clear();
                addMarker(pickup, BitmapDescriptorFactory.fromResource(R.drawable.passenger_map_pin_centered));
                moveCamera(pickup);
            }
            return;
        }
        LatLng carPosition = driverPosition;
        if (carPosition == null) {
            carPosition = status == Order.Status.CabWaitingForPassenger ? route.get(route.size() - 1) : route.get(0);
        }
        float passed = passedPart(route, carPosition);
        if (status == Order.Status.CarOnTheWayToPassenger) {
            carOnTheWayArrivalTime.setText(getString(R.string.arrival_time_pattern,
                    Math.round(activeOrder.getDriverDuration() * (1 - passed))));
        } else if (status == Order.Status.PassengerInCab) {
            taxometer.setDistance(activeOrder.getDistance() * passed);
        }
        if (map != null) {
            map.clear();
            if (status == Order.Status.PassengerInCab) {
                String[] wayPoints = getResources().getStringArray(R.array.way_points);
                addMarker(route.get(0), BitmapDescriptorFactory.fromBitmap(getWayPointBitmap(this, wayPoints[0])));
                addMarker(route.get(route.size() - 1), BitmapDescriptorFactory.fromBitmap(getWayPointBitmap(this, wayPoints[1])));
            } else {
                addMarker(route.get(route.size() - 1), BitmapDescriptorFactory.fromResource(R.drawable.passenger_map_pin_centered));
            }
            addMarker(carPosition, BitmapDescriptorFactory.fromResource(R.drawable.driver_map_pin_centered));
            moveCamera(carPosition);
        }
    }

    private void addMarker(LatLng position, BitmapDescriptor icon) {
        map.addMarker(new MarkerOptions().position(position).icon(icon));
    }

    private void moveCamera(LatLng position) {
        if (cameraPlaced) {
            map.animateCamera(CameraUpdateFactory.newLatLng(position));
        } else {
            cameraPlaced = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM_LEVEL));
        }
    }

    /**
     * How much (0..1) of the route lies behind its point nearest to the position.
     */
    private static float passedPart(List<LatLng> route, LatLng position) {
        if (route.size() < 2) {
            return 0;
        }
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (int i = 0; i < route.size(); i++) {
            Location.distanceBetween(position.latitude, position.longitude, route.get(i).latitude,
                    route.get(i).longitude, distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = i;
            }
        }
        return nearest / (float) (route.size() - 1);
    }

    /**
     * CheckScreen reads the order from history, so the completed order is put there first (over
     * an older copy the history may hold).
     */
    protected void showCheck() {
        carWaitingTimer.stop();
        prefs.setWaitingTime(-1);
        api.updateOrder(activeOrder);
        api.addOrder(activeOrder);
        Intent intent = new Intent(this, CheckScreen.class);
        intent.putExtra(ORDER_ID_EXTRA, orderId);
        intent.putExtra("isHistory", false);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled order has nothing more to follow.
        if (requestCode == CANCEL_ORDER_REQUEST_CODE && resultCode == RESULT_OK) {
            carWaitingTimer.stop();
            prefs.setWaitingTime(-1);
            finish();
        }
    }
}
