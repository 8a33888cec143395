/*
 * Dagger members injector for VersionInfo. Each injectMembers call writes the provider's current
 * string into the instance's package-private version field. A null instance is rejected with
 * NullPointerException before the provider is read.
 */
package de.valrovik.lib.version;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BuildVersionInjector implements MembersInjector<VersionInfo> {
  private final Provider<String> provider;

  public BuildVersionInjector(Provider<String> provider) {
    this.provider = provider;
  }

  public static MembersInjector<VersionInfo> create(Provider<String> provider) {
    return new BuildVersionInjector(provider);
  }

  @Override
  public void injectMembers(VersionInfo instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.version = provider.get();
  }
}
