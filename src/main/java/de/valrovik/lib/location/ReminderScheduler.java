/*
 * Requests GPS location updates from the LocationManager and forwards every fix to the listeners
 * added with addListener, in the order they were added. start and stop turn the updates on and off
 * and set the running flag that isRunning reports. Listeners stay registered across stop and
 * start.
 */
package de.valrovik.lib.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the GPS location updates and hands each new location to the registered listeners. The
 * caller checks the location permission before start.
 */
public class ReminderScheduler implements android.location.LocationListener {

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    /** Minimum time between two updates. */
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final LocationManager locationManager;
    private final List<LocationListener> listeners = new ArrayList<>();
    private boolean running = false;

    public ReminderScheduler(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // A minimum distance of 0 delivers fixes on time alone, at most about once per
        // UPDATE_INTERVAL_MS, and the main looper means the callbacks and the listeners run on the
        // main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
        running = true;
    }

    public void stop() {
        // Unregisters this object from the LocationManager, so no further fixes reach the
        // listeners.
        locationManager.removeUpdates(this);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    // Abstract in android.location.LocationListener below API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
