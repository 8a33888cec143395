/*
 * Fills both flag fields of SettingsActivity from Boolean providers, reading each provider once
 * per injectMembers call. SettingsActivity.onCreate runs this injection before super.onCreate, so
 * updateCheckFlag is already set when onBuildHeaders filters the headers.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsActivityMembersInjector implements MembersInjector<SettingsActivity> {
  private final Provider<Boolean> trackingFlagProvider;
  private final Provider<Boolean> updateCheckFlagProvider;

  public SettingsActivityMembersInjector(Provider<Boolean> trackingFlagProvider, Provider<Boolean> updateCheckFlagProvider) {
    this.trackingFlagProvider = trackingFlagProvider;
    this.updateCheckFlagProvider = updateCheckFlagProvider;
  }

  public static MembersInjector<SettingsActivity> create(Provider<Boolean> trackingFlagProvider, Provider<Boolean> updateCheckFlagProvider) {
    return new SettingsActivityMembersInjector(trackingFlagProvider, updateCheckFlagProvider);
  }

  @Override
  public void injectMembers(SettingsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Both fields are primitive booleans, so a null from either provider ends in a
    // NullPointerException while unboxing.
    instance.trackingFlag = trackingFlagProvider.get();
    instance.updateCheckFlag = updateCheckFlagProvider.get();
  }
}
