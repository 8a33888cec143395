/*
 * Drives native map rendering and hands finished frames to the UI. A plot is requested from
 * PlotThread only when three ready bits are set (initialized 1, dataset loaded 2, canvas sized 4)
 * and no frame is being handled. PlotThread reports each result through PlotCallback, and the
 * handler moves it to the main thread, where the pixels are copied into plotBitmap and
 * FrameListeners are notified. Results whose id differs from the one returned by the last resize,
 * zoom or jump are dropped and plotted again.
 */
package de.valrovik.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.AppSettings;
import de.valrovik.lib.GpsFix;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.StoragePaths;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.map.PlotThread.PlotCallback;
import de.valrovik.lib.track.TrackNative;

import java.util.ArrayList;
import java.util.List;

public class MapPlotter implements PlotCallback {
    private static final NativePlotter nativePlotter = JNIGlue.getInstance();
    private static final TrackNative trackRenderer = JNIGlue.getInstance();

    /*************** members **************************/
    private final PlotThread                 plotThread = new PlotThread(this);
    private final List<FrameListener>        frameListeners = new ArrayList<>();
    private final Handler                    handler = new PlotHandler(this);
    private final PlotFrame                  frameBuffer = new PlotFrame();
    private final ZoomState                  zoomState = new ZoomState();
    /**
     * Bit set: 1 after initialize, 2 after markDirty, 4 after resizeCanvas. Plotting needs all
     * three, so release clears 2 to stop it.
     */
    private int                              readyFlags = 0;
    /**
     * 0 is idle, 1 follows beginStart, and 2 means a change arrived after beginStart. While the
     * value is non-zero, advanceState sends no work, and acknowledgeFrame replots only from 2.
     */
    private int                              phase = 0;
    private boolean                          hasFrame = false;
    /**
     * Set by calls that return a new dataset id; until a result with that id arrives, all others
     * are discarded.
     */
    private boolean                          needsReset = false;
    private int                              pendingDatasetId;
    private Bitmap                           plotBitmap;
    private SpeedZoomController              zoomController;
    private boolean overlayEnabled = false;
    private long trackId = -1;

