/*
 * Wires the app's DI graph. A builder takes the one required AppModule, and the constructor turns
 * it into providers for the flags, the region name, the app and the marketplace location. Each
 * inject method then hands its target to a members injector built from those providers. Every
 * provider and injector is created once in initialize and reused for the component's lifetime.
 * Only the app and marketplace providers cache their value; the others ask the module again on
 * every get.
 */
package de.valrovik.app.di;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import de.valrovik.domain.entity.pos.NamedDirectedCoord;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.SensorSourceMembersInjector;
import de.valrovik.lib.SpecialContentInfo;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.search.SearchControllerMembersInjector;
import de.valrovik.lib.ui.SearchResultFragment;
import de.valrovik.lib.ui.SearchResultFragmentInjector;
import de.valrovik.lib.ui.activity.HelpActivity;
import de.valrovik.lib.ui.activity.HelpActivityMembersInjector;
import de.valrovik.lib.ui.activity.InfoActivity;
import de.valrovik.lib.ui.activity.InfoActivityMembersInjector;
import de.valrovik.lib.ui.activity.MapActivity;
import de.valrovik.lib.ui.activity.MapActivityMembersInjector;
import de.valrovik.lib.ui.activity.POIInfoActivity;
import de.valrovik.lib.ui.activity.POIInfoActivityMembersInjector;
import de.valrovik.lib.ui.activity.SettingsActivity;
import de.valrovik.lib.ui.activity.SettingsActivityMembersInjector;
import de.valrovik.lib.ui.activity.TrackPreferenceFragmentMembersInjector;
import de.valrovik.lib.ui.activity.UpdatePreferenceFragmentMembersInjector;
import de.valrovik.lib.version.BuildVersionInjector;
import de.valrovik.lib.version.VersionInfo;
import javax.inject.Provider;

public final class AppComponentImpl implements AppComponent {
  private Provider<Boolean> trackingFlag;

  private Provider<Boolean> nightModeFlag;

  private Provider<Boolean> debugFlag;

  private Provider<String> regionName;

  /**
   * Wrapped in DoubleCheck, so the first get calls provideApp and every later get returns that
   * same object.
   */
  private Provider<SpecialContentInfo> appProvider;

  /**
   * Also cached: provideMarketplace builds a new NamedDirectedCoord per call, but the DoubleCheck
   * wrapper means one instance serves the whole component.
   */
  private Provider<NamedDirectedCoord> marketplaceProvider;

  private Provider<Boolean> onlineSearchFlag;

  private Provider<Boolean> updateCheckFlag;

  /**
   * Each MembersInjector field below fills the injectable members of one target type from the
   * providers given to it in initialize.
   */
  private MembersInjector<SensorSource> sensorSource;

  private MembersInjector<SearchController> searchController;

  private MembersInjector<HelpActivity> helpActivity;

  private MembersInjector<POIInfoActivity> poiInfoActivity;

  private MembersInjector<InfoActivity> infoActivity;

  private MembersInjector<MapActivity> mapActivity;

  private MembersInjector<SettingsActivity> settingsActivity;

  private MembersInjector<SettingsActivity.TrackPreferenceFragment>
      trackPreferenceFragment;

  private MembersInjector<SettingsActivity.UpdatePreferenceFragment>
      updatePreferenceFragment;

  private MembersInjector<SearchResultFragment> searchResultFragment;

  private MembersInjector<VersionInfo> versionInfo;

