/*
 * Fills one field of POIInfoActivity from a Boolean provider: create or the constructor keeps the
 * provider, and each injectMembers call reads it once and writes the value into noHomePos.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class POIInfoActivityMembersInjector implements MembersInjector<POIInfoActivity> {
  private final Provider<Boolean> nightModeFlagProvider;

  public POIInfoActivityMembersInjector(Provider<Boolean> nightModeFlagProvider) {
    this.nightModeFlagProvider = nightModeFlagProvider;
  }

  public static MembersInjector<POIInfoActivity> create(Provider<Boolean> nightModeFlagProvider) {
    return new POIInfoActivityMembersInjector(nightModeFlagProvider);
  }

  @Override
  public void injectMembers(POIInfoActivity instance) {
    // A null activity is rejected before the provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.noHomePos = nightModeFlagProvider.get();
  }
}
