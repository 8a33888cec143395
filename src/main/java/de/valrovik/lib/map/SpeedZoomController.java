/*
 * Chooses a zoom level from smoothed GPS speed when auto zoom is enabled and location updates are
 * not suspended. Each GPS reading is ignored until the scheduled time has passed. The wait is 2.5
 * s after an automatic change, 17.5 s after a zoom change made elsewhere, and 5 s after updates
 * resume.
 */
package de.valrovik.lib.map;

import de.valrovik.lib.GpsFix;
import de.valrovik.lib.SensorSource;

import java.util.ArrayList;
import java.util.List;

public class SpeedZoomController implements ZoomState.ZoomListener, SensorSource.SuspendListener, SensorSource.GpsFixListener {
    private final ZoomState zoomState;
    private final List<SpeedRange> speedRanges;
    private boolean enabled;
    private boolean suspended;
    private long nextZoomTime;
    private double speed;

    private boolean isActive() { return (enabled && !suspended); }
    private boolean isUpdateDue() { return (System.currentTimeMillis() > nextZoomTime); }

    private int selectZoomLevel() {
        // speed is in metres per second, so multiplying by 3.6 gives km/h.
        final double speedKmH = speed*3.6;

        for (SpeedRange speedRange : speedRanges) {
            if (speedRange.covers(speedKmH)) return speedRange.getZoomLevel();
        }
        // Speeds in the gaps between ranges, such as 12 km/h, or above 160 km/h get the maximum
        // level, which onGpsFix never applies.
        return ZoomLevels.getMaxZoomLevel();
    }

    private void scheduleUpdate(long delay_ms) {
        nextZoomTime = System.currentTimeMillis()+delay_ms;
    }

    public SpeedZoomController(ZoomState zoomState, SensorSource locationController) {
        this.zoomState = zoomState;

        speedRanges = new ArrayList<>();
        enabled = false;
        suspended = false;
        speed = 0;

        speedRanges.add(new SpeedRange(1,   0,  10));
        speedRanges.add(new SpeedRange(2,  15,  25));
        speedRanges.add(new SpeedRange(3,  30,  50));
        speedRanges.add(new SpeedRange(4,  60, 100));
        speedRanges.add(new SpeedRange(5, 120, 135));
        speedRanges.add(new SpeedRange(6, 140, 160));

        scheduleUpdate(5000);

        zoomState.addListener(this);
        locationController.addSuspendListener(this);
        locationController.addGpsFixListener(this);
    }

    // ZoomListener
    @Override public void onZoomLevelChanged() { if (isActive()) scheduleUpdate(17500); }
    @Override public void onZoomAvailabilityChanged(boolean zoomInAllowed, boolean zoomOutAllowed) {}

    // GpsFixListener
    @Override public void onGpsFix(GpsFix fix) {
        // The filter only advances when an update is due, so it samples about every 2.5 s rather
        // than at every reading.
        if (!isActive() || !isUpdateDue()) return;

        // Linear smoothing filter
        speed = (2*speed+fix.getSpeed())/3;

        // Example: speed 0 and a reading of 9 m/s give 3 m/s, or 10.8 km/h, which is in a gap, so
        // nothing changes. A second 9 m/s reading gives 5 m/s, or 18 km/h, which selects level 2.
        final int zoomLevel = selectZoomLevel();

        // A speed between the ranges selects the overview level, which keeps the current level.
        if ((zoomLevel != zoomState.getZoomLevel()) && (zoomLevel < ZoomLevels.getMaxZoomLevel())) {
            // This fires onZoomLevelChanged, which schedules 17.5 s, but the next line overwrites
            // that with 2.5 s; only zoom changes from elsewhere keep the longer pause.
            zoomState.setZoomLevel(zoomLevel);
        }
        scheduleUpdate(2500);
    }

    // SuspendListener
    @Override public void onSuspendChanged(boolean suspended) {
        this.suspended = suspended;
        if (isActive()) scheduleUpdate(5000);
    }

    /*************** public methods ***********/
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /*************** referenced types *****************************/

    private static class SpeedRange {
        private final int level;
        private final double minSpeed;
        private final double maxSpeed;

        SpeedRange(int level, double minSpeed, double maxSpeed) {
            this.level = level;
            this.minSpeed = minSpeed;
            this.maxSpeed = maxSpeed;
        }

        boolean covers(double speed) {
            return ((minSpeed <= speed) && (speed < maxSpeed));
        }

        int getZoomLevel() { return level; }
    }
}
