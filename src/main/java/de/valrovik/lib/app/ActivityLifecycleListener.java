/*
 * Callback pair through which the application counts activity starts and stops.
 */
package de.valrovik.lib.app;

import android.app.Activity;

public interface ActivityLifecycleListener {

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
