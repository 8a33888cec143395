/*
 * Holds fixed settings for this edition: three feature flags that return false, two that return
 * true, a region name, the app itself, and a marketplace coordinate.
 */
package de.valrovik.app.di;

import de.valrovik.app.ValroVikApp;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.pos.NamedDirectedCoord;
import de.valrovik.lib.SpecialContentInfo;

/**
 * Supplies the app-specific settings and objects to the {@link AppComponent}.
 */
public class AppModule {
    /**
     * Shared by every provideMarketplace call; only the wrapping NamedDirectedCoord is new each
     * time.
     */
    private static final DirectedCoord defaultLocation = new DirectedCoord(52.1527783, 9.9516786, 0);
    private final ValroVikApp app;

    public AppModule(ValroVikApp app) {
        this.app = app;
    }

    boolean isTrackingEnabled() {
        return false;
    }

    boolean isNightModeEnabled() {
        return false;
    }

    boolean isDebugEnabled() {
        return false;
    }

    String provideRegionName() {
        return "LeineBergland";
    }

    /**
     * Returns the app passed to the constructor, typed as SpecialContentInfo, which ValroVikApp
     * implements.
     */
    SpecialContentInfo provideApp() {
        return app;
    }

    NamedDirectedCoord provideMarketplace() {
        return new NamedDirectedCoord(defaultLocation, "Marktplatz Hildesheim");
    }

    boolean isOnlineSearchEnabled() {
        return true;
    }

    boolean isUpdateCheckEnabled() {
        return true;
    }

}
