package ru.rentenix.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.rentenix.R;
import ru.rentenix.host.Device;
import ru.rentenix.server.Api;
import ru.rentenix.social.TwitterAuthDialog;
import ru.rentenix.standin.Backend;
import ru.rentenix.stub.SocialNetworkStandIn;
import ru.rentenix.test.StandIn;

/** Bonuses, promo codes and inviting friends, from the app's start as a registered passenger. */
@RunWith(RobolectricTestRunner.class)
public class BonusesTest {

    /**
     * The passenger registered in setUp; the first test also reads this number's balance straight
     * from the backend.
     */
    private static final String PHONE = "79161234567";

    private Device device;
    private ProfileScreen profile;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.registered(PHONE);
        SocialNetworkStandIn.reset();
        device = Device.launch(StartScreen.class);
        OrderScreen order = device.waitFor(OrderScreen.class, 20000);
        // The profile is reached only through the order screen's menu, so each test waits for the
        // order screen first.
        shadowOf(order).clickMenuItem(OrderScreen.MENU_PROFILE);
        profile = device.waitFor(ProfileScreen.class, 20000);
    }

    @Test
    public void promoCodeCreditsOnceAndShowsInStatistics() {
        // A first use of WELCOME credits 100 bonuses, and the screen reports this with
        // bonuses_charged formatted with 100.
        sendPromoCode("WELCOME");
        assertEquals(profile.getString(R.string.bonuses_charged, 100), CardsTest.answer());
        device.waitFor(ProfileScreen.class, 20000);
        String balance = profile.getString(R.string.bonuses_amount_pattern, 100);
        // The profile's balance text changes after the answer, not with it, so the test polls
        // until it equals bonuses_amount_pattern formatted with 100.
        StandIn.runUntil("the new balance", () -> balance.equals(text(profile, R.id.bonusesCount)), 20000);

        profile.findViewById(R.id.bonuses).performClick();
        // The bonuses screen shows the bare number "100", not the profile's pattern.
        assertEquals("100", text(device.waitFor(BonusesScreen.class, 20000), R.id.bonusesCount));
        device.top().findViewById(R.id.statistics).performClick();
        final BonusesStatisticsScreen statistics = device.waitFor(BonusesStatisticsScreen.class, 20000);
        // The statistics list has no adapter until its data arrives, and reading getCount before
        // then would fail on null.
        StandIn.runUntil("the statistics", () -> statistics.list.getAdapter() != null, 20000);
        assertEquals(1, statistics.list.getAdapter().getCount());
        assertTrue(text(statistics, R.id.bonuses_text).contains("100"));

        // The two backs leave the statistics and bonuses screens, returning to the profile that
        // sendPromoCode clicks on.
        device.back();
        device.back();
        sendPromoCode("WELCOME");
        // A second use of the same code is refused and the backend balance stays at 100, which is
        // what shows the code credits only once.
        assertEquals(profile.getString(R.string.bonus_promo_incorrect), CardsTest.answer());
        assertEquals(100, Backend.bonusBalance(PHONE));
    }

    @Test
    public void bonusPagesOpen() {
        profile.findViewById(R.id.bonuses).performClick();
        device.waitFor(BonusesScreen.class, 20000).findViewById(R.id.howSpent).performClick();
        BonusesInfoScreen spend = device.waitFor(BonusesInfoScreen.class, 20000);
        // Both info pages are loaded from the API host with fixed paths; getLastLoadedUrl gives
        // the URL the web view was last told to load.
        assertEquals(Api.getInstance().getHost() + "mobile/bonus_spend.html", shadowOf(spend.webView).getLastLoadedUrl());
        device.back();
        device.waitFor(BonusesScreen.class, 20000).findViewById(R.id.howEarn).performClick();
        BonusesInfoScreen earn = device.waitFor(BonusesInfoScreen.class, 20000);
        assertEquals(Api.getInstance().getHost() + "mobile/bonus_earn.html", shadowOf(earn.webView).getLastLoadedUrl());
    }

    @Test
    public void smsInviteCarriesTheInviteLink() {
        InviteFriendScreen invite = openInvite();
        // The same URI is the key of the contact cursor and the data of the picker's answer, so
        // the screen's query on the picked contact finds the row with _ID 7.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        shadowOf(invite.getContentResolver()).setCursor(contact, cursor(ContactsContract.Contacts._ID, "7"));
        shadowOf(invite.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Phone.NUMBER, "+79160001122"));
        // With no values the email cursor has its column but no rows, so the contact has a phone
        // number and no email.
        shadowOf(invite.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Email.DATA));

        invite.findViewById(R.id.btn_from_address_book).performClick();
        device.run(100);
        // Clicking the address book button leaves the app with an ACTION_PICK intent, which
        // device.answer then returns from with the contact.
        assertEquals(Intent.ACTION_PICK, device.outside().getAction());
        device.answer(Activity.RESULT_OK, new Intent().setData(contact));

        Intent sms = device.outside();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number from the phone cursor becomes the smsto target unchanged.
        assertEquals("smsto:+79160001122", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains(Api.getInstance().getPassenger().getInviteUrl()));
        // The template placeholder has to be replaced by the invite URL, not left in the text.
        assertFalse(body, body.contains("${invite_link}"));
    }

    @Test
    public void eachNetworkSignsInThenPosts() {
        final InviteFriendScreen invite = openInvite();
        invite.findViewById(R.id.btn_facebook).performClick();
        // Each wait compares an exact total, so a repeated Facebook post would also keep the VK
        // wait from passing.
        StandIn.runUntil("the Facebook post", () -> SocialNetworkStandIn.getPosts().size() == 1, 20000);
        invite.findViewById(R.id.btn_vk).performClick();
        StandIn.runUntil("the VK post", () -> SocialNetworkStandIn.getPosts().size() == 2, 20000);

        invite.findViewById(R.id.btn_twitter).performClick();
        // Twitter, unlike the other two, first shows a sign-in dialog holding a web view.
        StandIn.runUntil("Twitter's sign-in page", () -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog, 20000);
        Dialog signIn = ShadowDialog.getLatestDialog();
        // The page's web view is taken as the first child of the dialog's content view.
        WebView page = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // The user signs in on the page, which then sends the browser to the app's callback.
        String callback = SocialNetworkStandIn.signInOnTwitterPage(shadowOf(page).getLastLoadedUrl());
        // Passing the callback URL to the page's WebViewClient plays the part of the browser being
        // sent there after sign-in.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        device.run(100);
        StandIn.runUntil("the tweet dialog", () -> CardsTest.shown() != null, 20000);
        // The tweet dialog is shown over the invite screen, which stays on top.
        assertSame(invite, device.top());
        CardsTest.shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The third post arrives after the negative button, so in this dialog that button is the
        // one that sends the tweet.
        StandIn.runUntil("the tweet", () -> SocialNetworkStandIn.getPosts().size() == 3, 20000);

        List<String> networks = new ArrayList<String>();
        for (SocialNetworkStandIn.Post post : SocialNetworkStandIn.getPosts()) {
            networks.add(post.network);
            assertTrue(post.text, post.text.contains(Api.getInstance().getPassenger().getInviteUrl()));
        }
        // The posts come in the order the buttons were pressed.
        assertEquals(Arrays.asList(SocialNetworkStandIn.FACEBOOK, SocialNetworkStandIn.VKONTAKTE,
                SocialNetworkStandIn.TWITTER), networks);
    }

    /**
     * Leaves the answer dialog open on the promo screen; the caller reads and dismisses it with
     * CardsTest.answer.
     */
    private void sendPromoCode(String code) {
        profile.findViewById(R.id.promocode).performClick();
        PromocodeScreen promo = device.waitFor(PromocodeScreen.class, 20000);
        ((EditText) promo.findViewById(R.id.promoCode)).setText(code);
        promo.findViewById(R.id.getPointsBtn).performClick();
    }

    private InviteFriendScreen openInvite() {
        profile.findViewById(R.id.bonuses).performClick();
        device.waitFor(BonusesScreen.class, 20000).findViewById(R.id.inviteBtn).performClick();
        return device.waitFor(InviteFriendScreen.class, 20000);
    }

    /**
     * Reads a TextView's text by id on the given screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds a one-column cursor with one row per value: cursor(_ID, "7") gives a single row
     * holding "7", and no values give an empty cursor.
     */
    private static RoboCursor cursor(String column, Object... values) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(column));
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = new Object[] {values[i]};
        }
        cursor.setResults(rows);
        return cursor;
    }
}
