package de.valrovik.lib;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's use of GPS: a location request starts it and stop ends it, and the callbacks
 * hear both.
 */
public class LocationListener {

    public interface Callback {
        void onGpsUsed();

        void onGpsStopped(long uptimeMillis);

        void onTick(long timeMillis);
    }

    public interface ReadyListener {
        void onLocationReady();
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final List<ReadyListener> readyListeners = new ArrayList<>();
    /**
     * Makes onGpsUsed and onGpsStopped alternate, never twice in a row.
     */
    private boolean gpsUsed = false;

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Returns whether the settings are applied and active: GPS use takes no settings of its own, so
     * a key is always taken as it is.
     */
    public boolean apply(String settings) {
        return true;
    }

    /**
     * Starts the use of GPS, once; the ready listeners are told when the request is placed.
     */
    public void requestLocation() {
        if (!gpsUsed) {
            gpsUsed = true;
            for (Callback callback : callbacks) {
                callback.onGpsUsed();
            }
        }
        // Ready listeners hear every request, even when GPS was already in use.
        for (ReadyListener listener : readyListeners) {
            listener.onLocationReady();
        }
    }

    /**
     * Makes sure GPS is in use, as after a start that skipped the setup.
     */
    public void sync() {
        // Unlike a repeated requestLocation, a running state tells the ready listeners nothing.
        if (!gpsUsed) {
            requestLocation();
        }
    }

    public void stop() {
        if (gpsUsed) {
            gpsUsed = false;
            for (Callback callback : callbacks) {
                // Each callback gets its own uptime reading, taken at its call.
                callback.onGpsStopped(SystemClock.uptimeMillis());
            }
        }
    }

    public void addReadyListener(ReadyListener listener) {
        readyListeners.add(listener);
    }

    public void removeReadyListener(ReadyListener listener) {
        readyListeners.remove(listener);
    }
}
