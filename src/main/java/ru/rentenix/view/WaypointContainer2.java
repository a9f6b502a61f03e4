/*
 * Keeps a route of up to maxWaypoints addresses in a fixed-length list where null marks an empty
 * slot, plus a count of how many leading slots are shown as rows. Each mutation (setOrder,
 * setAddress, removeAddress, checkFavoriteAddress, autoupdate and its cancel) ends in
 * updateWaypoints. That method creates missing WaypointView2 rows, hides the surplus, pushes each
 * shown slot's label, icon, letter and line flags into its row, then runs the geo-coordinates
 * updater. One slot at a time can wait for an automatic address: autoupdate marks it and notifies
 * the outer listener, and setAutoupdateAddress fills it and clears the mark.
 */
package ru.rentenix.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.rentenix.manager.AddressGeoCoordsUpdater;
import ru.rentenix.model.Address;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.Order;
import ru.rentenix.screen.BaseScreen;
import ru.rentenix.screen.NewAddressScreen;
import ru.rentenix.screen.OrderScreen;
import ru.rentenix.server.Api;
import ru.rentenix.util.AddressContainer;
import ru.rentenix.util.Pair;
import ru.rentenix.util.Utils;
import ru.jalrarel.R;

public class WaypointContainer2 extends LinearLayout implements WaypointView2.OnWaypointClickListener, WaypointView2.OnAddressAutoupdateClickListener {
    public static final int UNSET = -1;

    public static int MAX_WAYPOINTS = 4;
    public static int DEMO_MAX_WAYPOINTS = 2;

    private Activity activity;
    private boolean demo;
    private int maxWaypoints;
    /**
     * Number of leading slots shown as rows, starting at 1.
     */
    private int visibleWaypointsCount;
    /**
     * Holds exactly maxWaypoints entries after clearAddresses: slots are replaced with set, and
     * removeAddress appends a null for each one it removes.
     */
    private LinkedList<Address> addresses;
    private int waitingAutoUpdatePosition = UNSET;

    private OnAddressAutoupdateClickListener onAddressAutoupdateClickListener;

    private WaypointView2 plusView;
    private ViewGroup waypointContainer;
    private AddressGeoCoordsUpdater geoCoordsUpdater;

    public WaypointContainer2(Context context) {
        this(context, null);
    }

    public WaypointContainer2(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaypointContainer);
        demo = ta.getBoolean(0, false);
        ta.recycle();

        // Must be known before initialize, since clearAddresses sizes the address list by it.
        maxWaypoints = demo ? DEMO_MAX_WAYPOINTS : MAX_WAYPOINTS;

        geoCoordsUpdater = new AddressGeoCoordsUpdater();

