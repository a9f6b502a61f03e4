/*
 * Robolectric tests that send system broadcasts to the app and check their effects. Boot starts
 * LocationService and logs an event, connectivity broadcasts switch the order poller off and on,
 * and a time-zone change sets the default zone to the current region's. broadcast idles the main
 * looper after sending, so the receivers have run before any assertion. polling reads Api's
 * private poller thread field by reflection.
 */
package ru.rentenix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evriza.capptain.android.sdk.CapptainAgent;

import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.rentenix.host.Device;
import ru.rentenix.screen.OrderScreen;
import ru.rentenix.screen.StartScreen;
import ru.rentenix.server.Api;
import ru.rentenix.service.LocationService;
import ru.rentenix.test.StandIn;

/** The broadcasts the device sends the app: boot, connectivity and time changes (J27). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.registered("79161234567");
    }

    @Test
    public void bootStartsLocationService() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The next started service is the first start the shadow recorded after the boot
        // broadcast.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<CapptainAgent.Entry> log = CapptainAgent.getInstance(app).getLog();
        // The boot must be the last event in the Capptain log.
        assertEquals("boot completed", log.get(log.size() - 1).name);
    }

    @Test
    public void networkChangesStopAndStartPollingAndTimeChangesTakeTheRegionsZone() {
        // By the time OrderScreen is reached the poller must be running.
        Device.launch(StartScreen.class).waitFor(OrderScreen.class, 20000);
        assertTrue(polling());
        // EXTRA_NO_CONNECTIVITY set to true means disconnected; the plain broadcast after it
        // counts as connected again.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(polling());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(polling());

        TimeZone before = TimeZone.getDefault();
        // Picks a zone far from the region's so that the app's change is visible, and restores the
        // old default before asserting, so a failure cannot leave the zone set for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-11:00"));
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        TimeZone applied = TimeZone.getDefault();
        TimeZone.setDefault(before);
        // Raw offsets are compared, so daylight saving plays no part.
        assertEquals(Api.getInstance().getCurrentRegion().getFields().getTimeZone().getRawOffset(), applied.getRawOffset());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app's order poller is on. */
    private static boolean polling() {
        // A non-null thread field means the poller is on.
        return ReflectionHelpers.getField(Api.getInstance(), "updateOrdersThread") != null;
    }
}
