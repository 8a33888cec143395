/*
 * Provider for the update check flag that calls AppModule.isUpdateCheckEnabled anew on each get;
 * the component shares it between the settings activity and update preference fragment injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UpdateCheckFactory implements Factory<Boolean>
{
    private final AppModule module;

    public UpdateCheckFactory(AppModule module)
    {
        this.module = module;
    }

    public static Factory<Boolean> create(AppModule module)
    {
        return new UpdateCheckFactory(module);
    }

    @Override
    public Boolean get()
    {
        return Preconditions.checkNotNull(module.isUpdateCheckEnabled(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
