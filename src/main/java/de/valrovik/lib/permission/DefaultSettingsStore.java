package de.valrovik.lib.permission;

import de.valrovik.lib.settings.SettingsStore;

/**
 * A store for a permission the platform does not have, so access is always granted.
 */
public class DefaultSettingsStore extends SettingsStore {

    public DefaultSettingsStore() {
        // No permission name, so isGranted always returns true.
        super(null, 0);
    }
}
