package de.valrovik.app.di;

import de.valrovik.app.ValroVikApp;
import de.valrovik.lib.app.Lib_AppComponent;

public interface AppComponent extends Lib_AppComponent {
    /**
     * Builds the component with an AppModule that wraps the application.
     */
    final class ComponentFactory {
        public static Lib_AppComponent create(ValroVikApp app) {
            return AppComponentImpl.builder().
                    appModule(new AppModule(app))
                    .build();
        }
    }
}
