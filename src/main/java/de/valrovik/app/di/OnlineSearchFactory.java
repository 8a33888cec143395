/*
 * Provider for the online search flag that calls AppModule.isOnlineSearchEnabled anew on each get;
 * the component shares it between the search controller and help activity injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OnlineSearchFactory implements Factory<Boolean>
{
    private final AppModule module;

    public OnlineSearchFactory(AppModule module)
    {
        this.module = module;
    }

    public static Factory<Boolean> create(AppModule module)
    {
        return new OnlineSearchFactory(module);
    }

    @Override
    public Boolean get()
    {
        return Preconditions.checkNotNull(module.isOnlineSearchEnabled(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
