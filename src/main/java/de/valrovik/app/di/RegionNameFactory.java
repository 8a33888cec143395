/*
 * Provider for the region name that calls AppModule.provideRegionName on each get and throws a
 * NullPointerException if it returns null; it feeds the info activity and version info injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RegionNameFactory implements Factory<String>
{
    private final AppModule module;

    public RegionNameFactory(AppModule module)
    {
        this.module = module;
    }

    public static Factory<String> create(AppModule module)
    {
        return new RegionNameFactory(module);
    }

    @Override
    public String get()
    {
        return Preconditions.checkNotNull(module.provideRegionName(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
