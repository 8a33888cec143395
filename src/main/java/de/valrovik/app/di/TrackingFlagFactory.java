/*
 * Provider for the tracking flag that calls AppModule.isTrackingEnabled anew on each get; it feeds
 * the help, map and settings activity injectors and the track preference fragment injector.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TrackingFlagFactory implements Factory<Boolean>
{
    private final AppModule module;

    public TrackingFlagFactory(AppModule module)
    {
        this.module = module;
    }

    public static Factory<Boolean> create(AppModule module)
    {
        return new TrackingFlagFactory(module);
    }

    @Override
    public Boolean get()
    {
        return Preconditions.checkNotNull(module.isTrackingEnabled(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
