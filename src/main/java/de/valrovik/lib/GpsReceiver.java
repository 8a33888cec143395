package de.valrovik.lib;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * Receives GPS positions for track matching.
 */
public interface GpsReceiver {

	void setGPSPosition(DirectedCoord wgsPos, double lat2d, double lat3d, double lng3d, double lng2d, int distanceToHome, long time);

}
