/*
 * Fills in the tracksEnabled field of a SearchController from a Boolean provider, so the
 * controller's track searches follow whatever flag that provider yields.
 */
package de.valrovik.lib.search;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class SearchControllerMembersInjector implements MembersInjector<SearchController> {
  private final Provider<Boolean> enabledProvider;

  public SearchControllerMembersInjector(Provider<Boolean> enabledProvider) {
    this.enabledProvider = enabledProvider;
  }

  public static MembersInjector<SearchController> create(Provider<Boolean> enabledProvider) {
    return new SearchControllerMembersInjector(enabledProvider);
  }

  @Override
  public void injectMembers(SearchController instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    
    // The provider is asked once per injection; a null Boolean would throw when unboxed into the
    // primitive field.
    instance.tracksEnabled = enabledProvider.get();
  }
}
