package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.SearchHit;

import java.util.List;

/**
 * Searches tracks. The hits arrive through the Callback, which SearchController expects to run
 * before the search call returns.
 */
public interface SearchTracks {

	interface Callback {

		void onSearchResults(int origId, List<SearchHit> results);
	}

	/**
	 * Like the other searches, must deliver its hits through the Callback before returning, as
	 * SearchController expects.
	 */
	void findMatchingTracksNearBy(int maxDistance, String key, Coord position, int maxResults, Callback cbProcedure);

	void findTracksByCourse(int maxResults, String course, Callback cbProcedure);

	void findTracksNearBy(int maxDistance, Coord position, int maxResults, Callback cbProcedure);

	boolean supportsSearch();

}
