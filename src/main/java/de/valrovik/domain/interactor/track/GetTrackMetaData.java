package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.MetaData;
import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Fetches the metadata (length, altitude gain, preview) of a track.
 */
public interface GetTrackMetaData {

	interface Callback {

		void onErrorWrongKind(TrackEntry entry);

		void onTrackMetaData(TrackEntry entry, MetaData metaData);
	}

	/**
	 * Answers with onTrackMetaData, or onErrorWrongKind for an entry of the wrong kind.
	 */
	void trackMetaData(TrackEntry entry, Callback cbProcedure);

}
