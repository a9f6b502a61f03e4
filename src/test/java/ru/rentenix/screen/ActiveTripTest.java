/*
 * Robolectric tests of an order after it is placed. Backend moves the order through its statuses,
 * and either Gcm.deliver hands the resulting pushes to the app or the app's poller picks the
 * status up alone. The tests then wait for ActiveTripScreen, TripsScreen, RefusalScreen and
 * CheckScreen to show it. Screens update on other threads, so every check of new state goes
 * through waitUntil or device.waitFor with a one-minute limit. advance ties one status step to the
 * layout it must show, and contextMenu and choose drive the trips list's long-press dialog.
 */
package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.R;
import ru.rentenix.host.Device;
import ru.rentenix.host.Gcm;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;

/**
 * Following a placed order (J11), cancelling it with a reason (J12) and the active orders list
 * (J13), with the order poller (J23) and the order pushes keeping the trip screen current.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveTripTest {

    /**
     * Phone number the user is registered under; Backend files this user's orders and pushes by
     * it.
     */
    private static final String PHONE = "79161234567";
    /**
     * One minute for every wait, matching the minute per status step set in setUp.
     */
    private static final long WAIT = 60000;

    private Device device;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.registered(PHONE);
        // A minute per status: orders move when the test moves them, the car still drives.
        Backend.stepMillis = 60000;
        device = Device.launch(StartScreen.class);
    }

    @Test
    public void placedOrderIsFollowedThroughEveryStatusToItsCheck() {
        final ActiveTripScreen trip = placeOrder();
        waitUntil("the car search", shown(trip, R.id.progress_layout));
        // The search countdown must end in a time under six minutes, as mm:ss.
        assertTrue(text(trip, R.id.searchTimeLeft).matches(".*0[0-5]:\\d\\d"));
        assertTrue(visible(trip, R.id.cancelBtn));

        advance(trip, Order.Status.WaitForCarAssigment, R.id.progress_layout);
        assertTrue(visible(trip, R.id.progress_layout));
        advance(trip, Order.Status.CarOnTheWayToPassenger, R.id.carOnTheWayLayout);
        assertTrue(visible(trip, R.id.carOnTheWayLayout));
        assertTrue(visible(trip, R.id.driverLayout) && visible(trip, R.id.cancelBtn));
        assertTrue(device.screen().contains("Driver: "));
        // First point of the driver's route, kept to check that the car marker leaves it.
        final LatLng start = trip.activeOrder.getDriverRoute().get(0);
        // Two markers are expected here, the second of which must move off the route's first
        // point.
        waitUntil("the car moving on the map", () -> markers(trip).size() == 2
                && !markers(trip).get(1).getPosition().equals(start));
        trip.findViewById(R.id.callBtn).performClick();
        // The call button must start a dial intent for the driver's mobile number.
        Intent dial = shadowOf(trip).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + trip.activeOrder.getDriver_mobile(), dial.getDataString());

        advance(trip, Order.Status.CabWaitingForPassenger, R.id.carWaitingLayout);
        assertTrue(visible(trip, R.id.carWaitingLayout));
        // The waiting time is stored in Preferences on each timer tick, so a positive value shows
        // the timer has run.
        waitUntil("the waiting kept", () -> Preferences.getInstance().getWaitingTime() > 0);
        assertTrue(device.screen().contains("Free waiting"));

        advance(trip, Order.Status.PassengerInCab, R.id.driverWithPassengerLayout);
        assertTrue(visible(trip, R.id.driverWithPassengerLayout));
        assertFalse(visible(trip, R.id.cancelBtn));
        // Once the passenger is in the cab the stored waiting time is back at -1, the value for
        // not started.
        assertEquals(-1, Preferences.getInstance().getWaitingTime());
        assertEquals(3, markers(trip).size());

        // The step after PassengerInCab completes the order.
        assertEquals("Completed", Backend.advanceOrder(trip.orderId));
        List<Map<String, String>> pushes = Backend.takePushes(PHONE);
        // The bonus message may quote a percentage; the check shows it as it came.
        for (Map<String, String> push : pushes) if ("Bonuses".equals(push.get("type"))) push.put("alert", "5% back as bonuses");
        Gcm.deliver(pushes);
        CheckScreen check = device.waitFor(CheckScreen.class, WAIT);
        // The total must start with a positive whole number without a leading zero, followed by a
        // space.
        assertTrue(text(check, R.id.txt_total_price_value).matches("[1-9]\\d* .*"));
        assertEquals("5% back as bonuses", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelledWithAReasonTheOrderLeavesTheActiveList() {
        ActiveTripScreen trip = placeOrder();
        long id = trip.orderId;
        waitUntil("the cancel button", shown(trip, R.id.cancelBtn));
        trip.findViewById(R.id.cancelBtn).performClick();
        RefusalScreen refusal = device.waitFor(RefusalScreen.class, WAIT);
        View refuse = refusal.findViewById(R.id.refuseBtn);
        // Refusing stays disabled until a reason row is picked; row 1 is picked here.
        assertFalse(refuse.isEnabled());
        ((ListView) refusal.findViewById(R.id.reasonsTable)).getChildAt(1).performClick();
        assertTrue(refuse.isEnabled());
        ((TextView) refusal.findViewById(R.id.comments)).setText("twenty minutes late");
        refuse.performClick();

        OrderScreen orderScreen = device.waitFor(OrderScreen.class, WAIT);
        assertEquals("CanceledByUser", Backend.orderStatus(id));
        // The order's comment joins the chosen reason and the typed text with "|||".
        assertEquals("The car is late|||twenty minutes late", Backend.orderFields(id).get("comment"));
        assertNull(Api.getInstance().getActiveOrder(id));
        // With no active order left, the active orders button is hidden.
        assertEquals(View.GONE, orderScreen.findViewById(R.id.activeOrdersBtn).getVisibility());
    }

    @Test
    public void activeOrdersListOffersViewCancelAndDelete() {
        // Finished orders stay at Backend for ten minutes, so the completed one is still listed
        // and polled.
        Backend.keepFinishedMillis = 600000;
        long first = placeOrder().orderId;
        device.back();
        final long second = placeOrder().orderId;
        device.back();
        Backend.setOrderStatus(second, "Completed");
        // The poller brings the just finished order into the active list.
        waitUntil("the finished order polled", () -> Api.getInstance().getActiveOrder(second).isFinished());
        device.waitFor(OrderScreen.class, WAIT).findViewById(R.id.activeOrdersBtn).performClick();
        final TripsScreen trips = device.waitFor(TripsScreen.class, WAIT);
        assertEquals(2, trips.adapter.getCount());
        // The later, completed order is at row 1.
        assertEquals(second, trips.adapter.getItem(1).getId());

        // A finished order offers View and Delete; a running one offers View and cancelling.
        assertEquals(Arrays.asList("View", "Delete"), contextMenu(trips, 1));
        assertEquals(Arrays.asList("View", "Cancel the order"), contextMenu(trips, 0));

        choose("View");
        ActiveTripScreen trip = device.waitFor(ActiveTripScreen.class, WAIT);
        assertEquals(first, trip.orderId);
        // A push notification brings the running screen the other order, which is completed.
        trip.startActivity(new Intent(trip, ActiveTripScreen.class).putExtra("order_id", second)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The completed order opens its check instead of the trip screen.
        assertEquals(second, device.waitFor(CheckScreen.class, WAIT).getIntent().getLongExtra("order_id", 0));
        device.back();
        // Back from the check, the list reloads from the server; the delete comes after that.
        device.run(1000);

        contextMenu(device.waitFor(TripsScreen.class, WAIT), 1);
        choose("Delete");
        // The list drops the deleted row at once; the poller follows after the server delete.
        assertEquals(1, trips.adapter.getCount());
        // Deleted at the server, the order is no longer polled.
        waitUntil("the finished order deleted", () -> Api.getInstance().getActiveOrder(second) == null);

        contextMenu(trips, 0);
        choose("Cancel the order");
        RefusalScreen refusal = device.waitFor(RefusalScreen.class, WAIT);
        ((ListView) refusal.findViewById(R.id.reasonsTable)).getChildAt(0).performClick();
        refusal.findViewById(R.id.refuseBtn).performClick();
        device.waitFor(OrderScreen.class, WAIT);
        assertEquals("CanceledByUser", Backend.orderStatus(first));
    }

    @Test
    public void pollerShowsThePassengerInTheCabAndCancellingIsNoLongerOffered() {
        final ActiveTripScreen trip = placeOrder();
        long id = trip.orderId;
        // Four steps take a new order to PassengerInCab, as the next assertion checks.
        for (int i = 0; i < 4; i++) {
            Backend.advanceOrder(id);
        }
        assertEquals("PassengerInCab", Backend.orderStatus(id));
        // No push is delivered: the poller alone brings the new status.
        waitUntil("the passenger in the cab", shown(trip, R.id.driverWithPassengerLayout));
        assertFalse(visible(trip, R.id.cancelBtn));

        device.back();
        device.waitFor(OrderScreen.class, WAIT).findViewById(R.id.activeOrdersBtn).performClick();
        TripsScreen trips = device.waitFor(TripsScreen.class, WAIT);
        // A row whose order has the passenger in the cab opens no menu, so contextMenu returns no
        // titles.
        assertEquals(Arrays.<String>asList(), contextMenu(trips, 0));
    }

    // ---- helpers ----

    /** Places an order from OrderScreen for two known addresses, for the passenger, by cash. */
    private ActiveTripScreen placeOrder() {
        OrderScreen orderScreen = device.waitFor(OrderScreen.class, WAIT);
        Api.getInstance().getCurrentOrder().setWaypoint_addresses(
                Arrays.asList(address(1001005L, "Tverskaya", "5"), address(1002010L, "Arbat", "10")));
        orderScreen.findViewById(R.id.orderBtn).performClick();
        final CallTaxiScreen callTaxi = device.waitFor(CallTaxiScreen.class, WAIT);
        waitUntil("the payment types", () -> callTaxi.findViewById(R.id.orderForMeBtn).isEnabled());
        callTaxi.findViewById(R.id.orderForMeBtn).performClick();
        return device.waitFor(ActiveTripScreen.class, WAIT);
    }

    private static Address address(long pk, String street, String house) {
        Address address = new Address(null, AddressType.address, street, "Street", house, null, null, null, null, house);
        address.setId(pk);
        return address;
    }

    /**
     * Moves the order on at the backend, delivers its pushes as GCM would and waits for the trip
     * screen to show the new status in its layout (or to make way for the check). The push thread
     * sets the status on the shared order before the screen redraws, so the status alone is no sign.
     */
    private static void advance(final ActiveTripScreen trip, final Order.Status status, final int layout) {
        // advanceOrder returns the new status name, which must be the expected one.
        assertEquals(status.name(), Backend.advanceOrder(trip.orderId));
        Gcm.deliver(Backend.takePushes(PHONE));
        // isFinishing covers the completed case, where the screen closes to make way for the
        // check.
        waitUntil(status.name(), () -> trip.isFinishing()
                || trip.activeOrder.getCurrent_status() == status && visible(trip, layout));
    }

    /** Long-presses a row of the trips list; returns the titles of the context menu. */
    private List<String> contextMenu(TripsScreen trips, int row) {
        // Dismisses a menu left from an earlier long-press; otherwise, when this row opens no
        // menu, the stale dialog would still be the latest and showing, and its titles would be
        // returned.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
            device.run(50);
        }
        ((ListView) trips.findViewById(R.id.list)).getChildAt(row).performLongClick();
        device.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No showing dialog gives an empty array, meaning the row has no menu.
        String[] titles = new String[dialog == null || !dialog.isShowing() ? 0 : dialog.getListView().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(dialog.getListView().getItemAtPosition(i));
        }
        return Arrays.asList(titles);
    }

    private void choose(String title) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // Clicks every item whose title matches, then runs the looper for 50 ms.
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
        device.run(50);
    }

    private static List<Marker> markers(ActiveTripScreen trip) {
        return ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
    }

    private static boolean visible(ActiveTripScreen trip, int id) {
        // Checks only the view's own visibility, not that of its parents.
        return trip.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Callable<Boolean> shown(final ActiveTripScreen trip, final int id) {
        return () -> visible(trip, id);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitUntil(String what, Callable<Boolean> condition) {
        StandIn.runUntil(what, condition, WAIT);
    }
}
