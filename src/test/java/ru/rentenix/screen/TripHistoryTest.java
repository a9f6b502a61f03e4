/*
 * Robolectric tests of the trip history list and a past trip's check screen, for the passenger
 * signed in by setUp. Each test first places orders directly at Backend with order(), which posts
 * the same request the app sends and then sets the status, so the list holds known trips in a
 * known order. history() launches the app once and opens the trip list through the profile,
 * waiting for the first page. check() then opens a row's check screen. rows() and trip() hide the
 * list's header and footer, so trip row 0 is the newest order.
 */
package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.R;
import ru.rentenix.host.Device;
import ru.rentenix.model.Address;
import ru.rentenix.model.Order;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

/**
 * Trip history (J14) and the check of a past trip with its review, repeat, return and delete
 * (J15), for a registered passenger whose orders the backend has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {

    private static final String PHONE = "79161234567";
    // Backend addresses: Tverskaya Street and Arbat Street (Moscow), Nevsky and Liteyny Avenue.
    private static final long TVERSKAYA = 1001000, ARBAT = 1002000, NEVSKY = 2001000, LITEYNY = 2002000;

    /**
     * Null until history() first launches the app. Later history() calls reuse the same device and
     * expect to get back to the order screen.
     */
    private Device device;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.registered(PHONE);
        Backend.stepMillis = 0;
    }

    /** Places an order at the backend (POST order/, as the app does) and moves it to status. */
    private static long order(long region, long from, long to, String status) throws Exception {
        // Posted over HTTPS to the order endpoint with the stored token, so it only works after
        // setUp has registered the passenger.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://production.example/api/passenger/2.3.0/order/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", Preferences.getInstance().getApiToken());
        OutputStream out = c.getOutputStream();
        // The body gives the region as city and the two address ids as waypoints.
        // from_address_entrance_no is null, which the repeat test relies on.
        out.write(("{\"city\":" + region + ",\"from_address_entrance_no\":null,\"waypoint_addresses\":[" + from + "," + to + "]}").getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        List<Long> ids = Backend.orderIds(PHONE);
        // The newest order is last in Backend's list for the phone, so this is the one just
        // placed.
        long id = ids.get(ids.size() - 1);
        // The status, such as Completed or CanceledByUser, is set directly, so the order shows in
        // history without the app driving it.
        Backend.setOrderStatus(id, status);
        return id;
    }

    /** From the order screen (the app started if need be): Profile, then My trips, loaded. */
    private ListView history() {
        if (device == null) device = Device.launch(StartScreen.class);
        shadowOf(device.waitFor(OrderScreen.class, 20000)).clickMenuItem(OrderScreen.MENU_PROFILE);
        device.waitFor(ProfileScreen.class, 20000).findViewById(R.id.trips).performClick();
        final ListView list = (ListView) device.waitFor(MyTripsScreen.class, 20000).findViewById(R.id.list);
        // The adapter's count includes the header and footer, so rows() above zero means the first
        // page of trips has loaded.
        StandIn.runUntil("the first page", () -> rows(list) > 0, 20000);
        return list;
    }

    /** Trips in the list (without its header and footer rows). */
    private static int rows(ListView list) {
        // With 12 trips loaded the adapter counts 14, and this returns 12.
        return list.getAdapter().getCount() - 2;
    }

    /** The order on a trip row, counted from 0. */
    private static Order trip(ListView list, int row) {
        // Position 0 is the header, so trip row 0 is list position 1.
        return (Order) list.getItemAtPosition(row + 1);
    }

    private CheckScreen check(ListView list, int row) {
        // Passes the view at the same list position and the adapter's id, as a real tap would.
        list.performItemClick(list.getChildAt(row + 1), row + 1, list.getAdapter().getItemId(row + 1));
        return device.waitFor(CheckScreen.class, 20000);
    }

    private static long[] route(Order order) {
        List<Address> points = order.getWaypoint_addresses();
        // Only the first two waypoints are read, which are the start and end of the route in these
        // tests.
        return new long[] {points.get(0).getId(), points.get(1).getId()};
    }

    private static AlertDialog dialogShowing(final int message) {
        StandIn.runUntil("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence text = d == null ? null : shadowOf(d).getMessage();
            // Only the first 10 characters of the expected string are compared, so a message that
            // adds text after it still matches. The expected string must be at least 10 characters
            // long, or substring throws.
            return text != null && d.isShowing() && text.toString().startsWith(d.getContext().getString(message).substring(0, 10));
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reviewLinkOfAnInAppMessageOpensTheTripsReview() throws Exception {
        final long id = order(1, TVERSKAYA, ARBAT, "Completed");
        history();
        // Waits until Api holds the order named by the link's o_id.
        StandIn.runUntil("the trip", () -> Api.getInstance().getOrder(id) != null, 20000);
        // The message comes through the location service, which a boot starts too.
        Backend.queueMessage(PHONE, true, "How was your trip?", "Rate it", "rentenix://review?o_id=" + id);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle();
        StandIn.runUntil("the message", () -> Api.getInstance().hasPushMessage(), 20000);
        // Two backs leave the trip list and the profile, returning to the order screen, where the
        // pending message shows as a dialog.
        device.back();
        device.back();
        device.waitFor(DialogScreen.class, 20000).findViewById(R.id.in_app_button).performClick();
        assertEquals(id, device.waitFor(ReviewScreen.class, 20000).orderId);
    }

    @Test
    public void historyShowsTheNextPageAtTheEndOfTheListAndRefreshesOnPull() throws Exception {
        // Twelve completed trips, two more than the ten rows the first page shows.
        for (int i = 1; i <= 12; i++) order(1, TVERSKAYA + i, ARBAT + i, "Completed");
        final ListView list = history();
        assertEquals(10, rows(list));
        List<Long> ids = Backend.orderIds(PHONE);
        // Newest first: the last id placed, at index 11, is row 0.
        assertEquals((long) ids.get(11), trip(list, 0).getId());

        // Selecting the footer row scrolls to the end of the list, which loads the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        StandIn.runUntil("the second page", () -> rows(list) == 12, 20000);
        assertEquals((long) ids.get(0), trip(list, 11).getId());

        final long newest = order(1, TVERSKAYA + 20, ARBAT + 20, "Completed");
        PullToRefreshAttacher attacher = PullToRefreshAttacher.get(device.top());
        // pull() reports whether a refresh started. The refresh reloads only the first page, so
        // the list drops back to 10 rows, headed by the new order.
        assertTrue(attacher.pull());
        StandIn.runUntil("the refresh", () -> !attacher.isRefreshing() && trip(list, 0).getId() == newest, 20000);
        assertEquals(10, rows(list));
    }

    @Test
    public void checkShowsPriceAndRoute() throws Exception {
        long id = order(1, TVERSKAYA + 5, ARBAT + 5, "Completed");
        CheckScreen check = check(history(), 0);
        // The check shows Backend's price for the order followed by rub.
        assertEquals(Backend.orderFields(id).get("price") + " rub.",
                ((TextView) check.findViewById(R.id.txt_total_price_value)).getText().toString());
        String screen = device.screen();
        assertTrue(screen, screen.indexOf("Tverskaya Street, 5") < screen.indexOf("Arbat Street, 5"));
        assertTrue(screen, screen.contains("Economy: boarding"));
    }

    @Test
    public void fourStarReviewWithTextIsSentAndShown() throws Exception {
        long id = order(1, TVERSKAYA + 5, ARBAT + 5, "Completed");
        CheckScreen check = check(history(), 0);
        check.findViewById(R.id.btn_review).performClick();
        ReviewScreen review = device.waitFor(ReviewScreen.class, 20000);
        // Without stars nothing is sent.
        review.findViewById(R.id.sendBtn).performClick();
        // Sending without stars brings up the set_stars prompt, and OK dismisses it while the
        // review screen stays.
        dialogShowing(R.string.set_stars).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((RatingBar) review.findViewById(R.id.rating)).setRating(4);
        ((EditText) review.findViewById(R.id.comment)).setText("Clean car, 100% polite driver");
        // Four of five stars is sent as a rating of 0.8.
        review.findViewById(R.id.sendBtn).performClick();
        dialogShowing(R.string.thanks_for_review).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        check = device.waitFor(CheckScreen.class, 20000);
        String sent = Backend.orderFields(id).get("review");
        // The review Backend stored for the order holds the scaled rating and the comment text.
        assertTrue(sent, sent.contains("\"rating\":0.8") && sent.contains("\"content\":\"Clean car, 100% polite driver\""));
        assertEquals(check.getString(R.string.review_btn_sent), ((Button) check.findViewById(R.id.btn_review)).getText().toString());

        check.findViewById(R.id.btn_review).performClick();
        review = device.waitFor(ReviewScreen.class, 20000);
        assertEquals(4f, ((RatingBar) review.findViewById(R.id.rating)).getRating(), 0.01f);
        assertEquals("Clean car, 100% polite driver", ((EditText) review.findViewById(R.id.comment)).getText().toString());
        // A sent review reopens read-only: the stars and text are restored and the send button is
        // hidden.
        assertEquals(View.INVISIBLE, review.findViewById(R.id.sendBtn).getVisibility());
    }

    @Test
    public void repeatOpensTheOrderWithTheRouteAndReturnWithItReversed() throws Exception {
        order(1, TVERSKAYA + 7, ARBAT + 7, "Completed");
        // Repeat from the check screen's menu makes the same route the current order.
        shadowOf(check(history(), 0)).clickMenuItem(R.id.repeat_trip);
        device.waitFor(OrderScreen.class, 20000);
        assertTrue(java.util.Arrays.equals(new long[] {TVERSKAYA + 7, ARBAT + 7}, route(Api.getInstance().getCurrentOrder())));
        // The trip had no entrance (null at the backend), so none is shown or sent again.
        assertEquals("", Api.getInstance().getCurrentOrder().getEntrance());

        // Opens the same past trip again from the list; Return reverses its waypoints.
        shadowOf(check(history(), 0)).clickMenuItem(R.id.return_trip);
        device.waitFor(OrderScreen.class, 20000);
        assertTrue(java.util.Arrays.equals(new long[] {ARBAT + 7, TVERSKAYA + 7}, route(Api.getInstance().getCurrentOrder())));
        String screen = device.screen();
        assertTrue(screen, screen.indexOf("Arbat Street, 7") < screen.indexOf("Tverskaya Street, 7"));
        // Up cleared the screens above the order screen.
        device.back();
        assertNull(device.top());
    }

    @Test
    public void repeatOfATripInAnotherRegionSwitchesToItsRegionFirst() throws Exception {
        order(2, NEVSKY + 3, LITEYNY + 3, "Completed");
        shadowOf(check(history(), 0)).clickMenuItem(R.id.repeat_trip);
        // Confirming the region dialog switches the app to the trip's region before the route is
        // loaded.
        dialogShowing(R.string.autodetect_region_descr).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor(OrderScreen.class, 20000);
        assertEquals(2, Api.getInstance().getRegionId());
        assertTrue(java.util.Arrays.equals(new long[] {NEVSKY + 3, LITEYNY + 3}, route(Api.getInstance().getCurrentOrder())));
    }

    @Test
    public void deleteRemovesTheTrip() throws Exception {
        order(1, TVERSKAYA + 1, ARBAT + 1, "Completed");
        // Cancelled trips also show in history. As the newer order, this one is row 0.
        order(1, TVERSKAYA + 2, ARBAT + 2, "CanceledByUser");
        ListView list = history();
        // Row 1 is the older, completed trip, which must remain after row 0 is deleted.
        long kept = trip(list, 1).getId();
        shadowOf(check(list, 0)).clickMenuItem(R.id.delete_trip);
        final MyTripsScreen trips = device.waitFor(MyTripsScreen.class, 20000);
        // The same list object is still shown, so its count reflects the deletion.
        assertEquals(1, rows(list));
        assertEquals(kept, trip(list, 0).getId());

        // The footer row holds no trip: its menu and a tap on it do nothing.
        list.getChildAt(2).performLongClick();
        // With one trip left, list child 2 is the footer. Choosing the first menu item on it must
        // leave the trip list on top.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals(trips, device.top());

        // The other one from the row's context menu.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu item 1 is the delete entry, as the row count reaching zero confirms.
        menu.getListView().performItemClick(menu.getListView().getChildAt(1), 1, 1);
        StandIn.runUntil("the row removed", () -> rows(list) == 0, 20000);

        // Deleted at the backend too: a refresh brings nothing back.
        PullToRefreshAttacher attacher = PullToRefreshAttacher.get(trips);
        attacher.pull();
        StandIn.runUntil("the refresh", () -> !attacher.isRefreshing(), 20000);
        assertEquals(0, rows(list));
        // With no trips left, the list's empty view is visible.
        assertEquals(View.VISIBLE, trips.findViewById(android.R.id.empty).getVisibility());
    }
}
