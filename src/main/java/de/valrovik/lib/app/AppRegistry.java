/*
 * Holds app-wide objects in static fields with plain getters and setters. Nothing is created here,
 * so each getter returns null until its setter has run, and a later set replaces the previous
 * object without notice. Access is not synchronized.
 */
package de.valrovik.lib.app;

public class AppRegistry {
    private static ActivityLifecycleListener activityLifecycleListener;
    private static UiHandle                           uiHandle;
    private static AppComponent                       appComponent;
    private static AppFacade                          appFacade;

    public static ActivityLifecycleListener getActivityLifecycleListener() { return activityLifecycleListener; }
    public static AppComponent              getAppComponent()              { return appComponent; }
    /**
     * MapGestureHandler's constructor and MapPlotter.reload dereference this result directly, so
     * the facade must be set before either runs.
     */
    public static AppFacade                 getAppFacade()                 { return appFacade; }
    public static UiHandle                  getUiHandle()                  { return uiHandle; }

    public static void setActivityLifecycleListener(ActivityLifecycleListener handle) { activityLifecycleListener = handle; }
    public static void setAppComponent(             AppComponent              handle) { appComponent = handle; }
    public static void setAppFacade(                AppFacade                 handle) { appFacade = handle; }
    public static void setUiHandle(                 UiHandle                  handle) { uiHandle  = handle; }
}
