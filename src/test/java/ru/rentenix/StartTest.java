package ru.rentenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rentenix.fragments.TourFragmentActivity;
import ru.rentenix.host.Device;
import ru.rentenix.model.GlobalConfig;
import ru.rentenix.screen.StartScreen;
import ru.rentenix.server.Api;
import ru.rentenix.storage.ObjectStorage;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;

/**
 * The app's start as the host opens it: StartScreen, the splash initialising Api against the
 * backend, then the tour for a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        StandIn.fresh();
    }

    @Test
    public void newUserGoesFromSplashToTheTour() {
        Device device = Device.launch(StartScreen.class);
        device.waitFor(TourFragmentActivity.class, 20000);
        assertTrue(Api.getInstance().isInitialized());
        // Set only when the global config came from the backend, not from the bundled copy.
        assertTrue(Preferences.getInstance().getLastTimeUpdateGlobalConfig() > 0);
    }

    @Test
    public void aLaterStartKeepsTheServerClock() {
        Device.launch(StartScreen.class).waitFor(TourFragmentActivity.class, 20000);
        // The stored config was fetched two hours ago, and is not due again yet.
        GlobalConfig config = ObjectStorage.getInstance().loadGlobalConfig();
        config.setUtc(config.getUtc() - 2 * 3600);
        ObjectStorage.getInstance().saveGlobalConfig(config);
        StandIn.restart();
        Device.launch(StartScreen.class).waitFor(TourFragmentActivity.class, 20000);
        assertEquals(System.currentTimeMillis(), Api.getInstance().getServerTime(), 60000);
    }
}
