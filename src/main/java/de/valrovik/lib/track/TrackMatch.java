package de.valrovik.lib.track;

/**
 * Match state of one track against the GPS positions: whether the position is on the track,
 * whether it is followed backwards, and whether it matches the track at several places. The
 * native matcher updates it in place.
 */
public class TrackMatch {

	/**
	 * Fixed for the life of the object; updateFrom leaves it unchanged.
	 */
	private final long trackId;
	private boolean matched;
	private boolean backwards;
	private boolean multimatch;

	public TrackMatch(long trackId) {
		// Starts not matched, not backwards and not multimatched.
		this(trackId, false, false, false);
	}

	public TrackMatch(long trackId, boolean matched, boolean backwards, boolean multimatch) {
		this.trackId = trackId;
		this.matched = matched;
		this.backwards = backwards;
		this.multimatch = multimatch;
	}

	public long getTrackId() {
		return trackId;
	}

	public boolean isMatched() {
		return matched;
	}

	public boolean isBackwards() {
		return backwards;
	}

	public boolean isMultimatch() {
		return multimatch;
	}

	/**
	 * Takes over the match state of the other match; the track id stays.
	 */
	public void updateFrom(TrackMatch other) {
		// Updated in place, so every holder of this object sees the new state.
		this.matched = other.matched;
		this.backwards = other.backwards;
		this.multimatch = other.multimatch;
	}

}
