package ru.rentenix.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.R;
import ru.rentenix.host.Device;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.test.StandIn;

/** Bank cards: the config's switch, adding one through the bank's page, paying and blocking. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Null until launch runs; openProfile uses this to decide whether to launch.
     */
    private Device device;

    @Before
    public void setUp() {
        StandIn.fresh();
        // Each test starts as this registered passenger; launching is left to the tests, so one of
        // them can change the config first.
        StandIn.registered("79161234567");
    }

    @Test
    public void theConfigDecidesWhetherProfileOffersCards() {
        // The flag is set while the device is still null, so openProfile launches the app after
        // the change.
        Backend.setCardsEnabled(false);
        assertEquals(View.GONE, openProfile().findViewById(R.id.bankcard).getVisibility());
    }

    @Test
    public void cardAddedThroughTheWebPageShowsInTheList() {
        ListView list = addCard();
        assertEquals(1, list.getAdapter().getCount());
        // Only the last four digits of the submitted number 4111111111111111 are shown.
        assertEquals("**** **** **** 1111", list.getAdapter().getItem(0).toString());
        device.top().findViewById(R.id.bonus_program).performClick();
        device.waitFor(BonusesScreen.class, 20000);
    }

    @Test
    public void payingIsDeclinedAndBlockingStopsTheCard() {
        // GPS gives the pickup, so the current order has a price to pay.
        OrderScreen order = launch();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7558);
        here.setLongitude(37.6176);
        // The simulated GPS fix reaches the order screen through the shadowed LocationManager.
        shadowOf((LocationManager) order.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ((ViewGroup) order.findViewById(R.id.waypoints_container)).getChildAt(0).findViewById(R.id.waypoint_circle).performClick();
        StandIn.runUntil("the pickup", () -> Api.getInstance().getCurrentOrder().getWaypoint_addresses().size() == 1, 20000);

        ListView list = addCard();
        list.performItemClick(list.getChildAt(0), 0, 0);
        CardPaymentScreen payment = device.waitFor(CardPaymentScreen.class, 20000);
        String cost = ((TextView) payment.findViewById(R.id.cost)).getText().toString();
        // Requiring a digit keeps the next assertion from passing on two empty strings.
        assertTrue(cost, cost.matches(".*\\d.*"));
        assertEquals(Api.getInstance().getPreorder().getExpectedPrice(), cost);

        payment.findViewById(R.id.pay_button).performClick();
        // With the CVV field still empty, the first press is answered with wrong_cvv.
        assertEquals(payment.getString(R.string.wrong_cvv), answer());
        ((EditText) payment.findViewById(R.id.card_cvv)).setText("123");
        payment.findViewById(R.id.pay_button).performClick();
        // With a CVV the payment reaches the backend, whose refusal is shown as the status code
        // and its text.
        assertEquals("403 - Access denied", answer());

        payment.findViewById(R.id.blok_card_btn).performClick();
        // Blocking shows the payment screen's progress dialog; once it closes, no alert may be
        // showing.
        StandIn.runUntil("the card blocked", () -> !payment.progress.isShowing(), 20000);
        assertNull(shown());
        payment.findViewById(R.id.pay_button).performClick();
        // The card is no longer active.
        assertEquals("409 - Conflict", answer());
    }

    private OrderScreen launch() {
        device = Device.launch(StartScreen.class);
        return device.waitFor(OrderScreen.class, 20000);
    }

    private ProfileScreen openProfile() {
        // Reuses the running device when a test has already launched it, clicking the menu on the
        // screen on top.
        shadowOf(device == null ? launch() : device.top()).clickMenuItem(OrderScreen.MENU_PROFILE);
        return device.waitFor(ProfileScreen.class, 20000);
    }

    /** Adds a card through the bank's page in the web view; the card list it comes back to. */
    private ListView addCard() {
        openProfile().findViewById(R.id.bankcard).performClick();
        PaymentMethodScreen cards = device.waitFor(PaymentMethodScreen.class, 20000);
        cards.findViewById(R.id.add_card_button).performClick();
        WebViewScreen page = device.waitFor(WebViewScreen.class, 20000);
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The card page lives under the API host at mobile/card with a query string, which
        // Backend.submitCardForm is given.
        assertTrue(url, url.startsWith(Api.getInstance().getHost() + "mobile/card?"));
        assertTrue(Backend.submitCardForm(url, "4111111111111111", "ANN LEE", "12/30", "123"));
        device.back();
        ListView list = (ListView) device.waitFor(PaymentMethodScreen.class, 20000).findViewById(R.id.list);
        // After going back the list fills asynchronously, so the wait lasts until the adapter
        // exists and holds at least one card.
        StandIn.runUntil("the card list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
        return list;
    }

    /** The message of the dialog the screen answers with. */
    static String answer() {
        // Waits for an alert, takes its message and presses the positive button. Once dismissed
        // the dialog is no longer showing, so a later shown() returns null until a new alert
        // appears.
        StandIn.runUntil("the answer", () -> shown() != null, 20000);
        AlertDialog dialog = shown();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** The alert on screen, not counting the progress dialog, or null. */
    static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest alert may be a progress dialog; it is
        // filtered out here.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }
}
