package de.valrovik.lib.app;

import android.content.Context;

import common.lib.util.net.NetworkStateSource;
import de.valrovik.lib.LocationHandler;
import de.valrovik.lib.Navigator;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.StorageManager;
import de.valrovik.lib.download.Downloader;
import de.valrovik.lib.HttpClient;
import de.valrovik.lib.map.MapPlotter;
import de.valrovik.lib.reminder.ReminderScheduler;
import de.valrovik.lib.route.RouteStore;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.settings.SettingsObservable;
import de.valrovik.lib.settings.SettingsSource;
import de.valrovik.lib.track.TrackLogger;
import de.valrovik.lib.track.TrackSession;

import java.io.File;
import java.util.List;

public interface AppFacade {
    void addAppStateListener      (AppStateListener listener);
    void removeAppStateListener   (AppStateListener listener);
    void refreshState();
    void stopServices();

    Context                        getContext();
    HttpClient                     getHttpClient();
    Downloader                     getSetupDownloader();
    Downloader                     getDatasetDownloader();
    Downloader                     getApkDownloader();
    SettingsSource                 getSettingsSource();
    SettingsObservable             getSettingsObservable();
    SensorSource                   getSensorController();
    LocationHandler                getLocationHandler();
    TrackSession                   getTrackSession();
    StorageManager                getFileStorage();
    List<File>                     getDataFiles();
    TrackLogger                    getTrackLogger();
    SearchController                getSearchEngine();
    UrlBuilder                     getUpdateUrls();

    RouteStore                     getRouteStore();
    MapPlotter                     getPlotter();
    ReminderScheduler              getReminderScheduler();
    NetworkStateSource getNetworkMonitor();
    MapSettings                    getMapSettings();
    Navigator getNavigator();

    /*************** referenced types *********************/

    public interface AppStateListener {
        void onAppStateChanged();
    }
}
