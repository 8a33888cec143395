package de.valrovik.lib;

/**
 * Content of the app beyond the map data, shown on the info screen with its copyright.
 */
public interface SpecialContentInfo {

    /**
     * When false, the info screen shows nothing beyond the map data.
     */
    boolean hasContent();

    String getCopyright();
}
