/*
 * Turns raw touch events on the map into pans, fling animation, stepwise pinch zoom and long
 * presses, which are reported to a MapMoveListener or applied to the plotter's shared ZoomState.
 * handleTouch feeds the scale detector, the gesture detector and a timer-based long-press
 * detector, and their callbacks run the private handlers. A fling is only started here; the owner
 * must call animateFling repeatedly to emit its pan steps. The handler listens to ZoomState so
 * that pinches stop at the zoom limits.
 */
package de.valrovik.lib.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.valrovik.lib.app.AppRegistry;

public class MapGestureHandler implements ZoomState.ZoomListener {
    private final ZoomState zoomState;
    private final MapMoveListener mapListener;
    /**
     * Last scroller position during a fling; animateFling turns the difference to the next
     * position into a pan step.
     */
    private float scrollX = 0;
    private float scrollY = 0;
    /**
     * Finger span at the last zoom step, used as the baseline for computeScaleFactor; 0 means no
     * baseline yet.
     */
    private float pinchSpan = 0;
    private boolean zoomInAllowed = true;
    private boolean zoomOutAllowed = true;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private boolean flinging = false;
    private final LongPressDetector longPressDetector;
    private final GestureListener gestureListener ;

    private void startFling(float vx, float vy) {
        scroller.forceFinished(true);
        flinging = true;
        scrollX = 0;
        scrollY = 0;
        // Velocities are negated to match the sign of onScroll distances, which are previous minus
        // current position, and quartered, which shortens the fling. The bounds are unlimited, so
        // only friction ends it.
        scroller.fling(0, 0, -(int)vx / 4, -(int)vy / 4, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private void resetGesture()  {
        // Called from onDown, so every new touch reports a gesture end to the listener before any
        // new pan.
        mapListener.onGestureEnd();
    }

    private void applyScale(float span, float cx, float cy) {
        // A zero span would make the ratio undefined, so it is skipped.
        if (span == 0) return;

        final float factor = computeScaleFactor(span); // positive values: zoom in; negative: zoom out

        if (zoomInAllowed && factor > 0.5) {
            // Resetting the baseline after each step means the next step needs another 1.5x change
            // from here, so one long pinch can zoom several levels.
            pinchSpan = span;
            zoomState.zoomIn();
        }  else if (zoomOutAllowed && factor < -0.5) {
            pinchSpan = span;
            zoomState.zoomOut();
        }
    }

    private void beginScale(float span) {
        pinchSpan = span;
    }

    private void finishScale(float cx, float cy) {
    }

    private void handleLongPress(float x, float y) {
        mapListener.onLongPress(x, y);
    }

    //*************** internal methods **************

    private void handleScroll(float distanceX, float distanceY) {
        mapListener.onPan(distanceX, distanceY);
    }

    private float computeScaleFactor(float span) {
        // Example: baseline 200 and span 320 give ratio 1.6 and result 0.6, a zoom in. Span 120
        // gives ratio 0.6 and result 1 - 1/0.6 = -0.67, a zoom out. Span 300 gives 0.5, which is
        // not above the threshold, so nothing happens.
        if (pinchSpan == 0) pinchSpan = span;
        final float factor = span / pinchSpan;
        return (factor < 1.f) ? 1.f-1.f/factor : factor-1.f;
    }

    public MapGestureHandler(Context context, MapMoveListener mapListener) {
        this.mapListener = mapListener;
        this.zoomState = AppRegistry.getAppFacade().getPlotter().getZoomState();
        // addListener calls back at once, so the zoom-allowed flags hold the current state from
        // construction on.
        zoomState.addListener(this);
        gestureListener = new GestureListener();
        scaleDetector = new ScaleGestureDetector(context, gestureListener);
        gestureDetector = new GestureDetector(context, gestureListener);
        // The detector's own long press is turned off because LongPressDetector provides it with a
        // 250 ms delay.
        gestureDetector.setIsLongpressEnabled(false);
        gestureDetector.setOnDoubleTapListener(gestureListener);
        scroller = new Scroller(context);
        longPressDetector = new LongPressDetector(context);
    }

    public void stopFling() {
        flinging = false;
        scroller.forceFinished(true);
    }

    // ZoomState listener callbacks
    @Override public void onZoomAvailabilityChanged(boolean zoomInAllowed, boolean zoomOutAllowed) {
        this.zoomInAllowed = zoomInAllowed;
        this.zoomOutAllowed = zoomOutAllowed;
    }

    @Override public void onZoomLevelChanged() {
        // not interested
    }

    /*************** public methods ****************/

    public boolean handleTouch(MotionEvent event) {
        boolean handled = false;

        // A locked gesture only blocks zooming; single-finger events still reach the gesture
        // detector, so pans and flings continue.
        if (!mapListener.isGestureLocked()) {
            if (scaleDetector.isInProgress() || event.getPointerCount() > 1)
                handled = scaleDetector.onTouchEvent(event);
        }
        if (!handled) handled = gestureDetector.onTouchEvent(event);

        longPressDetector.onTouchEvent(event);

        // On the lifting event the gesture detector has already run onFling, so a fling defers
        // onGestureEnd to the last call of animateFling.
        if ((event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) && !flinging) {
            mapListener.onGestureEnd();
        }

        return handled;
    }

    /**
     * Returns true while it emitted a pan step; the call that finds the scroller finished returns
     * false and reports the gesture end.
     */
    public boolean animateFling() {
        boolean updated = false;
        if (flinging) {
            if (scroller.computeScrollOffset()) {
                final float x = scroller.getCurrX();
                final float y = scroller.getCurrY();
                final float dx = x - scrollX;
                final float dy = y - scrollY;
                scrollX = x;
                scrollY = y;
                mapListener.onPan(dx, dy);
                updated = true;
            } else flinging = false;
            if (!flinging) mapListener.onGestureEnd();
        }
        return updated;
    }

    // *************** groups internal event listeners *************

    private class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
        @Override public boolean onSingleTapConfirmed(MotionEvent event) { return true; }
        @Override public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) { handleScroll(distanceX, distanceY); return true; }
        @Override public void    onLongPress(MotionEvent event) { handleLongPress(event.getX(), event.getY()); }
        @Override public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float vX, float vY) { startFling(vX, vY); return true; }
        @Override public boolean onDoubleTap(MotionEvent event) { return true; }
        @Override public boolean onDown(MotionEvent event) { resetGesture(); return true; }
        @Override public void    onScaleEnd(ScaleGestureDetector detector) { finishScale(detector.getFocusX(), detector.getFocusY()); }
        @Override public boolean onScale(ScaleGestureDetector detector) { applyScale(detector.getCurrentSpan(), detector.getFocusX(), detector.getFocusY()); return true; }
        @Override public boolean onScaleBegin(ScaleGestureDetector detector) { beginScale(detector.getCurrentSpan()); return true; }
        @Override public boolean onDoubleTapEvent(MotionEvent event) { return false; }
        @Override public void    onShowPress(MotionEvent event) { }
        @Override public boolean onSingleTapUp(MotionEvent event) { return false; }
    }

    /**
     * Fires handleLongPress on the main thread if a single finger stays within touch slop for 250
     * ms after going down.
     */
    private class LongPressDetector implements Runnable {
        private final Handler handler;
        private final int touchSlop;
        private boolean pressed;
        private float downX;
        private float downY;

        public LongPressDetector(Context context) {
            handler = new Handler(Looper.getMainLooper());
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            pressed = false;
        }

        @Override public void run() { handleLongPress(downX, downY); }

        public void onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // Any other action, including ACTION_UP, ACTION_CANCEL and a second pointer going
                // down, cancels the pending press.
                default:
                    cancelPress();
                    break;

                case MotionEvent.ACTION_DOWN:
                    this.downX = e.getX();
                    this.downY = e.getY();
                    this.pressed = true;
                    handler.postDelayed(this, 250);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // After a cancel, later moves are ignored until the next ACTION_DOWN.
                    if (!pressed) return;
                    final float dx = downX - e.getX();
                    final float dy = downY - e.getY();
                    final double distance = Math.sqrt(dx * dx + dy * dy);
                    if (distance < touchSlop) return;
                    cancelPress();
                    break;
            }
        }

        private void cancelPress() {
            this.pressed = false;
            handler.removeCallbacks(this);
        }
    }
}
