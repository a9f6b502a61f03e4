/*
 * Drives registration, profile editing, the avatar and profile navigation from the app's start,
 * checking screens, stored preferences and what Backend holds. setUp only wipes state, so the
 * registration tests launch the app themselves into a local device, while the others call
 * openProfile, which registers PHONE, launches and opens ProfileScreen into the device field.
 * Phone confirmation reads the code Backend sent, either as an SMS the screen picks up or typed
 * from Backend.lastSmsCode. Requests sent outside the app are read with device.outside() and
 * answered with device.answer, one at a time.
 */
package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.R;
import ru.rentenix.fragments.TourFragmentActivity;
import ru.rentenix.host.Device;
import ru.rentenix.server.Api;
import ru.rentenix.standin.Backend;
import ru.rentenix.storage.ObjectStorage;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;

/**
 * Registration with a phone number and SMS code, editing the profile and the avatar, driven from
 * the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The form takes the ten digits after 7, so typing 9123456789 registers this number.
     */
    private static final String PHONE = "79123456789";

    /**
     * Set only by openProfile; the registration tests use their own local device.
     */
    private Device device;

    @Before
    public void setUp() {
        StandIn.fresh();
    }

    @Test
    public void newUserRegistersWithTheSmsCodeAndStaysRegistered() {
        Device device = Device.launch(StartScreen.class);
        device.waitFor(TourFragmentActivity.class, 20000).findViewById(R.id.skipBtn).performClick();
        EditProfileScreen form = device.waitFor(EditProfileScreen.class, 20000);
        // The email and name are sent to the backend; the last name is checked there below.
        ConfirmPhoneScreen confirm = submit(device, form, "Ann Lee", "9123456789", "ann@example.com");
        // The code comes in the SMS the backend sent, which the screen reads.
        device.receiveSms("renteNix", Backend.lastSmsText(PHONE));
        assertEquals(Backend.lastSmsCode(PHONE), text(confirm, R.id.code));
        confirm.findViewById(R.id.confirmBtn).performClick();
        device.waitFor(OrderScreen.class, 20000);

        assertEquals(PHONE, Preferences.getInstance().getPassengerPhone());
        assertEquals("Lee", Backend.passengerFields(PHONE).get("last_name"));
        assertEquals("ann@example.com", Backend.passengerFields(PHONE).get("email"));
        // The push id that PushService got at the start goes to the backend.
        final String pushId = Preferences.getInstance().getRegistrationId();
        assertFalse(pushId.isEmpty());
        StandIn.runUntil("the device token", () -> Backend.deviceTokens(PHONE).contains(pushId), 20000);
        assertTrue(OrderScreen.getMobileAppTracker(form).getTrackedActions().contains("825762704"));

        // Leaving and starting the app again goes straight to the order screen.
        device.back();
        // Back from the order screen leaves nothing on top, so the app has been left.
        assertNull(device.top());
        StandIn.restart();
        device = Device.launch(StartScreen.class);
        device.waitFor(OrderScreen.class, 20000);
    }

    @Test
    public void theFormRefusesBadInputAndAWrongCodeShowsTheError() {
        Device device = Device.launch(StartScreen.class);
        device.waitFor(TourFragmentActivity.class, 20000).findViewById(R.id.skipBtn).performClick();
        EditProfileScreen form = device.waitFor(EditProfileScreen.class, 20000);
        // An address without a domain ending is refused with the empty-mail message.
        fill(form, "Ann", "9123456789", "ann@example");
        form.findViewById(R.id.saveBtn).performClick();
        shows(device, form, R.string.empty_mail);
        // Six digits are too few for a phone, so no SMS is sent and the form stays.
        fill(form, "Ann", "912345", "");
        form.findViewById(R.id.saveBtn).performClick();
        shows(device, form, R.string.phone_format_descr);
        assertNull(Backend.lastSmsCode(PHONE));
        assertTrue(device.top() instanceof EditProfileScreen);

        ConfirmPhoneScreen confirm = submit(device, form, "Ann", "9123456789", "");
        // Adds one to the sent code within four digits; e.g. "0420" gives "0421" and "9999" gives
        // "0000", so it always differs.
        String wrong = String.format("%04d", (Integer.parseInt(Backend.lastSmsCode(PHONE)) + 1) % 10000);
        ((EditText) confirm.findViewById(R.id.code)).setText(wrong);
        confirm.findViewById(R.id.confirmBtn).performClick();
        shows(device, confirm, R.string.invalid_code);
        // Closing the error clears the code field; the passenger is still not registered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("", text(confirm, R.id.code));
        assertTrue(device.top() instanceof ConfirmPhoneScreen);
        assertFalse(Api.getInstance().isRegistered());
    }

    @Test
    public void nameAndEmailChangeFromTheProfileAndANewPhoneRegistersAgain() {
        ProfileScreen profile = openProfile();
        shadowOf(profile).clickMenuItem(ProfileScreen.EDIT_MENU_ITEM);
        EditProfileScreen form = device.waitFor(EditProfileScreen.class, 20000);
        // Keeping the same phone saves without confirmation and goes straight back to the profile.
        fill(form, "Bob Stone", "9123456789", "bob@example.com");
        form.findViewById(R.id.saveBtn).performClick();
        device.waitFor(ProfileScreen.class, 20000);
        assertEquals("Bob Stone", text(profile, R.id.username));
        assertEquals("bob@example.com", text(profile, R.id.email));
        assertEquals("Stone", Backend.passengerFields(PHONE).get("last_name"));

        shadowOf(profile).clickMenuItem(ProfileScreen.EDIT_MENU_ITEM);
        form = device.waitFor(EditProfileScreen.class, 20000);
        // A new phone needs confirming; the code Backend sent to it is typed in.
        ConfirmPhoneScreen confirm = submit(device, form, "Bob Stone", "9001112233", "bob@example.com");
        ((EditText) confirm.findViewById(R.id.code)).setText(Backend.lastSmsCode("79001112233"));
        confirm.findViewById(R.id.confirmBtn).performClick();
        device.waitFor(ProfileScreen.class, 20000);
        // The profile shows the new number formatted, and it becomes the stored phone.
        assertEquals("+7 (900) 111-22-33", text(profile, R.id.phone));
        assertEquals("79001112233", Preferences.getInstance().getPassengerPhone());
    }

    @Test
    public void theAvatarComesFromTheGallery() {
        ProfileScreen profile = openProfile();
        chooseForAvatar(profile, R.string.select_from_library);
        // Picking from the gallery first asks for content; the picked image is then sent out for
        // cropping.
        assertEquals(Intent.ACTION_GET_CONTENT, device.outside().getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        device.answer(Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, device.outside().getData());
        // The crop answer carries a 40 by 40 bitmap under "data", so pixel (20, 20) is inside it.
        Bitmap cropped = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xff2080c0);
        device.answer(Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(0xff2080c0, ObjectStorage.getInstance().getPassengerAvatar().getPixel(20, 20));
    }

    @Test
    public void aCancelledCameraCropsNothing() {
        ProfileScreen profile = openProfile();
        // The camera feature is declared before the avatar choice is opened.
        shadowOf(profile.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        chooseForAvatar(profile, R.string.take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, device.outside().getAction());
        device.answer(Activity.RESULT_CANCELED, null);
        // After a cancelled photo no crop request is sent.
        assertNull(device.outside());
    }

    @Test
    public void eachProfileRowAndMenuItemOpensItsScreen() {
        Backend.setCardsEnabled(true); // shows the bank card row
        ProfileScreen profile = openProfile();
        // Rows and screens are matched by index, so both arrays must keep the same order and
        // length.
        int[] rows = {R.id.trips, R.id.addresses, R.id.bonuses, R.id.promocode, R.id.region, R.id.bankcard,
                R.id.productOverview};
        Class<?>[] screens = {MyTripsScreen.class, FavouriteAddressesScreen.class, BonusesScreen.class,
                PromocodeScreen.class, RegionsScreen.class, PaymentMethodScreen.class, TourFragmentActivity.class};
        for (int i = 0; i < rows.length; i++) {
            profile.findViewById(rows[i]).performClick();
            device.waitFor(screens[i].asSubclass(Activity.class), 20000);
            device.back();
            // Back from each screen returns to the same profile instance.
            assertSame(profile, device.top());
        }
        shadowOf(profile).clickMenuItem(ProfileScreen.SETTINGS_MENU_ITEM);
        device.waitFor(SettingsScreen.class, 20000);
    }

    @Test
    public void choosingAnotherServerDropsTheStoredPassenger() {
        ProfileScreen profile = openProfile();
        ObjectStorage storage = ObjectStorage.getInstance();
        // Opening the profile left a stored passenger.
        assertNotNull(storage.loadPassenger());
        // The passenger fetched on the way here is stored first; the switch comes after that.
        device.run(1000);
        ((RadioGroup) profile.findViewById(R.id.server_choose_rb_group)).check(R.id.radioButtonTest);
        device.settle();
        assertNull(storage.loadPassenger());
    }

    /** A registered passenger starts the app and opens the profile from the order screen. */
    private ProfileScreen openProfile() {
        // Registration comes before the launch so the start goes straight to the order screen.
        StandIn.registered(PHONE);
        device = Device.launch(StartScreen.class);
        OrderScreen orders = device.waitFor(OrderScreen.class, 20000);
        shadowOf(orders).clickMenuItem(OrderScreen.MENU_PROFILE);
        return device.waitFor(ProfileScreen.class, 20000);
    }

    /** Taps the avatar and picks the action with the given label. */
    private void chooseForAvatar(ProfileScreen profile, int label) {
        profile.findViewById(R.id.avatar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Clicks every item whose text equals the label; when none matches nothing is chosen.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(profile.getString(label))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        // Lets the chosen action run so its outgoing intent can be read next.
        device.settle();
    }

    private static ConfirmPhoneScreen submit(Device device, EditProfileScreen form, String name, String phone,
            String email) {
        fill(form, name, phone, email);
        form.findViewById(R.id.saveBtn).performClick();
        return device.waitFor(ConfirmPhoneScreen.class, 20000);
    }

    /**
     * Takes any Activity so the registration and profile forms, which share these field ids, both
     * fit.
     */
    private static void fill(Activity form, String name, String phone, String email) {
        ((EditText) form.findViewById(R.id.username)).setText(name);
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        ((EditText) form.findViewById(R.id.email)).setText(email);
    }

    /** Runs until the user sees the text, in the screen or its dialog. */
    private static void shows(final Device device, final Activity screen, final int text) {
        // Polls the text the device shows, screen and dialog alike, for the resource string.
        StandIn.runUntil(screen.getString(text), () -> device.screen().contains(screen.getString(text)), 20000);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
