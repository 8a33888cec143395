package de.valrovik.lib.track;

import de.valrovik.domain.entity.pos.Coord;

/**
 * Native operations on loaded tracks, addressed by track id.
 */
public interface TrackNative {

	/** Enables matching of positions against the track with the given id. */

	void enableTrackMatching(long id);

	/** Determines the anchor position of the track. */

	boolean getTrackAnchor(long id, Coord pos);

	/** Computes the bounds of the track. */

	boolean getTrackBounds(long id, Coord min, Coord max);

	/** Computes the length of track. */

	double getTrackLength(long id);

	/**
	 * Matches positions against the given matches and updates them in place.
	 */
	boolean processPositions(TrackMatch[] matches);

	void setTrackVisible(long id, boolean visible);

	/** Toggles the direction of the track match. */

	boolean toggleTrackDirection(long id, TrackMatch match);

}