  /**
   * Private, so the only way in is through AppComponentBuilder.build, which has already checked
   * that an AppModule is set.
   */
  private AppComponentImpl(AppComponentBuilder builder) {
    initialize(builder);
  }

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  /**
   * Providers must be assigned before the injectors that take them, because each create call
   * receives the field's current value; swapping the order would hand an injector a null provider.
   */
  private void initialize(final AppComponentBuilder builder) {

    this.trackingFlag = TrackingFlagFactory.create(builder.appModule);
    this.nightModeFlag = NightModeFactory.create(builder.appModule);
    this.debugFlag = DebugFlagFactory.create(builder.appModule);
    this.regionName = RegionNameFactory.create(builder.appModule);
    // DoubleCheck turns the per-call factory into one that computes its value once, under a lock,
    // and then keeps returning it.
    this.appProvider =
        DoubleCheck.provider(AppFactory.create(builder.appModule));
    this.marketplaceProvider =
        DoubleCheck.provider(MarketplaceFactory.create(builder.appModule));
    this.onlineSearchFlag = OnlineSearchFactory.create(builder.appModule);
    this.updateCheckFlag = UpdateCheckFactory.create(builder.appModule);
    // The sensor source receives only the cached marketplace location, so every injection gets the
    // same NamedDirectedCoord.
    this.sensorSource =
        SensorSourceMembersInjector.create(
            marketplaceProvider);
    this.searchController =
        SearchControllerMembersInjector.create(
            onlineSearchFlag);
    // Help screens get three flags; with the current AppModule that is tracking off, night mode
    // off and online search on.
    this.helpActivity =
        HelpActivityMembersInjector.create(
            trackingFlag,
            nightModeFlag,
            onlineSearchFlag);
    this.poiInfoActivity =
        POIInfoActivityMembersInjector.create(
            nightModeFlag);
    this.infoActivity =
        InfoActivityMembersInjector.create(
            regionName,
            appProvider);
    this.mapActivity =
        MapActivityMembersInjector.create(
            trackingFlag,
            nightModeFlag);
    this.settingsActivity =
        SettingsActivityMembersInjector.create(
            trackingFlag,
            updateCheckFlag);
    this.trackPreferenceFragment =
        TrackPreferenceFragmentMembersInjector.create(
            trackingFlag);
    this.updatePreferenceFragment =
        UpdatePreferenceFragmentMembersInjector.create(
            updateCheckFlag);
    this.searchResultFragment =
        SearchResultFragmentInjector.create(
            debugFlag,
            nightModeFlag);
    this.versionInfo =
        BuildVersionInjector.create(
            regionName);
  }

  /**
   * Every inject method follows this pattern: it forwards the target to the matching injector,
   * which writes the provided values into the target's members.
   */
  @Override
  public void injectSensorSource(SensorSource target) {
    sensorSource.injectMembers(target);
  }

  @Override
  public void injectSearch(SearchController target) {
    searchController.injectMembers(target);
  }

  @Override
  public void injectHelpActivity(HelpActivity target) {
    helpActivity.injectMembers(target);
  }

  @Override
  public void injectPOIInfoActivity(POIInfoActivity target) {
    poiInfoActivity.injectMembers(target);
  }

  @Override
  public void injectInfoActivity(InfoActivity target) {
    infoActivity.injectMembers(target);
  }

  @Override
  public void injectMapActivity(MapActivity target) {
    mapActivity.injectMembers(target);
  }

  @Override
  public void injectSettingsActivity(SettingsActivity target) {
    settingsActivity.injectMembers(target);
  }

  @Override
  public void injectTrackPreferenceFragment(SettingsActivity.TrackPreferenceFragment target) {
    trackPreferenceFragment.injectMembers(target);
  }

  @Override
  public void injectUpdatePreferenceFragment(SettingsActivity.UpdatePreferenceFragment target) {
    updatePreferenceFragment.injectMembers(target);
  }

  @Override
  public void injectSearchResultFragment(SearchResultFragment target) {
    searchResultFragment.injectMembers(target);
  }

  @Override
  public void injectVersionInfo(VersionInfo target) {
    versionInfo.injectMembers(target);
  }

  /**
   * Collects the AppModule before the component exists; a fresh builder comes only from
   * AppComponentImpl.builder().
   */
  public static final class AppComponentBuilder {
    private AppModule appModule;

    private AppComponentBuilder() {}

    public AppComponent build() {
      // Reached when build is called without appModule(...); for example, builder().build() throws
      // IllegalStateException naming AppModule.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new AppComponentImpl(this);
    }

    public AppComponentBuilder appModule(AppModule appModule) {
      // Rejects null at once with a NullPointerException, so build can rely on a non-null module
      // once one is set; calling this twice keeps the last module.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
