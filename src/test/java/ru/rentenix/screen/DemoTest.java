package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.rentenix.R;
import ru.rentenix.fragments.TourFragmentActivity;
import ru.rentenix.host.Device;
import ru.rentenix.model.Order.Status;
import ru.rentenix.server.Api;
import ru.rentenix.test.StandIn;

/**
 * The tour and the demo trip, driven from the app's start as a new user, offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Before
    public void setUp() {
        StandIn.fresh();
    }

    @Test
    public void newUserTakesTheTourThenTheDemoTripToItsReceipt() throws Exception {
        final Device device = Device.launch(StartScreen.class);
        DemoOrderScreen orderScreen = openDemo(device);
        assertTrue(new File(orderScreen.getFilesDir(), "ZoomTables.data").exists());
        // The order button works once the first tip is read.
        waitFor(device, "the first tip",
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        waitFor(device, "the tip read", () -> !ShadowDialog.getLatestDialog().isShowing());
        orderScreen.findViewById(R.id.orderTaxi).performClick();
        final DemoActiveTripScreen trip = device.waitFor(DemoActiveTripScreen.class, 20000);
        // Leaving the app and coming back while the car is searched for does not stop the demo.
        waitFor(device, "the first trip tip read", () -> trip.getSupportFragmentManager().findFragmentByTag("demoDialog") == null);
        device.leaveAndReturn();

        final List<Status> statuses = new ArrayList<Status>();
        final Set<String> seen = new LinkedHashSet<String>();
        waitFor(device, "the demo receipt", () -> {
            Status status = Api.getInstance().getDemoOrder().getCurrent_status();
            if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status) statuses.add(status);
            if (device.top() == trip) seen.addAll(Arrays.asList(device.screen().split("\n")));
            return device.top() instanceof DemoChequeScreen;
        });
        assertEquals(Arrays.asList(Status.Published, Status.CarOnTheWayToPassenger, Status.CabWaitingForPassenger,
                Status.PassengerInCab, Status.Completed), statuses);
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("  The car will arrive in 10 min",
                "  A123BC 77", "  Driver: Sergey", "  7.0 km", "  10 min", "  450 rub")));
        String receipt = device.screen();
        for (String text : new String[] {"Novinsky Blvd, 8", "Kiyevskaya St, 2", "Sergey", "450 rub", "Paid in cash"}) {
            assertTrue(receipt, receipt.contains(text));
        }
        // Every tile the map asked for along both routes came from the assets.
        assertEquals("", trip.provider.getMissingTiles());
        // Closing the receipt ends the demo where it began.
        device.top().findViewById(R.id.btn_close).performClick();
        device.waitFor(TourFragmentActivity.class, 20000);
    }

    @Test
    @Config(qualifiers = "ru")
    public void inRussianTheDemoOrderComesFromTheRussianFile() throws Exception {
        Device device = Device.launch(StartScreen.class);
        openDemo(device);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Новинский бульвар, 8") && screen.contains("Киевская улица, 2"));
        assertEquals("Сергей", Api.getInstance().getDemoOrder().getDriver_name());
    }

    /** Goes through the tour pages to the last one and opens the demo order from there. */
    private static DemoOrderScreen openDemo(Device device) {
        TourFragmentActivity tour = device.waitFor(TourFragmentActivity.class, 20000);
        Canvas display = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        int[] titles = {R.string.tour_map_title, R.string.tour_driver_route_title, R.string.tour_bonuses_title,
                R.string.tour_support_title, R.string.tour_demo_title};
        for (int i = 0; i < titles.length; i++) {
            if (i > 0) tour.findViewById(R.id.nextBtn).performClick();
            // The display draws frames, which move the pager to the page.
            for (int frame = 0; frame < 10; frame++) {
                device.run(100);
                tour.getWindow().getDecorView().draw(display);
            }
            assertTrue(device.screen(), device.screen().contains(tour.getString(titles[i])));
        }
        tour.findViewById(R.id.btn_see_demo).performClick();
        return device.waitFor(DemoOrderScreen.class, 20000);
    }

    /**
     * Lets the demo's time pass faster than real time until the condition holds, closing each
     * tip as a user who has read it would.
     */
    private static void waitFor(Device device, String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 600) fail("Timed out waiting for " + what);
            Dialog tip = ShadowDialog.getLatestDialog();
            if (tip != null && tip.isShowing()) tip.findViewById(R.id.demoButton1).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            device.run(0);
        }
    }
}
