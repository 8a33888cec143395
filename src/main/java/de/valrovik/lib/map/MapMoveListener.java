/*
 * Callbacks through which MapGestureHandler reports pans, long presses and gesture ends, and asks
 * whether pinch zoom is locked.
 */
package de.valrovik.lib.map;

public interface MapMoveListener {
    void onPan(float dx, float dy);
    void onLongPress(float x, float y);
    void onGestureEnd();
    boolean isGestureLocked();
}