    /*************** public methods *******************/
    public void initialize(Context context, SensorSource locationController) {
        // Repeated calls return here, so the native init and thread start happen once. A failed
        // native init throws and leaves bit 1 clear.
        if (hasFlag(1)) return;
        if (!nativePlotter.initPlotter(StoragePaths.getMapDirectory(context).getAbsolutePath(), Environment.getRootDirectory().getAbsolutePath())) throw new RuntimeException("Plotter initialisation failed");
        final int canvasSize = nativePlotter.getPlotCanvasSize();
        // Square canvas of the size the native side reports. onPlotResult copies the result buffer
        // into it, so that buffer must hold at least canvasSize × canvasSize 16-bit pixels.
        plotBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.RGB_565);
        plotThread.start();
        zoomController = new SpeedZoomController(zoomState, locationController);
        addReadyFlag(1);
        advanceState();
    }

    public boolean isOverlayEnabled() { return overlayEnabled; }

    public void  setDisplayOptions(boolean overlayEnabled, boolean showFootpaths, boolean showCredits) {
        this.overlayEnabled = overlayEnabled;
        nativePlotter.setPlotDisplayOptions(overlayEnabled, showFootpaths, AppSettings.getInstance().getShownPoiTypes());
        advanceState();
    }

    public void         setJumpPosition(Coord position) { nativePlotter.setPlotJumpPosition(position); advanceState(); }
    public void         setPosition(DirectedCoord position)      { nativePlotter.setPlotPosition(position); advanceState(); }
    public void         setGpsPosition(GpsFix gpsFix)            { nativePlotter.setPlotGPSPosition(gpsFix); advanceState(); }
    public void         setHomePosition(Coord position) { nativePlotter.setPlotHomePosition(position); advanceState(); }
    /**
     * Clearing hasFrame makes getBitmap return null until a frame for the new size arrives.
     */
    public void         resizeCanvas(Rect bounds) { setPendingDataset(nativePlotter.resizePlotCanvas(bounds.width(), bounds.height())); hasFrame = false; addReadyFlag(4); advanceState(); }
    public void         setZoom(int zoomLevel) { setPendingDataset(nativePlotter.setPlotZoom(zoomLevel)); advanceState(); }
    public void         jumpTo(DirectedCoord position)           { setPendingDataset(nativePlotter.jumpTo(position)); advanceState(); }
    public void         requestUpdate() { advanceState(); }
    public void         markDirty() { addReadyFlag(2); advanceState(); }
    /**
     * Example: beginStart sets 1, setZoom then moves it to 2, and this call resets it to 0 and
     * plots; without a change in between it only resets.
     */
    public void         acknowledgeFrame() { boolean doUpdate = (phase == 2); phase = 0; if (doUpdate) advanceState(); }
    public void         beginStart() { if (phase == 0) phase = 1; }
    public Bitmap       getBitmap() { return hasFrame ? plotBitmap : null; }
    public ZoomState    getZoomState() { return zoomState; }
    public void         setAutoZoomEnabled(boolean enabled) { zoomController.setEnabled(enabled); }

    public void selectTrack(long trackId) {
        if (trackId == this.trackId) return;

        // -1 means no selected track, so there is nothing to hide first.
        if ( this.trackId != -1) {
            trackRenderer.setTrackVisible(this.trackId, false);
        }
        trackRenderer.setTrackVisible(trackId, true);
        this.trackId = trackId;

        advanceState();
    }

    public void onTrackRemoved(long trackId) {
        if (trackId != this.trackId) return;
        trackRenderer.setTrackVisible(trackId, false);
        this.trackId = -1;
        advanceState();
    }

    public void addFrameListener(FrameListener listener) { synchronized(frameListeners) { frameListeners.add(listener); } }
    public void removeFrameListener(FrameListener listener) { synchronized(frameListeners) { frameListeners.remove(listener); } }

    public boolean release() {
        boolean needUpdate;
        // When plotting was possible, the native dataset is released and the thread signalled,
        // returning false. Otherwise only bit 2 is cleared and true is returned.
        if (readyFlags == (1|2|4)) {
            nativePlotter.releaseDataset();
            clearReadyFlag(2);
            plotThread.signalWork();
            needUpdate = false;
        } else {
            clearReadyFlag(2);
            needUpdate = true;
        }
        return needUpdate;
    }

    // releases the native dataset before new settings are applied
    public void prepareReload() { release(); }

    // loads the dataset again from the map directory and plots it once it loaded; nothing to do before initialize
    public void reload() {
        if (!hasFlag(1)) return;
        // The native init is repeated on the current map directory. On success markDirty sets bit
        // 2 and plots if the canvas is sized and no frame is pending.
        if (nativePlotter.initPlotter(StoragePaths.getMapDirectory(AppRegistry.getAppFacade().getContext()).getAbsolutePath(), Environment.getRootDirectory().getAbsolutePath())) markDirty();
    }

    // releases the native dataset and drops the current frame
    public void clear() { release(); hasFrame = false; }

    /*************** PlotCallback *********************/

    @Override public void onPlotReady(PlotResult result) {
        // Runs on the plot thread; the message moves handling to the main looper, where plotter
        // state is touched.
        handler.obtainMessage(PlotHandler.MsgPlotResult, result).sendToTarget();
    }

    @Override public void onStale() {
        handler.obtainMessage(PlotHandler.MsgPlotStale).sendToTarget();
    }

    /*************** internal methods *************************/
    private void setPendingDataset(int datasetId) {
        pendingDatasetId = datasetId;
        needsReset = true;
    }

    private void addReadyFlag(int flag) { readyFlags |= flag; }
    private void clearReadyFlag(int flag) { readyFlags &= ~flag; }
    private boolean hasFlag(int flag) { return ((readyFlags & flag) == flag); }

    private void requestRedraw() { plotThread.signalDone(); }

    // starts a plot when all ready flags are set and no frame is pending;
    // otherwise remembers that another update is needed after the pending frame
    private void advanceState() {
        if (readyFlags == (1 | 2 | 4) && phase == 0) {
            plotThread.signalWork();
        } else if (phase == 1) {
            phase = 2;
        }
    }

    private void onPlotResult(PlotResult result) {
        if (needsReset) {
            // A mismatched result is not drawn; the thread is signalled again so the pending
            // dataset gets plotted.
            if (result.a.d != pendingDatasetId) {
                // result does not match the pending dataset: plot again
                plotThread.signalWork();
                plotThread.signalDone();
                return;
            } else needsReset = false;
        }
        // copyPixelsFromBuffer reads from the buffer's current position, so the buffer is rewound
        // first.
        result.b.rewind();
        plotBitmap.copyPixelsFromBuffer(result.b);
        hasFrame = true;
        plotThread.signalDone();
        frameBuffer.update(result.a);
        notifyListeners(frameBuffer);
    }

    private void notifyListeners(PlotFrame frame) {
        // Iterates the list under its lock, so a listener must not add or remove listeners from
        // inside onFrame.
        synchronized(frameListeners) {
            for (FrameListener listener : frameListeners) {
                listener.onFrame(frame);
            }
        }
    }

    /*************** referenced types *******************/

    public interface FrameListener { void onFrame(PlotFrame frame); }

    private static class PlotHandler extends Handler {
        private static final int MsgPlotStale  = 3;
        private static final int MsgPlotResult = 2;
        MapPlotter plotter;

        PlotHandler(MapPlotter plotter) {
            super(Looper.getMainLooper());
            this.plotter = plotter;
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgPlotResult: plotter.onPlotResult((PlotResult)msg.obj); break;
                case MsgPlotStale:  plotter.requestRedraw(); break;
                default: break;
            }
        }
    }
}
