package de.valrovik.lib;

/**
 * Display parameters the native side needs before it plots POIs.
 */
public interface PoiInfoProvider {

	void setKeys(int... categories);

	/**
	 * Height comes before width, then the density.
	 */
	void setMetrics(int displayHeightPixels, int displayWidthPixels, int displayDensity);

	void setScale(int position, int min, int max);

}
