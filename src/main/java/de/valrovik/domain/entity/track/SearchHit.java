package de.valrovik.domain.entity.track;

import de.valrovik.domain.entity.pos.Coord;

/**
 * A track found by a track search, with the position where it was found.
 */
public class SearchHit {

	private final TrackEntry entry;
	private final Coord coord;

	/**
	 * Pairs the entry with the position where the search found it.
	 */
	public SearchHit(TrackEntry entry, Coord coord) {
		this.entry = entry;
		this.coord = coord;
	}

	public TrackEntry getEntry() {
		return this.entry;
	}

	public Coord getCoord() {
		return this.coord;
	}

}
