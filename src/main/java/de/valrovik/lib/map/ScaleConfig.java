package de.valrovik.lib.map;

/**
 * The zoom range handed to the native side (PoiInfoProvider.setScale): the start position and the
 * limits of ZoomLevels.
 */
public final class ScaleConfig {
    private ScaleConfig() {}

    /**
     * Delegates to ZoomLevels so the native range always matches the range the app clamps to.
     */
    public static int getScale()    { return ZoomLevels.getDefaultZoomLevel(); }
    public static int getMinScale() { return ZoomLevels.getMinZoomLevel(); }
    public static int getMaxScale() { return ZoomLevels.getMaxZoomLevel(); }
}
