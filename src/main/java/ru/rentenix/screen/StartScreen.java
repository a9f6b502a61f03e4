/*
 * Routes app launch. If needed it initializes through SplashScreen; otherwise it shows the
 * new-version screen or picks the next screen by registration state. onActivityResult continues
 * the chain: the tour leads to profile editing, and a RESULT_OK from the splash or registration
 * loops back into chooseNextActivity.
 */
package ru.rentenix.screen;

import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import ru.rentenix.fragments.TourFragmentActivity;
import ru.rentenix.util.NumberUtils;

public class StartScreen extends BaseScreen {

    /**
     * Each code comes from NumberUtils when the class loads, and onActivityResult tells the flows
     * apart by them.
     */
    public static final int INIT_APP_REQUEST_CODE = NumberUtils.generateNextRequestCode();
    public static final int NEW_VERSION_REQUEST_CODE = NumberUtils.generateNextRequestCode();
    public static final int GUIDE_REQUEST_CODE = NumberUtils.generateNextRequestCode();
    public static final int REGISTER_REQUEST_CODE = NumberUtils.generateNextRequestCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        if (!api.isInitialized()) {
            Intent intent = new Intent(this, SplashScreen.class);
            startActivityForResult(intent, INIT_APP_REQUEST_CODE);
        } else if (api.checkNewVersion()) {
            startActivityForResult(new Intent(this, NewVersionFirstScreen.class), NEW_VERSION_REQUEST_CODE);
            finish();
        } else {
            chooseNextActivity();
        }
    }

    @Override
    void initializeViews() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tour's result code is ignored; any return from the tour opens profile editing.
        if (requestCode == GUIDE_REQUEST_CODE) {
            EditProfileScreen.startForResult(StartScreen.this, REGISTER_REQUEST_CODE);
        } else if (resultCode == RESULT_OK) {
            chooseNextActivity();
        } else {
            finish();
        }
    }

    private void chooseNextActivity() {
        // Registration is checked again on each call, so a completed registration leads to
        // OrderScreen.
        if (api.isRegistered()) {
            startActivity(new Intent(this, OrderScreen.class));
            finish();
        } else {
            Intent guideIntent = new Intent(this, TourFragmentActivity.class);
            startActivityForResult(guideIntent, GUIDE_REQUEST_CODE);
        }
    }

}
