/*
 * Gives the app one shared entry point to its backend. Each call builds a Request from a URL
 * template, an API type and method, and runs it on a ServerConnection task. The result comes back
 * to onRequestFinished, which first updates cached state for certain methods and then calls the
 * per-request ResponseListener. Cached state is the passenger, the global and region configs,
 * favourites, recent addresses and the order lists. It is kept in fields and mirrored to
 * ObjectStorage and Preferences. A background thread polls active orders, and other threads can
 * wake it through requestQueue. Two lock objects guard the history and active order lists.
 */
package ru.rentenix.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.evriza.capptain.android.sdk.CapptainAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.RentenixGCMReceiver;
import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.bean.params.GeoSearchParams;
import ru.rentenix.config.Config;
import ru.rentenix.model.Address;
import ru.rentenix.model.CreditCard;
import ru.rentenix.model.DeviceToken;
import ru.rentenix.model.FavouriteAddress;
import ru.rentenix.model.GlobalConfig;
import ru.rentenix.model.RentenixRegion;
import ru.rentenix.model.Order;
import ru.rentenix.model.Passenger;
import ru.rentenix.model.PreorderResponse;
import ru.rentenix.model.RecentAddresses;
import ru.rentenix.model.RegionConfig;
import ru.rentenix.model.Review;
import ru.rentenix.model.Taxistation;
import ru.rentenix.model.VendorNames;
import ru.rentenix.parser.GlobalConfigParser;
import ru.rentenix.parser.OrderParser;
import ru.rentenix.parser.Parser;
import ru.rentenix.parser.RegionConfigParser;
import ru.rentenix.parser.TravelTimeParser;
import ru.rentenix.storage.ObjectStorage;
import ru.rentenix.storage.Preferences;
import ru.rentenix.util.PhoneUtils;
import ru.rentenix.util.Utils;

/**
 * Singleton that receives every ServerConnection result as a RequestListener. It also watches
 * preferences, so that switching servers discards this instance and switching language reloads the
 * global config.
 */
