/*
 * Lets the user choose an address by panning a map. A single marker follows the camera centre, and
 * each new centre is sent to api.getGeocode with this screen as the listener. The reply fills
 * addressForEdit and sets the marker title; then the done menu item or a tap on the info window
 * either returns straight to the order or opens EditAddressScreen. onCreate picks a start point in
 * checkAddressPoint and builds the map through initMap. Location updates are requested in onResume
 * and cancelled in onPause, and a fix moves the start point only while isMapInitialized is false.
 */
package ru.rentenix.screen;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.model.Order;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;

public class PointOnMapScreen
        extends BaseScreen
        implements GoogleMap.OnInfoWindowClickListener,
                   ResponseListener,
                   LocationSource.OnLocationChangedListener {

    /**
     * Menu item id for the done action, matched in onOptionsItemSelected.
     */
    public static final int MENU_SELECT_ADDRESS = 0;
    /**
     * Intent extra key under which a caller may pass a LatLng parcel to open the map at that point
     * instead of the device location.
     */
    public static final String ADDRESS_POINT = "address_point";
    protected MapView  mapView;

    private GoogleMap mMap;
    private Marker  mMarker;
    private String  mMarkerWaitingString;
    private String  mMarkerInvalidAddressString;
    // последние координаты, для которых запрашивали геокодер
    private LatLng mLastAddressCoordinate;
    /**
     * Set at the very start of initMap, so later location fixes no longer move the start point,
     * even when the map itself could not be obtained.
     */
    private boolean isMapInitialized = false;
    /**
     * Point the camera and marker start from; initMap replaces a null or exactly 0,0 value with
     * the current region's coordinates.
     */
    private LatLng mCurrentLocation;
    protected Handler  handler               = new Handler();
    protected boolean  myLocationShowed      = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_on_map_screen);
        initializeViews();
        // Runs after setContentView so the map fragment with id map exists when initMap looks it
        // up.
        checkAddressPoint();
    }

    @Override
    protected int getScreenTitle() {
        return R.string.point_on_map;
    }

    @Override
    protected void initializeViews() {
        mMarkerWaitingString = getString(R.string.map_wait_request);
        mMarkerInvalidAddressString = getString(R.string.map_invalid_address);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_SELECT_ADDRESS, 0, R.string.done)
            .setIcon(R.drawable.abs__ic_cab_done_holo_dark)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu built in onCreateOptionsMenu unchanged each time it is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Does nothing, but still reports the item as handled, until a geocode reply has set
            // an address and a point has been requested.
            case MENU_SELECT_ADDRESS: {
                // мы можем продолжить ввод адреса если мы получили адрес с сервера
                // и координаты
                if (addressForEdit.getAddress() != null && mLastAddressCoordinate != null) {
                    if (addressForEdit.isTo()
                            && !addressForEdit.getAddress()
                                              .getHouse()
                                              .isEmpty()) {
                        // пункт назначения с номером дома: сразу возвращаемся на заказ
                        fillAddressContainer();
                        // Cleared only after fillAddressContainer has used it, so the order
                        // receives the chosen address before it is reset.
                        addressForEdit.clear();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Any other case, such as a pickup point or a destination with an empty
                        // house number, goes through EditAddressScreen first.
                        goToEditAddress();
                    }
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Передаём в кэппинг ресурс, который покрывает экран
        startCapptainActivity(this.getResources().getString(R.string.form_choice_map));
        // Registers on every enabled provider; the matching cancellation happens in onPause.
        updateLocation();
    }

    @Override
    protected void updateLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> allProviders = locationManager.getProviders(true);
            if (allProviders != null && allProviders.size() > 0) {
                for (String provider : allProviders) {
                    // Fixes arrive at most once per 1000 ms and only after a move of 100 metres,
                    // each delivered to onLocationChanged.
                    locationManager.requestLocationUpdates(provider, 1000, 100f, this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCapptainActivity(this.getResources().getString(R.string.form_choice_map));
        cancelLocationUpdates();
    }

    protected void initMap() {
        isMapInitialized = true;
        // When getMap returns null, no marker or camera listener is set up, so no geocode requests
        // are made.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.setOnInfoWindowClickListener(this);
            // Only one marker is created; later moves reuse it through showMarker.
            if (mMarker == null) {
                if (mCurrentLocation == null
                        || (mCurrentLocation.latitude == 0 && mCurrentLocation.longitude == 0)) {
                    RentenixRegion region = api.getCurrentRegion();
                    mCurrentLocation = new LatLng(region.getFields()
                                                        .getLatitude(), region.getFields()
                                                                            .getLongitude());
                }
                mMarker = mMap.addMarker(new MarkerOptions().position(mCurrentLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            }
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    LatLng mCurrentAddressCoordinate = mMap.getCameraPosition().target;
                    // обрабатываем только событие движения карты и если текущий адрес не равен тому
                    // который запрашивали в прошлый раз
                    if (mLastAddressCoordinate == null
                            || mLastAddressCoordinate.latitude != mCurrentAddressCoordinate.latitude
                            || mLastAddressCoordinate.longitude != mCurrentAddressCoordinate.longitude) {
                        // Shows the waiting text at the new centre until the reply arrives. The
                        // coordinate is stored before the request because both response handlers
                        // place the marker at mLastAddressCoordinate.
                        showMarker(mMap.getCameraPosition().target, mMarkerWaitingString);
                        mLastAddressCoordinate = cameraPosition.target;
                        api.getGeocode(cameraPosition.target.latitude, cameraPosition.target.longitude, PointOnMapScreen.this);
                    }
                }
            });
            // Centres on mCurrentLocation with a fixed zoom level of 17.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLocation, 17));
        }
    }

    /**
     * Sets mCurrentLocation from the ADDRESS_POINT extra if present. Otherwise it uses
     * api.getLocation, falling back to the last known fix of bestProvider, or of the network
     * provider when bestProvider is empty. If the fix's nearest region is not the same object as
     * the current region, the region centre is used instead. With no fix and matching regions, the
     * value is left as is and initMap substitutes the region centre. Every path ends in initMap.
     */
    private void checkAddressPoint() {
        if (getIntent() != null && getIntent().hasExtra(ADDRESS_POINT)) {
            mCurrentLocation = getIntent().getParcelableExtra(ADDRESS_POINT);
        } else {
            Location location = api.getLocation();
            if (location == null) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                location = lm.getLastKnownLocation(!TextUtils.isEmpty(bestProvider) ? bestProvider : LocationManager.NETWORK_PROVIDER);
            }
            RentenixRegion nearestRegion = api.findNearestRegion(location);
            RentenixRegion region = api.getCurrentRegion();
            if (nearestRegion != region) {
                mCurrentLocation = new LatLng(region.getFields()
                                                    .getLatitude(), region.getFields()
                                                                        .getLongitude());
            } else {
                if (location != null) {
                    mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        }
        initMap();
    }

    private void hideMarker() {
        if (mMarker != null && mMarker.isVisible()) {
            mMarker.setVisible(false);
        }
    }

    /**
     * With a null title only position and visibility change, so the previous title stays and the
     * info window is not reopened. Nothing happens before a marker exists.
     */
    private void showMarker(LatLng point, String markerTitle) {
        if (mMarker != null) {
            mMarker.setPosition(point);
            mMarker.setVisible(true);
            if (markerTitle != null) {
                mMarker.setTitle(markerTitle);
                mMarker.showInfoWindow();
            }
        }
    }

    /**
     * Handles geocode replies. A non-empty list puts its first Address into addressForEdit and
     * shows its readable form. An empty list or any other data clears the address and shows the
     * invalid-address text. In each case the marker sits at mLastAddressCoordinate, the latest
     * requested point.
     */
    @Override
    public void onResponseSuccess(Response response) {
        // проверяем, что пришло с геокодера
        if (response.getData() instanceof List) {

            @SuppressWarnings("unchecked")
            List<Address> addresses = (List<Address>) response.getData();
            if (!addresses.isEmpty()) {
                Address address = addresses.get(0);
                addressForEdit.setAddress(address);
                showMarker(new LatLng(mLastAddressCoordinate.latitude, mLastAddressCoordinate.longitude), address.getNiceAddress());
            } else {
                addressForEdit.setAddress(null);
                showMarker(new LatLng(mLastAddressCoordinate.latitude, mLastAddressCoordinate.longitude), mMarkerInvalidAddressString);
            }
        } else {
            addressForEdit.setAddress(null);
            showMarker(new LatLng(mLastAddressCoordinate.latitude, mLastAddressCoordinate.longitude), mMarkerInvalidAddressString);
        }
    }

    @Override
    public void onResponseError(Response response) {
        super.onResponseError(response);
        // With the address cleared, the done action and the info window tap stay inactive until a
        // later request succeeds.
        addressForEdit.setAddress(null);
        showMarker(mLastAddressCoordinate, mMarkerInvalidAddressString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed edit closes this screen too and passes RESULT_OK back. Any other result
        // keeps the screen open and records the last requested point as the start position.
        if (requestCode == OrderScreen.SELECT_WAYPOINT_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (mLastAddressCoordinate != null) {
            mCurrentLocation = mLastAddressCoordinate;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        goToEditAddress();
    }

    /**
     * Does nothing without a geocoded address. For a pickup address while a current order exists,
     * comment and entrance are cleared before the editor opens.
     */
    private void goToEditAddress() {
        if (addressForEdit.getAddress() != null) {
            // проверим можем ли мы поменять адрес отправки
            Order currentOrder = api.getCurrentOrder();
            if (currentOrder != null) {
                if (addressForEdit.isFrom()) {
                    addressForEdit.setComment(null);
                    addressForEdit.setEntrance(null);
                }
            }
            Intent intent = new Intent(this, EditAddressScreen.class);
            // Uses SELECT_WAYPOINT_REQUEST_CODE so onActivityResult can recognise the editor's
            // reply.
            startActivityForResult(intent, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only a fix that arrives before initMap has run matters. Like checkAddressPoint, it
        // chooses between the device position and the current region's centre, then builds the
        // map.
        if (!isMapInitialized) {
            RentenixRegion nearestRegion = api.findNearestRegion(location);
            RentenixRegion region = api.getCurrentRegion();
            if (nearestRegion != region) {
                mCurrentLocation = new LatLng(region.getFields()
                                                    .getLatitude(), region.getFields()
                                                                        .getLongitude());
            } else {
                mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
            initMap();
        }
    }
}
