package de.valrovik.lib.app;

public class AppRegistry {
    private static ActivityLifecycleListener positionHandle;
    private static UiHandle                           uiHandle;
    private static AppComponent                       dataHandle;
    private static AppFacade                          appFacade;

    public static ActivityLifecycleListener getPositionHandle() { return positionHandle; }
    public static AppComponent              getDataHandle()     { return dataHandle; }
    public static AppFacade                 getAppFacade()      { return appFacade; }
    public static UiHandle                  getUiHandle()       { return uiHandle; }

    public static void setPositionHandle(ActivityLifecycleListener handle) { positionHandle = handle; }
    public static void setDataHandle(    AppComponent                    handle) { dataHandle = handle; }
    public static void setAppFacade(     AppFacade                       handle) { appFacade = handle; }
    public static void setUiHandle(      UiHandle                        handle) { uiHandle  = handle; }
}
