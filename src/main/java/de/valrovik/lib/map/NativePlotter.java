package de.valrovik.lib.map;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * The native map renderer. resizePlotCanvas, setPlotZoom and jumpTo return the id of the view
 * state they create; plotMap reports the id of the state it plotted in PlotResult.a.d.
 */
public interface NativePlotter {
    boolean initPlotter(String datasetPath, String displaySpecs);
    /**
     * Side length in pixels of the square frame written to PlotResult.b.
     */
    int     getPlotCanvasSize();
    void    setPlotDisplayOptions(boolean schematicStreetView, boolean schematicIconView, boolean[] shownPoiTypes);
    void    setPlotJumpPosition(Coord wgsPos);
    void    setPlotPosition(DirectedCoord wgsPos);
    void    setPlotGPSPosition(Coord wgsPos);
    void    setPlotHomePosition(Coord wgsPos);
    int     resizePlotCanvas(int width, int height);
    int     setPlotZoom(int zoomLevel);
    int     jumpTo(DirectedCoord position);
    void    releaseDataset();
    /**
     * Comparing result.a.d with the last id from resizePlotCanvas, setPlotZoom or jumpTo tells
     * whether the frame shows the latest view state.
     */
    boolean plotMap(PlotResult result);
}
