/*
 * Builds a vertical route editor from a fixed set of address rows plus one trailing plus row,
 * where each row's visibility is the model: the rows that are VISIBLE, in list order, are the
 * route. initialize creates the rows from the stored order. A click either reveals the next hidden
 * row, or stores the clicked row's position in the AddressContainer singleton and opens
 * NewAddressScreen for a result. deleteView shifts addresses up and hides the last row. After each
 * change, updateViews restyles the label, circle and connecting lines of every visible row and
 * decides whether the plus row shows; in demo mode the rows come from the demo order and clicks
 * are ignored.
 */
package ru.rentenix.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evriza.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.List;

import ru.rentenix.app.RentenixApplication;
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

public class WaypointContainer extends LinearLayout implements WaypointView.OnWaypointClickListener {
    public static int MAX_WAYPOINTS = 4;
    public static int DEMO_MAX_WAYPOINTS = 2;

    /**
     * Only UP is acted on by shiftWaypoints; getSibling treats anything other than UP as DOWN, so
     * ANY behaves like DOWN there.
     */
    public static enum Direction {
        UP,
        DOWN,
        ANY;
    }

    /**
     * Read only by initialize; setOrder just stores it, so an order's addresses appear only if
     * setOrder is called before initialize runs again.
     */
    protected Order order;
    protected List<WaypointView> views;
    protected WaypointView plus;
    protected boolean demo;
    protected int maxWaypoints;

    @SuppressWarnings("UnusedDeclaration")
    public WaypointContainer(Context context) {
        this(context, null);
    }

