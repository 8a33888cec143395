/*
 * Declares the access point that app code uses to reach shared services: HTTP client, sensors and
 * location, tracks, search, the map plotter, reminders, network state, downloads and app info. It
 * also keeps a registry of listeners that are told when app state changes. Callers get the one
 * instance through AppRegistry.getAppFacade(), as MapGestureHandler does to reach the plotter's
 * ZoomState.
 */
package de.valrovik.lib.app;

import android.content.Context;

import common.lib.util.net.NetworkStateSource;
import de.valrovik.lib.LocationListener;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.StorageManager;
import de.valrovik.lib.HttpClient;
import de.valrovik.lib.audio.DownloadManager;
import de.valrovik.lib.audio.DownloadStatus;
import de.valrovik.lib.map.MapPlotter;
import de.valrovik.lib.location.ReminderScheduler;
import de.valrovik.lib.notification.RouteStore;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.searchinfo.SearchResultLoader;
import de.valrovik.lib.settings.SettingsStore;
import de.valrovik.lib.track.TrackDescriptions;
import de.valrovik.lib.track.TrackManager;

import java.io.File;
import java.util.List;

public interface AppFacade {
    void addAppStateListener      (AppStateListener listener);
    void removeAppStateListener   (AppStateListener listener);
    void refreshState();
    void stopServices();

    Context                        getContext();
    HttpClient                     getHttpClient();
    SettingsStore                  getBackgroundLocationPermission();
    SettingsStore                  getStoragePermission();
    SettingsStore                  getLocationPermission();
    SensorSource                   getSensorController();
    LocationListener               getLocationListener();
    TrackDescriptions              getTrackDescriptions();
    StorageManager                getStorageManager();
    List<File>                     getDataFiles();
    TrackManager                   getTrackManager();
    SearchController                getSearchEngine();
    SearchResultLoader             getSearchResultLoader();
    UrlBuilder                     getUpdateUrls();

    RouteStore                     getRouteStore();
    /**
     * MapGestureHandler reads the plotter's ZoomState through this accessor in its constructor, so
     * the plotter must be available before any gesture handler is built.
     */
    MapPlotter                     getPlotter();
    ReminderScheduler              getReminderScheduler();
    NetworkStateSource getNetworkMonitor();
    DownloadStatus                 getDownloadStatus();
    DownloadManager                getDownloadManager();
    AppInfo                        getAppInfo();

    /*************** referenced types *********************/

    public interface AppStateListener {
        /**
         * Carries no argument, so a listener has to query the facade again for whatever it needs
         * after a change.
         */
        void onAppStateChanged();
    }
}
