package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Loads a track; exactly one Callback method reports the outcome.
 */
public interface LoadTrack {

	interface Callback {

		void onErrorLoadFailure(TrackEntry track);

		void onErrorNotFound(TrackEntry track);

		void onErrorWrongKind(TrackEntry track);

		void onTrackLoaded(TrackEntry track);
	}

	/**
	 * One of four callbacks ends each call: loaded, load failure, not found or wrong kind.
	 */
	void loadTrack(TrackEntry entry, Callback cbProcedure);

}
