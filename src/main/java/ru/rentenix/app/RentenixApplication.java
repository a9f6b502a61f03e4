/*
 * Starts and configures the app process and exposes itself through a static instance used by
 * helpers across the app. At startup onCreate starts crash reporting and applies the user's saved
 * language over the system locale. It also sets up the reach agent with a custom notifier and an
 * analytics tracker. onConfigurationChanged re-applies the saved language so that a system locale
 * change does not override it. The remaining methods are services reached through getInstance():
 * version lookup, account checks, lazily created social helpers, a connectivity check and a
 * version-based cache-clear check. onCreate does not set the instance when the process is the
 * agent's dedicated one, because it returns early there.
 */
package ru.rentenix.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.evriza.capptain.CapptainConfiguration;
import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.CapptainAgentUtils;
import com.evriza.capptain.android.sdk.reach.CapptainReachAgent;

import java.io.IOException;
import java.util.Locale;

import ru.rentenix.R;
import ru.rentenix.capptain.CustomNotifier;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.model.Taxistation;
import ru.rentenix.screen.BaseScreen;
import ru.rentenix.server.Api;
import ru.rentenix.social.FacebookHelper;
import ru.rentenix.social.TwitterHelper;
import ru.rentenix.social.VkontakteHelper;
import ru.rentenix.storage.Preferences;

/**
 * The top-level application class in this package
 */
public class RentenixApplication extends Application {

    /**
     * Null until initInstance runs from onCreate or onConfigurationChanged.
     */
    protected static RentenixApplication instance;