    public WaypointContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaypointContainer);
        // Index 0 is the first attribute of the WaypointContainer styleable, read as the demo
        // flag; maxWaypoints has to be set before initialize because it sizes the row list.
        demo = ta.getBoolean(0, false);
        maxWaypoints = demo ? DEMO_MAX_WAYPOINTS : MAX_WAYPOINTS;
        ta.recycle();

        initialize();

        // The demo data comes from Api, so it is skipped in the layout editor.
        if (demo && !isInEditMode()) {
            fillDemoData();
        }
    }

    public void initialize() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(VERTICAL);
        setPadding(10, 0, 10, 5);
        // Clearing first lets initialize be called again to rebuild the rows, for example after
        // setOrder, without duplicating them.
        removeAllViews();

        views = new ArrayList<WaypointView>(maxWaypoints);
        WaypointView v;
        for (int i = 0; i < maxWaypoints; i++) {
            v = new WaypointView(getContext());
            v.setType(WaypointView.TYPE_ADDRESS);
            v.setVisibility(i == 0 ? VISIBLE : GONE);
            v.setClickListener(this);

            // A row is shown when the order has an address at its index; otherwise only row 0
            // stays visible, so with no order the container starts with a single row.
            if (order != null && order.getWaypoint_addresses() != null
                    && order.getWaypoint_addresses().size() > i) {
                Address address = order.getWaypoint_addresses().get(i);
                v.setAddress(address);
                v.setVisibility(VISIBLE);
            } else {
                if (i > 0) {
                    v.setVisibility(GONE);
                }
            }

            views.add(v);
            addView(v);
        }

        addPlusButton();
        updateViews();
    }

    protected void fillDemoData() {
        List<Address> addresses = Api.getInstance().getDemoOrder().getWaypoint_addresses();
        // Rows are filled by index, one per demo address: the first draws only its bottom line and
        // the rest only their top line, all in yellow, with the letter for their index.
        for (int i = 0; i < addresses.size(); i++) {
            final WaypointView v = views.get(i);
            Address address = addresses.get(i);
            v.setAddress(address);
            v.setupButton(View.VISIBLE, Utils.WaypointColor.YELLOW, address.getNiceAddress(), 0);
            v.setupBottomLine(i == 0 ? View.VISIBLE : View.INVISIBLE, Utils.WaypointColor.YELLOW);
            v.setupTopLine(i == 0 ? View.INVISIBLE : View.VISIBLE, Utils.WaypointColor.YELLOW);
            v.setupCircle(Utils.WaypointColor.YELLOW, Utils.WaypointLetter.values()[i]);
            v.setVisibility(View.VISIBLE);
        }
    }

    protected void addPlusButton() {
        plus = new WaypointView(getContext());
        plus.setType(WaypointView.TYPE_PLUS);
        plus.setClickListener(this);
        // The plus row has no button and no bottom line, only a gray top line and a plus circle,
        // and its TYPE_PLUS routes clicks to the reveal branch.
        plus.setupButton(View.GONE, null, null, -1);
        plus.setupTopLine(View.VISIBLE, Utils.WaypointColor.GRAY);
        plus.setupCircle(Utils.WaypointColor.GRAY, Utils.WaypointLetter.PLUS);
        plus.setupBottomLine(View.GONE, null);
        addView(plus);
    }

    @Override
    public void onWaypointClick(WaypointView v) {
        if (demo) {
            return;
        }

        if (v.getType() == WaypointView.TYPE_PLUS) {
            // show the first hidden waypoint
            List<WaypointView> freeViews = getViews(View.GONE);
            WaypointView fv = null;
            // If every row is already shown, nothing is revealed, but the session event below is
            // still sent.
            if (!freeViews.isEmpty()) {
                fv = freeViews.get(0);
            }

            if (fv != null) {
                fv.setVisibility(View.VISIBLE);
            }

            CapptainAgent.getInstance(v.getContext()).sendSessionEvent("add_address", null);
        } else if (v.getType() == WaypointView.TYPE_ADDRESS) {
            // The position passed on is the row's index among visible rows and the size is the
            // visible count; the context must be a BaseScreen to start the activity for a result.
            List<WaypointView> existingViews = getViews(View.VISIBLE);
            AddressContainer addressContainer = AddressContainer.getInstance();
            addressContainer.setInitialAddress(v.getAddress());
            addressContainer.setPosition(existingViews.indexOf(v));
            addressContainer.setSize(existingViews.size());
            addressContainer.setConfirmed(false);

            Intent i = new Intent(getContext(), NewAddressScreen.class);
            ((BaseScreen) getContext()).startActivityForResult(i, OrderScreen.SELECT_WAYPOINT_REQUEST_CODE);
        }
        updateViews();
    }

    // moves the addresses below the given position one slot up
    protected void shiftWaypoints(int fromPosition, Direction direction) {
        // fromPosition indexes the visible rows only. Example with visible A, B, C and
        // fromPosition 1: row 1 takes C, then the last row, having no sibling below, is set to
        // null, giving A, C, empty.
        List<WaypointView> visibleViews = getViews(View.VISIBLE);
        WaypointView position = visibleViews.get(fromPosition);

        WaypointView sibling = null;
        if (direction == Direction.UP) {
            do {
                sibling = getSibling(visibleViews, fromPosition, Direction.DOWN);

                if (sibling != null) {
                    position.setAddress(sibling.getAddress());
                    position = sibling;
                } else {
                    position.setAddress(null);
                }
                // Incremented so getSibling looks below the row just filled; the loop ends once
                // the last visible row has been cleared.
                fromPosition++;
            } while (sibling != null);
        }
    }

    /**
     * Matches the exact visibility value, so INVISIBLE rows appear in neither the VISIBLE nor the
     * GONE list; order follows the row list.
     */
    public List<WaypointView> getViews(int visibility) {
        List<WaypointView> result = new ArrayList<WaypointView>();
        for (WaypointView view : views) {
            if (view.getVisibility() == visibility) {
                result.add(view);
            }
        }
        return result;
    }

    public void updateViews() {
        if (isInEditMode()) {
            return;
        }

        Resources res = getContext().getResources();

        // The methods of this class never hide row 0, so this list is not empty and
        // allVisible.get(0) below has an element.
        List<WaypointView> allVisible = getViews(View.VISIBLE);
        for (int i = 0; i < allVisible.size(); i++) {
            WaypointView v = allVisible.get(i);
            Address address = v.getAddress();
            // Only empty rows after the first are gray; an empty first row stays yellow.
            Utils.WaypointColor waypointColor = (i != 0 && address == null) ? Utils.WaypointColor.GRAY : Utils.WaypointColor.YELLOW;
            String label = res.getString(ru.rentenix.R.string.address_not_specified);

            Pair<String,String> info = Utils.getAddressInfo(address, null, false);
            String generatedLabel = info.first;

            if (i == 0) {
                // When the first row holds a non-favourite address, the current order must exist
                // because its entrance is read; the porch suffix is added only if that entrance is
                // non-empty.
                Order order = Api.getInstance().getCurrentOrder();
                label = address != null ?
                        (generatedLabel + ((!(address instanceof FavouriteAddress) && order.getEntrance() != null && !order.getEntrance().isEmpty()) ? (", " + RentenixApplication.getInstance().getString(ru.rentenix.R.string.address_pref_porch) + order.getEntrance()) : ""))
                        : (res.getString(ru.rentenix.R.string.from_text));
            } else if (i == 1) {
                label = address != null ?
                        (generatedLabel)
                        : (res.getString(ru.rentenix.R.string.to_text));
            } else {
                if (address != null) {
                    label = generatedLabel;
                }
            }
            v.setupButton(View.VISIBLE, waypointColor, label, i);

            // The letter comes from the row's visible index, so after a delete the letters close
            // up.
            v.setupCircle(address != null ? Utils.WaypointColor.YELLOW : Utils.WaypointColor.GRAY,
                    Utils.WaypointLetter.values()[i]);


            WaypointView sibling = getSibling(allVisible, i, Direction.UP);
            // handle top line
            v.setupTopLine(i == 0 ?
                    View.INVISIBLE : View.VISIBLE,
                    sibling != null
                            && sibling.getAddress() != null
                            && address != null ?
                            Utils.WaypointColor.YELLOW : Utils.WaypointColor.GRAY);
            // handle bottom line
            sibling = getSibling(allVisible, i, Direction.DOWN);
            // hide bottom line if we are the:
            // last waypoint available
            // last waypoint visible while the first or the last one is not filled
            // first waypoint with nothing below and not filled
            v.setupBottomLine(
                    (i == maxWaypoints - 1)
                            || (i == allVisible.size() - 1 && allVisible.get(0).getAddress() == null)
                            || (allVisible.get(allVisible.size() - 1).getAddress() == null && i == allVisible.size() - 1)
                            || (i == 0 && sibling == null && address == null) ?
                            View.INVISIBLE : View.VISIBLE,
                    (sibling != null
                            && sibling.getAddress() != null
                            && address != null) ?
                            Utils.WaypointColor.YELLOW : Utils.WaypointColor.GRAY);
        }

        // The plus row hides when all rows are shown or when the first or last visible row is
        // still empty, so a new point can be added only after both ends are filled.
        int visibility =
                (allVisible.size() == maxWaypoints
                        || (allVisible.get(0).getAddress() == null
                        || allVisible.get(allVisible.size() - 1).getAddress() == null)) ?
                        GONE : VISIBLE;
        plus.setVisibility(visibility);
    }

    protected WaypointView getSibling(List<WaypointView> views, int fromPosition, Direction direction) {
        WaypointView result = null;
        // Returns null for a null list, an index outside the list, the first row going UP or the
        // last row going DOWN.
        if (views != null && fromPosition >= 0 && fromPosition < views.size()) {
            if (direction == Direction.UP) {
                if (fromPosition > 0) {
                    result = views.get(fromPosition - 1);
                }
            } else {
                if (fromPosition < views.size() - 1) {
                    result = views.get(fromPosition + 1);
                }
            }
        }
        return result;
    }

    public void registerForContextMenu(Activity owner) {
        // Covers hidden rows too, so rows revealed later already have the context menu; the plus
        // row is not registered.
        for (WaypointView waypointView : views) {
            waypointView.registerForContextMenu(owner);
        }
    }

    public List<WaypointView> getViews() {
        return views;
    }

    public WaypointView getView(int i) {
        return views.get(i);
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Returns -1 for a hidden row or a view not in the container.
     */
    public int getPosition(WaypointView view) {
        List<WaypointView> visibleViews = getViews(View.VISIBLE);
        return visibleViews.indexOf(view);
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void deleteView(WaypointView view) {
        List<WaypointView> visibleViews = getViews(View.VISIBLE);

        int i = visibleViews.indexOf(view);

        // A view that is not visible, or not one of the rows, is ignored without restyling.
        if (i == -1) {
            return;
        }

        // the first position is only cleared, nothing is shifted
        if (i == 0) {
            view.setAddress(null);
        } else {
            shiftWaypoints(i, Direction.UP);
            // After shiftWaypoints the last visible row is empty, so hiding it shrinks the route
            // by one row.
            if (visibleViews.size() > 1) {
                visibleViews.get(visibleViews.size() - 1).setVisibility(View.GONE);
            }
        }
        updateViews();
    }

    /**
     * Empty rows in the middle of the route are skipped, so list indexes may differ from row
     * positions.
     */
    public List<Address> getAddresses() {
        List<WaypointView> visibleViews = getViews(View.VISIBLE);
        List<Address> result = new ArrayList<Address>();
        for (int i = 0; i < visibleViews.size(); i++) {
            if (visibleViews.get(i).getAddress() != null) {
                result.add(visibleViews.get(i).getAddress());
            }
        }
        return result;
    }
}
