package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

/**
 * Interface for finding POIs or cities.
 */
public interface SearchProvider {
    /**
     * Search cities near an anchor point with the given name.
     *
     * @param anchor
     *      the anchor coordinates around which the area is calculated
     * @param search
     *      the name or part of the name to search for inside the area
     * @param cancel
     *      optional flag for cancellation tests
     *
     * @return
     *      the result(s) as an array or null if no results could be found
     */
    SearchResult[] findCity(Coord anchor, INameSearch search, ICancelTester cancel);

    /**
     * Search for POIs (or cities) with the given name near an anchor point.
     *
     * @param anchor
     *      the anchor coordinates around which the area is calculated
     * @param search
     *      the name or part of the name to search for inside the area
     * @param cancel
     *      optional flag for cancellation tests
     * @param limit
     *      the radius of the area in metres (0 or less: no limit)
     *
     * @return
     *      the result(s) as an array or null if no results could be found
     */
    SearchResult[] findName(Coord anchor, INameSearch search, int limit, ICancelTester cancel);

    /**
     * Search a POI category near an anchor point.
     *
     * @param anchor
     *      the anchor coordinates around which the area is calculated
     * @param catId
     *      the ID of the category to search for inside the area
     * @param cancel
     *      optional flag for cancellation tests
     * @param limit
     *      the radius of the area in metres (0 or less: no limit)
     *
     * @return
     *      the result(s) as an array or null if no results could be found
     */
    SearchResult[] findCategory(Coord anchor, int catId, int limit, ICancelTester cancel);

    /**
     * Search POIs near the anchor point.
     *
     * @param anchor
     *      the anchor around which to build the area
     * @param limit
     *      the maximum number of returned points
     * @param cancel
     *      optional flag for cancellation tests
     *
     * @return
     *      the result(s) as an array or null if no results could be found
     */
    SearchResult[] findNearBy(Coord anchor, int limit, ICancelTester cancel);
}
