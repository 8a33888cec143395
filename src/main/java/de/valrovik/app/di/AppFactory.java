/*
 * Provider for SpecialContentInfo that asks AppModule.provideApp on every get and throws a
 * NullPointerException with a message if the module returns null; the component wraps it in
 * DoubleCheck.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import de.valrovik.lib.SpecialContentInfo;

public final class AppFactory implements Factory<SpecialContentInfo> {
    private final AppModule module;

    public AppFactory(AppModule module) {
        this.module = module;
    }

    public static Factory<SpecialContentInfo> create(AppModule module) {
        return new AppFactory(module);
    }

    @Override
    public SpecialContentInfo get() {
        return Preconditions.checkNotNull(module.provideApp(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
