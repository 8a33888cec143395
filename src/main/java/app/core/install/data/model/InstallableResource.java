package app.core.install.data.model;

import android.content.Context;

import de.valrovik.lib.app.ResourceInstaller;

/**
 * A resource that the ResourceInstaller queue installs.
 */
public interface InstallableResource {

    ResourceInstaller.ResourceType getType();

    String getName();

    /**
     * DefaultResourceInstaller ends its whole run as FAILED on any exception from here.
     */
    void install(Context context) throws Exception;
}
