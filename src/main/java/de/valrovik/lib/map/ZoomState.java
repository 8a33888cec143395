/*
 * Holds the current zoom level within the ZoomLevels limits and notifies listeners when the level
 * changes or when the ability to zoom further in or out changes. A lower level number is zoomed
 * further in. All changes go through applyZoom, which clamps the level and sends only the
 * notifications whose state actually changed.
 */
package de.valrovik.lib.map;

import java.util.ArrayList;
import java.util.List;

public class ZoomState {
    private static final int maxZoom = ZoomLevels.getMaxZoomLevel();
    private static final int minZoom = ZoomLevels.getMinZoomLevel();

    /*************** members **********************************/
    private final List<ZoomListener> listeners = new ArrayList<>();
    private int zoomLevel = ZoomLevels.getDefaultZoomLevel();
    private int density = 1;

    /*************** public methods ***************************/
    public boolean zoomOut() { return applyZoom(zoomLevel+1); }
    public boolean zoomIn() { return applyZoom(zoomLevel-1); }

    public boolean canZoomIn() { return (zoomLevel != minZoom); }
    public boolean canZoomOut() { return (zoomLevel != maxZoom); }

    public int     getZoomLevel()  { return zoomLevel; }
    public double  getScale()      { return ZoomLevels.getScale(zoomLevel, density); }
    public double  getInverseScale()   { double scale = 1;
        try { scale = 1/getScale(); } catch(Exception e) { }
        return scale; }

    public void setDensity(int density) { this.density = density; }
    public void setZoomLevel(int level) { applyZoom(level); }

    public void addListener(ZoomListener listener) {
        // A new listener gets both callbacks at once with the current state. The list allows
        // duplicates, so a listener added twice is notified twice.
        if (listener == null) return;

        synchronized (listeners) {
            listeners.add(listener);
        }
        listener.onZoomAvailabilityChanged(canZoomIn(), canZoomOut());
        listener.onZoomLevelChanged();
    }

    public void removeListener(ZoomListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }


    /*************** internal methods *************************/

    // Returns true if the zoom-level changed.
    private boolean applyZoom(int level) {
        // Example: at the maximum level, zoomOut clamps back to the same level, so nothing
        // changes, no listener is called, and false is returned.
        level = ZoomLevels.clampZoomLevel(level);
        final boolean couldZoomIn  = canZoomIn();
        final boolean couldZoomOut = canZoomOut();
        final boolean zoomChanged = (level != zoomLevel);
        zoomLevel = level;
        final boolean canZoomIn  = canZoomIn();
        final boolean canZoomOut = canZoomOut();
        final boolean availabilityChanged = ((canZoomIn != couldZoomIn) || (canZoomOut != couldZoomOut));

        if (zoomChanged || availabilityChanged) {
            // Callbacks run on a copy taken under the lock, so listeners can add or remove
            // listeners, or zoom again, during a callback.
            for (ZoomListener listener : snapshot(listeners)) {
                if (availabilityChanged) listener.onZoomAvailabilityChanged(canZoomIn, canZoomOut);
                if (zoomChanged)         listener.onZoomLevelChanged();
            }
        }

        return zoomChanged;
    }

    private <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /*************** referenced types ********************/

    public interface ZoomListener {
        void onZoomLevelChanged();
        void onZoomAvailabilityChanged(boolean zoomInAllowed, boolean zoomOutAllowed);
    }
}
