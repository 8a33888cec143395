package de.valrovik.lib;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * Receives GPS positions for track matching.
 */
public interface GpsReceiver {

	/**
	 * Takes the fix twice: as wgsPos and as separate latitude, longitude, altitude and bearing
	 * values.
	 */
	void setGPSPosition(DirectedCoord wgsPos, double latitude, double longitude, double altitude, double bearing, int speed, long accuracy);

}