public class Api implements RequestListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = Api.class.getSimpleName();

    public static final boolean PRODUCTION = true;

    /**
     * Created lazily by getInstance. onSharedPreferenceChanged sets it back to null on a server
     * switch, so the next getInstance builds a fresh object bound to the new host.
     */
    private static Api instance;
    private final String HTTP_SCHEME = "https";
    private final String PRODUCTION_HOST = "production.example";
    private final String DEVELOPER_HOST = "development.example";
    private final String TEST_HOST = "test.development.example";
    private static final String HOST_TEMPLATE = "%s://%s/";
    /**
     * Static copy-on-write lists let the polling thread iterate and notify while UI code adds or
     * removes listeners, without a ConcurrentModificationException.
     */
    private final static List<OnOrderUpdateListener> orderUpdateListeners = new CopyOnWriteArrayList<OnOrderUpdateListener>();
    /**
     * Listeners here hear only about full-history refreshes from grabServerAllOrders, not about
     * active-order polling.
     */
    private final static List<OnOrderUpdateListener> orderAllUpdateListeners = new CopyOnWriteArrayList<OnOrderUpdateListener>();
    /**
     * Notified in order of registration by onServerTimeChanged whenever updateTimeDelta recomputes
     * the clock offset.
     */
    private List<OnServerTimeChangedListener> serverTimeChangedListeners = new ArrayList<OnServerTimeChangedListener>();

    /**
     * Both versions are spliced into the URL by getApiURL: passenger calls use
     * PASSENGER_API_VERSION, and every other API type uses this one.
     */
    private String GEO_API_VERSION = "2.0.0";
    private String PASSENGER_API_VERSION = "2.3.0";

    // Это 7 дней
    public static final long UPDATE_VERSION_TEXT_INTERVAL = 7 * (1000 * 60 * 60 * 24);

    /**
     * Cached passenger profile; replaced by TOKEN and PASSENGER_INFO responses and lazily restored
     * from storage by getPassenger.
     */
    protected Passenger passenger;
    protected DeviceToken deviceToken;
    protected long version;
    /**
     * Zero means not yet known; getRegionId then reads the stored region. It is assigned from
     * loadedRegionId only when a region config response arrives.
     */
    protected long regionId;
    protected boolean demo;
    protected String deviceId;
    protected boolean initialized;
    protected Location location;
    /**
     * ORDER_LOCK guards orders and ORDER_ACTIVE_LOCK guards activeOrders; updateOrder takes them
     * in that order, so other code needing both should do the same.
     */
    protected final Object ORDER_LOCK = new Object();
    protected final Object ORDER_ACTIVE_LOCK = new Object();
    protected List<Order> orders = new ArrayList<Order>();
    protected List<Order> activeOrders = new ArrayList<Order>();
    /**
     * Static and parsed once from an asset by getDemoOrder; setCurrentLanguage clears it so the
     * next call loads the file for the new language.
     */
    protected static Order demoOrder;

    private PreorderResponse currentPreorder;
    /**
     * The order draft being composed; static so all callers share it, persisted through
     * objStorage, and dropped when the region changes or the order is submitted via
     * setCurrentOrder.
     */
    protected static Order currentOrder;
    protected String currentLanguage;
    /**
     * Wake-up tokens for UpdateOrdersThread, at most 10 pending. updateOrders puts a token and
     * waits on it until the thread notifies; sheduleUpdate only offers one to shorten the current
     * wait.
     */
    protected BlockingQueue<Object> requestQueue = new ArrayBlockingQueue<Object>(10);
    protected int orderExpireTime = 5;
    private UpdateOrdersThread updateOrdersThread;
    /**
     * Last geocode task, kept so getGeocode can cancel it when a newer lookup starts.
     */
    private AsyncTask<Void, Void, Response> mGeoTask;
    private List<Taxistation> regionTaxistation = new ArrayList<Taxistation>();

    /**
     * Maps each in-flight Request to its callback; onRequestFinished removes the entry, so each
     * callback fires at most once.
     */
    protected Map<Request, ResponseListener> listeners = new HashMap<Request, ResponseListener>();
    private List<FavouriteAddress> favouriteAddresses;
    private GlobalConfig globalConfig;
    private RegionConfig regionConfig;

    /**
     * Region requested by setRegionId; it becomes regionId only after its config arrives
     * successfully.
     */
    private long loadedRegionId;
    private RecentAddresses recentAddresses;
    private String mUserAgent;

    protected Preferences prefs;
    protected ObjectStorage objStorage;

    /**
     * Server clock minus device clock in milliseconds; 0 is treated as not yet computed, and
     * getTimeDelta then falls back to the stored value.
     */
    private long timeDelta;

    /**
     * Private so getInstance is the only way in; registering here means every preference change
     * reaches this instance until it unregisters itself.
     */
    private Api() {
        objStorage = ObjectStorage.getInstance();
        prefs = Preferences.getInstance();
        prefs.registerPreferencesChangeListener(this);
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build one instance.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    /**
     * Chooses the host from the stored server setting; any value other than TEST or PRODUCTION,
     * including unknown ones, maps to the developer host.
     */
    public String getHost() {
        String hostString;
        switch (prefs.getCurrentServer()) {
            case ApiServer.TEST:
                hostString = TEST_HOST;
                break;
            case ApiServer.PRODUCTION:
                hostString = PRODUCTION_HOST;
                break;
            case ApiServer.DEVELOPER:
            default:
                hostString = DEVELOPER_HOST;
                break;
        }
        return String.format(Locale.ENGLISH, HOST_TEMPLATE, HTTP_SCHEME, hostString);
    }

    /**
     * Same selection as getHost, but the bare host name, without scheme or trailing slash.
     */
    public String getRawHost() {
        String hostString;
        switch (prefs.getCurrentServer()) {
            case ApiServer.TEST:
                hostString = TEST_HOST;
                break;
            case ApiServer.PRODUCTION:
                hostString = PRODUCTION_HOST;
                break;
            case ApiServer.DEVELOPER:
            default:
                hostString = DEVELOPER_HOST;
                break;
        }
        return hostString;
    }

    public String getHttpScheme() {
        return HTTP_SCHEME;
    }

    public String getGEOVersion() {
        return GEO_API_VERSION;
    }

    /**
     * Returns a template that still holds two %s placeholders for Request to fill; for a passenger
     * call it is host + "api/%s/2.3.0/%s", and for any other type the geo version is used.
     */
    private String getApiURL(String apiType) {
        return ApiType.PASSENGER.equals(apiType) ?
                getHost() + "api/%s/" + PASSENGER_API_VERSION + "/%s" :
                getHost() + "api/%s/" + GEO_API_VERSION + "/%s";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // change server
        if ("is_test_server".equals(key)) {
            // Server switch: all stored objects and preferences are wiped, but the chosen server
            // is read first and written back after the clear, so the choice survives.
            objStorage.clearAllData();
            int server = prefs.getCurrentServer();
            prefs.clearPreferences();
            // Unregisters before writing the server value, so that write is not delivered back to
            // this instance, which is about to be discarded by nulling the singleton.
            prefs.unregisterPreferencesChangeListener(this);
            prefs.setCurrentServer(server);
            instance = null;
        }
        // Passing false bypasses the update interval, so the config is fetched again in the new
        // language, and the device token is re-sent to the server.
        if ("current_language".equals(key)) {
            loadGlobalConfig(false);
            getInstance().sendDeviceToken(null);
        }
    }

    /**
     * Runs its body only until initialized becomes true; calling it again after a success does
     * nothing, while a failed run is retried in full on the next call.
     */
    public void initialize() throws IOException, JSONException {
        if (!initialized) {
            prefs.migrationFrom_1_8_2_Version();

            // Each analytics report is flagged as sent before it is sent, so it goes out at most
            // once per install even if sending fails; the phone is reported with a leading "+".
            if (prefs.getPassengerPhone() != null && !prefs.isCapptainPhoneSend() && RentenixApplication.getInstance().isConnectionAvailable()) {
                prefs.setCapptainPhoneSend(true);
                Bundle bundle = new Bundle();
                bundle.putString("userid", "+".concat(prefs.getPassengerPhone()));
                CapptainAgent.getInstance(RentenixApplication.getInstance()).sendAppInfo(bundle);
            }

            if (!prefs.isCapptainBuiltinSend() && RentenixApplication.getInstance().isConnectionAvailable()) {
                prefs.setCapptainBuiltinSend(true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("builtin", getInstance().isBuildIn());
                CapptainAgent.getInstance(RentenixApplication.getInstance()).sendAppInfo(bundle);
            }

            currentLanguage = prefs.getCurrentLanguage();
            // These calls only queue asynchronous requests; their results land later in
            // onRequestFinished, so the checks below see stored or bundled configs rather than
            // fresh ones.
            loadGlobalConfig(true);
            setRegionId(prefs.getRegionId(), null);
            updatePassengerInfo(null);
            grabRecentAddresses(null);
            grabFavourites();

            prefs.setAppIsRunned(true);
            // When isClearCache reports the one-time condition, cached order lists are not
            // restored and the last update time is reset to 0 instead.
            if (!isClearCache()) {
                orders = objStorage.loadOrders();
                activeOrders = objStorage.loadActiveOrders();
            } else {
                prefs.setLastUpdateTime(0L);
            }
            // Both getters fall back to storage and then to bundled raw resources. Initialization
            // fails only if both of those yield nothing, and the polling thread starts only on
            // success.
            if (getGlobalConfig() != null && getRegionConfig() != null) {
                initialized = true;
                startUpdateActiveOrders();
            } else {
                initialized = false;
            }
        }
    }

    /**
     * A new thread is created only when none exists or the old one has been flagged to stop; a
     * stopped thread may still be inside its current poll wait.
     */
    public void startUpdateActiveOrders() {
        if (updateOrdersThread == null || !updateOrdersThread.isStart()) {
            updateOrdersThread = new UpdateOrdersThread();
            updateOrdersThread.setStart(true);
            updateOrdersThread.start();
        }
    }

    /**
     * Only lowers the flag; the thread leaves its loop after its current wait, which can last up
     * to 120 seconds.
     */
    public void stopUpdateActiveOrders() {
        if (updateOrdersThread != null) {
            updateOrdersThread.setStart(false);
            updateOrdersThread = null;
        }
    }

    /**
     * Sizes one buffer by available() and fills it with a single channel read, then decodes it
     * with the platform default charset. It returns null when an IOException occurs.
     */
    private String loadConfigFromResource(InputStream is) {
        String json = null;
        ReadableByteChannel readableByteChannel = null;
        ByteBuffer configBuffer = null;

        readableByteChannel = Channels.newChannel(is);
        try {
            int size = is.available();
            configBuffer = ByteBuffer.allocate(size);
            readableByteChannel.read(configBuffer);
            configBuffer.position(0);
            json = new String(configBuffer.array());
            configBuffer.clear();
            is.close();
            readableByteChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * With checkLastTime false the stored timestamp is zeroed, so the elapsed time always exceeds
     * the interval and the request is sent. The timestamp is set only on success, so a failure is
     * retried on the next call; the config itself is stored in onRequestFinished.
     */
    public void loadGlobalConfig(boolean checkLastTime) {
        if (!checkLastTime) Preferences.getInstance().setLastTimeUpdateGlobalConfig(0l);

        long lastTimeUpdateGlobalConfig = Preferences.getInstance().getLastTimeUpdateGlobalConfig();
        long curLastTime = System.currentTimeMillis() - lastTimeUpdateGlobalConfig;
        if (curLastTime > Config.DELTA_TIME_BETWEEN_UPDATE_GLOBAL_CONFIG) {
            Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER, ApiMethod.GLOBAL_CONFIG, true, (Object) null);
            setResponseListener(request, new ResponseListener() {
                @Override
                public void onResponseSuccess(Response response) {
                    Preferences.getInstance().setLastTimeUpdateGlobalConfig(System.currentTimeMillis());
                }

                @Override
                public void onResponseError(Response response) {
                }
            });
            executeRequest(request);
        }
    }

    /**
     * Call through setRegionId instead: onRequestFinished adopts loadedRegionId, not this
     * argument, so a direct call would file the config under whichever region was last requested
     * there.
     */
    public void loadRegionConfig(long regionId, ResponseListener listener) {
        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER, ApiMethod.REGION_CONFIG, true, String.valueOf(regionId));
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Blocking fetch with 5 s connect and 10 s read timeouts; lines are joined without separators,
     * and connection failures or HTTP error statuses surface as IOException from getInputStream.
     */
    protected String getStringFromUrl(String urlStr) throws IOException {
        BufferedReader in = null;
        StringBuilder sb = new StringBuilder();
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", getUserAgent());
        connection.setRequestProperty("Accept-language", prefs.getAcceptLanguage());
        connection.setConnectTimeout(5000 /* milliseconds */);
        connection.setReadTimeout(10000 /* milliseconds */);

        try {
            InputStream inputStream = connection.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream));
            String currentLine = null;
            try {
                while ((currentLine = in.readLine()) != null) {
                    sb.append(currentLine);
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return sb.toString();
    }

    /**
     * ANDROID_ID is read once and cached for the lifetime of this instance.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(RentenixApplication.getInstance()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Prefers vendor paths and file names from the global config; without them it uses the bundled
     * path array with a default VendorNames.
     */
    protected String getDeviceVendor() {
        String vendor = null;
        String[] paths;
        VendorNames vendorNames;

        if (getGlobalConfig() != null && getGlobalConfig().getVendorPaths() != null) {
            paths = getGlobalConfig().getVendorPaths();
            vendorNames = getGlobalConfig().getVendorNames();
        } else {
            paths = RentenixApplication.getInstance().getResources().getStringArray(R.array.build_in_paths);
            vendorNames = new VendorNames();
        }

        // For each directory, the first vendor name is checked before the second and the first hit
        // stops the search. With no hit the label is "vendor " plus Build.MANUFACTURER.
        if (paths != null && vendorNames != null) {

            int parthSize = paths.length;
            for (int i = 0; i < parthSize; i++) {
                File path = new File(paths[i]);
                if (path.isDirectory()) {
                    boolean founded;
                    if (vendorNames.getFlyFileName() != null) {
                        founded = isFoundRentenixApk(path, vendorNames.getFlyFileName());
                        if (founded) {
                            vendor = "vendor fly";
                            break;
                        }
                    }
                    if (vendorNames.getSamsungFileName() != null) {
                        founded = isFoundRentenixApk(path, vendorNames.getSamsungFileName());
                        if (founded) {
                            vendor = "vendor samsung";
                            break;
                        }
                    }
                }
            }
        }

        if (vendor == null) {
            vendor = "vendor " + Build.MANUFACTURER;
        }

        return vendor;
    }

    protected String getDeviceModel() {
        return "model " + Build.MODEL;
    }

    public int getVersionSDK() {
        return Build.VERSION.SDK_INT;
    }

    protected String getBuiltIn() {
        return isBuildIn() ? "; built-in" : "";
    }

    /**
     * Bit 1 of applicationInfo.flags is ApplicationInfo.FLAG_SYSTEM, set for apps installed in the
     * system image. Otherwise the vendor directories are searched for a file whose name contains
     * "rentenix".
     */
    protected boolean isBuildIn() {
        boolean isBuildIn = false;
        // 1 check for flag system
        try {
            // When the package lookup fails, the flag stays false and the directory search below
            // still runs.
            PackageInfo packageInfo = RentenixApplication.getInstance().getPackageManager().getPackageInfo(RentenixApplication.getInstance().getPackageName(), 0);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                isBuildIn = true;
            } else {
                isBuildIn = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!isBuildIn) {
            // 2 check prefer app
            String[] paths;
            if (getGlobalConfig() != null && getGlobalConfig().getVendorPaths() != null) {
                paths = getGlobalConfig().getVendorPaths();
            } else {
                paths = RentenixApplication.getInstance().getResources().getStringArray(R.array.build_in_paths);
            }
            if (paths != null) {
                int parthSize = paths.length;
                for (int i = 0; i < parthSize; i++) {
                    File p = new File(paths[i]);
                    if (p.isDirectory()) {
                        isBuildIn = isFoundRentenixApk(p, "rentenix");
                        if (isBuildIn) {
                            break;
                        }
                    }
                }
            }
        }
        return isBuildIn;
    }

    /**
     * Depth-first search that stops at the first file whose lowercased name contains vendorName.
     * Because only the file name is lowercased, vendorName must already be lowercase to match. An
     * unlistable directory counts as not found.
     */
    private boolean isFoundRentenixApk(File path, String vendorName) {
        boolean isFound = false;
        File[] files;
        if (path.isDirectory()) {
            files = path.listFiles();
        } else {
            return false;
        }
        if (files == null) {
            return false;
        }
        int filesSize = files.length;
        for (int i = 0; i < filesSize; i++) {
            File fileInDir = files[i];
            if (fileInDir.isDirectory()) {
                isFound = isFoundRentenixApk(fileInDir, vendorName);
                if (isFound) {
                    break;
                }
            } else {
                if (fileInDir.getName().toLowerCase().contains(vendorName)) {
                    isFound = true;
                    break;
                }
            }
        }
        return isFound;
    }

    /**
     * Yields an empty string when reading the preference throws; the polling thread treats a
     * non-empty token as push being available and polls less often.
     */
    protected String getPushToken() {
        String registrationId = "";
        try {
            registrationId = prefs.getRegistrationId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return registrationId;
    }

    /**
     * Do work before request to server.
     */
    @Override
    public synchronized void onRequestStarted(Request request) {
    }

    /**
     * Do work after response from server.
     */
    @Override
    public synchronized void onRequestFinished(Request request,
            Response response) {
        // Runs on whichever thread ServerConnection reports from; synchronized on this instance,
        // so responses are applied one at a time.
        Log.d(TAG, "Response: " + response);
        // Cached state changes only for HTTP 200 with a successful parse. It is updated before the
        // listener below runs, so a success callback already sees the new cache.
        if (response != null
                && response.getStatusCode() == HttpURLConnection.HTTP_OK
                && response.isParsedSuccess()) {
            // Confirmation login: stores the api token that isRegistered checks, mirrors name and
            // email into preferences, and tags the crash-reporting library with token and email.
            if (ApiMethod.TOKEN.equals(request.getApiMethod())) {
                passenger = (Passenger) response.getData();
                if (passenger != null) {
                    objStorage.savePassenger(passenger);
                    prefs.setApiToken(passenger.getApiToken());
                    prefs.setPassengerFirstname(passenger.getFirstname());
                    prefs.setPassengerLastname(passenger.getLastname());
                    prefs.setPassengerEmail(passenger.getEmail());
                    Crashlytics.setUserName(passenger.getApiToken());
                    Crashlytics.setUserEmail(passenger.getEmail());
                }
            } else if (ApiMethod.DEVICE_TOKEN.equals(request.getApiMethod())) {
                deviceToken = (DeviceToken) response.getData();
            } else if (ApiMethod.PASSENGER_INFO.equals(request.getApiMethod())) {
                passenger = (Passenger) response.getData();
                if (passenger != null) {
                    objStorage.savePassenger(passenger);
                    prefs.setPassengerFirstname(passenger.getFirstname());
                    prefs.setPassengerLastname(passenger.getLastname());
                    prefs.setPassengerEmail(passenger.getEmail());
                }
            } else if (ApiMethod.FAVOURITE_ADDRESS.equals(request.getApiMethod())) {
                // Only a GET of the whole collection replaces the cache; adds, edits and deletes
                // leave it stale until the next full fetch.
                if (response.getHttpMethodName().equals("GET") && request.needCollection()) {
                    @SuppressWarnings("unchecked")
                    List<FavouriteAddress> favourites = (List<FavouriteAddress>) response.getData();
                    objStorage.saveFavouriteAddresses(favourites, true);
                    favouriteAddresses = favourites;
                }
            } else if (ApiMethod.GLOBAL_CONFIG.equals(request.getApiMethod())) {
                // handle global config
                GlobalConfig config = (GlobalConfig) response.getData();
                // Recomputes the clock offset from the new config before saving it, then requests
                // the stored region's config again, since the region list may have changed.
                globalConfig = config;
                updateTimeDelta();
                objStorage.saveGlobalConfig(config);
                setRegionId(prefs.getRegionId(), null);
            } else if (ApiMethod.REGION_CONFIG.equals(request.getApiMethod())) {
                // A null config leaves region, time zone and draft untouched, although the
                // listener below still gets onResponseSuccess.
                RegionConfig config = (RegionConfig) response.getData();
                if (config != null) {
                    regionId = loadedRegionId;

                    RentenixRegion region = getGlobalConfig().getRegionById(regionId);
                    // The default time zone becomes the region's zone when the region is in the
                    // global config; otherwise the current default stays.
                    TimeZone.setDefault(region != null ? region.getFields().getTimeZone() : TimeZone.getDefault());
                    regionConfig = config;
                    long prevRegionId = Preferences.getInstance().getRegionId();
                    // Same region as stored: the config is persisted. New region: the draft order
                    // is dropped and the config stays in memory only. For stored 5 and loaded 7,
                    // the draft is cleared and the stored region then becomes 7.
                    if (prevRegionId == regionId) {
                        objStorage.saveRegionConfig(config);
                    } else {
                        currentOrder = null;
                        objStorage.clearCurrentOrder();
                    }
                    if (region != null) {
                        Preferences.getInstance().setRegionId(region.getId());
                    }
                }
            } else if (ApiMethod.PREORDER.equals(request.getApiMethod())) {
                // Kept for getPreorder(); each successful preorder response replaces the previous
                // one.
                currentPreorder = (PreorderResponse) response.getData();
            } else if (response.getApiMethod().equals(ApiMethod.RECENT_ADDRESSES)) {
                setRecentAddresses((RecentAddresses) response.getData());
            }
        }
        // The entry is removed whether or not the call succeeded. A missing or null response goes
        // to onResponseError with that null.
        ResponseListener listener = listeners.remove(request);
        if (listener != null) {
            if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK && response.isParsedSuccess()) {
                listener.onResponseSuccess(response);
            } else {
                listener.onResponseError(response);
            }
        }
    }

    /**
     * Prepare request to server.
     */
    public Request prepareRequest(Class<? extends HttpRequestBase> httpMethod,
            String body, String apiType, String apiMethod,
            boolean collection, Object... params) {
        // Only fills the URL template; nothing is sent until executeRequest or request(Request) is
        // called.
        return new Request(httpMethod, getApiURL(apiType), body, apiType, apiMethod,
                collection, params);
    }

    /**
     * Add a listener to the request.
     * @param request request object
     * @param listener response listener
     */
    public void setResponseListener(Request request, ResponseListener listener) {
        // A null listener is allowed: onRequestFinished then finds null and skips the callbacks,
        // though cached state is still updated.
        synchronized (listeners) {
            listeners.put(request, listener);
        }
    }

    /**
     * Detaches one pending request, the first one found whose callback is this exact instance;
     * other requests sharing the listener keep it, and their responses still update the cache.
     */
    public void removeResponseListener(ResponseListener listener) {
        synchronized (listeners) {
            // Если этот листенер еще не удален
            if (listeners.containsValue(listener)) {
                Request removedRequest = null;
                Set<Map.Entry<Request, ResponseListener>> entries = listeners.entrySet();
                for (Map.Entry<Request, ResponseListener> entry : entries) {
                    if (entry.getValue() == listener) {
                        // Получили реквест
                        removedRequest = entry.getKey();
                        break;
                    }
                }
                if (removedRequest != null) {
                    listeners.remove(removedRequest);
                }
            }
        }
    }

    /**
     * Check if login is enabled.
     * @return true when user is registered.
     */
    public boolean isRegistered() {
        // True once a login response has stored a non-empty api token; most passenger-specific
        // calls in this class silently do nothing until then.
        String apiToken = Preferences.getInstance().getApiToken();
        return !TextUtils.isEmpty(apiToken);
    }

    public boolean isDeveloperMode() {
        return false;
    }

    /**
     * Check that api initialized or not.
     * @return true if initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Check for new version.
     * @return True if there is new version.
     */
    public boolean checkNewVersion() {
        // Returns true when the server advertises a newer version. The first position where the
        // parts differ decides. With no differing part, the app counts as older only if
        // the server version has more parts. App 2.3 against server 2.3.1 gives true; 2.3.1
        // against 2.3 gives false. Without a global config the server version is empty and the
        // result is false.
        boolean newVersion = true;

        String applicationVersionString = RentenixApplication.getInstance().getApplicationVersion();
        int[] applicationVersion = getVersionToInt(applicationVersionString);

        String version = "";
        int[] serverVersion = {};
        if (getGlobalConfig() != null) {
            version = getGlobalConfig().getRenteNixVersion().getVersion();
            serverVersion = getVersionToInt(version);
        }

        boolean oldVersion = false;
        // Сравнивам версии
        for (int i = 0; i < applicationVersion.length && i < serverVersion.length; i++) {
            if (applicationVersion[i] < serverVersion[i]) {
                oldVersion = true;
                break;
            }
            if (applicationVersion[i] > serverVersion[i]) {
                return false;
            }
        }
        if (!oldVersion) {
            // Если не выявили старую версию, значит она или всегда не старее или равная
            // Если старая версия точно не определена
            if (applicationVersion.length < serverVersion.length) {
                oldVersion = true;
            } else {
                oldVersion = false;
            }
            newVersion = oldVersion;
        }

        return newVersion;
    }

    // Эта функция парсит версию приложения
    private int[] getVersionToInt(String version) {
        // Создаем версию
        int[] result = {};
        // Splits on dots and turns non-numeric parts into 0, so "2.3.1b" gives [2, 3, 0] and
        // "2.10" gives [2, 10]; null gives an empty array.
        if (version != null) {
            String subVersions[] = version.split("\\.");
            if (subVersions != null && subVersions.length != 0) {
                result = new int[subVersions.length];
                // Перебираем все номера версий
                for (int i = 0; i < subVersions.length; i++) {
                    String subVersion = subVersions[i];
                    int intSubVersion = 0;

                    try {
                        intSubVersion = Integer.parseInt(subVersion);
                    } catch (Exception e) {
                    }
                    result[i] = intSubVersion;
                }
            }
        }
        return result;
    }

    // Здесь проверяем нужно ли показывать текст онлайн согласно время которое указано в GlobalConfig
    public boolean isShowVersionText() {
        boolean isShown = false;
        String version = RentenixApplication.getInstance().getApplicationVersion();
        // Removes the dots and pads to four digits, so "2.3" becomes 2300 and "2.3.1" becomes
        // 2310, then compares that number with the config's Android version. Returning true also
        // records the time, so it is true at most once per 7 days: call it only when the text will
        // actually be shown.
        version = version.replace(".", "");
        version += (version.length() == 2) ? "00" : (version.length() == 3) ? "0" : "";
        // Получаем время запроса для отображения текста
        long lastUpdateTextShown = prefs.getLastUpdateTextShown();
        // Проверяем жизнеспособность текста
        if (getGlobalConfig().getAndroidVersion() > Long.parseLong(version)
                && UPDATE_VERSION_TEXT_INTERVAL < (System.currentTimeMillis() - lastUpdateTextShown)) {
            // Сдвигамем время последнего отображения текста
            prefs.setLastUpdateTextShown(System.currentTimeMillis());
            isShown = true;
        }
        return isShown;
    }

    /**
     * Register new passenger on server.
     * @param passenger passenger object
     * @param listener response listener object
     */
    public void register(Passenger passenger, ResponseListener listener) {
        // A null passenger sends nothing and never calls the listener.
        if (passenger != null) {
            Request request = prepareRequest(HttpPost.class,
                    passenger.encode(), ApiType.PASSENGER, ApiMethod.CREATE, false);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Sends only first name, last name and email with an empty ApiMethod; the cached passenger is
     * not updated from this response.
     */
    public void editPassenger(Passenger passenger, ResponseListener listener) {
        if (passenger != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("first_name", passenger.getFirstname());
                json.put("last_name", passenger.getLastname());
                json.put("email", passenger.getEmail());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Request request = prepareRequest(HttpPut.class,
                    json.toString(), ApiType.PASSENGER, "", false);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Send confirmation code to the server.
     * @param mobile phone number
     * @param code sms code
     * @param listener response listener object
     */
    public void confirm(String mobile, String code, ResponseListener listener) {
        // Form-encoded body with both values URL-encoded; on success the TOKEN branch of
        // onRequestFinished stores the passenger and api token.
        StringBuilder sb = new StringBuilder();
        sb.append("mobile=").append(Utils.encode(mobile));
        sb.append("&").append("code=");
        sb.append(Utils.encode(code));
        Request request = prepareRequest(HttpPost.class, sb.toString(),
                ApiType.PASSENGER, ApiMethod.TOKEN, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Send device push token to the server.
     * @param listener response listener object
     */
    public void sendDeviceToken(ResponseListener listener) {
        // If building the JSON fails, the request still goes out with a null body; a successful
        // reply is cached in deviceToken.
        String body = null;
        JSONObject object = new JSONObject();
        try {
            object.put("device_token", getPushToken());
            body = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = prepareRequest(HttpPost.class, body,
                ApiType.PASSENGER, ApiMethod.DEVICE_TOKEN, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Send passenger review to server
     * @param review review object
     * @param listener Response listener
     */
    public void sendReview(Review review, ResponseListener listener) {
        // The review must be non-null; its rating, content and order id make up the whole body.
        JSONObject object = new JSONObject();
        try {
            object.put("rating", review.getRating());
            object.put("content", review.getContent());
            object.put("order", review.getOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = object.toString();
        Request request = prepareRequest(HttpPost.class, body,
                ApiType.PASSENGER, ApiMethod.REVIEW, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Send device datas to server.
     * @param location geo coordinates
     * @param isEarlierRunned true if application earlier runned and false when
     *            first run.
     * @param listener response listener object
     */
    public void sendPhoneData(Location location, boolean isEarlierRunned,
            String id, ResponseListener listener) {
        // Builds the query string that fills PUSH's placeholder. With no id it sends the optional
        // coordinates plus a status; with an id it sends only "id=..." and ignores location and
        // the flag.
        StringBuilder params = new StringBuilder();
        if (TextUtils.isEmpty(id)) {
            if (location != null) {
                params.append("lat=").append(location.getLatitude());
                params.append("&").append("lon=");
                params.append(location.getLongitude());
            }
            // Earlier run plus registered gives "30", earlier run alone "20", first run "10"; for
            // a null location, an earlier run and no login, the query is "status=20".
            String status;
            if (isEarlierRunned && isRegistered()) {
                status = "30";
            } else if (isEarlierRunned) {
                status = "20";
            } else {
                status = "10";
            }
            params.append(params.length() > 0 ? "&" : "");
            params.append("status=").append(status);
        } else {
            params.append(params.length() > 0 ? "&" : "");
            params.append("id=").append(id);
        }

        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                ApiMethod.PUSH, false, params.toString());
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Get passenger information from server.
     */
    public void updatePassengerInfo(ResponseListener listener) {
        // Uses the stored phone, cleaned and URL-encoded, as the lookup key; the reply is cached
        // by the PASSENGER_INFO branch.
        if (isRegistered()) {
            String phone = PhoneUtils.cleanPhone(Preferences.getInstance().getPassengerPhone());
            String param = "mobile=" + Utils.encode(phone);
            Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                    ApiMethod.PASSENGER_INFO, false, param);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * No listener is registered: this exists only to refresh the favourites cache through
     * onRequestFinished.
     */
    public void grabFavourites() {
        if (isRegistered()) {
            Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                    ApiMethod.FAVOURITE_ADDRESS, true);
            executeRequest(request);
        }
    }

    /**
     * Get passenger favorite addresses.
     * @param listener response listener object
     */
    public void getFavourites(ResponseListener listener) {
        // Same request as grabFavourites with a callback; requestFavourites does the same without
        // the registration check.
        if (isRegistered()) {
            Request request = prepareRequest(HttpGet.class, null,
                    ApiType.PASSENGER, ApiMethod.FAVOURITE_ADDRESS, true);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Delete selected favorite address.
     * @param address favourite address object
     * @param listener response listener object
     */
    public void deleteFavourite(FavouriteAddress address,
            ResponseListener listener) {
        // Removes the address on the server only; the local favourites cache is not changed.
        if (address != null) {
            Request request = prepareRequest(HttpDelete.class, null, ApiType.PASSENGER,
                    ApiMethod.FAVOURITE_ADDRESS, false, address.getFavouriteId());
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Edit selected favorite address.
     * @param address selected address
     * @param listener response listener object
     */
    public void editFavourite(FavouriteAddress address,
            ResponseListener listener) {
        if (address != null) {
            Request request = prepareRequest(HttpPut.class,
                    address.encode(), ApiType.PASSENGER, ApiMethod.FAVOURITE_ADDRESS, false, address.getFavouriteId());
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Add new favorite address.
     * @param address new favorite address
     * @param listener response listener
     */
    public void addFavourite(FavouriteAddress address, ResponseListener listener) {
        if (address != null) {
            String body;
            // A non-zero id sends encodeId, which refers to an existing address; zero sends the
            // full encoded address.
            if (address.getId() != 0) {
                body = address.encodeId();
            } else {
                body = address.encode();
            }
            Request request = prepareRequest(HttpPost.class,
                    body, ApiType.PASSENGER, ApiMethod.FAVOURITE_ADDRESS, false);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Get passengers favorite addresses.
     * @param listener response listener object
     */
    public void requestFavourites(ResponseListener listener) {
        Request request = prepareRequest(HttpGet.class, null,
                ApiType.PASSENGER, ApiMethod.FAVOURITE_ADDRESS, true);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    public void sendPromocode(String promocode, ResponseListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", promocode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = object.toString();
        Request request = prepareRequest(HttpPost.class, body,
                ApiType.PASSENGER, ApiMethod.PROMOCODE, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Fetches the whole bonus record collection; nothing here caches the result.
     */
    public void getBonusesRecords(ResponseListener listener) {
        Request request = prepareRequest(HttpGet.class, null,
                ApiType.PASSENGER, ApiMethod.BONUSES_RECORD, true);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Send order to server.
     * @param order passenger order
     * @param listener response listener
     */
    public void sendOrder(Order order, ResponseListener listener) {
        // Check order type
        boolean urgent = (order.getUrgent() && getInstance().getRegionConfig().canUrgent());
        // The outgoing urgent flag is true only if the order asks for it and the region config
        // allows it, so the region config must be available.
        order.setDeviceSms(prefs.isSmsNotifications());
        order.setDemo(order.isDemo());

        // Check for for developer mode, it's need for developers test server
        if (isDeveloperMode()) {
            order.setFrom_comment("*demo");
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Each waypoint address object is itself registered as a Gson adapter for its class, so
        // Address must implement a Gson adapter interface. A later registration for the same class
        // takes precedence.
        if (order.getWaypoint_addresses() != null && !order.getWaypoint_addresses().isEmpty()) {
            for (Address address : order.getWaypoint_addresses()) {
                if (address instanceof FavouriteAddress) {
                    gsonBuilder.registerTypeAdapter(FavouriteAddress.class, address);
                } else {
                    gsonBuilder.registerTypeAdapter(Address.class, address);
                }
            }
        }
        // Only fields marked @Expose are serialized; "when" is then replaced by the formatted date
        // string and "urgent" by the value computed above.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        JsonObject je = (JsonObject) gson.toJsonTree(order);
        je.remove("when");
        je.addProperty("when", Utils.formatDateTime(order.getWhen()));
        je.remove("urgent");
        je.addProperty("urgent", urgent);
        String body = je.toString();

        Request request = prepareRequest(HttpPost.class, body,
                ApiType.PASSENGER, ApiMethod.ORDER, false);
        setResponseListener(request, listener);
        executeRequest(request);
        // The recent-address refresh is queued right away, beside the order request rather than
        // after its reply, so it may not yet include this order.
        grabRecentAddresses(null);
    }

    /**
     * Hide last orders history for passenger
     * @param listener
     */
    public void removeOrders(ResponseListener listener) {
        // Lists every cached history order, newest index first: ids 1, 2, 3 give
        // "order=3&order=2&order=1", and "&hidden=True" is appended.
        String hiddenOrders = "";
        synchronized (ORDER_LOCK) {
            long orderId;
            int size = orders.size();
            for (int i = size - 1; i >= 0; i--) {
                orderId = orders.get(i).getId();
                hiddenOrders += hiddenOrders.length() > 0 ? "&" : "";
                hiddenOrders += String.format("order=%d", orderId);
            }
        }

        String body = hiddenOrders + "&hidden=True";
        Request request = prepareRequest(HttpPut.class, body,
                ApiType.PASSENGER, ApiMethod.ORDER, true);
        setResponseListener(request, listener);
        // Calls execute() directly instead of executeRequest, so on Honeycomb and later this runs
        // on AsyncTask's serial executor.
        new ServerConnection(request, this).execute();
    }

    /**
     * Hide selected order.
     * @param orderId order id
     * @param listener response listener object
     */
    public void setOrderHidden(long orderId, ResponseListener listener) {
        // The hidden flag goes to a single order; the local lists are not changed here.
        String body = "hidden=True";
        Request request = prepareRequest(HttpPut.class, body,
                ApiType.PASSENGER, ApiMethod.ORDER, false, orderId);
        setResponseListener(request, listener);
        new ServerConnection(request, this).execute();
    }

    /**
     * Send cancel order request to server.
     * @param orderId order id
     * @param listener response listener object
     */
    public void cancelOrder(long orderId, String reason, String reason_ex, ResponseListener listener) {
        setOrderStatus(orderId, Order.Status.CanceledByUser, reason, reason_ex, listener);
    }

    /**
     * Send order status change request to server.
     * @param orderId order id
     * @param status order status
     * @param listener response listener object
     */
    public void setOrderStatus(long orderId, Order.Status status, String reason, String reason_ex, ResponseListener listener) {
        // The status is sent by its enum constant name.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("current_status", status.name());

        // The comment is "reason|||reason_ex" when both are present, "|||reason_ex" with only the
        // second, just the reason with only the first, and is omitted when both are null.
        if (reason != null || reason_ex != null) {
            StringBuilder comment = new StringBuilder();
            if (reason != null) {
                comment.append(reason);
            }
            if (reason_ex != null) {
                comment.append("|||");
                comment.append(reason_ex);
            }
            jsonObject.addProperty("comment", comment.toString());
        }
        String body = jsonObject.toString();
        Request request = prepareRequest(HttpPut.class, body,
                ApiType.PASSENGER, ApiMethod.ORDER, false, orderId);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Get address suggestions.
     * @param address address
     * @param listener response listener object
     */
    public void getSuggests(String address, long regionId,
            ResponseListener listener) {
        // Query text and region are placed into the SUGGEST payload template as given.
        Request request = prepareRequest(HttpGet.class, null,
                ApiType.GEO, ApiMethod.SUGGEST, true, address, String.valueOf(regionId));
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Delete all orders history from server database.
     * @param listener response listener object
     */
    public void deleteOrdersHistory(ResponseListener listener) {
        // A collection DELETE on the order resource; cached order lists are left as they are.
        Request request = prepareRequest(HttpDelete.class, null,
                ApiType.PASSENGER, ApiMethod.ORDER, true);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Delete selected order from server database.
     * @param order order object
     * @param listener response listener object
     */
    public void deleteOrderFromHistory(Order order, ResponseListener listener) {
        if (order != null) {
            Request request = prepareRequest(HttpDelete.class, null,
                    ApiType.PASSENGER, ApiMethod.ORDER, false, order.getId());
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Get address geocode.
     * @param lat latitude
     * @param lon longtitude
     * @param listener response listener object
     */
    public synchronized void getGeocode(double lat, double lon, ResponseListener listener) {
        // Synchronized so concurrent callers cancel and replace mGeoTask one at a time; only the
        // newest lookup keeps a live task.
        if (mGeoTask != null) {
            mGeoTask.cancel(true);
            mGeoTask = null;
        }
        // Fills the GEOCODE payload with the current regionId (0 if no region config has arrived
        // yet), the coordinates, accuracy 100, one result and best_address set to 1.
        Request request = prepareRequest(HttpGet.class, null,
                ApiType.GEO, ApiMethod.GEOCODE, true, regionId, lat, lon, 100, 1, 1);
        setResponseListener(request, listener);
        mGeoTask = executeRequest(request);
    }

    /**
     * Get geocode by exact address
     * @param params geo params
     * @param listener response listener
     */
    public void getGeocodeByAddress(GeoSearchParams params, ResponseListener listener) {
        // Uses a plain Gson without the @Expose filter, so every serializable field of the params
        // object goes into the POST body.
        Gson gson = new GsonBuilder().create();
        String requestBody = gson.toJson(params);
        Request request = prepareRequest(HttpPost.class, requestBody,
                ApiType.GEO, ApiMethod.GEOCODE_BY_ADDRESS, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Get feedback messages.
     * @param listener response listener
     */
    public void getFeedbackMessages(ResponseListener listener) {
        // Filled into FEEDBACK's placeholder, giving "feedback/?reverse".
        String params = "reverse";
        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                ApiMethod.FEEDBACK, true, "?" + params);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Send feedback message to the server
     * @param message feedback message
     * @param listener response listener
     */
    public void sendFeedback(String message, ResponseListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("content", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = object.toString();

        Request request = prepareRequest(HttpPost.class, body,
                ApiType.PASSENGER, ApiMethod.FEEDBACK, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Loads from storage only while the field is null; a favourites GET response replaces the
     * field later.
     */
    private List<FavouriteAddress> loadFavoriteAddresses() {
        if (favouriteAddresses == null) {
            favouriteAddresses = objStorage.loadFavouriteAddresses();
        }
        return favouriteAddresses;
    }

    /**
     * Find favourite address for given address.
     * @param address address object
     * @return favourite address or null when not found.
     */
    public FavouriteAddress getFavouriteAddress(Address address, boolean useFind) {
        FavouriteAddress favouriteAddress = null;
        // An existing favourite is returned as it is unless useFind is set. Otherwise the first
        // cached favourite equal to the address is resolved again by id, returning the first
        // cached entry with that id.
        if (address instanceof FavouriteAddress && !useFind) {
            favouriteAddress = (FavouriteAddress) address;
        } else if (address != null && loadFavoriteAddresses() != null) {
            for (FavouriteAddress fav : loadFavoriteAddresses()) {
                if (address.equals(fav)) {
                    favouriteAddress = getFavouriteAddress(fav.getId());
                    break;
                }
            }
        }
        return favouriteAddress;
    }

    /**
     * Return favourite address for given id.
     * @param id address id
     * @return favourite address or null
     */
    public FavouriteAddress getFavouriteAddress(long id) {
        if (loadFavoriteAddresses() != null) {
            for (FavouriteAddress address : loadFavoriteAddresses()) {
                if (address.getId() == id) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * Get favourite addresses for given region.
     * @param regionId region id
     * @return list of favourite addresses or all addresses when regionId equally
     *         -1 or null when null
     */
    public List<FavouriteAddress> getFavouriteAddresses(long regionId) {
        // Storage may yield null, and null is then returned rather than an empty list.
        List<FavouriteAddress> list;
        if (loadFavoriteAddresses() != null) {
            list = new ArrayList<FavouriteAddress>();
            for (FavouriteAddress item : loadFavoriteAddresses()) {
                // A regionId of -1 matches every entry, so all favourites are returned.
                if (item.getRegion() == regionId || regionId == -1) {
                    list.add(item);
                }
            }
        } else {
            list = favouriteAddresses;
        }

        return list;
    }

    /**
     * Get favourite address for current region.
     * @return list of favourite addresses or null
     */
    public List<FavouriteAddress> getFavouriteAddresses() {
        return getFavouriteAddresses(getRegionId());
    }

    /**
     * Get list of orders.
     * @return list of order objects or empty list
     */
    public List<Order> getOrders() {
        // The copy is taken under the lock so callers can iterate without holding it; the Order
        // objects themselves are shared, not copied.
        synchronized (ORDER_LOCK) {
            return new ArrayList<Order>(orders);
        }
    }

    /**
     * Get list of active orders.
     * @return list of active orders or empty list.
     */
    public List<Order> getActiveOrders() {
        synchronized (ORDER_ACTIVE_LOCK) {
            return new ArrayList<Order>(activeOrders);
        }
    }

    /**
     * Reads the list under its lock, so it can be called from the polling thread while the UI
     * mutates orders.
     */
    public boolean hasActiveOrders() {
        synchronized (ORDER_ACTIVE_LOCK) {
            return activeOrders != null && !activeOrders.isEmpty();
        }
    }

    /**
     * Get recent addresses list.
     * @return recent addresses list.
     */
    public RecentAddresses getRecentAddresses() {
        // Storage is read only while the field is null; setRecentAddresses replaces both the field
        // and the stored copy.
        if (recentAddresses == null) {
            recentAddresses = objStorage.loadRecentAddresses();
        }
        return recentAddresses;
    }

    public void setRecentAddresses(RecentAddresses recentAddresses) {
        this.recentAddresses = recentAddresses;
        objStorage.saveRecentAddresses(recentAddresses);
    }

    public interface OnServerTimeChangedListener {
        public void onServerTimeChanged();
    }

    /**
     * Get current order object. It's active order.
     * @return current order
     */
    public Order getCurrentOrder() {
        if (currentOrder == null) {
            currentOrder = objStorage.loadCurrentOrder();
            // A restored draft is dropped when its time is more than 15 minutes behind server
            // time; "when" at 10:00 with server time 10:16 discards it.
            if (currentOrder != null && (getServerTime() - currentOrder.getWhen() > DateUtils.MINUTE_IN_MILLIS * 15)) {
                currentOrder = null;
            }
        }
        // The fresh draft gets getMinOrderTime with the 30-minute default, since currentOrder is
        // still null here. It is urgent, non-smoking, in the current region, and saved at once.
        if (currentOrder == null) {
            currentOrder = new Order();
            currentOrder.setWhen(getMinOrderTime());
            currentOrder.setUrgent(true);
            currentOrder.setNoSmoke(true);
            currentOrder.setRegion(regionId);
            objStorage.saveCurrentOrder(currentOrder);
        }
        return currentOrder;
    }

    /**
     * Set current order. After that active order becomes previous order and
     * you should create current order again.
     * @param currentOrder
     */
    public void setCurrentOrder(Order currentOrder) {
        // The draft is cleared from memory and storage and the submitted order joins the active
        // list; the active list is not persisted here, and the next getCurrentOrder builds a new
        // draft.
        Api.currentOrder = null;
        objStorage.clearCurrentOrder();
        synchronized (ORDER_ACTIVE_LOCK) {
            activeOrders.add(currentOrder);
        }
    }

    /**
     * Replaces the draft with a given order and persists it, so getCurrentOrder returns it instead
     * of building a new one.
     */
    public void setRepeatOrder(Order order) {
        currentOrder = order;
        objStorage.saveCurrentOrder(currentOrder);
    }

    public long getRegionId() {
        if (regionId == 0) {
            regionId = prefs.getRegionId();
        }
        return regionId;
    }

    /**
     * Returns null when the region id is not in the global config's list.
     */
    public RentenixRegion getCurrentRegion() {
        return getGlobalConfig().getRegionById(getRegionId());
    }

    /**
     * Only records the requested id and starts the fetch; regionId, the time zone and the stored
     * region change when the response arrives.
     */
    public void setRegionId(long regionId, ResponseListener listener) {
        loadedRegionId = regionId;
        loadRegionConfig(regionId, listener);
    }

    public int getOrderExpireTime() {
        return orderExpireTime;
    }

    /**
     * Uses the draft's minimum lead time in minutes, or 30 with no draft; a draft value of 20
     * gives server time plus 1,200,000 ms.
     */
    public long getMinOrderTime() {
        int addMinutes = currentOrder != null ? currentOrder.getMinOrderTime() : 30;

        return getServerTime() + (60 * 1000 * addMinutes);
    }

    /**
     * Two weeks is 1,209,600,000 ms, which still fits in an int, so the int product does not
     * overflow.
     */
    public long getMaxOrderTime() {
        // max - 2 weeks
        return getMinOrderTime() + (1000 * 60 * 60 * 24 * 14);
    }

    /**
     * Device clock corrected by the offset taken from the global config's utc field.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + getTimeDelta();
    }

    /**
     * A true offset of 0 also reads the stored value, which updateTimeDelta has set to the same 0,
     * so the result matches.
     */
    public long getTimeDelta() {
        if (timeDelta == 0) {
            return prefs.getTimeDelta();
        }
        return timeDelta;
    }

    /**
     * Listeners are appended without a duplicate check; the same instance added twice is notified
     * twice.
     */
    public void setOnServerTimeChanged(OnServerTimeChangedListener listener) {
        serverTimeChangedListeners.add(listener);
    }

    /**
     * Runs on whichever thread called updateTimeDelta, which includes the response thread.
     */
    private void onServerTimeChanged() {
        for (int i = 0; i < serverTimeChangedListeners.size(); i++) {
            OnServerTimeChangedListener listener = serverTimeChangedListeners.get(i);
            listener.onServerTimeChanged();
        }
    }

    /**
     * Get current LocationItem.
     * @return current LocationItem or null when not saved.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Set current Location.
     * @param location LocationItem to set.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Find nearest region.
     * @param location LocationItem for search
     * @return nearest region object or null
     */
    public RentenixRegion findNearestRegion(Location location) {
        // Without a location it returns the current region; otherwise it keeps the region whose
        // centre is nearest by distanceTo, keeping the first on ties. It needs a loaded global
        // config, and an empty region list gives null.
        RentenixRegion region = null;
        if (location == null) {
            region = getCurrentRegion();
        } else {
            float distance = Float.MAX_VALUE;
            Location tempLocation = new Location((String) null);

            // Check all regions for nearest region to location
            List<RentenixRegion> regions = getGlobalConfig().getRegionList();
            for (RentenixRegion item : regions) {
                tempLocation.setLatitude(item.getFields().getLatitude());
                tempLocation.setLongitude(item.getFields().getLongitude());
                float dist = location.distanceTo(tempLocation);
                if (dist < distance) {
                    region = item;
                    distance = dist;
                }
            }
        }
        return region;
    }

    /**
     * Looks only at cached fixes from every provider and keeps the one with the lowest
     * Utils.getPrecision value; with no fix anywhere the location becomes null.
     */
    public void updateLocation() {
        Location bestResult = null;
        LocationManager locationManager = (LocationManager) RentenixApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

        float bestPrecision = Float.MAX_VALUE;
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null) {
                float precision = Utils.getPrecision(lastKnown);
                if (precision < bestPrecision) {
                    bestPrecision = precision;
                    bestResult = lastKnown;
                }
            }
        }
        location = bestResult;
    }

    /**
     * Iterating backwards keeps indices valid while removing. force clears everything; otherwise
     * only orders with a finished status go. The caller then blocks in updateOrders before the
     * list is saved.
     */
    public void clearOrders(boolean force) {
        synchronized (ORDER_LOCK) {
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (force || orders.get(i).getCurrent_status().isFinished()) {
                    orders.remove(i);
                }
            }
        }
        updateOrders();
        objStorage.saveOrders(getOrders());
    }

    /**
     * Blocks the caller until UpdateOrdersThread has polled this token and notified listeners, so
     * it relies on that thread running and must not be called from it.
     */
    protected void updateOrders() {
        Object token = new Object();
        synchronized (token) {
            try {
                // The token is queued while its monitor is held, and the thread's notifyAll needs
                // the same monitor, so the notify cannot happen until this thread is inside
                // wait().
                requestQueue.put(token);
                token.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Merges a single order update into both lists and notifies active-order listeners.
     */
    public void updatePushOrder(Order currentOrder) {
        if (currentOrder != null) {
            int index;
            boolean deleteOrder = false;
            synchronized (ORDER_ACTIVE_LOCK) {
                // Completed, Expired and both cancellation statuses count as terminal: the order
                // leaves the active list and is added to or replaced in the history list.
                if (currentOrder.getCurrent_status().equals(Order.Status.Completed) || currentOrder.getCurrent_status().equals(Order.Status.Expired)
                        || currentOrder.getCurrent_status().equals(Order.Status.CanceledByUser) || currentOrder.getCurrent_status().equals(Order.Status.CanceledByTaxistation)) {
                    deleteOrder = true;
                }

                updatePassengerBonuses(currentOrder);

                index = -1;
                // The matching active entry gets the new status first; for non-terminal statuses
                // the entry is then replaced by the incoming object, and an unknown order is
                // inserted at the front.
                for (Order order : activeOrders) {
                    if (order.getId() == currentOrder.getId()) {
                        order.setCurrent_status(currentOrder.getCurrent_status());
                        index = activeOrders.indexOf(order);
                        break;
                    }
                }

                if (deleteOrder && index > -1) {
                    activeOrders.remove(index);
                } else if (index == -1 && !deleteOrder) {
                    activeOrders.add(0, currentOrder);
                } else if (!deleteOrder) {
                    activeOrders.set(index, currentOrder);
                }
            }

            if (deleteOrder) {
                synchronized (ORDER_LOCK) {
                    index = -1;
                    for (Order order : orders) {
                        if (order.getId() == currentOrder.getId()) {
                            index = orders.indexOf(order);
                            break;
                        }
                    }
                    if (index > -1) {
                        orders.set(index, currentOrder);
                    } else {
                        orders.add(currentOrder);
                    }
                }
            }

            // Listeners receive the live activeOrders list rather than a copy.
            for (OnOrderUpdateListener listener : orderUpdateListeners) {
                listener.onOrderUpdated(activeOrders);
            }
        }
    }

    /**
     * Removes only the first match, searching from the end; the stored active list is not updated.
     */
    public void deleteActiveOrder(long orderId) {
        synchronized (ORDER_ACTIVE_LOCK) {
            for (int i = activeOrders.size() - 1; i >= 0; i--) {
                if (activeOrders.get(i).getId() == orderId) {
                    activeOrders.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Ignores an order whose id is already in the history; getOrder takes the same lock again,
     * which is allowed because Java monitors are reentrant.
     */
    public void addOrder(Order order) {
        synchronized (ORDER_LOCK) {
            if (getOrder(order.getId()) == null) {
                orders.add(order);
            }
        }
    }

    /**
     * Linear search over a snapshot; null when no order has that id.
     */
    public Order getOrder(long id) {
        Order result = null;

        for (Order item : getOrders()) {
            if (item.getId() == id) {
                result = item;
                break;
            }
        }

        return result;
    }

    public Order getActiveOrder(long id) {
        Order result = null;

        for (Order item : getActiveOrders()) {
            if (item.getId() == id) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Offers a token only when none is pending and there are active orders; offer never blocks,
     * and a plain token needs no waiter to be notified.
     */
    public void sheduleUpdate() {
        if (requestQueue.isEmpty() && hasActiveOrders()) {
            requestQueue.offer(new Object());
        }
    }

    /**
     * One polling loop per start: it refreshes active orders from the server, waits for a token or
     * a timeout, then notifies listeners and wakes any updateOrders caller.
     */
    private class UpdateOrdersThread extends Thread {
        private boolean isStart;

        @Override
        public void run() {
            // The flag is raised before start() as well, so isStart() reads true at once.
            isStart = true;
            Log.d(TAG, "Start to update Active Orders.");
            while (isStart) {
                // Если приложение закрыто прекращаем проверку
                if (!RentenixGCMReceiver.isAppOnForeground(RentenixApplication.getInstance())) {
                    // Leaving the foreground lowers the flag, so a later startUpdateActiveOrders
                    // creates a new thread.
                    setStart(false);
                    break;
                }

                // Active orders override the interval: with push available and no active orders it
                // waits 120 s, and with any active order 7 s.
                long delay = 30;
                if (Api.this.getPushToken().length() > 0) {
                    delay = 120;
                }
                if (hasActiveOrders()) {
                    delay = 7;
                }
                // Blocking network call on this thread; the server list replaces the active list
                // before listeners are told.
                grabServerActiveOrders();

                Object token = null;
                try {
                    // Returns early when a token arrives, which is how sheduleUpdate and
                    // updateOrders cut the wait short.
                    token = requestQueue.poll(delay, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }

                // Listeners get a snapshot here, unlike updatePushOrder, which passes the live
                // list.
                List<Order> copy = getActiveOrders();
                for (OnOrderUpdateListener listener : orderUpdateListeners) {
                    listener.onOrderUpdated(copy);
                }

                // Only tokens from updateOrders have a waiter; notifying a token from
                // sheduleUpdate wakes nobody.
                if (token != null) {
                    synchronized (token) {
                        token.notifyAll();
                    }
                }

            }
            Log.d(TAG, "Stop to update Active Orders.");
        }

        public boolean isStart() {
            return isStart;
        }

        public void setStart(boolean isStart) {
            this.isStart = isStart;
        }
    }

    public interface OnOrderUpdateListener {
        void onOrderUpdated(List<Order> orders);
    }

    public boolean isClearCache() {
        boolean isClear = false;
        try {
            PackageInfo pinfo = RentenixApplication.getInstance().getPackageManager().getPackageInfo(RentenixApplication.getInstance().getPackageName(), 0);
            int currVersionCode = prefs.getCurrentVersionCode();
            // True only when the installed version code differs from the stored one and equals 15;
            // the stored code is not updated here.
            if (pinfo.versionCode != currVersionCode && pinfo.versionCode == 15) {
                isClear = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isClear;
    }

    /**
     * Only a Completed order changes anything: the passenger's bonus amount is set to the order's
     * bonus count, replacing the old value.
     */
    public void updatePassengerBonuses(Order order) {
        if (order.getCurrent_status().equals(Order.Status.Completed)) {
            Passenger passenger = getInstance().getPassenger();
            if (passenger != null) {
                passenger.setBonusAmount(order.getBonusCount());
            }
        }
    }

    /**
     * Synchronous and blocking, for use off the main thread such as the polling loop; a failed
     * parse leaves the active list and the last update time untouched.
     */
    public void grabServerActiveOrders() {
        if (isRegistered()) {
            Parser parser = new OrderParser();
            // Fills the "order/%s" template with a query for non-hidden orders with execute=1.
            String params = "?hidden=False&execute=1";
            Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                    "order/%s", true, params);
            JSONObject response = request(request);
            parser.parse(response, true);
            if (parser.isOk()) {
                prefs.setLastUpdateTime(getServerTime());
                @SuppressWarnings("unchecked")
                List<Order> ordersList = (List<Order>) parser.getResult();
                // The list is replaced and persisted while the lock is held, so readers never see
                // a half-updated list.
                synchronized (ORDER_ACTIVE_LOCK) {
                    activeOrders.clear();
                    if (ordersList != null) {
                        activeOrders.addAll(ordersList);
                    }
                    objStorage.saveActiveOrders(activeOrders);
                }
            }
        }
    }

    /**
     * Synchronous full-history fetch with execute=0; history is replaced only when the parser
     * returns a list.
     */
    public void grabServerAllOrders() {
        if (isRegistered()) {
            Parser parser = new OrderParser();
            String params = "?execute=0";
            Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                    "order/%s", true, params);
            JSONObject response = request(request);
            parser.parse(response, true);
            if (parser.isOk()) {
                @SuppressWarnings("unchecked")
                List<Order> ordersList = (List<Order>) parser.getResult();
                if (ordersList != null) {
                    synchronized (ORDER_LOCK) {
                        orders.clear();
                        orders.addAll(ordersList);
                        objStorage.saveOrders(orders);
                    }
                }

                // History listeners are told whenever the parse succeeds, even if the result is
                // null.
                for (OnOrderUpdateListener listener : orderAllUpdateListeners) {
                    listener.onOrderUpdated(ordersList);
                }
            }
        }
    }

    /**
     * Replaces the first history entry equal to the order and stops; only when none matches does
     * it look in the active list. Only the list that changed is saved.
     */
    public void updateOrder(Order order) {
        synchronized (ORDER_LOCK) {
            for (Order ord : orders) {
                if (ord.equals(order)) {
                    int ind = orders.indexOf(ord);
                    orders.remove(ind);
                    orders.add(ind, order);
                    objStorage.saveOrders(orders);
                    return;
                }
            }
            synchronized (ORDER_ACTIVE_LOCK) {
                if (activeOrders != null) {
                    for (Order activeOrder : activeOrders) {
                        if (activeOrder.equals(order)) {
                            int ind = activeOrders.indexOf(activeOrder);
                            activeOrders.remove(activeOrder);
                            activeOrders.add(ind, order);
                            objStorage.saveActiveOrders(activeOrders);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * After adding, an update is scheduled so the new listener hears soon instead of waiting out
     * the current interval.
     */
    public void addOrderUpdateListener(OnOrderUpdateListener listener) {
        if (!orderUpdateListeners.contains(listener)) {
            orderUpdateListeners.add(listener);
        }
        sheduleUpdate();
    }

    public void addOrderAllUpdateListener(OnOrderUpdateListener listener) {
        if (!orderAllUpdateListeners.contains(listener)) {
            orderAllUpdateListeners.add(listener);
        }
    }

    public void removeOrderUpdateListener(OnOrderUpdateListener listener) {
        orderUpdateListeners.remove(listener);
    }

    public void removeOrderAllUpdateListener(OnOrderUpdateListener listener) {
        orderAllUpdateListeners.remove(listener);
    }

    /**
     * Blocking single-order fetch whose result goes through updatePushOrder, so it updates both
     * lists and notifies listeners.
     */
    public void internalGetOrder(Long orderId) {
        Parser parser = new OrderParser();
        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER, ApiMethod.ORDER, false, orderId);
        JSONObject response = request(request);
        parser.parse(response, false);
        if (parser.isOk()) {
            Order order = (Order) parser.getResult();
            updatePushOrder(order);
        }
    }

    /**
     * Blocking; the parser result is unboxed to long, so a null result throws
     * NullPointerException.
     */
    protected long getTravelTime(long orderId) {
        Parser parser = new TravelTimeParser();
        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER, ApiMethod.ORDER_STATUS, false, orderId);
        JSONObject response = request(request);
        parser.parse(response, false);
        return (Long) parser.getResult();
    }

    /**
     * The device's position, accuracy and timestamp are sent as strings in the DRIVER payload
     * together with the order id.
     */
    public void getDriverCurrentPosition(long orderId, double lat, double lon, float accuracy, long timeStamp, ResponseListener clientListener) {
        Request requestDriver = prepareRequest(HttpGet.class, null, ApiType.PASSENGER, ApiMethod.DRIVER, true, String.valueOf(orderId),
                String.valueOf(lat), String.valueOf(lon), String.valueOf(accuracy), String.valueOf(timeStamp));
        setResponseListener(requestDriver, clientListener);
        executeRequest(requestDriver);
    }

    /**
     * Blocking request on a fresh client closed at the end. It returns null for any non-200 status
     * or any exception; the platform client must be used off the main thread.
     */
    public JSONObject request(Request request) {
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance(getUserAgent());
        JSONObject jsonObject = null;
        HttpResponse response;
        try {
            response = httpclient.execute(request.getHttpMethod());
            // Check connection code.
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                Log.d("response", "Response: " + responseStr);
                // A top-level array is wrapped in a paged envelope so parsers see one shape: "[]"
                // becomes "{}", and a two-item array becomes {"count": 2, "prev": "", "page": 1,
                // "resources": [...], "next": ""}.
                if (responseStr.startsWith("[")) {
                    if (responseStr.equals("[]")) {
                        responseStr = "{}";
                    } else {
                        JSONArray jsonList = new JSONArray(responseStr);
                        responseStr = "{\"count\": " + jsonList.length() + ", \"prev\": \"\", \"page\": 1, \"resources\": "
                                + jsonList.toString() + ", \"next\": \"\"}";
                    }
                }
                jsonObject = new JSONObject(responseStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (httpclient != null) {
            httpclient.close();
        }
        return jsonObject;
    }

    /**
     * Memory first, then storage; if both are empty it starts an asynchronous fetch and returns
     * null this time.
     */
    public Passenger getPassenger() {
        if (passenger == null) {
            passenger = objStorage.loadPassenger();
        }
        if (passenger == null) {
            updatePassengerInfo(null);
        }
        return passenger;
    }

    /**
     * Parsed once per language from the asset chosen by getDemoFileName; IO or JSON errors leave
     * it null, so the next call tries again.
     */
    public Order getDemoOrder() {
        String demoFileName = getDemoFileName();
        if (demoOrder == null) {
            try {
                InputStream in = RentenixApplication.getInstance().getAssets().open(demoFileName);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();

                String demoJsonString = new String(buffer);
                JSONObject demoJsonObject = new JSONObject(demoJsonString);

                OrderParser demoOrderParser = new OrderParser();
                demoOrderParser.parse(demoJsonObject, false);
                if (demoOrderParser.isOk()) {
                    demoOrder = (Order) demoOrderParser.getResult();
                    // Scheduled 1,200,000 ms, 20 minutes, after the device clock at load time, not
                    // after server time.
                    demoOrder.setWhen(System.currentTimeMillis() + 1200000);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return demoOrder;
    }

    private void clearDemoOrder() {
        demoOrder = null;
    }

    /**
     * Besides storing the language, the cached demo order is dropped so the next call reads the
     * file for this language.
     */
    public void setCurrentLanguage(String currentLanguage) {
        Preferences.getInstance().setCurrentLanguage(currentLanguage);
        this.currentLanguage = currentLanguage;

        clearDemoOrder();
    }

    private String getCurrentLanguage() {
        if (currentLanguage == null) {
            currentLanguage = prefs.getCurrentLanguage();
        }
        return currentLanguage;
    }

    /**
     * "ru" selects the Russian demo file and every other language the default one.
     */
    private String getDemoFileName() {
        String demoFileName = null;
        if (getCurrentLanguage().equals("ru")) {
            demoFileName = "demo_order_ru.json";
        } else {
            demoFileName = "demo_order.json";
        }
        return demoFileName;
    }

    /**
     * Offset is the config's utc seconds times 1000 minus the device clock: utc 1000 with a device
     * clock of 998,000 ms gives 2000. A null config gives 0. The value is stored and listeners are
     * notified.
     */
    public void updateTimeDelta() {
        long delta = globalConfig == null ? 0 : ((globalConfig.getUtc() * 1000L) - System.currentTimeMillis());
        timeDelta = delta;
        prefs.setTimeDelta(delta);
        onServerTimeChanged();
    }

    public GlobalConfig getGlobalConfig() {
        if (globalConfig != null) {
            return globalConfig;
        }

        // Storage comes before the bundled resource; a stored config applies its region's time
        // zone and keeps the offset saved along with it.
        globalConfig = objStorage.loadGlobalConfig();
        if (globalConfig != null) {
            TimeZone.setDefault(globalConfig.getRegionById(getRegionId()) != null ? globalConfig.getRegionById(getRegionId()).getFields().getTimeZone() : TimeZone.getDefault());
            // The stored config's server time is as old as its fetch: the offset measured then
            // holds.
            timeDelta = prefs.getTimeDelta();
        } else {
            // Last fallback is the bundled raw config; timeDelta is not set from it, so
            // getTimeDelta keeps reading the stored value.
            InputStream is = RentenixApplication.getInstance().getResources().openRawResource(R.raw.global_config);
            String gc = loadConfigFromResource(is);
            try {
                GlobalConfigParser globalConfigParser = new GlobalConfigParser();
                JSONObject jsonObject = new JSONObject(gc);
                globalConfigParser.parse(jsonObject, true);
                globalConfig = (GlobalConfig) globalConfigParser.getResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Errors here, such as a null config after a failed parse, are swallowed and the
            // default time zone stays as it was.
            try {
                TimeZone.setDefault(globalConfig.getRegionById(getRegionId()) != null ? globalConfig.getRegionById(getRegionId()).getFields().getTimeZone() : TimeZone.getDefault());
            } catch (Exception ex) {
                // do nothing
            }
        }

        return globalConfig;
    }

    /**
     * Recomputes the clock offset but does not save the config to storage.
     */
    public void setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        updateTimeDelta();
    }

    /**
     * Memory, then storage, then the bundled raw resource; the result is null only if all three
     * fail.
     */
    public RegionConfig getRegionConfig() {
        if (regionConfig == null) {
            regionConfig = objStorage.loadRegionConfig();
        }

        if (regionConfig == null) {
            InputStream is = RentenixApplication.getInstance().getResources().openRawResource(R.raw.region_config);
            String json = loadConfigFromResource(is);
            try {
                RegionConfigParser regionConfigParser = new RegionConfigParser();
                JSONObject jsonObject = new JSONObject(json);
                regionConfigParser.parse(jsonObject, true);
                regionConfig = (RegionConfig) regionConfigParser.getResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return regionConfig;
    }

    /**
     * Memory only; storage keeps whatever onRequestFinished last saved.
     */
    public void setRegionConfig(RegionConfig regionConfig) {
        this.regionConfig = regionConfig;
    }

    /**
     * Reads what setTaxistation last stored, whereas getTaxistation returns the in-memory list.
     */
    public List<Taxistation> getBufferedTaxistation() {
        return objStorage.loadTaxistations();
    }

    public List<Taxistation> getTaxistation() {
        return regionTaxistation;
    }

    public void setTaxistation(List<Taxistation> taxistation) {
        regionTaxistation = taxistation;
        objStorage.saveTaxistation(taxistation);
    }

    public void getAddress(String params, ResponseListener listener) {
        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                ApiMethod.ADDRESS, false, params);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Request taxistations for the given region.
     * @param regionId region id
     * @param listener response listener
     */
    public void getTaxistations(long regionId, ResponseListener listener) {
        Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER,
                ApiMethod.TAXISTATION, true, String.valueOf(regionId));
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * False whenever the global config or its features section is missing.
     */
    public boolean isCreaditCardsAllowed() {
        return getGlobalConfig() != null && getGlobalConfig().getFeaturesGlobalConfig() != null ?
                getGlobalConfig().getFeaturesGlobalConfig().isBankCardEnabled() : false;
    }

    /**
     * POST with no body; the response is passed on to the listener as it is.
     */
    public void addCreditcard(ResponseListener listener) {
        Request request = prepareRequest(HttpPost.class, null, ApiType.PASSENGER,
                ApiMethod.CREDITCARD, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Sends a block action for the card's id; cached data is not changed.
     */
    public void blockCreditcard(CreditCard card, ResponseListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "block");
            object.put("card", card.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = prepareRequest(HttpPut.class, object.toString(), ApiType.PASSENGER,
                ApiMethod.CREDITCARD, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Sends the card id, CVV and amount together in one PUT body.
     */
    public void payByCard(CreditCard card, String cvv, int amount, ResponseListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "pay");
            object.put("card", card.getId());
            object.put("cvv", cvv);
            object.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = prepareRequest(HttpPut.class, object.toString(), ApiType.PASSENGER,
                ApiMethod.CREDITCARD, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    public void getCreditCards(ResponseListener listener) {
        Request request = prepareRequest(HttpGet.class, null,
                ApiType.PASSENGER, ApiMethod.CREDITCARD, false);
        setResponseListener(request, listener);
        executeRequest(request);
    }

    /**
     * Builds the same JSON as sendOrder, including the computed urgent flag, but puts it into the
     * PAYMENT_TYPES payload of a GET instead of a body.
     */
    public void getPaymentMethods(Order order, ResponseListener listener) {
        // Check order type
        boolean urgent = (order.getUrgent() && getInstance().getRegionConfig().canUrgent());
        if (order != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            if (order.getWaypoint_addresses() != null && !order.getWaypoint_addresses().isEmpty()) {
                for (Address address : order.getWaypoint_addresses()) {
                    if (address instanceof FavouriteAddress) {
                        gsonBuilder.registerTypeAdapter(FavouriteAddress.class, address);
                    } else {
                        gsonBuilder.registerTypeAdapter(Address.class, address);
                    }
                }
            }
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            JsonObject je = (JsonObject) gson.toJsonTree(order);
            je.remove("when");
            je.addProperty("when", Utils.formatDateTime(order.getWhen()));
            je.remove("urgent");
            je.addProperty("urgent", urgent);
            String params = je.toString();

            Request request = prepareRequest(HttpGet.class, null,
                    ApiType.PASSENGER, ApiMethod.PAYMENT_TYPES, false, params);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    public void getPreorder(Order order, ResponseListener listener) {
        // Check order type
        boolean urgent = (order.getUrgent() && getInstance().getRegionConfig().canUrgent());
        if (order != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Unlike sendOrder, one shared serializer handles both address classes, so the
            // waypoints need not act as adapters themselves.
            gsonBuilder.registerTypeAdapter(FavouriteAddress.class, Address.ADDRESS_SERIALIZER);
            gsonBuilder.registerTypeAdapter(Address.class, Address.ADDRESS_SERIALIZER);
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            JsonObject je = (JsonObject) gson.toJsonTree(order);
            je.remove("when");
            je.addProperty("when", Utils.formatDateTime(order.getWhen()));
            je.remove("urgent");
            je.addProperty("urgent", urgent);
            String params = je.toString();

            Request request = prepareRequest(HttpGet.class, null, ApiType.PASSENGER, ApiMethod.PREORDER, true, params);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Built once and reused for every request: app version, SDK level, device id, language,
     * vendor, model and an optional "; built-in" suffix. clearUserAgent forces a rebuild, for
     * example after a language change.
     */
    public String getUserAgent() {
        if (mUserAgent == null) {
            mUserAgent = String.format("renteNix/" + RentenixApplication.getInstance().getApplicationVersion()
                    + "(Android SDK %s; %s; %s; %s; %s%s)",
                    Build.VERSION.SDK, getDeviceId(),
                    prefs.getCurrentLanguage(),
                    getDeviceVendor(), getDeviceModel(), getBuiltIn());
        }
        return mUserAgent;
    }

    public void clearUserAgent() {
        mUserAgent = null;
    }

    /**
     * Last successful preorder response, or null before any; not persisted.
     */
    public PreorderResponse getPreorder() {
        return currentPreorder;
    }

    /**
     * Values match what prefs.getCurrentServer returns and what getHost switches on.
     */
    public interface ApiServer {
        int DEVELOPER = 0;
        int TEST = 1;
        int PRODUCTION = 2;
    }

    /**
     * PASSENGER selects the passenger API version in getApiURL; any other value selects the geo
     * version.
     */
    public interface ApiType {
        String PASSENGER = "passenger";
        String GEO = "geo";
    }

    /**
     * Path templates; the number of %s placeholders matches the params the callers pass, for
     * example six for GEOCODE in getGeocode and five for DRIVER.
     */
    public interface ApiMethod {
        String CREATE = "create/";
        String DEVICE_TOKEN = "devicetoken/";
        String TOKEN = "token/";
        String PASSENGER_INFO = "?%s";
        String PUSH = "push/?%s";
        String FAVOURITE_ADDRESS = "favoriteaddress/%s/";
        String ORDER = "order/%s/";
        String ORDER_STATUS = "order/%s/orderstatus/%s";
        /**
         * The RPC methods carry their JSON request inside the payload query parameter, with values
         * placed into it as given.
         */
        String SUGGEST = "rpc/?payload={\"method\": \"suggest\", \"params\": {\"query\": \"%s\", \"region\": %s}}";
        String GEOCODE = "rpc/?payload={\"method\": \"geocode\", \"params\": {\"region\": %s, \"lat\": %s, \"lon\": %s, \"accuracy\": %s, \"n\": %s, \"best_address\": %s}}";
        String GEOCODE_BY_ADDRESS = "rpc/";
        String FEEDBACK = "feedback/%s";
        String GLOBAL_CONFIG = "rpc/config?payload={\"method\": \"global_config\"}";
        String REGION_CONFIG = "rpc/config?payload={\"method\": \"region_config\", \"params\": {\"region\": %s }}";
        String PROMOCODE = "promocode/";
        String ADDRESS = "address/%s";
        String TAXISTATION = "taxistation/?region=%s";
        String REVIEW = "review/%s";
        String CREDITCARD = "creditcard/";
        String PAYMENT_TYPES = "rpc/order?payload={\"method\": \"payment_types\", \"params\": %s }";
        String PREORDER = "rpc/order?payload={\"method\": \"preorder\", \"params\": %s }";
        String RECENT_ADDRESSES = "often-used-addresses/";
        String DRIVER = "rpc/order?payload={\"method\": \"info\", \"params\": {\"order_id\": %s, \"lat\": %s, \"lon\": %s, \"accuracy\": %s, \"timestamp\": %s }}";
        String BONUSES_RECORD = "bonusesrecord/";
    }

    /**
     * True if either an important or an unimportant message is stored.
     */
    public boolean hasPushMessage() {
        return objStorage.loadImportantMessage() != null || objStorage.loadUnImportantMessage() != null;
    }

    /**
     * The reply is cached and persisted through setRecentAddresses by the RECENT_ADDRESSES branch
     * of onRequestFinished.
     */
    public void grabRecentAddresses(ResponseListener listener) {
        if (isRegistered()) {
            Request request = prepareRequest(HttpGet.class, null,
                    Api.ApiType.PASSENGER, Api.ApiMethod.RECENT_ADDRESSES, false, (Object) null);
            setResponseListener(request, listener);
            executeRequest(request);
        }
    }

    /**
     * Before Honeycomb, execute() already ran tasks in parallel; later versions run it serially,
     * so the thread pool executor lets requests overlap. The task is returned so getGeocode can
     * cancel it.
     */
    @SuppressLint("NewApi")
    private AsyncTask<Void, Void, Response> executeRequest(Request request) {
        return (getVersionSDK() < Build.VERSION_CODES.HONEYCOMB) ? new ServerConnection(request, this).execute() :
                new ServerConnection(request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
