/*
 * Robolectric tests of how the app reacts to pushes. Backend produces push payloads as string
 * maps, Gcm.deliver hands them to the app, and the tests check the notifications, dialogs and
 * screens that follow. inBackground sets the process importance the ActivityManager reports. The
 * tests set it before delivery to choose between a status-bar notification and an in-app reaction,
 * then put it back to the foreground before sending a notification's content intent. setUp leaves
 * a registered user on OrderScreen with no pending pushes, and placeOrder clears the pushes that
 * placing an order causes. The last test drives the Capptain in-app overlay directly, without a
 * push.
 */
package ru.rentenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.reach.CapptainReachAgent;
import com.evriza.capptain.android.sdk.reach.CapptainReachInteractiveContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.host.Device;
import ru.rentenix.host.Gcm;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.screen.ActionPushActivity;
import ru.rentenix.screen.ActiveTripScreen;
import ru.rentenix.screen.BonusesScreen;
import ru.rentenix.screen.CallTaxiScreen;
import ru.rentenix.screen.OrderScreen;
import ru.rentenix.screen.StartScreen;
import ru.rentenix.screen.WebViewScreen;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.test.StandIn;

/** Push messages as GCM delivers them (J25) and the Capptain in-app overlay (J26). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Phone number the user is registered under; Backend files this user's pushes and orders by
     * it.
     */
    private static final String PHONE = "79161234567";
    /**
     * Limit in milliseconds for every wait in these tests.
     */
    private static final long WAIT = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.registered(PHONE);
        Backend.stepMillis = 0;
        device = Device.launch(StartScreen.class);
        device.waitFor(OrderScreen.class, WAIT);
        // Drops the pushes caused by start-up and registration, so later takePushes calls see only
        // what the test itself causes.
        Backend.takePushes();
    }

    @Test
    public void orderAndBonusPushesInTheBackgroundNotifyAndOpenTheirScreens() throws Exception {
        final long id = placeOrder();
        device.back();
        device.waitFor(OrderScreen.class, WAIT);
        inBackground(true);
        Backend.advanceOrder(id);
        // Only the first push taken is delivered; its alert text is what the notification is later
        // found by.
        Map<String, String> push = Backend.takePushes(PHONE).get(0);
        Gcm.deliver(push);
        inBackground(false);
        notification(push.get("alert")).contentIntent.send();
        final ActiveTripScreen trip = device.waitFor(ActiveTripScreen.class, WAIT);
        assertEquals(id, trip.getIntent().getLongExtra("order_id", 0));
        // Passes once the app's copy of the order holds the status Backend moved it to, compared
        // by enum name.
        StandIn.runUntil("the pushed status", () -> Api.getInstance().getActiveOrder(id) != null
                && Backend.orderStatus(id).equals(Api.getInstance().getActiveOrder(id).getCurrent_status().name()), WAIT);

        device.back();
        device.waitFor(OrderScreen.class, WAIT);
        inBackground(true);
        // Completing the order yields several pushes; the second must be the bonus one, checked by
        // its type field.
        Backend.setOrderStatus(id, "Completed");
        List<Map<String, String>> pushes = Backend.takePushes(PHONE);
        assertEquals("Bonuses", pushes.get(1).get("type"));
        // The bonus push must bring the passenger's bonus amount in the app up to the positive
        // balance Backend holds.
        Gcm.deliver(pushes);
        int balance = Backend.bonusBalance(PHONE);
        assertTrue(balance > 0);
        assertEquals(balance, Api.getInstance().getPassenger().getBonusAmount());
        inBackground(false);
        notification(pushes.get(1).get("alert")).contentIntent.send();
        device.waitFor(BonusesScreen.class, WAIT);
        // The balance must appear on its own indented line of the screen text.
        assertTrue(device.screen().contains("\n  " + balance + "\n"));
    }

    @Test
    public void eachOrdersNotificationOpensItsOwnOrder() throws Exception {
        long first = placeOrder();
        device.back();
        long second = placeOrder();
        device.back();
        device.waitFor(OrderScreen.class, WAIT);
        inBackground(true);
        // Both orders push at once; the notification with the first order's text must open the
        // first order, not the last one delivered.
        Backend.setOrderStatus(first, "PassengerInCab");
        Backend.setOrderStatus(second, "WaitForCarAssigment");
        Gcm.deliver(Backend.takePushes(PHONE));
        inBackground(false);
        notification("Have a nice trip!").contentIntent.send();
        assertEquals(first, device.waitFor(ActiveTripScreen.class, WAIT).getIntent().getLongExtra("order_id", 0));
    }

    @Test
    public void urlPushShowsADialogInTheForegroundAndANotificationInTheBackground() throws Exception {
        String url = "https://production.example/mobile/bonus_earn.html";
        Map<String, String> push = new HashMap<String, String>();
        // The alert is JSON: its body becomes the dialog message and the notification text.
        push.put("alert", "{\"body\":\"Ride for less today\",\"action-loc-key\":\"Read\"}");
        push.put("url", url);
        Gcm.deliver(push);
        // In the foreground the push opens ActionPushActivity with a dialog instead of a
        // notification.
        device.waitFor(ActionPushActivity.class, WAIT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ride for less today", shadowOf(dialog).getMessage().toString());
        // The positive button must open WebViewScreen with the push's url loaded in its WebView.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebViewScreen web = device.waitFor(WebViewScreen.class, WAIT);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        device.back();

        // The same push in the background gives a notification whose intent carries the url as an
        // extra.
        inBackground(true);
        Gcm.deliver(push);
        inBackground(false);
        notification("Ride for less today").contentIntent.send();
        assertEquals(url, device.waitFor(WebViewScreen.class, WAIT).getIntent().getStringExtra("url"));
    }

    @Test
    public void pushesOfOtherTypesDoNothing() {
        // Baseline taken first, because setUp has already logged push entries of its own.
        int counted = pushesCounted();
        inBackground(true);
        for (String type : Arrays.asList("Promo", "InternalNotify", "Review")) {
            Map<String, String> push = new HashMap<String, String>();
            push.put("type", type);
            push.put("order_id", "7");
            push.put("alert", "Something new");
            Gcm.deliver(push);
        }
        // Runs the main looper for 200 ms so that any reaction to the three pushes would have
        // happened before the checks.
        device.run(200);
        assertTrue(notifications().isEmpty());
        assertTrue(device.top() instanceof OrderScreen);
        // Every push is counted, whatever it holds.
        assertEquals(counted + 3, pushesCounted());
    }

    @Test
    public void capptainOverlayShowsTitleAndMessageAndCloses() {
        CapptainReachInteractiveContent content = new CapptainReachInteractiveContent("Custom", "New cars", "Comfort class is here");
        // notifyInApp must accept the content for the screen on top.
        assertTrue(CapptainReachAgent.getInstance(app).notifyInApp(device.top(), content));
        device.run(100);
        assertTrue(device.screen(), device.screen().contains("New cars\n  Comfort class is here"));
        device.top().findViewById(R.id.capptain_notification_close).performClick();
        device.run(100);
        // The close button must both mark the content exited and remove its text from the screen.
        assertTrue(content.isExited() && !device.screen().contains("New cars"));
    }

    // ---- helpers ----

    /** Places an order from OrderScreen for two known addresses, by cash; returns its id. */
    private long placeOrder() {
        // Sets the two waypoints straight on the current order, skipping address entry.
        Api.getInstance().getCurrentOrder().setWaypoint_addresses(
                Arrays.asList(address(1001005L, "Tverskaya", "5"), address(1002010L, "Arbat", "10")));
        device.top().findViewById(R.id.orderBtn).performClick();
        final CallTaxiScreen callTaxi = device.waitFor(CallTaxiScreen.class, WAIT);
        // The order button is clicked only after it is enabled, once the payment types have
        // loaded.
        StandIn.runUntil("the payment types", () -> callTaxi.findViewById(R.id.orderForMeBtn).isEnabled(), WAIT);
        callTaxi.findViewById(R.id.orderForMeBtn).performClick();
        device.waitFor(ActiveTripScreen.class, WAIT);
        // The newest order for this phone is the last id; the pushes from placing it are dropped.
        List<Long> ids = Backend.orderIds(PHONE);
        Backend.takePushes();
        return ids.get(ids.size() - 1);
    }

    private static Address address(long pk, String street, String house) {
        Address address = new Address(null, AddressType.address, street, "Street", house, null, null, null, null, house);
        address.setId(pk);
        return address;
    }

    /** What the host reports of the app's process: in front of the user, or in the background. */
    private void inBackground(boolean background) {
        // One process entry for this package and pid; setProcesses replaces whatever the shadow
        // reported before.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // CACHED importance counts as background, FOREGROUND as in front of the user.
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private int pushesCounted() {
        int counted = 0;
        for (CapptainAgent.Entry entry : CapptainAgent.getInstance(app).getLog()) {
            // Only entries named "push received" count; other logged events are ignored.
            if ("push received".equals(entry.name)) counted++;
        }
        return counted;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification in the status bar that shows the text. */
    private Notification notification(String text) {
        for (Notification notification : notifications()) {
            // String.valueOf turns a missing content text into "null", so such a notification
            // never matches the alert texts used here.
            if (text.equals(String.valueOf(shadowOf(notification).getContentText()))) return notification;
        }
        // Fails the test at once instead of returning null when no notification shows the text.
        throw new AssertionError("No notification " + text);
    }
}
