/*
 * Sets trackingFlag of SettingsActivity.TrackPreferenceFragment from a Boolean provider; the
 * fragment asks for this injection in its own onCreate, after super.onCreate and before it loads
 * prefs_tracks.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrackPreferenceFragmentMembersInjector implements MembersInjector<SettingsActivity.TrackPreferenceFragment> {
  private final Provider<Boolean> trackingFlagProvider;

  public TrackPreferenceFragmentMembersInjector(Provider<Boolean> trackingFlagProvider) {
    this.trackingFlagProvider = trackingFlagProvider;
  }

  public static MembersInjector<SettingsActivity.TrackPreferenceFragment> create(Provider<Boolean> trackingFlagProvider) {
    return new TrackPreferenceFragmentMembersInjector(trackingFlagProvider);
  }

  @Override
  public void injectMembers(SettingsActivity.TrackPreferenceFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is read anew on each injection; a null value fails on unboxing into the boolean
    // field.
    instance.trackingFlag = trackingFlagProvider.get();
  }
}
