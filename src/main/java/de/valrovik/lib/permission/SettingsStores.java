package de.valrovik.lib.permission;

import de.valrovik.lib.settings.SettingsStore;

/**
 * Creates the permission stores.
 */
public final class SettingsStores {

    private SettingsStores() {
    }

    /**
     * rationale is the string shown before the request when Android asks for an explanation.
     */
    public static SettingsStore create(String permission, int rationale) {
        // Each call makes a new store, so listeners added to one never hear the results of
        // another.
        return new SettingsStore(permission, rationale);
    }
}
