package de.valrovik.lib.version;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppRegistry;

public class VersionInfo {
    String version;

    /**
     * Bound when the instance is created, before the constructor body runs the injection.
     */
    private final BuildInfoProvider glue = JNIGlue.getInstance();

    public VersionInfo() {
        // Fills the package-private version field; until this returns, version is null.
        AppRegistry.getAppComponent().injectVersionInfo(this);
    }

    /**
     * Get the native library build version.
     *
     * @return The build version.
     */
    public BuildVersion getBuildVersion() {
        // Passes the injected version string, so it must have been set by the constructor first.
        return glue.buildVersion(version);
    }

    /**
     * Get the version string.
     *
     * @return The version string.
     */
    public String getVersion() {
        return version;
    }

}
