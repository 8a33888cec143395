package de.valrovik.lib.map;

/**
 * The map's zoom ladder. Level 1 shows the most detail; each level up doubles the ground
 * distance a pixel covers, up to the overview at level 9.
 */
public final class ZoomLevels {
    private static final int MIN_LEVEL = 1;
    private static final int MAX_LEVEL = 9;
    private static final int DEFAULT_LEVEL = 4;
    /** Metres per pixel at level 1 and display density 1. */
    private static final double BASE_METRES_PER_PIXEL = 1.0;

    private ZoomLevels() {}

    public static int getMinZoomLevel()     { return MIN_LEVEL; }
    public static int getMaxZoomLevel()     { return MAX_LEVEL; }
    public static int getDefaultZoomLevel() { return DEFAULT_LEVEL; }

    public static int clampZoomLevel(int level) {
        // Out-of-range levels are pinned to the ends: 0 gives 1, 12 gives 9.
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /**
     * Metres of ground per pixel at the given level; density is the display's pixels per dp.
     */
    public static double getScale(int level, int density) {
        // Example: level 4 at density 2 gives 1.0 * (1 << 3) / 2 = 4 metres per pixel; the clamp
        // keeps the shift between 0 and 8.
        return BASE_METRES_PER_PIXEL * (1 << (clampZoomLevel(level) - MIN_LEVEL)) / density;
    }
}