    public static RentenixApplication getInstance() {
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initInstance();

        // If the system switches to "en" while the saved language is "ru", newConfig is forced
        // back to "ru".
        String current = Locale.getDefault().getLanguage();
        String my = Preferences.getInstance().getCurrentLanguage();

        changeLocale(current, my, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started before the dedicated-process check, so crash reporting runs in every process of
        // the app.
        Crashlytics.start(this);

        // Preventing capptain to start in Capptain's dedicated process
        if (CapptainAgentUtils.isInDedicatedCapptainProcess(this)) {
            // Returning here skips the instance, the locale, the agent and the tracker setup in
            // that process.
            return;
        }

        initInstance();

        // Disable KeepAlive pooling for pre froyo devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        Locale current = Locale.getDefault();
        String my = Preferences.getInstance().getCurrentLanguage();

        // The base context's live configuration is passed in and changed in place by changeLocale.
        changeLocale(current.getLanguage(), my, getBaseContext().getResources().getConfiguration());

        // Only in developer mode is the agent given an app id from code here.
        if (Api.getInstance().isDeveloperMode()) {
            // Configure the Capptain agent for developers
            CapptainConfiguration capptainConfiguration = new CapptainConfiguration();
            capptainConfiguration.setAppId("YOUR_CAPPTAIN_APP_ID");
            CapptainAgent capptainAgent = CapptainAgent.getInstance(this);
            capptainAgent.configure(capptainConfiguration);
        }

        // Create a capptain reach agent for our custom notifier
        CapptainReachAgent reachAgent = CapptainReachAgent.getInstance(this);

        // Register the custom notification handler
        reachAgent.registerNotifier(new CustomNotifier(this), "Custom");

        // Set period (at least) in seconds for dispatching pending hits.
        GAServiceManager.getInstance().setDispatchPeriod(30);

        // Retrieve tracker instance, pass property id as argument.
        sGoogleTracker = GoogleAnalytics.getInstance(this).getTracker("YOUR_GA_TRACKING_ID");
    }

    private void initInstance() {
        instance = this;
    }

    /**
     * Set at the end of onCreate, so it stays null in the dedicated process and trackTaxistation
     * does nothing there.
     */
    private static Tracker sGoogleTracker;

    public static void trackTaxistation(Taxistation taxistation) {
        if (sGoogleTracker != null) {
            // Event label: taxistation id and title, plus current region id and title if known
            RentenixRegion r = Api.getInstance().getCurrentRegion();
            // For station 7 "Alpha" in region 2 "North", the label is "7 Alpha 2 North"; without a
            // current region it is "7 Alpha".
            StringBuilder sb = new StringBuilder().append(taxistation.getId()).append(" ").append(taxistation.getTitle());

            if (r != null) {
                sb.append(" ").append(r.getId()).append(" ").append(r.getFields().getTitle());
            }

            sGoogleTracker.sendEvent("Taxistation", "taxistation_addressbook_call",
                    sb.toString(), 0L);
        }
    }

    private void changeLocale(String current, String my, Configuration configuration) {
        // Locale(my) carries only a language and no country. Locale.setDefault changes the
        // JVM-wide default, so later comparisons see the saved language and skip the update.
        if (!current.equals(my)) {
            Locale mLocale = new Locale(my);
            configuration.locale = mLocale;
            Locale.setDefault(mLocale);
            // Updating the base context's resources makes later string lookups resolve in the
            // chosen language.
            getBaseContext().getResources().updateConfiguration(configuration,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Return version name of application
     * @return application version name
     */
    public String getApplicationVersion() {
        try {
            // The app's own package always exists, so NameNotFoundException is rethrown unchecked
            // rather than handled.
            PackageInfo packageInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Should not come here
            throw new RuntimeException(ex);
        }
    }

    protected final String ACCOUNT_TYPE_GOOGLE = "com.google";
    protected final String[] FEATURES_MAIL = { "service_mail" };

    public void checkGmailAccount(final BaseScreen screen) {
        final AccountManager accountManager = AccountManager.get(screen);
        // The lookup is asynchronous, and with a null handler the callback runs on the main
        // thread. The dialog appears only when no Google account has the mail feature; failures
        // are only logged.
        accountManager.getAccountsByTypeAndFeatures(ACCOUNT_TYPE_GOOGLE, FEATURES_MAIL, new AccountManagerCallback<Account[]>() {
            @Override
            public void run(AccountManagerFuture<Account[]> future) {
                try {
                    Account[] accounts = future.getResult();
                    if (accounts == null || accounts.length == 0) {
                        screen.showDialog(null, screen.getString(R.string.no_gmail_account));
                    }
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Scans every account synchronously and returns the name of the first Google one, or null when
     * there is none.
     */
    public String getGoogleAccount() {
        // Get user's google account
        AccountManager accountManager = AccountManager.get(RentenixApplication.getInstance());
        Account account = null;
        Account[] accounts = accountManager.getAccounts();
        for (Account a : accounts) {
            if (a.type.equals(ACCOUNT_TYPE_GOOGLE)) {
                account = a;
                break;
            }
        }

        return account == null? null: account.name;
    }

    protected FacebookHelper facebookHelper;
    protected TwitterHelper twitterHelper;
    protected VkontakteHelper vkontakteHelper;

    /**
     * Each helper is created on first request and then reused for the life of the process.
     */
    public FacebookHelper getFacebookHelper() {
        if (facebookHelper == null) {
            facebookHelper = new FacebookHelper();
        }

        return facebookHelper;
    }
    
    public TwitterHelper getTwitterHelper() {
        if (twitterHelper == null) {
            twitterHelper = new TwitterHelper();
        }
        
        return twitterHelper;
    }

    public VkontakteHelper getVkontakteHelper() {
        if (vkontakteHelper == null) {
            vkontakteHelper = new VkontakteHelper();
        }

        return vkontakteHelper;
    }

    public boolean isConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // False when there is no active network, as well as when the active one is not connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Check if needs to clear caches
     * @return True if needs to clear caches
     */
    public boolean isClearCache() {
        // Returns true only when the installed versionCode is 15 and differs from the stored code.
        // This method does not store the new code, and a lookup failure is logged and treated as
        // false.
        try {
            PackageInfo pinfo;
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currVersionCode = Preferences.getInstance().getCurrentVersionCode();

            if ((pinfo.versionCode != currVersionCode) && (pinfo.versionCode == 15)) {
                // Updated to version code 15, caches must be cleared
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
}
