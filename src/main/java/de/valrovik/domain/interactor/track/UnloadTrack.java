/*
 * Unloading a track entry, with onTrackUnloaded as the only Callback method for its outcome.
 */
package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Unloads a loaded track.
 */
public interface UnloadTrack {

	interface Callback {

		void onTrackUnloaded(TrackEntry track);
	}

	void unloadTrack(TrackEntry entry, Callback cbProcedure);

}
