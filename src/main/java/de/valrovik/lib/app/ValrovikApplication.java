/*
 * Application-wide hub: onCreate registers this object in AppRegistry, builds the wake lock,
 * permissions, installer, scheduler, track manager and receivers, then initNative pushes display
 * metrics and any stored settings key to the native library. Most services are created lazily
 * under their own lock. Started-activity and GPS-use counters feed updateLocationService, which
 * starts or stops the ReminderScheduler and moves GPSKeepAliveService in or out of the foreground.
 * Settings keys flow through applySettingsKey, which reloads the plotter and notifies
 * AppStateListeners. Subclasses supply zooms, update URL, default key and the component.
 */
package de.valrovik.lib.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import app.resources.StringIds;
import app.resources.StyleIds;
import common.lib.util.net.NetworkStateSource;
import de.valrovik.lib.AppSettings;
import de.valrovik.lib.DefaultResourceInstaller;
import de.valrovik.lib.HttpClient;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocationListener;
import de.valrovik.lib.PoiInfoProvider;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.StorageManager;
import de.valrovik.lib.StoragePaths;
import de.valrovik.lib.audio.DownloadManager;
import de.valrovik.lib.audio.DownloadStatus;
import de.valrovik.lib.download.DefaultDownloadManager;
import de.valrovik.lib.download.DefaultDownloadStatus;
import de.valrovik.lib.location.ReminderScheduler;
import de.valrovik.lib.map.MapPlotter;
import de.valrovik.lib.map.ScaleConfig;
import de.valrovik.lib.notification.RouteStore;
import de.valrovik.lib.permission.DefaultSettingsStore;
import de.valrovik.lib.permission.SettingsStores;
import de.valrovik.lib.searchinfo.SearchResultLoader;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.settings.SettingsStore;
import de.valrovik.lib.track.TrackDescriptions;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.ui.activity.UpdateActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ValrovikApplication extends Application implements
        ActivityLifecycleListener,
        UiHandle,
        AppFacade,
        SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener.Callback, AppSettings.Listener, TrackManager.TrackListener, TrackManager.ProfileListener,
        StorageManager.UpdateListener, StorageManager.StatusListener {
    /**
     * Holds the wake lock while the receiver reports activity, for at most MAX_WAKE_LOCK_TIME.
     */
    private class KeepAliveTimer implements KeepAliveReceiver.Callback, Runnable {
        /**
         * Bound to the thread that creates the timer, the main thread in onCreate, so run executes
         * there.
         */
        Handler handler = new Handler();
        /**
         * run releases the lock only while this is set; onInactive clears it and removes queued
         * runs.
         */
        boolean pending = false;

        @Override
        public void onInactive() {
            pending = false;
            handler.removeCallbacks(this);
            // False means not timed out, so releaseWakeLock re-evaluates location updates instead
            // of stopping them.
            releaseWakeLock(false);
        }

        @Override
        public void onActive() {
            pending = true;
            // After MAX_WAKE_LOCK_TIME, run releases the wake lock even if onInactive never comes.
            handler.postDelayed(this, MAX_WAKE_LOCK_TIME);
            acquireWakeLock();
        }

        @Override
        public void run() {
            if (pending) {
                pending = false;
                // A timed-out release also stops the ReminderScheduler.
                releaseWakeLock(true);
            }
        }
    }

    private class LocaleChangeHandler implements LocaleReceiver.LocaleListener {
        @Override
        public void onLocaleChanged() {
            // The RouteStore also builds the notification shown by GPSKeepAliveService, so its
            // text follows the new locale.
            routeStore.refresh();
        }
    }

    /** the max time that the wake lock is held. */
    private static final long MAX_WAKE_LOCK_TIME = 1000L * 60 * 60;

    private static final String TAG = ValrovikApplication.class.getSimpleName();

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        // The lock is taken only while some caller has reported GPS use; with a count of 0 an
        // onActive signal leaves power handling unchanged.
        if (gpsUseCount > 0) {
            wakeLock.acquire();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private SettingsStore createStoragePermission() {
        int perm_rationale = 0;
        String perm_name = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            perm_rationale = StringIds.rationaleExtStoreRead;
            perm_name = "android.permission.READ_EXTERNAL_STORAGE";
        } else {
            perm_rationale = StringIds.rationaleExtStoreRead;
            perm_name = "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        return SettingsStores.create(perm_name, perm_rationale);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private SettingsStore createBackgroundLocationPermission() {
        // The background location permission only exists from Android 10, so older versions get a
        // DefaultSettingsStore instead of a permission-backed store.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return new DefaultSettingsStore();
        return (SettingsStores.create("android.permission.ACCESS_BACKGROUND_LOCATION", StringIds.rationaleGPSBackground));
    }

    private int computeDefaultVolume(DownloadStatus status) {
        // Default volume is 80 percent of the max volume, rounded: a max of 18 gives
        // (144 + 5) / 10 = 14.
        return (status.getMaxVolume() * 8 + 5) / 10;
    }

    private void migrateDefaultPreferences() {
        // Runs once per install: the keyDefaultsApplied flag is written in the same edit, so later
        // launches skip the loop and values the user changed are not overwritten.
        if (!prefs.getBoolean(PrefKeys.keyDefaultsApplied(), false)) {
            SharedPreferences.Editor edit = prefs.edit();
            // With the base getDefaultPreferenceValues the map is empty and only the flag is
            // written.
            for (Map.Entry<String, Integer> entry : getDefaultPreferenceValues().entrySet()) {
                edit.putInt(entry.getKey(), entry.getValue().intValue());
            }
            edit.putBoolean(PrefKeys.keyDefaultsApplied(), true);
            edit.apply();
        }
    }

    private void restartProcess(long delay_ms) {
        // While this is set, onActivityStarted finishes each activity that starts until the
        // process is killed.
        finishOnResume = true;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the whole process, and with it this application object and all its state.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000);
    }

    public static String md5Hex(byte[] content) {
        String hash_md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content);
            byte[] data = digest.digest();
            // Three characters per byte: two hex digits and a colon separator.
            StringBuilder buf = new StringBuilder(data.length * 3);
            char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

            for (byte b : data) {
                // High nibble then low nibble; masking with 0xF0 before the unsigned shift avoids
                // sign extension, so bytes 0x0A and 0xFF become "0a:ff".
                buf.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
                buf.append(HEX_DIGITS[b & 0x0F]);
                buf.append(':');
            }
            // Drops the trailing colon; an MD5 digest is 16 bytes, so the buffer is not empty
            // here.
            buf.deleteCharAt(buf.length() - 1);
            hash_md5 = buf.toString();
        } catch (NoSuchAlgorithmException ignore) {
        }
        // Null when the platform provides no MD5 digest.
        return hash_md5;
    }

    private void updateLocale() {
        AppSettings.getInstance().applyLocale(prefs);
    }

    private void releaseWakeLock(boolean timedOut) {
        // isHeld avoids releasing a lock that was never acquired, for example when onActive came
        // while gpsUseCount was 0.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // After the maximum hold time location updates are stopped outright; a normal inactive
        // signal instead lets updateLocationService decide from the counters.
        if (timedOut) {
            reminderScheduler.stop();
        } else {
            updateLocationService();
        }
    }

    private void applySettingsKey(String newSettings) {
        // The plotter is prepared before the listener tries the key and reloaded only when the key
        // was accepted.
        getPlotter().prepareReload();
        if (getLocationListener().apply(newSettings)) {
            // new settings are applied and active
            createHttpClient();
            updateLocale();
            getPlotter().reload();
            // Clearing the pending key and notifying run under listenerLock, the lock that add and
            // removeAppStateListener also take, so the set is not changed during the loop.
            synchronized (listenerLock) {
                pendingSettingsKey = null;
                for (AppFacade.AppStateListener listener : appStateListeners) {
                    listener.onAppStateChanged();
                }
            }
        } else {
            // keep the key for a later retry
            synchronized (listenerLock) {
                // retryPendingSettings picks this up later and runs the whole sequence again.
                pendingSettingsKey = newSettings;
            }
        }
    }

    private void updateLocationService() {
        // Updates are wanted while any activity is started or any caller has reported GPS use.
        boolean keepAlive = startedActivityCount > 0 || gpsUseCount > 0;
        boolean on = reminderScheduler.isRunning();
        // Three cases: start updates when wanted but off; stop them when unwanted, except within
        // 200 ms of a configuration change, so an activity briefly stopped for a rotation does not
        // end them; when wanted and on, move the keep-alive service in or out of the foreground.
        // Example: change at t=1000 ms, last activity stopped at t=1100 ms, gap 100 ms, updates
        // stay on.
        if (keepAlive && !on) {
            // location updates are needed but not running
            if (locationPermission.isGranted(this)) {
                // make sure location updates are acquired
                reminderScheduler.start();
            } else {
                // Nothing starts without fine-location permission; the permission listener set in
                // onCreate calls this method again once the permission changes.
                Log.w(TAG, "GPS permission is not granted");
            }
        } else if (!keepAlive && on && (System.currentTimeMillis() - lastConfigChangeTime) > 200) {
            // no reason to keep updates running, unless a configuration change just happened
            reminderScheduler.stop();
        } else if (keepAlive && on) {
            // keep the service in the foreground only while no activity is started
            if (startedActivityCount == 0)
                startService(new Intent(this, GPSKeepAliveService.class));
            else
                stopService(new Intent(this, GPSKeepAliveService.class));
        }
    }

    /**
     * Zoom values passed to the native library by initNative through setKeys.
     */
    protected abstract int[] getSupportedZooms();

    /**
     * Fallback update URL used when no keyUpdateUrl preference is stored.
     */
    protected abstract String getUpdateUrl();

    /**
     * Key handed to DefaultResourceInstaller when onCreate builds it.
     */
    protected abstract String getDefaultKey();

    /**
     * Integer preference defaults written once by migrateDefaultPreferences; subclasses override
     * this to add entries.
     */
    protected Map<String, Integer> getDefaultPreferenceValues() {
        return Collections.emptyMap();
    }

    /**
     * Called once from onCreate; the result is stored in AppRegistry.
     */
    protected abstract AppComponent createAppComponent();

    private LocaleReceiver localeReceiver;
    private UrlBuilder urlBuilder;
    /**
     * Set by open, cleared by close and read through isActive.
     */
    private boolean active;
    private Set<AppFacade.AppStateListener> appStateListeners;

    private LocationListener locationListener;
    private PowerManager.WakeLock wakeLock;

    /**
     * Starts at the platform default density and takes the real densityDpi in initNative.
     */
    private int dpi = DisplayMetrics.DENSITY_DEFAULT;
    private SettingsStore locationPermission;
    private SettingsStore backgroundPermission;
    private SettingsStore storagePermission;
    private KeepAliveReceiver keepAliveReceiver;
    private ReminderScheduler reminderScheduler;
    /**
     * Raised by onActivityStarted and lowered by onActivityStopped.
     */
    private int startedActivityCount = 0;
    /**
     * Counts callers between onGpsUsed and onGpsStopped; it also gates acquireWakeLock.
     */
    private int gpsUseCount = 0;
    private boolean finishOnResume;
    /**
     * Guards appStateListeners, the writes of pendingSettingsKey and the lazy creation of
     * locationListener.
     */
    private final Object listenerLock = new Object();
    private final Object httpClientLock = new Object();
    private final Object searchLock = new Object();
    private final Object sensorLock = new Object();
    private final Object plotterLock = new Object();
    /**
     * Shared by the lazy creation of searchResultLoader and trackDescriptions.
     */
    private final Object dataLock = new Object();
    /**
     * Shared by the lazy creation of downloadManager and downloadStatus.
     */
    private final Object downloadLock = new Object();
    private final Object settingsLock = new Object();
    private final Object networkLock = new Object();
    private final Object storageLock = new Object();
    /**
     * Compared against the 200 ms window in updateLocationService.
     */
    private long lastConfigChangeTime;
    private MapPlotter mapEngine;
    private DownloadManager downloadManager;
    private SharedPreferences prefs;
    /**
     * Settings key that LocationListener.apply rejected, kept for retryPendingSettings; null when
     * none is waiting.
     */
    private String pendingSettingsKey;
    private ResourceInstaller resourceInstaller;
    private RouteStore routeStore;
    private NetworkStateSource networkStateSource;
    private SearchResultLoader searchResultLoader;
    private TrackManager trackManager;
    private StorageManager storageManager;
    private SensorSource sensorSource;
    private HttpClient httpClient;
    private DownloadStatus downloadStatus;
    private TrackDescriptions trackDescriptions;
    private SearchController searchController;


    @Override
    public SensorSource getSensorController() {
        synchronized (sensorLock) {
            // Created on first request; later calls return the same instance, as in the other lazy
            // getters here.
            if (sensorSource == null) {
                sensorSource = new SensorSource();
            }
        }
        return sensorSource;
    }

    @Override
    public void showNetworkError() {
        UpdateActivity.showNetworkErrorToast();
    }

    @Override
    public RouteStore getRouteStore() {
        return routeStore;
    }

    @Override
    public SearchController getSearchEngine() {
        synchronized (searchLock) {
            if (searchController == null) {
                searchController = (new SearchController());
            }
        }
        return (searchController);
    }

    @Override
    public SearchResultLoader getSearchResultLoader() {
        synchronized (dataLock) {
            if (searchResultLoader == null) {
                searchResultLoader = (new SearchResultLoader(getApplicationContext()));
            }
        }
        return (searchResultLoader);
    }

    @Override
    public ReminderScheduler getReminderScheduler() {
        return (reminderScheduler);
    }

    @Override
    public SettingsStore getStoragePermission() {
        return (storagePermission);
    }

    @Override
    public List<File> getDataFiles() {
        List<File> storageDirs = new ArrayList<File>();
        storageDirs.add(StoragePaths.getDefaultDir(this));
        storageDirs.addAll(StoragePaths.getExternalDirs(this));
        return storageDirs;

    }

    @Override
    public void removeAppStateListener(AppStateListener listener) {
        synchronized (listenerLock) {
            appStateListeners.remove(listener);
        }
    }

    @Override
    public ResourceInstaller getResourceInstaller() {
        return (resourceInstaller);
    }

    @Override
    public SettingsStore getLocationPermission() {
        return (locationPermission);
    }

    @Override
    public UrlBuilder getUpdateUrls() {
        synchronized (settingsLock) {
            if (urlBuilder == null) {
                // A stored keyUpdateUrl preference wins over the subclass default; the builder is
                // cached, so later changes to that preference do not reach it.
                urlBuilder = (new UrlBuilder(prefs.getString(PrefKeys.keyUpdateUrl(), getUpdateUrl())));
            }
        }
        return (urlBuilder);
    }

    @Override
    public void showNoNetwork() {
        UpdateActivity.showNoNetworkToast();
    }

    @Override
    public void onGpsUsed() {
        // Each onGpsUsed is matched by onGpsStopped; the count decides both the wake lock and
        // location updates.
        gpsUseCount++;
        updateLocationService();
    }

    @Override
    public void refreshState() {
        synchronized (httpClientLock) {
            // Dropping the client makes getHttpClient return null until createHttpClient runs, as
            // it does after the next accepted settings key.
            httpClient = null;
        }
    }

    @Override
    public Context getContext() {
        return (getApplicationContext());
    }

    @Override
    public TrackManager getTrackManager() {
        return (trackManager);
    }

    @Override
    public void onTick(long timeMillis) {
        updateLocationService();
    }

    @Override
    public void open() {
        active = true;
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // Counting before updateLocationService lets the keep-alive service leave the foreground
        // once an activity is started.
        startedActivityCount++;
        updateLocationService();
        // While a restart is pending, each newly started activity is finished 10 ms later.
        if (finishOnResume) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 10);
        }
    }

    @Override
    public DownloadManager getDownloadManager() {
        synchronized (downloadLock) {
            if (downloadManager == null) {
                downloadManager = (new DefaultDownloadManager(getApplicationContext()));

            }
        }
        return (downloadManager);
    }

    public void initNative() {
        PoiInfoProvider lib = JNIGlue.getInstance();
        Resources r = getApplicationContext().getResources();
        DisplayMetrics display_metrics = r.getDisplayMetrics();
        // Must run before createHttpClient, which sizes the HTTP client with this dpi.
        dpi = display_metrics.densityDpi;                    // Screen Density in DPI

        // Screen size and density, then scale range and supported zooms, reach the native library
        // before any stored settings key is applied.
        lib.setMetrics(display_metrics.widthPixels, display_metrics.heightPixels, dpi);
        lib.setScale(ScaleConfig.getScale(), ScaleConfig.getMinScale(), ScaleConfig.getMaxScale());
        lib.setKeys(getSupportedZooms());
        // PrefKeys is initialized here as well, so initNative can run on its own before
        // keySettings is read.
        PrefKeys.init(r);
        String settings = prefs.getString(PrefKeys.keySettings(), null);
        if (settings != null) {
            // A stored settings key is applied at startup; if rejected it stays pending for
            // retryPendingSettings.
            applySettingsKey(settings);
        }
    }

    @Override
    public void refreshDisplayOptions() {
        // Passing the credits key routes into the display-options branch, which re-reads markers,
        // tracks and credits together.
        onSharedPreferenceChanged(prefs, PrefKeys.keyCredits());
    }

    @Override
    public boolean isActive() {
        return (active);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        updateLocationService();
    }

    @Override
    public void refresh() {
    }

    public void createHttpClient() {
        synchronized (httpClientLock) {
            httpClient = new HttpClient(dpi);
        }
    }

    @Override
    public void close() {
        active = false;
        // Closing also empties the installer's queue.
        getResourceInstaller().clear();
    }

    public void retryPendingSettings() {
        String pending = this.pendingSettingsKey;
        if (pending != null) {
            applySettingsKey(pending);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager wakeMgr = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = wakeMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted: any number of acquires from onActive is undone by a single
        // release.
        wakeLock.setReferenceCounted(false);
        appStateListeners = new HashSet<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // AppRegistry is filled first, so code reaching the app through AppRegistry.getAppFacade
        // during the setup below finds this instance.
        AppRegistry.setAppComponent(createAppComponent());
        AppRegistry.setActivityLifecycleListener(this);
        AppRegistry.setAppFacade(this);
        AppRegistry.setUiHandle(this);
        getApplicationContext().setTheme(StyleIds.AppTheme);

        PrefKeys.init(getApplicationContext().getResources());
        storagePermission = createStoragePermission();
        SettingsStores.create("android.permission.WRITE_EXTERNAL_STORAGE", StringIds.rationaleExtStoreWrite);
        locationPermission = SettingsStores.create("android.permission.ACCESS_FINE_LOCATION", StringIds.rationaleGPS);
        // Permission changes re-run updateLocationService, so location updates can start as soon
        // as access is granted.
        locationPermission.addListener(new SettingsStore.Listener() {
            @Override
            public void onChanged(SettingsStore permission, boolean isAuthorized) {
                updateLocationService();
            }
        });
        backgroundPermission = createBackgroundLocationPermission();
        active = false;
        finishOnResume = false;
        // Called for its side effect: creates the LocationListener and registers this application
        // as its callback.
        getLocationListener();
        resourceInstaller = new DefaultResourceInstaller(this, getDefaultKey());
        reminderScheduler = new ReminderScheduler(getApplicationContext());
        trackManager = new TrackManager();
        trackManager.addProfileListener(this);
        trackManager.addTrackListener(this);
        routeStore = new RouteStore();
        routeStore.refresh();
        localeReceiver = new LocaleReceiver(new LocaleChangeHandler());
        localeReceiver.registerFor(getApplicationContext());
        // KeepAliveTimer turns the receiver's active and inactive signals into wake-lock handling.
        keepAliveReceiver = new KeepAliveReceiver(new KeepAliveTimer());
        keepAliveReceiver.register(getApplicationContext());
        migrateDefaultPreferences();
        // The change listener is registered only after migrateDefaultPreferences has written its
        // defaults.
        prefs.registerOnSharedPreferenceChangeListener(this);
        AppSettings.getInstance().addListener(this);
        // The display metrics, zoom range and keys reach the engine before the map plots.
        initNative();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // updateLocationService uses this time to hold off stopping updates for 200 ms.
        lastConfigChangeTime = System.currentTimeMillis();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (PrefKeys.keySettings().equals(key)) {
            // A removed settings key arrives as an empty string and is passed to applySettingsKey
            // as is.
            applySettingsKey(prefs.getString(key, ""));
        } else if (PrefKeys.keyNotificationVolume().equals(key)) {
            DownloadStatus status = getDownloadStatus();
            // A missing volume preference falls back to 80 percent of the maximum from
            // computeDefaultVolume.
            status.setVolume(prefs.getInt(PrefKeys.keyNotificationVolume(), computeDefaultVolume(status)));
        } else if (PrefKeys.keyMarkers().equals(key)
                || PrefKeys.keyTracks().equals(key)
                || PrefKeys.keyCredits().equals(key)) {
            // All three display flags are re-read whichever one changed, so the plotter gets a
            // complete set each time.
            boolean markers = prefs.getBoolean(PrefKeys.keyMarkers(), PrefKeys.defaultMarkers());
            boolean tracks = prefs.getBoolean(PrefKeys.keyTracks(), PrefKeys.defaultTracks());
            boolean credits = prefs.getBoolean(PrefKeys.keyCredits(), PrefKeys.defaultCredits());
            getPlotter().setDisplayOptions(markers, tracks, credits);
        } else if (PrefKeys.keyAutoZoom().equals(key)) {
            boolean useAutoZoom = prefs.getBoolean(PrefKeys.keyAutoZoom(), PrefKeys.defaultAutoZoom());
            getPlotter().setAutoZoomEnabled(useAutoZoom);
        }
    }

    @Override
    public TrackDescriptions getTrackDescriptions() {
        synchronized (dataLock) {
            if (trackDescriptions == null) {
                trackDescriptions = new TrackDescriptions(getApplicationContext());
            }
        }
        return (trackDescriptions);
    }

    @Override
    public void onTrackHidden(long identity) {
    }

    @Override
    public void onTrackShown(long identity) {
    }

    @Override
    public void onTrackLoaded(long identity) {
    }

    @Override
    public void onTrackCleared() {
    }

    @Override
    public void onProfileLoaded() {
    }

    @Override
    public LocationListener getLocationListener() {
        synchronized (listenerLock) {
            if (locationListener == null) {
                locationListener = (new LocationListener());

                locationListener.addCallback(this);
            }
        }
        return (locationListener);
    }

    @Override
    public void addAppStateListener(AppStateListener listener) {
        synchronized (listenerLock) {
            appStateListeners.add(listener);
        }
    }

    @Override
    public void onUpdatesAvailable(int all_updates, int due_updates) {
        // Zero due updates clears the notification; exactly one shows the single-update
        // notification with the total count; more than one shows the number due; negative values
        // change nothing.
        if (due_updates == 0) {
            UpdateActivity.cancelNotification();
        } else if (due_updates == 1) {
            UpdateActivity.notifyUpdate(all_updates);
        } else if (due_updates > 1) {
            UpdateActivity.notifyUpdateCount(due_updates);
        }
    }

    @Override
    public SettingsStore getBackgroundLocationPermission() {
        return (backgroundPermission);
    }

    @Override
    public NetworkStateSource getNetworkMonitor() {
        synchronized (networkLock) {
            if (networkStateSource == null) {
                networkStateSource = (new NetworkStateMonitor(prefs, this));
            }
        }
        return (networkStateSource);
    }

    @Override
    public AppInfo getAppInfo() {
        String packageName = getPackageName();
        String abi = JNIGlue.getInstance().activeABI();
        AppInfo.Builder builder = new AppInfo.Builder(packageName, abi);
        try {
            // GET_SIGNATURES fills the signing certificates; only the first one is hashed.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            builder.setVersionCode(packageInfo.versionCode);
            builder.setLastUpdateTime(packageInfo.lastUpdateTime);
            if (packageInfo.signatures != null) {
                builder.setSignature(md5Hex(packageInfo.signatures[0].toByteArray()));
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // Also reached after a failed lookup, in which case version code and update time stay 0
        // and the signature null.
        return builder.build();
    }

    @Override
    public void onGpsStopped(long uptime_millis) {
        // Matches an earlier onGpsUsed, then hands the stop time to the plotter.
        gpsUseCount--;
        updateLocationService();
        getPlotter().onTrackRemoved(uptime_millis);
    }

    @Override
    public StorageManager getStorageManager() {
        synchronized (storageLock) {
            if (storageManager == null) {
                storageManager = (new StorageManager());
                // The application receives both update counts and status changes from the
                // StorageManager it creates here.
                storageManager.setUpdateListener(this);
                storageManager.setStatusListener(this);
            }
        }
        return (storageManager);
    }

    @Override
    public DownloadStatus getDownloadStatus() {
        synchronized (downloadLock) {
            if (downloadStatus == null) {
                downloadStatus = (new DefaultDownloadStatus(getApplicationContext()));
                // The first volume comes from the stored preference or, if absent, the computed
                // default; later changes arrive through onSharedPreferenceChanged.
                int defaultVolume = computeDefaultVolume(downloadStatus);
                int desiredVolume = prefs.getInt(PrefKeys.keyNotificationVolume(), defaultVolume);
                downloadStatus.setVolume(desiredVolume);
            }
        }
        return (downloadStatus);
    }

    @Override
    public HttpClient getHttpClient() {
        synchronized (httpClientLock) {
            // May return null before createHttpClient or after refreshState.
            return (httpClient);
        }
    }

    @Override
    public MapPlotter getPlotter() {
        synchronized (plotterLock) {
            if (mapEngine == null) {
                mapEngine = (new MapPlotter());
            }
        }
        return (mapEngine);
    }

    @Override
    public void stopServices() {
        // The kill is posted with a 1000 ms delay through restartProcess; GPSKeepAliveService
        // calls this when its task is removed.
        restartProcess(1);
    }
}
