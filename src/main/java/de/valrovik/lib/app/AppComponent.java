/*
 * Declares one inject method per target, each handing a created object such as an activity,
 * fragment, SearchController, SensorSource or VersionInfo to the component so its dependencies get
 * filled. ValrovikApplication obtains the implementation from its subclass's createAppComponent
 * and stores it in AppRegistry early in onCreate.
 */
package de.valrovik.lib.app;

import de.valrovik.lib.SensorSource;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.ui.SearchResultFragment;
import de.valrovik.lib.ui.activity.HelpActivity;
import de.valrovik.lib.ui.activity.InfoActivity;
import de.valrovik.lib.ui.activity.MapActivity;
import de.valrovik.lib.ui.activity.POIInfoActivity;
import de.valrovik.lib.ui.activity.SettingsActivity;
import de.valrovik.lib.version.VersionInfo;

public interface AppComponent {

    void injectHelpActivity(HelpActivity helpActivity);

    void injectPOIInfoActivity(POIInfoActivity poiInfoActivity);

    void injectMapActivity(MapActivity activity);

    void injectSearch(SearchController search);

    void injectInfoActivity(InfoActivity activity);

    void injectSearchResultFragment(SearchResultFragment searchResultFragment);

    void injectSensorSource(SensorSource sensorSource);

    void injectSettingsActivity(SettingsActivity activity);

    /**
     * The nested preference fragments of SettingsActivity have their own methods, separate from
     * the activity's.
     */
    void injectTrackPreferenceFragment(SettingsActivity.TrackPreferenceFragment trackPreferenceFragment);

    void injectUpdatePreferenceFragment(SettingsActivity.UpdatePreferenceFragment updatePreferenceFragment);

    void injectVersionInfo(VersionInfo versionInfo);

}
