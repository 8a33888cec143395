package de.valrovik.lib;

import android.location.Location;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.pos.NamedDirectedCoord;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.location.ReminderScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the positions the app works with: the last GPS fix, the home position and the position the
 * map is sent to. Until the first fix arrives the current position is the position the map is sent
 * to, first the injected start position.
 */
public class SensorSource implements ReminderScheduler.LocationListener {

    public interface SuspendListener {
        void onSuspendChanged(boolean suspended);
    }

    public interface GpsFixListener {
        void onGpsFix(GpsFix fix);
    }

    /** Where the map is sent; injected with the region's start position. */
    NamedDirectedCoord jumpPosition;

    /** The injected start position, kept apart from jumpPosition, which showOnMap changes. */
    private final Coord startPosition;
    private final GpsFix lastFix = new GpsFix();
    /**
     * Never reset. After the first fix, getCurrentPosition always uses lastFix.
     */
    private boolean hasFix = false;
    /** null until the user sets one. */
    private Coord homePosition;
    private final List<SuspendListener> suspendListeners = new ArrayList<>();
    private final List<GpsFixListener> gpsFixListeners = new ArrayList<>();

    public SensorSource() {
        // Injection must come first, since startPosition copies jumpPosition, which is null until
        // then.
        AppRegistry.getAppComponent().injectSensorSource(this);
        startPosition = new Coord(jumpPosition);
        // Registered during construction, so fixes may arrive from this point on.
        AppRegistry.getAppFacade().getReminderScheduler().addListener(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updated in place, and listeners get the same object every time, so they copy what they
        // keep.
        lastFix.update(location);
        hasFix = true;
        for (GpsFixListener listener : gpsFixListeners) {
            listener.onGpsFix(lastFix);
        }
    }

    public GpsFix getLastFix() {
        return lastFix;
    }

    /**
     * A copy, so the caller may keep it.
     */
    public DirectedCoord getCurrentPosition() {
        // Before the first fix this is the jump position. After it, the fix wins even while the
        // map is sent elsewhere.
        return new DirectedCoord(hasFix ? lastFix : jumpPosition);
    }

    public void setHomePosition(Coord position) {
        // Copied, so a later change to the caller's coord does not move home.
        homePosition = new Coord(position);
    }

    /** The home position, or the region's start position until the user sets one. */
    public Coord getHomePosition() {
        return new Coord(homePosition != null ? homePosition : startPosition);
    }

    public void showOnMap(Coord position, String name) {
        // Changes jumpPosition in place; startPosition is a separate copy and keeps the start.
        jumpPosition.setCoordAndName(position, name);
    }

    /** Where showOnMap last sent the map, with its name: a copy of one call's position and name. */
    public NamedDirectedCoord getJumpPosition() {
        return jumpPosition.clone();
    }

    public void addSuspendListener(SuspendListener listener) {
        suspendListeners.add(listener);
    }

    public void addGpsFixListener(GpsFixListener listener) {
        gpsFixListeners.add(listener);
    }

    public void removeGpsFixListener(GpsFixListener listener) {
        gpsFixListeners.remove(listener);
    }
}
