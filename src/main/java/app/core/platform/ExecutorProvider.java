package app.core.platform;

import app.executor.MainThreadExecutor;

/**
 * Gives access to the app's shared executors.
 */
public final class ExecutorProvider {

    /**
     * Static access only, so no instances can be made.
     */
    private ExecutorProvider() {
    }

    public static MainThreadExecutor getMainExecutor() {
        return MainThreadExecutor.instance();
    }
}
