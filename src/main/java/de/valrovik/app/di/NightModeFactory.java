/*
 * Provider for the night mode flag that calls AppModule.isNightModeEnabled anew on each get; the
 * component shares it among the help, POIInfoActivity, map and search result injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NightModeFactory implements Factory<Boolean>
{
    private final AppModule module;

    public NightModeFactory(AppModule module)
    {
        this.module = module;
    }

    public static Factory<Boolean> create(AppModule module)
    {
        return new NightModeFactory(module);
    }

    @Override
    public Boolean get()
    {
        return Preconditions.checkNotNull(module.isNightModeEnabled(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
