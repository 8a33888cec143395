package de.valrovik.lib.map;

/**
 * Describes a plotted frame. d is the id of the view state the frame was plotted for (see
 * NativePlotter); the native plotter writes it.
 */
public class PlotFrame {
    public int d;

    /**
     * Copies the state id so it outlives the next plotMap refilling the source frame.
     */
    public void update(PlotFrame frame) {
        d = frame.d;
    }
}
