/*
 * Provider for the marketplace location that calls AppModule.provideMarketplace on every get and
 * rejects a null result with a NullPointerException; the component wraps it in DoubleCheck, so the
 * sensor source sees one instance.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.valrovik.domain.entity.pos.NamedDirectedCoord;

public final class MarketplaceFactory implements Factory<NamedDirectedCoord> {
    private final AppModule module;

    public MarketplaceFactory(AppModule module) {
        this.module = module;
    }

    public static Factory<NamedDirectedCoord> create(AppModule module) {
        return new MarketplaceFactory(module);
    }

    @Override
    public NamedDirectedCoord get() {
        return Preconditions.checkNotNull(module.provideMarketplace(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
