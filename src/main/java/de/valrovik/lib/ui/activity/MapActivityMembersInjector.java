/*
 * Copies two boolean settings from their providers into MapActivity's package-private trackingFlag
 * and nightModeFlag. The constructor and create only store the providers, so nothing is read from
 * them until injectMembers runs.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MapActivityMembersInjector implements MembersInjector<MapActivity> {
  private final Provider<Boolean> trackingFlagProvider;
  private final Provider<Boolean> nightModeFlagProvider;

  public MapActivityMembersInjector(Provider<Boolean> trackingFlagProvider, Provider<Boolean> nightModeFlagProvider) {
    this.trackingFlagProvider = trackingFlagProvider;
    this.nightModeFlagProvider = nightModeFlagProvider;
  }

  public static MembersInjector<MapActivity> create(Provider<Boolean> trackingFlagProvider, Provider<Boolean> nightModeFlagProvider) {
    return new MapActivityMembersInjector(trackingFlagProvider, nightModeFlagProvider);
  }

  @Override
  public void injectMembers(MapActivity instance) {
    // A null instance throws before either provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A true trackingFlag hides the profile menu item in MapActivity.onPrepareOptionsMenu.
    instance.trackingFlag = trackingFlagProvider.get();
    instance.nightModeFlag = nightModeFlagProvider.get();
  }
}
