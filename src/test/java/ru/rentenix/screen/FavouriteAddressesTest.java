package ru.rentenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rentenix.R;
import ru.rentenix.adapter.AddressAdapter;
import ru.rentenix.host.Device;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.server.Api;
import ru.rentenix.storage.Preferences;
import ru.rentenix.test.StandIn;

/**
 * Favourite addresses: added with the address editor's star, renamed and deleted from the
 * profile's list, offered when a route point is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteAddressesTest {

    private Device device;
    /**
     * The order screen that addFavourite and the picker checks open route rows on; set by start.
     */
    private OrderScreen screen;

    @Before
    public void setUp() {
        // No passenger is registered here; each test sets up its own sign-in before calling start.
        StandIn.fresh();
    }

    /**
     * Must run after the sign-in setup, since it launches the app.
     */
    private void start() {
        device = Device.launch(StartScreen.class);
        screen = device.waitFor(OrderScreen.class, 20000);
    }

    /**
     * Picks route row i by a suggestion, types the house unless it is null, and stars it under
     * this title; returns the editor.
     */
    private EditAddressScreen addFavourite(int i, String typed, String suggestion, String house, String title) {
        NewAddressScreen picker = OrderScreenTest.openRow(device, screen, i);
        OrderScreenTest.type(picker, typed);
        EditAddressScreen edit = OrderScreenTest.choose(device, picker, suggestion);
        // Only row 0 gets entrance "2", which the test later expects back on the favourite; row 1
        // gets none, which is why its favourite shows no entrance.
        if (i == 0) {
            edit.porch.setText("2");
        }
        if (house != null) {
            edit.house.setText(house);
        }
        shadowOf(edit).clickMenuItem(EditAddressScreen.MENU_FAVOURITE);
        // Starring opens an alert whose view is the title field; the title is typed and confirmed
        // with the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return edit;
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        List<FavouriteAddress> favourites = Api.getInstance().getFavouriteAddresses();
        // With no favourites loaded the result is empty and prints as "[]".
        if (favourites != null) {
            for (FavouriteAddress favourite : favourites) titles.add(favourite.getFavouriteTitle());
        }
        return titles;
    }

    private static void waitForTitles(final String expected) {
        StandIn.runUntil("favourites " + expected, new Callable<Boolean>() {
            public Boolean call() {
                // Compares printed lists, so order counts: Home then Work prints as "[Home,
                // Work]", and "[Work, Home]" would not match.
                return titles().toString().equals(expected);
            }
        }, 20000);
    }

    @Test
    public void addedRenamedDeletedAndOfferedWhenPicking() {
        StandIn.registered("79161112233");
        start();
        EditAddressScreen edit = addFavourite(0, "Arb", "Arbat Street, 4", null, "Home");
        waitForTitles("[Home]");
        // The editor now shows the favourite, house as before.
        assertEquals("4", edit.house.getText().toString());
        edit.saveBtn.performClick();
        device.waitFor(OrderScreen.class, 20000);
        // Work is a street with its house typed in: the favourite keeps the house.
        edit = addFavourite(1, "Myasn", "Myasnitskaya Street", "3", "Work");
        waitForTitles("[Home, Work]");
        // Index 1 is Work, because favourites are kept in the order they were added.
        assertEquals("3", Api.getInstance().getFavouriteAddresses().get(1).getHouse());
        assertEquals("3", edit.house.getText().toString());
        edit.saveBtn.performClick();
        device.waitFor(OrderScreen.class, 20000);

        // The picker, scrolled to the favourites, lays its rows out again when the current
        // location comes in; Work, which has no entrance, shows none.
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // GPS is on only while the picker is checked and is turned off again before leaving it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final NewAddressScreen picking = OrderScreenTest.openRow(device, screen, 2);
        device.run(300);
        // Scrolls halfway down the list, to the favourites, before the location comes in.
        picking.list.scrollListBy(picking.list.getHeight() / 2);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7570);
        here.setLongitude(37.6145);
        shadowOf(locations).simulateLocation(here);
        StandIn.runUntil("the location's row", () -> OrderScreenTest.row(picking, AddressAdapter.ItemType.MY_LOCATION) >= 0, 20000);
        device.run(300);
        // The row after the one OrderScreenTest.row finds for FAVOURITE is expected to be Work;
        // subtracting the first visible position turns its adapter position into a child index,
        // e.g. position 6 with 4 first visible gives child 2.
        View work = picking.list.getChildAt(OrderScreenTest.row(picking, AddressAdapter.ItemType.FAVOURITE) + 1 - picking.list.getFirstVisiblePosition());
        assertEquals("Work", ((TextView) work.findViewById(R.id.mainText)).getText().toString());
        assertEquals(View.GONE, work.findViewById(R.id.favouriteTop).getVisibility());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.back();

        shadowOf(screen).clickMenuItem(OrderScreen.MENU_PROFILE);
        device.waitFor(ProfileScreen.class, 20000).findViewById(R.id.addresses).performClick();
        FavouriteAddressesScreen list = device.waitFor(FavouriteAddressesScreen.class, 20000);
        // Position 0 opens Home for renaming.
        list.list.performItemClick(null, 0, 0);
        EditFavoriteAddressScreen rename = device.waitFor(EditFavoriteAddressScreen.class, 20000);
        // An empty title is refused by the screen itself.
        rename.favoriteAddressTitle.setText("  ");
        rename.saveBtn.performClick();
        assertEquals(rename.getString(R.string.empty_dest_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal keeps the rename screen on top.
        assertEquals(rename, device.top());
        rename.favoriteAddressTitle.setText("Home sweet home");
        rename.saveBtn.performClick();
        device.waitFor(FavouriteAddressesScreen.class, 20000);
        waitForTitles("[Home sweet home, Work]");

        // Lets the list lay out again, so that child 1, Work, exists before the long click.
        device.run(300);
        list.list.getChildAt(1).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The long click opens a menu whose first item removes Work, as the wait for "[Home sweet
        // home]" shows.
        menu.performItemClick(null, 0, 0);
        waitForTitles("[Home sweet home]");

        device.back();
        // Goes back from the list to the profile and from there to the order screen.
        device.back();
        // The deleted favourite leaves the route, in its row and in the order.
        assertEquals(1, Api.getInstance().getCurrentOrder().getWaypoint_addresses().size());
        NewAddressScreen picker = OrderScreenTest.openRow(device, device.waitFor(OrderScreen.class, 20000), 2);
        List<FavouriteAddress> offered = new ArrayList<FavouriteAddress>();
        // Collects only the FAVOURITE rows among the picker adapter's items.
        for (int i = 0; i < picker.adapter.getCount(); i++) {
            if (picker.adapter.getItem(i).type == AddressAdapter.ItemType.FAVOURITE) {
                offered.add((FavouriteAddress) picker.adapter.getItem(i).address);
            }
        }
        assertEquals(1, offered.size());
        assertEquals("Home sweet home", offered.get(0).getFavouriteTitle());
        // The entrance typed before starring came back from the server.
        assertEquals("2", offered.get(0).getEntrance_no());
    }

    @Test
    public void passengerTheServerDoesNotKnowIsSentToRegistration() {
        // Signed in on the device with a token the server never gave out.
        Preferences.getInstance().setApiToken("0123456789abcdef");
        // Sets a token and phone on the device with no matching registration, before start
        // launches the app.
        Preferences.getInstance().setPassengerPhone("79161112233");
        start();
        addFavourite(0, "Tver", "Tverskaya Street, 7", null, "Home");
        // Starring a favourite is what sends this passenger to the profile editor.
        assertNotNull(device.waitFor(EditProfileScreen.class, 20000));
    }
}
