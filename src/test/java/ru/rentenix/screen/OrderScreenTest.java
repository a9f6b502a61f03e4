/*
 * Drives the passenger's main screen from the app's launch with Robolectric, checking what reaches
 * the current order, the dialogs and the intents sent outside. setUp wipes the stored state and
 * registers a phone before anything is launched; each test then calls start(), which launches
 * StartScreen and keeps the OrderScreen it reaches in a field. The static helpers are meant to be
 * chained: openRow opens a NewAddressScreen for one route row, type fills it until suggestions
 * drop down, choose picks one by title and returns the EditAddressScreen, and row finds fixed
 * picker rows by type. Results are read back through Api.getInstance().getCurrentOrder(), the
 * Backend switches and the latest shadowed dialog.
 */
package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import ru.rentenix.R;
import ru.rentenix.adapter.AddressAdapter;
import ru.rentenix.host.Device;
import ru.rentenix.model.Address;
import ru.rentenix.model.Order;
import ru.rentenix.model.Taxistation;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;

/**
 * The main screen of a registered passenger: the route, the time, the taxi station phones, the
 * region offered from the location and the advised update.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

    /**
     * Set by start() and used after it by every test, so start() must run before any view or
     * dialog is touched.
     */
    private Device device;
    private OrderScreen screen;

    @Before
    public void setUp() {
        // Wiping comes before registering; the reverse order would erase the registration again.
        StandIn.fresh();
        StandIn.registered("79161112233");
    }

    /**
     * Launches from StartScreen rather than OrderScreen so the app takes its own start path to the
     * order screen, which is kept in the screen field for the helpers.
     */
    private void start() {
        device = Device.launch(StartScreen.class);
        screen = device.waitFor(OrderScreen.class, 20000);
    }

    /** Taps route row i (the plus row first when it is not shown yet) and waits for the picker. */
    static NewAddressScreen openRow(Device device, OrderScreen screen, int i) {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.waypoints_container);
        // A row index at or past the visible count is not on screen yet, so the plus row is tapped
        // first; e.g. with two rows shown, i = 2 reveals a third row, which the next line reaches
        // as child 2.
        if (screen.waypointContainer.getVisibleWaypointCount() <= i) {
            screen.findViewById(R.id.waypoint_plus).findViewById(R.id.waypoint_circle).performClick();
        }
        rows.getChildAt(i).findViewById(R.id.button).performClick();
        return device.waitFor(NewAddressScreen.class, 20000);
    }

    /** Types into the picker until the suggestions drop down. */
    static void type(final NewAddressScreen picker, String text) {
        picker.addressText.requestFocus();
        // The loop ends only when the drop-down is showing; attempts 0, 1 and 2 may run, and a
        // fourth pass fails the assertion with the typed text.
        for (int attempt = 0; !picker.addressText.isPopupShowing(); attempt++) {
            // Typed again if the field's filter of the earlier (empty) list came in after the
            // answer and closed the drop-down, as a user would.
            assertTrue("No suggestions drop down for " + text, attempt < 3);
            picker.addressText.setText(text);
            // Waits for the adapter to hold at least one suggestion, then runs 300 ms more so the
            // drop-down can open before the loop condition checks it.
            StandIn.runUntil("suggestions for " + text, new Callable<Boolean>() {
                public Boolean call() {
                    return picker.suggestAdapter.getCount() > 0;
                }
            }, 20000);
            StandIn.runFor(300);
        }
    }

    /** Taps the suggestion with this title and waits for the address editor. */
    static EditAddressScreen choose(Device device, NewAddressScreen picker, String title) {
        // Matches the title exactly and, on the first match, selects it in the drop-down and
        // completes, as a tap on the suggestion would.
        for (int i = 0; i < picker.suggestAdapter.getCount(); i++) {
            if (picker.suggestAdapter.getItem(i).getTitle().equals(title)) {
                picker.addressText.setListSelection(i);
                picker.addressText.performCompletion();
                return device.waitFor(EditAddressScreen.class, 20000);
            }
        }
        // Reached only when no suggestion has that title, so the test fails naming it.
        throw new AssertionError("No suggestion " + title);
    }

    /**
     * Returns the index of the first picker row of the given type, or -1 when the adapter holds
     * none.
     */
    static int row(NewAddressScreen picker, AddressAdapter.ItemType type) {
        for (int i = 0; i < picker.adapter.getCount(); i++) {
            if (picker.adapter.getItem(i).type == type) return i;
        }
        return -1;
    }

    @Test
    public void routeOfSuggestionAirportAndMapPointWithLaterTime() {
        start();
        NewAddressScreen picker = openRow(device, screen, 0);
        type(picker, "Tver");
        EditAddressScreen edit = choose(device, picker, "Tverskaya Street, 7");
        edit.porch.setText("3");
        edit.comment.setText("By the gate");
        edit.saveBtn.performClick();
        device.waitFor(OrderScreen.class, 20000);

        // The second row is filled from the airport list: the first point of interest is taken and
        // its editor saved unchanged.
        picker = openRow(device, screen, 1);
        picker.list.performItemClick(null, row(picker, AddressAdapter.ItemType.AIRPORT), 0);
        PoisScreen pois = device.waitFor(PoisScreen.class, 20000);
        pois.list.performItemClick(null, 0, 0);
        device.waitFor(EditAddressScreen.class, 20000).saveBtn.performClick();
        device.waitFor(OrderScreen.class, 20000);

        // The third row comes from a point on the map, first with the backend down and then with
        // it up.
        picker = openRow(device, screen, 2);
        picker.list.performItemClick(null, row(picker, AddressAdapter.ItemType.ON_MAP), 0);
        PointOnMapScreen map = device.waitFor(PointOnMapScreen.class, 20000);
        // A point whose geocode fails leaves no address to confirm.
        Backend.stop();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLng(new LatLng(55.75, 37.6)));
        // Moving the camera triggers a geocode; running 1000 ms lets it fail while the backend is
        // stopped, and the backend is started again only after that.
        device.run(1000);
        Backend.start();
        shadowOf(map).clickMenuItem(PointOnMapScreen.MENU_SELECT_ADDRESS);
        device.settle();
        // Choosing the address was refused, so the map screen is still on top.
        assertEquals(map, device.top());
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLng(new LatLng(55.7466, 37.5862)));
        // The second position is geocoded with the backend running, so selecting it now returns to
        // the order screen.
        device.run(1000);
        shadowOf(map).clickMenuItem(PointOnMapScreen.MENU_SELECT_ADDRESS);
        device.waitFor(OrderScreen.class, 20000);

        // Later: the day after tomorrow at 10:30, urgent unticked.
        screen.findViewById(R.id.time).performClick();
        // The date dialog opens after the tap; running 300 ms lets it show before the latest
        // dialog is read.
        device.run(300);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) date.findViewById(R.id.checkBox)).performClick();
        // Seconds and milliseconds are zeroed so the expected time equals the order's exactly;
        // e.g. at 15:42:07.123 on the 10th this gives 10:30:00.000 on the 12th, and Calendar.add
        // rolls over month ends.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        later.set(Calendar.HOUR_OF_DAY, 10);
        later.set(Calendar.MINUTE, 30);
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        date.getDatePicker().updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);
        // The time dialog follows only after the date dialog's positive button.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);

        // The route keeps the order the rows were filled in, with the entrance and comment of the
        // first address on the order.
        Order order = Api.getInstance().getCurrentOrder();
        List<Address> route = order.getWaypoint_addresses();
        assertEquals(3, route.size());
        assertEquals("Tverskaya Street, 7", route.get(0).getNiceAddress());
        assertEquals("Sheremetyevo Airport", route.get(1).getNiceAddress());
        assertEquals("Arbat Street, 40", route.get(2).getNiceAddress());
        assertEquals("3", order.getEntrance());
        assertEquals("By the gate", order.getFrom_comment());
        // The checkbox tap above turned the order from urgent to a later one.
        assertFalse(order.getUrgent());
        assertEquals(later.getTimeInMillis(), order.getWhen());

        // A newly picked pickup starts with no entrance.
        picker = openRow(device, screen, 0);
        type(picker, "Arb");
        // The porch of the newly chosen pickup is empty even though the earlier pickup had one.
        assertEquals("", choose(device, picker, "Arbat Street, 4").porch.getText().toString());
    }

    @Test
    public void rateTheAppIsAskedOnceTheCountedStartsAreUsedUp() {
        start();
        assertFalse(reviewAsked());
        // A fresh install counts 20 starts; here the last counted one is left.
        assertEquals(BaseScreen.REVIEW_STATUS_STEP_COUNT - 1, Preferences.getInstance().getCountRunApp());
        // With one counted start left, the next start still does not ask, and the one after it
        // does.
        Preferences.getInstance().setCountRunApp(1);
        startAgain();
        assertFalse(reviewAsked());
        startAgain();
        assertTrue(reviewAsked());
        // This button turns the request off for good, so the following start asks nothing.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCancelForver).performClick();
        startAgain();
        assertFalse(reviewAsked());
    }

    /** Leaves the app, its process ends, and it is started again. */
    private void startAgain() {
        // The app is left before its process ends; start() then launches it anew and waits for the
        // order screen.
        device.back();
        StandIn.restart();
        start();
    }

    private static boolean reviewAsked() {
        // The review dialog is told apart from other alert dialogs by its cancel-forever button;
        // no dialog at all counts as not asked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnCancelForver) != null;
    }

    @Test
    public void typingNothingOffersNoSuggestions() {
        start();
        NewAddressScreen picker = openRow(device, screen, 0);
        // The list is filled first so the next step shows that spaces empty it.
        type(picker, "Arb");
        // Only spaces: the offered list empties at once, without asking the server.
        picker.addressText.setText("   ");
        assertEquals(0, picker.suggestAdapter.getCount());
        // After 1000 ms the list is still empty, so no late answer filled it again.
        device.run(1000);
        assertEquals(0, picker.suggestAdapter.getCount());
        assertFalse(picker.addressText.isPopupShowing());
    }

    @Test
    public void airportPickupKeepsItsFlightAndSignWhenTheDestinationIsPicked() {
        start();
        NewAddressScreen picker = openRow(device, screen, 0);
        // The pickup is taken from the airport list, which gives the editor its flight and sign
        // fields.
        picker.list.performItemClick(null, row(picker, AddressAdapter.ItemType.AIRPORT), 0);
        device.waitFor(PoisScreen.class, 20000).list.performItemClick(null, 0, 0);
        EditAddressScreen edit = device.waitFor(EditAddressScreen.class, 20000);
        edit.flight.setText("SU1402");
        edit.meetBtn.setChecked(true);
        edit.meetText.setText("Ivanov");
        edit.saveBtn.performClick();
        device.waitFor(OrderScreen.class, 20000);

        // Picking the destination afterwards must not reset what the pickup set.
        picker = openRow(device, screen, 1);
        type(picker, "Tver");
        choose(device, picker, "Tverskaya Street, 7").saveBtn.performClick();
        device.waitFor(OrderScreen.class, 20000);
        Order order = Api.getInstance().getCurrentOrder();
        assertEquals("SU1402", order.getFlight_number());
        assertTrue(order.isMeetSign());
        assertEquals("Ivanov", order.getMeet_sign_text());
    }

    @Test
    public void scrolledSuggestionsShowNoAddressLineUnderHouses() {
        start();
        NewAddressScreen picker = openRow(device, screen, 0);
        // A single letter yields streets, places and houses together.
        type(picker, "T");
        // Streets, then places (two of them with an address line), then houses: scrolled to the end.
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Six half-height scrolls take the popup list to its end.
        for (int i = 0; i < 6; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // The last visible row is a house.
        assertEquals("Tverskaya Street, 6", picker.suggestAdapter.getItem(list.getLastVisiblePosition()).getTitle());
        // Each visible row, all of them houses here, hides its address line.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.address).getVisibility());
        }
    }

    @Test
    public void taxistationListShowsTheRegionsStationsAndATapDials() {
        start();
        screen.findViewById(R.id.taxistationsBtn).performClick();
        // The stations come from the backend, so the test waits until the latest alert dialog is
        // showing and has its list.
        StandIn.runUntil("the taxi station list", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && dialog.getListView() != null;
            }
        }, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter stations = dialog.getListView().getAdapter();
        // Two stations are offered for the region.
        assertEquals(2, stations.getCount());
        assertEquals("Capital Taxi", ((Taxistation) stations.getItem(0)).getTitle());
        assertEquals("+7 (495) 444-55-66", ((Taxistation) stations.getItem(1)).getHumanizedNumber());

        // Position 1 is the second station, so its number is the one dialled.
        dialog.getListView().performItemClick(null, 1, 1);
        device.settle();
        // The dial intent carries the humanized number as its scheme-specific part.
        Intent dial = device.outside();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+7 (495) 444-55-66", dial.getData().getSchemeSpecificPart());
        List<Tracker.Event> events = GoogleAnalytics.getInstance(screen).getTracker("YOUR_GA_TRACKING_ID").getSentEvents();
        // The tap is also recorded as the last analytics event.
        assertEquals("2 City Cab 1 Moscow", events.get(events.size() - 1).label);
    }

    @Test
    public void locationInAnotherRegionOffersThatRegion() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned on before the start so the screen can get the simulated fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        Location petersburg = new Location(LocationManager.GPS_PROVIDER);
        petersburg.setLatitude(59.9367);
        petersburg.setLongitude(30.3138);
        // The fix is stamped with the current time.
        petersburg.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(petersburg);
        device.run(300);
        // The first dialog is confirmed; the region offer comes after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("Saint Petersburg"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Switching happens over the backend, so the test waits for region 2.
        StandIn.runUntil("the region to switch", new Callable<Boolean>() {
            public Boolean call() {
                return Api.getInstance().getRegionId() == 2;
            }
        }, 20000);
    }

    @Test
    public void higherCurrentVersionInTheConfigBringsTheUpdateNotice() {
        // Set before the start so the config the backend serves carries the higher version.
        Backend.currentAndroidVersion = 2400;
        start();
        // A first start may still read the bundled config; the next start reads the backend's.
        StandIn.runUntil("the backend's config", () -> Preferences.getInstance().getLastTimeUpdateGlobalConfig() > 0, 20000);
        // A second start is needed so the stored backend config, not the bundled one, is compared
        // with the app's version.
        device.back();
        StandIn.restart();
        start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("A new version of the app is available.", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // Accepting the notice sends the app's store page out as the last intent.
        assertEquals("market://details?id=ru.jalrarel", device.outside().getDataString());
    }
}
