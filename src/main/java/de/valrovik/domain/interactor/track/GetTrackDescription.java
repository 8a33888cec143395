package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.TrackEntry;

/**
 * Fetches the description of a track in a locale such as "de_DE". TrackDescriptions reads the
 * result right after the call, so the Callback must run before trackDescription returns.
 */
public interface GetTrackDescription {

	interface Callback {

		void onErrorLocaleNotSupported(TrackEntry track, String locale);

		void onErrorWrongKind(TrackEntry track);

		void onTrackDescription(TrackEntry track, Content desc);
	}

	/**
	 * Must call back before returning, since TrackDescriptions reads the result right after; an
	 * unsupported locale ends in onErrorLocaleNotSupported.
	 */
	void trackDescription(TrackEntry entry, String locale, Callback cbProcedure);

}
