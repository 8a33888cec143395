/*
 * Sets updateCheckFlag of SettingsActivity.UpdatePreferenceFragment from a Boolean provider. The
 * fragment injects itself in onCreate, loads prefs_update and removes the update-now preference
 * only when the flag is false, so this injection has to run before that check.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdatePreferenceFragmentMembersInjector implements MembersInjector<SettingsActivity.UpdatePreferenceFragment> {
  private final Provider<Boolean> updateCheckFlagProvider;

  public UpdatePreferenceFragmentMembersInjector(Provider<Boolean> updateCheckFlagProvider) {
    this.updateCheckFlagProvider = updateCheckFlagProvider;
  }

  public static MembersInjector<SettingsActivity.UpdatePreferenceFragment> create(Provider<Boolean> updateCheckFlagProvider) {
    return new UpdatePreferenceFragmentMembersInjector(updateCheckFlagProvider);
  }

  @Override
  public void injectMembers(SettingsActivity.UpdatePreferenceFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A null value fails on unboxing into the boolean field.
    instance.updateCheckFlag = updateCheckFlagProvider.get();
  }
}
