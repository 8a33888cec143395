/*
 * Extends the library component type and adds a factory that builds the concrete component from an
 * AppModule wrapping the given app.
 */
package de.valrovik.app.di;

import de.valrovik.app.ValroVikApp;

public interface AppComponent extends de.valrovik.lib.app.AppComponent {
    final class ComponentFactory {
        public static de.valrovik.lib.app.AppComponent create(ValroVikApp app) {
            return AppComponentImpl.builder().
                    appModule(new AppModule(app))
                    .build();
        }
    }
}
