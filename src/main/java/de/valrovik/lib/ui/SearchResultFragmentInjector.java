/*
 * Dagger members injector that fills the two fields of SearchResultFragment from boolean
 * providers, with one get on each provider per injection.
 */
package de.valrovik.lib.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchResultFragmentInjector implements MembersInjector<SearchResultFragment> {
  private final Provider<Boolean> showProvider;
  private final Provider<Boolean> dismissProvider;

  public SearchResultFragmentInjector(Provider<Boolean> showProvider, Provider<Boolean> dismissProvider) {  
    this.showProvider = showProvider;
    this.dismissProvider = dismissProvider;
  }

  /**
   * Static factory that returns a new injector wrapping the same two providers.
   */
  public static MembersInjector<SearchResultFragment> create(Provider<Boolean> showProvider, Provider<Boolean> dismissProvider) {
    return new SearchResultFragmentInjector(showProvider, dismissProvider);
  }

  @Override
  public void injectMembers(SearchResultFragment instance) {
    // Null input is rejected before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    instance.showInfoDirectly = showProvider.get();
    // The provider dismisses the home position (HelpActivity reads it as noHomePos).
    instance.homePosAllowed = !dismissProvider.get();
  }
}
