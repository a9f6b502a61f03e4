/*
 * Robolectric tests that launch the app from StartScreen with a registered passenger and walk
 * through support, settings, regions, the server switch, in-app messages and the version check.
 * Every test begins from StandIn.fresh(). The helpers build on one another: start() signs in PHONE
 * and waits for the order screen, profile() opens the profile from that screen's menu, and
 * settings() opens settings from the profile. The device field is set by start() or by a test's
 * own Device.launch, and until() and shows() read it, so they only work after a launch.
 */
package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.rentenix.R;
import ru.rentenix.RentenixGCMReceiver;
import ru.rentenix.host.Device;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;

/**
 * Support chat, settings (language, sound), regions, the developer server switch, in-app messages
 * and the forced update, driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportSettingsTest {

    private static final String PHONE = "79161230012";
    /**
     * Real-time limit in milliseconds for each wait, both for a screen to appear and for a
     * runUntil condition.
     */
    private static final long WAIT = 20000;

    /**
     * Replaced by each launch; helpers that read it fail on null if called before start() or a
     * test's own launch.
     */
    private Device device;

    @Before
    public void setUp() {
        // Runs before each test, so Backend state and the app's static singletons left by the
        // previous test are gone.
        StandIn.fresh();
    }

    /** A signed-in passenger opens the app and gets to the order screen. */
    private OrderScreen start() {
        // Stored before the launch, as StandIn.registered requires, so the app starts signed in
        // and reaches the order screen.
        StandIn.registered(PHONE);
        device = Device.launch(StartScreen.class);
        return device.waitFor(OrderScreen.class, WAIT);
    }

    private ProfileScreen profile() {
        shadowOf(start()).clickMenuItem(OrderScreen.MENU_PROFILE);
        return device.waitFor(ProfileScreen.class, WAIT);
    }

    private SettingsScreen settings() {
        shadowOf(profile()).clickMenuItem(ProfileScreen.SETTINGS_MENU_ITEM);
        return device.waitFor(SettingsScreen.class, WAIT);
    }

    /**
     * Drives the main looper until the condition holds or WAIT runs out, failing with what in the
     * message. It then settles the device, so screens reached on the way are current.
     */
    private void until(String what, Callable<Boolean> condition) {
        StandIn.runUntil(what, condition, WAIT);
        device.settle();
    }

    /**
     * Substring test on the device's text dump of the screen on top.
     */
    private boolean shows(String text) {
        return device.screen().contains(text);
    }

    @Test
    public void supportMessageSentShowsInTheThread() {
        shadowOf(start()).clickMenuItem(OrderScreen.MENU_SUPPORT);
        final SupportScreen support = device.waitFor(SupportScreen.class, WAIT);
        final ViewGroup content = (ViewGroup) support.findViewById(R.id.layout_main_content);
        // Api keeps its pending request listeners in this map. Once the support screen is no
        // longer among the values, its thread load is taken as finished.
        final Map<?, ?> pending = ReflectionHelpers.getField(Api.getInstance(), "listeners");
        until("the empty thread", () -> !pending.containsValue(support));
        // One help block, not one per redraw.
        assertEquals(1, content.getChildCount());
        assertTrue(shows(support.getString(R.string.help_service)));

        ((EditText) support.findViewById(R.id.edit_txt_message)).setText("I left my umbrella in the car");
        support.findViewById(R.id.btn_send).performClick();
        // Waiting for the reply text shows that the round trip to Backend has completed.
        until("the thread", () -> shows("Our support team will answer"));
        // The newest message comes last, where the thread is scrolled to.
        String thread = device.screen();
        // Matching the whole line, with its newline and indent, finds the message as a thread
        // entry. mine is -1 when it is absent, which the next assert rejects.
        int mine = thread.indexOf("\n  I left my umbrella in the car\n");
        assertTrue(thread, mine >= 0 && mine < thread.indexOf("Our support team will answer"));
        // Once the thread has messages, the help block is no longer shown.
        assertFalse(shows(support.getString(R.string.help_service)));
    }

    @Test
    @Config(qualifiers = "ru")
    public void switchingToEnglishChangesTheScreensTexts() {
        // The ru qualifier starts the app in Russian, so the settings title is first checked in
        // Russian.
        SettingsScreen settings = settings();
        assertTrue(shows("Настройки"));
        settings.findViewById(R.id.language_interface).performClick();
        // The language picker is an AlertDialog list, and position 1 is the entry the later
        // asserts expect to be English.
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(null, 1, 1);
        device.settle();
        // Settings and then, back under it, the profile restart in English.
        assertTrue(device.screen(), device.screen().contains("Interface language"));
        device.back();
        assertTrue(device.screen(), device.screen().contains("My trips"));
        // The global config is loaded again, in English.
        until("the English config", () -> "Moscow".equals(
                Api.getInstance().getGlobalConfig().getRegionById(1).getFields().getTitle()));
        // The device token goes to the server in the new language.
        until("the English device", () -> Backend.deviceLanguages(PHONE).equals(Arrays.asList("en")));
    }

    @Test
    public void switchingSoundOffSilencesThePushes() {
        SettingsScreen settings = settings();
        // The screen is off, so pushes come as notifications.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsInteractive(false);
        // Each push() sends a new broadcast, so the three checks follow the switch through on, off
        // and on again.
        assertNotNull(push().sound);
        // Each click toggles the sound setting, so two clicks return it to where it started.
        settings.findViewById(R.id.switchSoundButton).performClick();
        assertNull(push().sound);
        settings.findViewById(R.id.switchSoundButton).performClick();
        assertNotNull(push().sound);
    }

    @Test
    public void chosenRegionShowsItsCarClasses() {
        profile().findViewById(R.id.region).performClick();
        RegionsScreen regions = device.waitFor(RegionsScreen.class, WAIT);
        ListView list = (ListView) regions.findViewById(R.id.listView);
        // Position 1 is the second region, whose car classes include Business but not Minivan.
        assertEquals("Saint Petersburg", list.getItemAtPosition(1).toString());
        list.performItemClick(null, 1, 1);
        TextView region = (TextView) device.waitFor(ProfileScreen.class, WAIT).findViewById(R.id.regionTitle);
        assertEquals("Saint Petersburg", region.getText().toString());
        device.back();
        device.waitFor(OrderScreen.class, WAIT).findViewById(R.id.optionsBtn).performClick();
        device.waitFor(OrderOptionsScreen.class, WAIT);
        assertTrue(shows("Business"));
        assertFalse(shows("Minivan"));
    }

    @Test
    public void inAppMessageShowsAndItsButtonOpensThePage() {
        String page = "https://production.example/mobile/bonus_earn.html";
        // Queued before the launch with its title, button text and the page the button must open.
        Backend.queueMessage(PHONE, true, "Bonuses for every trip this week", "Read more", page);
        StandIn.registered(PHONE);
        device = Device.launch(StartScreen.class);
        // Either the dialog is already on top, or the message has arrived and waits for the order
        // screen's next return, which the branch below handles.
        until("the message", () -> device.top() instanceof DialogScreen || Api.getInstance().hasPushMessage());
        if (device.top() instanceof OrderScreen) {
            // It came after the order screen showed: the next return to it shows the message.
            shadowOf(device.top()).clickMenuItem(OrderScreen.MENU_SUPPORT);
            device.waitFor(SupportScreen.class, WAIT);
            device.back();
        }
        DialogScreen dialog = device.waitFor(DialogScreen.class, WAIT);
        assertTrue(shows("Bonuses for every trip this week"));
        dialog.findViewById(R.id.in_app_button).performClick();
        WebViewScreen web = device.waitFor(WebViewScreen.class, WAIT);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void serverSwitchWipesTheDataAndReachesTheOtherHost() {
        ProfileScreen profile = profile();
        // Before the switch, no request has reached the development host.
        assertFalse(Backend.hosts().contains("development.example"));
        // The developer radio button switches servers, which signs the passenger out and lands
        // back on the order screen.
        profile.findViewById(R.id.radioButtonDeveloper).performClick();
        device.waitFor(OrderScreen.class, WAIT);
        assertNull(Preferences.getInstance().getApiToken());
        assertNull(Preferences.getInstance().getPassengerPhone());
        // Signed out, support offers to register.
        shadowOf(device.top()).clickMenuItem(OrderScreen.MENU_SUPPORT);
        SupportScreen support = device.waitFor(SupportScreen.class, WAIT);
        assertEquals(View.VISIBLE, support.findViewById(R.id.btn_registration).getVisibility());
        // The next start of the app talks to the development server.
        StandIn.restart();
        device = Device.launch(StartScreen.class);
        // Passes once Backend has seen a request to the development host.
        until("the development server", () -> Backend.hosts().contains("development.example"));
    }

    @Test
    public void minVersionAboveTheAppsOpensTheNewVersionScreen() {
        // Set before the launch, so the config the app loads carries a minimum above the app's
        // 2.3.
        Backend.minVersion = "2.4";
        start();
        // Waits until the loaded config makes checkNewVersion true.
        until("the config", () -> Api.getInstance().checkNewVersion());
        // Going back closes the order screen but leaves the process and its loaded Api in place.
        device.back();
        // The app's next start in the same process checks the config it loaded.
        device = Device.launch(StartScreen.class);
        NewVersionFirstScreen screen = device.waitFor(NewVersionFirstScreen.class, WAIT);
        assertTrue(shows("2.4"));
        screen.findViewById(R.id.updateBtn).performClick();
        device.settle();
        // The update button hands a VIEW intent to another app, which device.outside() reports.
        assertEquals(Intent.ACTION_VIEW, device.outside().getAction());
    }

    /** The app (2.3) is older than the config's min_version when the first part that differs is smaller. */
    @Test
    public void checkNewVersionComparesPartByPart() {
        // Each is newer than 2.3 at its first differing part: 4 > 3, 10 > 3 compared as numbers
        // rather than text, 3 > 2, and 2.3.1 adds a part to 2.3.
        String[] older = {"2.4", "2.10", "3", "2.3.1"};
        // These cases are equal, lower at the third part, lower at the first, and a shorter 2 that
        // matches the first part.
        String[] notOlder = {"2.3", "2.2.9", "1.5", "2"};
        for (String min : older) assertTrue(min, checkAgainst(min));
        for (String min : notOlder) assertFalse(min, checkAgainst(min));
    }

    /**
     * Reloads the global config with the given minimum and returns the app's verdict. It needs
     * only Api and Backend, not a launched device.
     */
    private boolean checkAgainst(final String min) {
        Backend.minVersion = min;
        final Api api = Api.getInstance();
        // The load completes off the main looper, so the next line waits for the new min_version
        // before checking.
        api.loadGlobalConfig(false);
        StandIn.runUntil("min_version " + min, () -> min.equals(api.getGlobalConfig().getRenteNixVersion().getVersion()), WAIT);
        return api.checkNewVersion();
    }

    /** A bonuses push with a sound, as GCM delivers it, more than 3 s after the last one. */
    private Notification push() {
        // Zeroing lastSoundTime means no earlier sound counts as recent, so whether this
        // notification gets a sound depends on the setting alone.
        ReflectionHelpers.setStaticField(RentenixGCMReceiver.class, "lastSoundTime", 0L);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot of the notifications already shown, so the new one can be picked out by
        // difference.
        final List<Notification> before = shadowOf(notifications).getAllNotifications();
        // Shaped like a GCM delivery so the app's receiver handles it; the sound extra asks for
        // the default sound.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("ru.jalrarel").putExtra("type", "Bonuses").putExtra("order_id", "5")
                .putExtra("bonus_total", "120").putExtra("alert", "You got 20 bonuses").putExtra("sound", "default"));
        until("the notification", () -> shadowOf(notifications).size() > before.size());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        shown.removeAll(before);
        // After the earlier notifications are removed, the new one remains; get(0) takes the first
        // if more than one appeared.
        return shown.get(0);
    }
}
