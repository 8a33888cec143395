/*
 * Provider for the debug flag that calls AppModule.isDebugEnabled anew on each get and returns the
 * boxed result, which the component feeds to the search result fragment injector.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DebugFlagFactory implements Factory<Boolean>
{
    private final AppModule module;

    public DebugFlagFactory(AppModule module)
    {
        this.module = module;
    }

    public static Factory<Boolean> create(AppModule module)
    {
        return new DebugFlagFactory(module);
    }

    @Override
    public Boolean get()
    {
        return Preconditions.checkNotNull(module.isDebugEnabled(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
