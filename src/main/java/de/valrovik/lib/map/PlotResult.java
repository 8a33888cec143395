package de.valrovik.lib.map;

import java.nio.Buffer;

/**
 * Filled by NativePlotter.plotMap and reused for every cycle: a describes the frame, b holds its
 * pixels (RGB_565, canvas size x canvas size, for example a direct ByteBuffer) and c is true when
 * the frame is stale and must not be shown.
 */
public class PlotResult {
    /**
     * Refilled in place each cycle; copy it with PlotFrame.update to keep a frame's state id.
     */
    public PlotFrame a = new PlotFrame();
    public Buffer b;
    public boolean c;
}
