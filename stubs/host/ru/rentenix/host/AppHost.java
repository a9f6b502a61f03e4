/*
 * Stands in for the phone the app runs on: starts the backend stand-in, then the app from its
 * launcher in Robolectric (the host creates RentenixApplication, then opens StartScreen), and
 * prints what the user sees on each screen it reaches, until the app waits for the user.
 * Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -DtestOutputToFile=false
 */
package ru.rentenix.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rentenix.screen.StartScreen;
import ru.rentenix.standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        Backend.start();
        Device device = Device.launch(StartScreen.class, System.out);
        // Each screen is printed as it comes up; the app then waits for the user.
        device.run(5000);
        Backend.stop();
    }
}
