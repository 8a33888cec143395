/*
 * User-interface operations the app core calls; AppRegistry holds the instance.
 */
package de.valrovik.lib.app;

public interface UiHandle {
    void open();
    void close();
    void refresh();
    boolean isActive();

    ResourceInstaller getResourceInstaller();
}
