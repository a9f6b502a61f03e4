/*
 * Turns a list of Order objects into list rows, one row per order, where each row is a vertical
 * LinearLayout holding one inflated trip_list_item child per waypoint address. getView grows a
 * recycled row until it has enough children, shows the first ones and hides the rest, then
 * populateFields fills each visible child with a lettered waypoint icon, title and address text,
 * and connector lines that are yellow for completed orders and gray otherwise. The first waypoint
 * also shows the trip's status or time, and the last shows its price or a cancel label. The orders
 * list is shared state changed by setOrders, addOrders and deleteOrder. Only deleteOrder calls
 * notifyDataSetChanged, so callers of the other two must notify the adapter themselves.
 */
package ru.rentenix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.Order;
import ru.rentenix.util.Utils;

/*
 * List of trips and orders
 */
public class TripAdapter extends BaseAdapter {

    protected Context context = null;
    /**
     * After construction this is never null, because setOrders puts an empty LinkedList in place
     * of a null list.
     */
    protected List<Order> orders = null;

    /**
     * Looked up once in the constructor and reused for every waypoint child that getView inflates.
     */
    private LayoutInflater inflater = null;

    public TripAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrders(orders);
    }

    @Override
    public int getCount() {
        // Counts orders, not waypoints, because each order fills exactly one row whatever its
        // number of stops.
        return orders.size();
    }

    @Override
    public Order getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A null entry reports id 0 instead of throwing.
        return orders.get(position) != null ? orders.get(position).getId() : 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {
        // Only fresh rows are built here; a recycled row keeps the children inflated for an
        // earlier order, which may have had more or fewer waypoints.
        if (convertView == null) {
            convertView = new LinearLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
            // setPadding takes raw pixels, so this padding does not scale with screen density.
            convertView.setPadding(10, 10, 10, 10);
            convertView.setBackgroundResource(R.drawable.list_item_bg);
        }

        List<Address> waypoints = orders.get(position).getWaypoint_addresses();
        int waypointCounts = 0;

        // When Utils.isEmpty reports the list empty, the count stays 0 and the loop further down
        // hides every existing child.
        if (!Utils.isEmpty(waypoints)) {
            waypointCounts = waypoints.size();
        }

        int existsChildCount = ((ViewGroup)convertView).getChildCount();

        // Adds only the shortfall: 3 waypoints on a recycled row with 2 children inflates 1; with
        // 4 children the bound is negative and nothing is added.
        for (int i = 0; i < waypointCounts - existsChildCount; i++) {
            // Inflated without a parent, so the item's root layout params from XML are dropped and
            // addView supplies default ones.
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.trip_list_item, null);
            ((LinearLayout)convertView).addView(view);
        }

        // Children hidden while an earlier order was shown must be made visible again before they
        // are reused.
        for (int i = 0; i < waypointCounts; i++) {
            ((ViewGroup)convertView).getChildAt(i).setVisibility(View.VISIBLE);
        }

        int childCount = ((ViewGroup)convertView).getChildCount();

        // Surplus children are hidden with GONE so they take no space: 4 children and 2 waypoints
        // hide indices 2 and 3.
        for (int i = waypointCounts; i < childCount; i++) {
            ((ViewGroup)convertView).getChildAt(i).setVisibility(View.GONE);
        }

        // Must run after the sizing above, because populateFields reaches each waypoint's view by
        // index through getChildAt.
        populateFields(orders.get(position), (LinearLayout)convertView);

        return convertView;
    }

    /**
     * Delete local order from list of trips
     * @param order
     */
    public void deleteOrder(Order order) {
        // Removal relies on Order equality; the list is left unchanged when no entry matches.
        orders.remove(order);
        notifyDataSetChanged();
    }

    /**
     * Delete local order from list of trips
     * @param id Order's id
     */
    public void deleteOrder(long id) {
        // Removes only the first order with this id, and notifies only when something was removed.
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getId() == id) {
                orders.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /*
     * Fill fields in widget
     */
    @SuppressWarnings("deprecation")
    protected void populateFields(Order order, LinearLayout root) {
        List<Address> waypoints = order.getWaypoint_addresses();

        // With no waypoints nothing is filled in; getView has already hidden every child in that
        // case.
        if (waypoints == null || waypoints.isEmpty() || root == null) {
            return;
        }

        for (int i = 0; i < waypoints.size(); i++) {
            Address waypoint = waypoints.get(i);

            // Relies on getView having provided at least waypoints.size() children.
            View current = root.getChildAt(i);

            // Image with colorful waypoint
            ImageView circle = (ImageView)current.findViewById(R.id.circle);
            if (order.isCompleted()) {
                // The waypoint's position selects its letter, so an order must not have more
                // waypoints than WaypointLetter has constants, or this index throws.
                circle.setImageResource(Utils.getWaypointResourceId(Utils.WaypointLetter.values()[i], Utils.WaypointSize.SMALL, Utils.WaypointColor.YELLOW));
            } else {
                circle.setImageResource(Utils.getWaypointResourceId(Utils.WaypointLetter.values()[i], Utils.WaypointSize.SMALL, Utils.WaypointColor.GRAY));
            }

            TextView title = (TextView) current.findViewById(R.id.titleA);
            TextView address = (TextView) current.findViewById(R.id.titleB);
            // For a null waypoint both text views keep whatever text they already held.
            if (waypoint != null) {
                // Airport and Railway
                if ((waypoint.getType() == AddressType.airport) || (waypoint.getType() == AddressType.railway)) {
                    title.setText(waypoint.getTitle());
                    address.setVisibility(View.GONE);
                } else if (waypoint.isPOI()) {
                    // Place of interests (POI)
                    title.setText(waypoint.getTitle());
                    address.setVisibility(View.VISIBLE);
                    address.setText(waypoint.getNiceAddress());
                } else if (waypoint instanceof FavouriteAddress) {
                    // Favourite address
                    FavouriteAddress favourite = (FavouriteAddress) waypoint;
                    title.setText(favourite.getFavouriteTitle());
                    address.setVisibility(View.VISIBLE);
                    address.setText(waypoint.getNiceAddress());
                } else {
                    title.setText(waypoint.getNiceAddressTitle());
                    address.setVisibility(View.GONE);
                }
            }

            TextView rightTextTop = (TextView) current.findViewById(R.id.rightTextTop);
            TextView rightTextBottom = (TextView) current.findViewById(R.id.rightTextBottom);
            ImageView circleFillerTop = (ImageView) current.findViewById(R.id.circleFillerTop);
            ImageView circleFillerBottom = (ImageView) current.findViewById(R.id.circleFillerBottom);
            ImageView fillerBottom = (ImageView) current.findViewById(R.id.fillerBottom);
            // All three connector lines are reset to visible on each bind, because a recycled
            // child may have had them hidden as an end point.
            circleFillerBottom.setVisibility(View.VISIBLE);
            circleFillerTop.setVisibility(View.VISIBLE);
            fillerBottom.setVisibility(View.VISIBLE);

            if (!order.isCompleted()) {
                circleFillerBottom.setImageResource(R.drawable.vert_line_small_gray);
                circleFillerTop.setImageResource(R.drawable.vert_line_small_gray);
                fillerBottom.setImageResource(R.drawable.vert_line_small_gray);
            } else {
                circleFillerBottom.setImageResource(R.drawable.vert_line_small_yellow);
                circleFillerTop.setImageResource(R.drawable.vert_line_small_yellow);
                fillerBottom.setImageResource(R.drawable.vert_line_small_yellow);
            }

            // Both right-hand texts start hidden; only the first and last waypoints turn them back
            // on.
            rightTextTop.setVisibility(View.GONE);
            rightTextBottom.setVisibility(View.GONE);

            if (i == 0) {
                // First waypoint
                rightTextTop.setVisibility(View.VISIBLE);
                if (order.isFinished()) {
                    rightTextTop.setText(order.getHumanizedUpdated());
                    // The default colour, which the title keeps; an active trip may have drawn this row green.
                    rightTextTop.setTextColor(title.getTextColors());
                } else {
                    rightTextTop.setText(context.getString(R.string.active_trip));
                    rightTextTop.setTextColor(Color.GREEN);
                }
                // Nothing lies above the first stop, so its top connector is hidden but still
                // takes its space.
                circleFillerTop.setVisibility(View.INVISIBLE);

                // If use only one waypoint
                if (waypoints.size() == 1) {
                    circleFillerBottom.setVisibility(View.INVISIBLE);
                    fillerBottom.setVisibility(View.INVISIBLE);

                    // The bottom view is passed for both targets, so the price always goes below
                    // and leaves the top line for the status text.
                    setPrice(address, rightTextBottom, rightTextBottom, order);
                }
            } else if (i == waypoints.size() - 1) {
                // Last waypoint
                setPrice(address, rightTextBottom, rightTextTop, order);

                // Nothing lies below the last stop, so its lower connectors are hidden.
                circleFillerBottom.setVisibility(View.INVISIBLE);
                fillerBottom.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set price for trip
     * @param address (If address is visible, set price to rightTextBottom)
     * @param rightTextBottom Bottom textView
     * @param rightTextTop Top textView
     * @param order
     */
    @SuppressWarnings("deprecation")
    private void setPrice(TextView address, TextView rightTextBottom, TextView rightTextTop, Order order) {
        TextView priceView;

        // The address line must already have its visibility set. When it is shown, the row has two
        // lines and the price goes to the bottom; otherwise it goes to the top.
        if (address.getVisibility() == View.VISIBLE) {
            priceView = rightTextBottom;
        } else {
            priceView = rightTextTop;
        }

        // Completed orders show the cost through the order_trip_cost format at 16sp. Orders
        // canceled by the user or by the station, or expired, show the canceled text at 14sp. Any
        // other status is INVISIBLE, which keeps the layout space.
        if (order.isCompleted()) {
            priceView.setText(context.getString(R.string.order_trip_cost, order.getPrice()));
            priceView.setTextColor(context.getResources().getColor(R.color.trip_price));
            priceView.setTextSize(16f);
            priceView.setVisibility(View.VISIBLE);
        } else if ((Order.Status.CanceledByUser == order.getCurrent_status())
                || (Order.Status.CanceledByTaxistation == order.getCurrent_status())
                || (Order.Status.Expired == order.getCurrent_status())) {
            priceView.setTextColor(context.getResources().getColor(R.color.trip_price));
            priceView.setTextSize(14f);
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(R.string.canceled);
        } else {
            priceView.setVisibility(View.INVISIBLE);
        }
    }

    public void setOrders(List<Order> list) {
        // A non-null list is held by reference, so the adapter and the caller share the same list.
        orders = (list == null)? new LinkedList<Order>(): list;
    }

    public void addOrders(List<Order> orders) {
        if (this.orders == null) {
            this.orders = new LinkedList<Order>();
        }

        // The incoming list must not be null. Orders are appended into the current list object,
        // which may be the caller's list from setOrders, before the list is replaced below.
        this.orders.addAll(orders);

        // Remove duplicates
        List<Order> result = new LinkedList<Order>();
        // Duplicates are removed by id, keeping the first occurrence and the original order:
        // existing [1,2] plus incoming [2,3] gives [1, old 2, 3].
        HashSet<Long> ids = new HashSet<Long>();

        for (Order order : this.orders) {
            if (ids.add(order.getId()))
                result.add(order);
        }

        // From here on the adapter holds a new LinkedList that is no longer shared with any
        // caller.
        this.orders = result;
    }

}
