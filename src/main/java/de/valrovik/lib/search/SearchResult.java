package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

import java.util.Comparator;

/**
 * One entry in the list of search results.
 */
public class SearchResult {
    /** Result is a separately specified coordinate. */
    public static final int CAT_COORD = 0;
    /** Result is a POI. */
    public static final int CAT_POI = 1;
    /** Result is a city/village/hamlet, etc. */
    public static final int CAT_CITY = 2;
    /** Result is a street or similar "line" object. */
    public static final int CAT_STREET = 3;
    /** Result is from a special category. */
    public static final int CAT_SPECIAL = 4;
    /** Result is a waypoint. */
    public static final int CAT_WAYPOINT = 5;
    /** Result is a track. */
    public static final int CAT_TRACK = 6;

    /**
     * Compare two search results by distance ascending then name.
     */
    public static class DistanceThenNameComparator extends DistanceComparator {
        /**
         * Create a new comparator for the given point.
         *
         * @param anchor
         *          the point to measure the distance from
         */
        public DistanceThenNameComparator(Coord anchor) { super(anchor); }

        /**
         * Name order only breaks distance ties, so two results at the same distance come out
         * alphabetically; getName() must be non-null or this throws.
         */
        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            final int distanceCmp = super.compare(lhs, rhs);
            // compareTo on String is case-sensitive, so "berlin" sorts after "Zoo" when distances
            // tie.
            return (distanceCmp==0 ? lhs.getName().compareTo(rhs.getName()) : distanceCmp);
        }
    }

    /**
     * Compare two search results by name then distance ascending.
     */
    public static class NameThenDistanceComparator extends DistanceComparator {
        /**
         * Create a new comparator for the given point.
         *
         * @param anchor
         *          the point to measure the distance from
         */
        public NameThenDistanceComparator(Coord anchor) { super(anchor); }

        /**
         * Name decides first; the distance to the anchor only orders results that carry exactly
         * the same name.
         */
        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            final int nameCmp = lhs.getName().compareTo(rhs.getName());
            return (nameCmp==0 ? super.compare(lhs, rhs) : nameCmp);
        }
    }

    /**
     * Compare two search results by distance ascending.
     */
    public static class DistanceComparator implements Comparator<SearchResult> {
        /**
         * Fixed at construction; the comparator must be rebuilt when the reference point moves.
         */
        private final Coord anchor;

        /**
         * Create a new comparator for the given point.
         *
         * @param anchor
         *          the point to measure the distance from
         */
        public DistanceComparator(Coord anchor) { this.anchor = anchor; }

        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            // Both distances are recomputed on every comparison, so a sort of n results makes
            // about n log n pairs of distanceTo calls.
            final double lhsDist = anchor.distanceTo(lhs.getCoord());
            final double rhsDist = anchor.distanceTo(rhs.getCoord());
            // Explicit comparisons instead of subtracting and casting, so small differences such
            // as 0.4 do not truncate to 0 and report a false tie.
            return (lhsDist < rhsDist ? -1 : lhsDist > rhsDist ? 1 : 0);
        }
    }

    private final Coord coord;
    private final String name;
    /**
     * For CAT_TRACK results this is the position in the controller's track hit list, not in the
     * merged result array.
     */
    private final int index;
    private final int category;
    /**
     * Only values above zero count as ranked; see isRanked().
     */
    private final int rank;

    /**
     * Create a new search result entry.
     *
     * @param coord
     *          location of the point
     *
     * @param name
     *          POI name/label
     *
     * @param index
     *          index of the point in the result list
     *
     * @param category
     *          the POI category type
     *
     * @param rank
     *          the POI ranking depending on the context of the search. The meaning of the value is implementation
     *          defined.
     */
    public SearchResult(Coord coord, String name, int index, int category, int rank) {
        this.coord = coord;
        this.name = name;
        this.index = index;
        this.category = category;
        this.rank = rank;
    }

    /**
     * @return
     *          the POI category type
     */
    public int getCategory() { return category; }

    /**
     * @return
     *          index of the point in the result list
     */
    public int getIndex() { return index; }

    /**
     * @return
     *          the POI ranking depending on the context of the search. The meaning of the value is implementation
     *          defined. A positive value indicates that the point is ranked.
     */
    public int getRank() { return rank; }

    /**
     * @return
     *          POI name/label
     */
    public String getName() { return name; }

    /**
     * @return
     *          location of the point
     */
    public Coord getCoord() { return coord;  }

    /**
     * Check if the result is ranked.
     *
     * @return
     *          true if the result is ranked, else false
     */
    public boolean isRanked() { return (rank > 0); }
}
