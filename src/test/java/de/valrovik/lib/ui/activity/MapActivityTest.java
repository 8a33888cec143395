/*
 * Drives the map screen from the launcher through the host and checks it by reading pixels of the
 * plotter's latest frame. It looks for the position marker's white core at fixed offsets right of
 * the frame centre. Each test first waits for the marker at the centre, then pans by touch, zooms
 * with the buttons or feeds a new GPS fix, and waits again with runUntil for the pixel to move.
 * The plotter field is only set as a side effect of pixel, so frame and the zoom test need openMap
 * to run first.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.resources.IdRes;
import de.valrovik.host.StartApp;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.map.MapPlotter;
import de.valrovik.lib.map.ZoomLevels;
import de.valrovik.lib.map.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static final int WHITE = Color.WHITE;

    private final StartApp host = new StartApp();
    private MapActivity map;
    private MapPlotter plotter;

    /** From the launcher to the map, which follows the host's GPS position: its marker's white core at the centre. */
    private void openMap() throws Exception {
        map = host.launch(MapActivity.class);
        assertTrue(host.runUntil(() -> pixel(0) == WHITE, 20000));
    }

    /** The plotted pixel dx right of the centre, 0 before the first frame. */
    private int pixel(int dx) {
        plotter = AppRegistry.getAppFacade().getPlotter();
        Bitmap frame = plotter.getBitmap();
        return frame == null ? 0 : frame.getPixel(frame.getWidth() / 2 + dx, frame.getHeight() / 2);
    }

    /**
     * Takes a copy so that later frames, compared with sameAs, are checked against a fixed
     * snapshot rather than against a bitmap the plotter may redraw.
     */
    private Bitmap frame() {
        return plotter.getBitmap().copy(Bitmap.Config.RGB_565, false);
    }

    /** A slow drag by dx, which stops before the finger lifts (no fling). */
    private void drag(float dx) {
        View view = map.findViewById(IdRes.map);
        long t = SystemClock.uptimeMillis();
        float x = 200, y = 200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        // This move repeats the end point 290 ms after the previous one, so the velocity at the
        // lift is zero and the drag ends without a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 390, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void mapFromLauncherPansAndZooms() throws Exception {
        openMap();
        Bitmap before = frame();
        drag(-100);
        // A drag of -100 moves the map, and the marker with it, 100 px to the left, so the white
        // core is expected at centre minus 100.
        assertTrue(host.runUntil(() -> !plotter.getBitmap().sameAs(before) && pixel(-100) == WHITE, 10000));
        Bitmap panned = frame();
        map.findViewById(IdRes.zoomIn).performClick();
        // The plus button shows more detail: the marker is twice as far from the centre.
        assertTrue(host.runUntil(() -> !plotter.getBitmap().sameAs(panned) && pixel(-200) == WHITE, 10000));
    }

    @Test
    public void zoomButtonsStopAtTheLimits() throws Exception {
        openMap();
        ZoomState zoom = plotter.getZoomState();
        View in = map.findViewById(IdRes.zoomIn), out = map.findViewById(IdRes.zoomOut);
        // The 20-press bound ends the loop even if the button never disables. Pressing in until
        // the button disables must land on the minimum zoom level.
        for (int i = 0; i < 20 && in.isEnabled(); i++) in.performClick();
        assertEquals(ZoomLevels.getMinZoomLevel(), zoom.getZoomLevel());
        assertFalse(in.isEnabled());
        assertTrue(out.isEnabled());
        for (int i = 0; i < 20 && out.isEnabled(); i++) out.performClick();
        assertEquals(ZoomLevels.getMaxZoomLevel(), zoom.getZoomLevel());
        assertFalse(out.isEnabled());
        assertTrue(in.isEnabled());
    }

    @Test
    public void gpsFixMovesThePositionAndBackFollowsIt() throws Exception {
        openMap();
        drag(-100);
        assertTrue(host.runUntil(() -> pixel(-100) == WHITE, 10000));
        // A fix 50 px east of the first: the marker moves there, the map, moved by hand, stays.
        double east = 50 * plotter.getZoomState().getScale() / (111111.11111111111 * Math.cos(Math.toRadians(51.9846)));
        SystemClock.sleep(2000);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(StartApp.position(51.9846, 9.8152 + east));
        assertTrue(host.runUntil(() -> pixel(-50) == WHITE, 10000));
        assertFalse(pixel(-100) == WHITE);
        View back = map.findViewById(IdRes.back);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Back centres the map on the position and follows it again.
        back.performClick();
        assertTrue(host.runUntil(() -> pixel(0) == WHITE, 10000));
        assertEquals(View.GONE, back.getVisibility());
        // The sensor controller holds the simulated fix to within 1e-9 degrees.
        assertEquals(9.8152 + east, AppRegistry.getAppFacade().getSensorController().getCurrentPosition().getLongitude(), 1e-9);
    }
}
