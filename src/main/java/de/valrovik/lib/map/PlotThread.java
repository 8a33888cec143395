/*
 * Background loop that asks the native plotter to render into one reused PlotResult each cycle.
 * The result's c flag is cleared before every cycle; if it is true afterwards the callback gets
 * onStale, otherwise onPlotReady with that same object.
 */
package de.valrovik.lib.map;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.timing.TimedLoopThread;

public class PlotThread extends TimedLoopThread {
    private static final NativePlotter nativePlotter = JNIGlue.getInstance();

    private final PlotCallback callback;
    private final PlotResult result = new PlotResult();

    public PlotThread(PlotCallback callback) {
        super("PlotThread", 10);
        this.callback = callback;
    }

    @Override protected void onCycleStart() {
        result.c = false;
    }

    @Override protected boolean runCycle() {
        return nativePlotter.plotMap(result);
    }

    @Override protected void onCycleEnd(boolean reported, long duration_ms) {
        if (result.c) callback.onStale();
        else            callback.onPlotReady(result);
    }

    /*************** referenced types ***********/

    public interface PlotCallback {
        void onStale();
        void onPlotReady(PlotResult result);
    }
}
