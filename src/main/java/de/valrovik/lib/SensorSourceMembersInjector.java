/*
 * Dagger members injector for SensorSource: it sets the package-private jumpPosition field from a
 * provider, and the SensorSource constructor copies that field into its start position right after
 * injection.
 */
package de.valrovik.lib;

import dagger.MembersInjector;
import de.valrovik.domain.entity.pos.NamedDirectedCoord;
import javax.inject.Provider;

/**
 * Sets the start position of a SensorSource from the given provider.
 */
public final class SensorSourceMembersInjector implements MembersInjector<SensorSource> {
  private final Provider<NamedDirectedCoord> jumpPositionProvider;

  public SensorSourceMembersInjector(Provider<NamedDirectedCoord> jumpPositionProvider) {
    this.jumpPositionProvider = jumpPositionProvider;
  }

  public static MembersInjector<SensorSource> create(Provider<NamedDirectedCoord> jumpPositionProvider) {
    return new SensorSourceMembersInjector(jumpPositionProvider);
  }

  @Override
  public void injectMembers(SensorSource instance) {
    // A null instance fails here with a message instead of later at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.jumpPosition = jumpPositionProvider.get();
  }
}
