/*
 * Runs a registered passenger from the app's start to the options, the estimate and the placed
 * order, checking both the screens and what Backend holds afterwards. setUp launches StartScreen,
 * waits for OrderScreen and then puts a two-address route into the current order, taken from the
 * first suggestion Api gives for each query. The helpers scroll a ListView to a row before tapping
 * it, wait until the payment types are loaded, and read the estimate as the joined text of the
 * visible views in its panel. Tests check the stored order through Backend.orderIds and
 * Backend.orderFields for the registered phone.
 */
package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.R;
import ru.rentenix.host.Device;
import ru.rentenix.model.Address;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.standin.Backend;
import ru.rentenix.test.StandIn;

/**
 * Options and the estimate (J9), and placing the order from CallTaxiScreen (J10), from the app's
 * start as a registered passenger with a route of two addresses the backend knows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderTest {

    /**
     * Registered in setUp and used to look up the passenger's orders and credit bonuses in
     * Backend.
     */
    private static final String ME = "79161234567";

    // Rows of OrderOptionsScreen as the stand-in's Moscow config gives them.
    private static final int ECONOMY = 1, COMFORT = 2, CHILD_SEAT = 9;

    /**
     * Set in setUp; tests read the current screen from it with top().
     */
    private Device device;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.registered(ME);
        device = Device.launch(StartScreen.class);
        device.waitFor(OrderScreen.class, 20000);
        // The route is set only after the order screen shows, and route() needs the region Api
        // already holds.
        Api.getInstance().getCurrentOrder().setWaypoint_addresses(route("Tverskaya 7", "Arbat 10"));
    }

    @Test
    public void classAndChildSeatChangeTheEstimate() {
        device.top().findViewById(R.id.optionsBtn).performClick();
        OrderOptionsScreen options = device.waitFor(OrderOptionsScreen.class, 20000);
        ListView list = (ListView) options.findViewById(R.id.listView);
        View estimate = options.findViewById(R.id.preorderView);

        // Each tap must change the estimate; nextEstimate waits for text other than the previous
        // one, and the first wait takes any non-empty text because it compares with "".
        tap(list, COMFORT);
        String economy = nextEstimate(estimate, "");
        tap(list, ECONOMY);
        String comfort = nextEstimate(estimate, economy);
        tap(list, CHILD_SEAT);
        String withSeat = nextEstimate(estimate, comfort);
        // With the child seat added, the estimate still shows a price in rubles.
        assertTrue(withSeat, withSeat.contains("rub"));

        // No seat type yet: Back keeps the screen and asks for one.
        device.back();
        assertTrue(device.top() instanceof OrderOptionsScreen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(options.getString(R.string.no_child_seat_selected), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // seat2 chooses seat type 2, which lets Back leave the options screen and is asserted on
        // the order below.
        row(list, CHILD_SEAT).findViewById(R.id.seat2).performClick();
        device.back();
        device.waitFor(OrderScreen.class, 20000);
        Order order = Api.getInstance().getCurrentOrder();
        // After these taps one car class is kept, shown as [20].
        assertEquals("[20]", order.getCar_classes().toString());
        assertTrue(order.isChildSeat());
        assertEquals(2, order.getChildSeatType());
    }

    @Test
    public void orderForSomeoneElseIsPlacedAndFollowed() {
        // The options are set straight on the current order before tapping order, then read back
        // as the fields Backend stored.
        Order draft = Api.getInstance().getCurrentOrder();
        draft.setCarClasses(new ArrayList<Integer>(Arrays.asList(30)));
        draft.setConditioner(true);
        draft.setChildSeat(true);
        draft.setChild_seat_type(3);
        draft.setEntrance("4");
        device.top().findViewById(R.id.orderBtn).performClick();
        CallTaxiScreen callTaxi = device.waitFor(CallTaxiScreen.class, 20000);
        // The order screen's buttons work only once the payment types have loaded.
        waitForPaymentTypes(callTaxi);
        // The nearest time reads as today (tomorrow just before midnight), not as a date.
        String when = ((TextView) callTaxi.findViewById(R.id.when)).getText().toString();
        // Either prefix passes so the test holds when it runs just before midnight.
        assertTrue(when, when.startsWith("Today") || when.startsWith("Tomorrow"));

        // Ordering for someone else goes through a phone screen, whose number becomes the order's
        // contact phone.
        callTaxi.findViewById(R.id.orderForFriendBtn).performClick();
        PhoneScreen phone = device.waitFor(PhoneScreen.class, 20000);
        ((EditText) phone.findViewById(R.id.phone)).setText("79037654321");
        phone.findViewById(R.id.orderBtn).performClick();
        ActiveTripScreen trip = device.waitFor(ActiveTripScreen.class, 20000);

        // Exactly one order was placed for the passenger, and the trip screen was opened with its
        // id.
        List<Long> ids = Backend.orderIds(ME);
        assertEquals(1, ids.size());
        assertEquals((long) ids.get(0), trip.getIntent().getLongExtra("order_id", 0));
        Map<String, String> held = Backend.orderFields(ids.get(0));
        assertEquals("Published", held.get("current_status"));
        assertEquals("79037654321", held.get("contact_phone"));
        assertEquals("[30]", held.get("car_classes_ids"));
        assertEquals("true", held.get("conditioner"));
        assertEquals("3", held.get("child_seat_type"));
        assertEquals("4", held.get("from_address_entrance_no"));
        // Paying in cash leaves clearing false.
        assertEquals("false", held.get("clearing"));
        assertTrue(OrderScreen.getMobileAppTracker(trip).getTrackedActions().contains("825761932"));
    }

    @Test
    public void bonusesAreOfferedWhenTheBalanceAllowsAndTheirRadioPaysWithThem() {
        device.top().findViewById(R.id.orderBtn).performClick();
        RadioGroup types = waitForPaymentTypes(device.waitFor(CallTaxiScreen.class, 20000));
        // With no bonuses only cash is offered, and it is checked already.
        assertEquals(1, types.getChildCount());
        assertEquals("Cash", ((RadioButton) types.getChildAt(0)).getText().toString().trim());
        assertEquals(types.getChildAt(0).getId(), types.getCheckedRadioButtonId());
        device.top().findViewById(R.id.cancel).performClick();
        device.waitFor(OrderScreen.class, 20000);

        // Bonuses are credited, then the call-taxi screen is opened again so it reads the new
        // balance.
        Backend.creditBonuses(ME, 5000);
        device.top().findViewById(R.id.orderBtn).performClick();
        CallTaxiScreen callTaxi = device.waitFor(CallTaxiScreen.class, 20000);
        types = waitForPaymentTypes(callTaxi);
        assertEquals(2, types.getChildCount());
        RadioButton bonuses = (RadioButton) types.getChildAt(1);
        assertTrue(bonuses.getText().toString().startsWith("Bonuses"));
        bonuses.performClick();
        callTaxi.findViewById(R.id.orderForMeBtn).performClick();
        device.waitFor(ActiveTripScreen.class, 20000);
        Map<String, String> held = Backend.orderFields(Backend.orderIds(ME).get(0));
        assertEquals("true", held.get("clearing"));
        // Ordering for oneself leaves the contact phone empty, and paying by bonuses sets
        // clearing.
        assertEquals("", held.get("contact_phone"));
    }

    /** The first suggestion the backend gives for each query. */
    private static List<Address> route(String... queries) {
        final List<Address> route = new ArrayList<Address>();
        for (String query : queries) {
            // Each query waits until the list has grown by one, so the addresses keep the order of
            // the queries.
            final int before = route.size();
            Api.getInstance().getSuggests(query, Api.getInstance().getRegionId(), new ResponseListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onResponseSuccess(Response response) {
                    // Only the first suggestion is taken; an empty answer would throw
                    // IndexOutOfBoundsException here.
                    route.add(((List<Address>) response.getData()).get(0));
                }

                @Override
                public void onResponseError(Response response) {
                    // A failed suggestion request is turned into a failing assertion with the
                    // server's message.
                    throw new AssertionError(response.getErrorMessage());
                }
            });
            StandIn.runUntil("a suggestion for " + query, () -> route.size() > before, 20000);
        }
        return route;
    }

    private static RadioGroup waitForPaymentTypes(final CallTaxiScreen callTaxi) {
        // The order-for-me button is enabled once the payment types have loaded, so its state
        // marks when the radio group can be read.
        StandIn.runUntil("the payment types", () -> callTaxi.findViewById(R.id.orderForMeBtn).isEnabled(), 20000);
        return (RadioGroup) callTaxi.findViewById(R.id.payment_method_group);
    }

    /** The list scrolled to the row, as a user would, and the row's view. */
    private static View row(final ListView list, final int position) {
        // setSelection scrolls the list; the wait lasts until the row is between the first and
        // last visible positions.
        list.setSelection(position);
        StandIn.runUntil("row " + position, () -> list.getFirstVisiblePosition() <= position
                && position <= list.getLastVisiblePosition(), 5000);
        // Child views are counted from the first visible row; e.g. position 9 with row 4 first on
        // screen is child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        // The row's own view is passed, so the click reaches the view the adapter built for that
        // position.
        list.performItemClick(row(list, position), position, position);
    }

    /** Waits until the estimate panel shows a result other than the given one. */
    private static String nextEstimate(final View estimate, final String previous) {
        // Both empty text and the previous text count as not yet changed.
        StandIn.runUntil("a new estimate", () -> !shownText(estimate).isEmpty() && !shownText(estimate).equals(previous), 20000);
        return shownText(estimate);
    }

    /** The texts of the visible text views in a view. */
    private static String shownText(View view) {
        // A null or hidden view counts as empty, so a hidden panel reads as no estimate.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Children are joined with a space and trimmed, so empty ones leave double spaces; e.g.
        // "A", "" and "B" give "A  B".
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return text.toString().trim();
    }
}