        initialize();
    }

    public void initialize() {
        LayoutInflater.from(getContext()).inflate(ru.rentenix.R.layout.waypoint_container, this);

        setOrientation(VERTICAL);
        setPadding(10, 0, 10, 5);

        waypointContainer = (ViewGroup) findViewById(ru.rentenix.R.id.waypoints_container);
        plusView = (WaypointView2) findViewById(ru.rentenix.R.id.waypoint_plus);
        // In demo mode no click listeners are attached and updateWaypoints never shows the plus
        // row, so the route is read-only.
        if (!demo) {
            plusView.setOnWaypointClickListener(this);
        }

        visibleWaypointsCount = 1;
        clearAddresses();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnAddressAutoupdateClickListener(OnAddressAutoupdateClickListener listener) {
        this.onAddressAutoupdateClickListener = listener;
    }

    private void clearAddresses() {
        // The list is created once and handed to the updater; later calls clear it in place
        // instead of replacing it, so the instance handed over stays the one used here.
        if (addresses == null) {
            addresses = new LinkedList<>();
            geoCoordsUpdater.setInitialAddresses(addresses);
        } else {
            addresses.clear();
        }
        for (int i = 0; i < maxWaypoints; i++) {
            addresses.addLast(null);
        }
    }

    private void addWaypointItem() {
        int countNow = waypointContainer.getChildCount();
        // The current child count is the index the new row takes in the container; rows are
        // registered with the activity from setActivity, so it should be set before the first rows
        // are built.
        WaypointView2 view = new WaypointView2(getContext(), countNow);
        if (!demo) {
            view.registerForContextMenu(activity);
            view.setOnWaypointClickListener(this);
            view.setOnAddressAutoupdateClickListener(this);
        }
        waypointContainer.addView(view);
    }

    private WaypointView2 getWaypoint(int position) {
        return (WaypointView2) waypointContainer.getChildAt(position);
    }

    private void updateWaypoints() {
        int waypointNowCount = waypointContainer.getChildCount();
        // The plus row shows only outside demo mode, once the first slot is filled and while fewer
        // than maxWaypoints rows are shown.
        boolean needPlus = !demo && (addresses.get(0) != null) && visibleWaypointsCount < maxWaypoints;
        if (needPlus) {
            plusView.setVisibility(VISIBLE);
        } else {
            plusView.setVisibility(GONE);
        }
        // Rows are only ever added, never removed: with 1 child and 3 visible slots the loop adds
        // two, and a later shrink just hides the extras.
        for (int i = 0; i < visibleWaypointsCount - waypointNowCount; i++) {
            addWaypointItem();
        }

        waypointNowCount = waypointContainer.getChildCount();
        for (int i = 0; i < visibleWaypointsCount; i++) {
            getWaypoint(i).setVisibility(VISIBLE);
        }
        for (int i = visibleWaypointsCount; i < waypointNowCount; i++) {
            getWaypoint(i).setVisibility(GONE);
        }
        for (int i = 0; i < visibleWaypointsCount; i++) {
            WaypointView2 wView = getWaypoint(i);
            Address address = addresses.get(i);

            final boolean addressSelected = address != null;

            final String descriptionToShow = getDescriptionForAddress(address, i);

            final int iconLevel;
            // POI addresses that are not saved favourites get an icon level from their type's
            // ordinal; others get UNSET.
            if (address != null && address.isPOI() && Api.getInstance().getFavouriteAddress(address, true) == null) {
                iconLevel = address.getType().ordinal();
            } else {
                iconLevel = UNSET;
            }

            final Utils.WaypointLetter waypointLetter = Utils.WaypointLetter.values()[i];

            final boolean isFirst = i == 0;
            final boolean isLast = i == visibleWaypointsCount - 1;
            final boolean hasPlusBelow = isLast && needPlus;
            final boolean needAutoupdate = i == waitingAutoUpdatePosition;

            wView.update(addressSelected, descriptionToShow, iconLevel, waypointLetter, isFirst, isLast, hasPlusBelow, needAutoupdate);
        }

        geoCoordsUpdater.update();
    }

    private String getDescriptionForAddress(Address address, int position) {
        final String desc;
        Pair<String,String> info = Utils.getAddressInfo(address, null, false);
        String generatedLabel = info.first;
        if (position == 0) {
            Order order = Api.getInstance().getCurrentOrder();
            // When the first slot holds a non-favourite address, the current order must exist
            // because its entrance is appended; empty slots get the from_text, to_text or
            // address_not_specified string by position.
            desc = address != null ?
                    (generatedLabel + ((!(address instanceof FavouriteAddress) && order.getEntrance() != null && !order.getEntrance().isEmpty()) ? (", " + getResources().getString(ru.rentenix.R.string.address_pref_porch) + order.getEntrance()) : ""))
                    : (getResources().getString(ru.rentenix.R.string.from_text));
        } else if (position == 1) {
            desc = address != null ?
                    (generatedLabel)
                    : (getResources().getString(ru.rentenix.R.string.to_text));
        } else {
            if (address != null) {
                desc = generatedLabel;
            } else {
                desc = getResources().getString(ru.rentenix.R.string.address_not_specified);
            }
        }
        return desc;
    }

    public void setOrder(Order order) {
        setOrder(order, UNSET);
    }

    public void setOrder(Order order, int autoupdatePosition) {
        // Nothing is rebuilt when the order's addresses match the current non-empty ones, which
        // also leaves any pending autoupdate untouched.
        if (needUpdate(order)) {
            clearAddresses();
            Iterator<Address> orderAddressIterator = order.getWaypoint_addresses().iterator();
            for (int i = 0; i < maxWaypoints && orderAddressIterator.hasNext(); i++) {
                // The autoupdate slot is left empty without consuming an order address, so later
                // addresses move down one: order A, B with position 0 gives empty, A, B, empty and
                // three visible rows.
                if (i == autoupdatePosition) {
                    addresses.set(i, null);
                    continue;
                }
                addresses.set(i, orderAddressIterator.next());
            }

            int extra = autoupdatePosition == UNSET ? 0 : 1;
            // Shows at least one row, even for an order without addresses, and at most maxWaypoints.
            visibleWaypointsCount = Math.max(Math.min(order.getWaypoint_addresses().size() + extra, maxWaypoints), 1);

            updateWaypoints();

            if (autoupdatePosition != UNSET) {
                autoupdate(autoupdatePosition);
            }
        }
    }

    public void checkFavoriteAddress() {
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            // Only favourite addresses are checked; a slot whose favourite is no longer found is
            // emptied, but its row stays shown.
            if (address != null && address instanceof FavouriteAddress) {
                FavouriteAddress favourite = Api.getInstance().getFavouriteAddress(address, true);
                if (favourite == null) {
                    addresses.set(i, null);
                }
            }
        }
        updateWaypoints();
    }

    private boolean needUpdate(Order order) {
        List<Address> newAddresses = order.getWaypoint_addresses();
        List<Address> ourAddresses = getAddressesWithoutEmpty();

        // Compares counts and containment only, so the same addresses in another order count as
        // unchanged.
        return !(newAddresses.size() == ourAddresses.size() && newAddresses.containsAll(ourAddresses));
    }

    public List<Address> getAddressesWithoutEmpty() {
        ArrayList<Address> result = new ArrayList<Address>(addresses.size());
        for (Address address : addresses) {
            if (address != null) {
                result.add(address);
            }
        }
        return result;
    }

    public Address getAddress(int position) {
        return addresses.get(position);
    }

    public void setAddress(int position, Address address) {
        addresses.set(position, address);
        // Writing past the shown rows grows the count to include the slot: with 2 shown,
        // setAddress(3, x) shows 4 rows with slot 2 empty; position must be below maxWaypoints or
        // LinkedList.set throws.
        if (position >= visibleWaypointsCount) {
            visibleWaypointsCount = position + 1;
        }
        updateWaypoints();
    }

    public void removeAddress(int position) {
        // Deletion is two-step: a filled slot is first emptied, and removing an empty slot drops
        // it and shifts later ones up. With A, B, C shown, removeAddress(1) gives A, empty, C;
        // calling it again gives A, C and two rows.
        if (addresses.get(position) == null) {
            addresses.remove(position);
            addresses.addLast(null);
            visibleWaypointsCount--;
            updateWaypoints();
        } else {
            setAddress(position, null);
        }
    }

    public void updateAddress(Address address) {
        if (address == null) return;

        String addressString = address.getNiceAddress();
        int position = UNSET;
        for (int i = 0; i < addresses.size(); i++) {
            Address adr = addresses.get(i);
            // Matches by the nice address text and replaces the first match with the passed
            // object; with no match nothing changes.
            if ((adr != null) && adr.getNiceAddress().equals(addressString)) {
                position = i;
                break;
            }
        }
        if (position != UNSET) {
            setAddress(position, address);
        }
    }

    public int getVisibleWaypointCount() {
        return visibleWaypointsCount;
    }

    @Override
    public void onAddressSelectClick(WaypointView2 view) {
        int position = view.getPosition();

        AddressContainer addressContainer = AddressContainer.getInstance();

        addressContainer.setInitialAddress(addresses.get(position));
        addressContainer.setPosition(position);
        addressContainer.setSize(visibleWaypointsCount);
        addressContainer.setConfirmed(false);

        Intent i = new Intent(getContext(), NewAddressScreen.class);
        ((BaseScreen) getContext()).startActivityForResult(i, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
    }

    /**
     * @param address адрес для ожидающей автообновления точки
     * @return позиция обновлённой точки или UNSET, если автообновление не ожидалось
     */
    public int setAutoupdateAddress(Address address) {
        if (waitingAutoUpdatePosition != UNSET) {
            setAddress(waitingAutoUpdatePosition, address);
        }

        // Read before cancelAutoupdate resets the field; the cancel also re-renders and calls the
        // listener's onCanceledAutoupdate, even after a successful fill.
        int result = waitingAutoUpdatePosition;

        cancelAutoupdate();

        return result;
    }

    /**
     * Writing null at index visibleWaypointsCount makes setAddress grow the count by one and show
     * an empty row; the plus row is shown only while the count is below maxWaypoints, so the index
     * stays in range.
     */
    @Override
    public void onPlusClick(WaypointView2 view) {
        // добавляем еще одну точку
        setAddress(visibleWaypointsCount, null);
    }

    @Override
    @Deprecated
    public void onAddressAutoupdateClick(int position, boolean byUser) {
        // The byUser flag from the row is dropped; autoupdate always reports false to the outer
        // listener.
        autoupdate(position);
    }

    public void autoupdate(int position) {
        // The row at this position is re-rendered with its autoupdate flag before the outer
        // listener is told.
        waitingAutoUpdatePosition = position;
        updateWaypoints();

        if (onAddressAutoupdateClickListener != null) {
            onAddressAutoupdateClickListener.onAddressAutoupdateClick(position, false);
        }
    }

    public void cancelAutoupdate() {
        waitingAutoUpdatePosition = UNSET;
        updateWaypoints();
        if (onAddressAutoupdateClickListener != null) {
            onAddressAutoupdateClickListener.onCanceledAutoupdate();
        }
    }

    @Override
    @Deprecated
    public void onCanceledAutoupdate() {
        // A cancel from a row goes through cancelAutoupdate, so the outer listener hears about it
        // too.
        cancelAutoupdate();
    }

}
