package de.valrovik.lib.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.SearchHit;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.lib.DatasetInfo;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controller for managing search tasks.
 */
public class SearchController {
    /**
     * An interface for listening to the results of a search result.
     */
    public interface SearchListener {
        /**
         * Indicates that a previously started search has terminated.
         */
        void onSearchFinished();
    }

    /**
     * The mode of the next search task.
     */
    private enum SearchMode {
        /** Search for a city with a name. */
        SEARCH_CITY,
        /** Search for a track by name and course. */
        SEARCH_TRACK_COURSE,
        /** Search for something with a name. */
        SEARCH_NAME,
        /** Search for POIs within a given category (and area). */
        SEARCH_CATEGORY,
        /** Search for POIs nearby. */
        SEARCH_NEARBY,
    }

    /**
     * Both fields hold the same JNIGlue instance, seen through two interfaces.
     */
    private final SearchProvider provider  = JNIGlue.getInstance();
    private final SearchTracks trackSearch = JNIGlue.getInstance();
    /**
     * Only touched from onPreExecute, onPostExecute and onCancelled, which AsyncTask runs on the
     * main thread.
     */
    private boolean busy = false;
    private boolean cancelled;
    private final List<SearchListener> listeners = new ArrayList<>();

    /**
     * Null means no search has finished, or the last one was cancelled or found nothing; an empty
     * array is a different outcome.
     */
    private SearchResult[] results = null;
    /**
     * Written by the track search callback from the background thread, then read there to build
     * results.
     */
    private List<SearchHit> trackHits = null;
    private SearchTask task = null;
    private long lastDuration;

    /** Index of the result currently selected from the list of hits. */
    private int selectedIndex = -1;

    /** Enabled state for control with DI. Use {@link #isTracksEnabled()} to check. */
    boolean tracksEnabled;

    /**
     * Create a new search controller object.
     */
    public SearchController() {
        // Fills tracksEnabled through the generated members injector; until this returns the flag
        // is false.
        AppRegistry.getAppComponent().injectSearch(this);
    }

    /**
     * Start the given search task if searching is possible.
     *
     * @param newTask
     *         the search task to run
     *
     * @return true if searching, otherwise false
     */
    private boolean startTask(SearchTask newTask) {
        // No task is created or run while the dataset is not ready, and the caller gets false.
        boolean success = canSearch();
        if (success) {
            // Any earlier task reference is overwritten without being cancelled; call cancel()
            // first if an old search must stop.
            task = newTask;
            task.execute();
        }
        return success;
    }

    /**
     * Sets the selected entry from the result.
     *
     * @param index
     *      the index of the selected entry; no points are selected if the index is out of bounds
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Attach a listener for search events.
     *
     * @param listener
     *      the listener to attach
     */
    public void addListener(SearchListener listener) {
        listeners.add(listener);
    }

    /**
     * Cancel the currently running task (if any).
     */
    public void cancel() {
        // cancel(false) does not interrupt the worker; the search stops only where the provider
        // polls shouldStop().
        if (busy && task != null) {
            task.cancel(false);
        }
    }

    /**
     * Search for POIs of the given category within an area calculated from the given anchor point.
     *
     * @param anchor
     *      the coordinates to search around
     * @param catId
     *      the ID of the category to search for
     * @param limit
     *      the radius of the area in metres (0 or less: no limit)
     *
     * @return true if the search has started, otherwise false
     */
    public boolean searchCategory(Coord anchor, int catId, int limit) {
        return startTask(new SearchTask(anchor, catId, limit));
    }

    /**
     * Search for cities with the given name/label.
     *
     * @param anchor
     *      the anchor to sort and order the results by
     * @param text
     *      the raw text input
     * @return true if the search has started, otherwise false
     */
    public boolean searchCity(Coord anchor, String text) {
        return startTask(new SearchTask(anchor, text, SearchMode.SEARCH_CITY));
    }

    /**
     * Search for POIs with the given name/label within an area calculated from the anchor point.
     *
     * @param anchor
     *      the coordinates to sort and order the results by
     * @param text
     *      the raw text input
     * @param limit
     *      the radius of the area in metres (0 or less: no limit)
     *
     * @return true if the search has started, otherwise false
     */
    public boolean searchName(Coord anchor, String text, int limit) {
        return startTask(new SearchTask(anchor, text, limit));
    }

    /**
     * Search for POIs nearby.
     *
     * @param anchor
     *      the anchor point to search near around; only POIs contained in the area calculated from the anchor
     *      point are returned
     * @param limit
     *      the maximum number of results to return
     *
     * @return true if the search has started, otherwise false
     */
    public boolean searchNearby(Coord anchor, int limit) {
        return startTask(new SearchTask(anchor, limit));
    }

    /**
     * Search for tracks by course.
     *
     * @param anchor
     *      the anchor point of the search
     * @param text
     *      the raw text input
     *
     * @return true if the search has started, otherwise false
     */
    public boolean searchTrackCourse(Coord anchor, String text) {
        // Short-circuits, so no task starts when track search is disabled or unsupported by the
        // native side.
        return (canSearchTracks() && startTask(new SearchTask(anchor, text, SearchMode.SEARCH_TRACK_COURSE)));
    }

    /**
     * @return
     *      the latest search results found by the previously completed search task or null if no
     *      results have been found so far. Hint: an empty result means something else.
     */
    public SearchResult[] getResults() { return results; }

    /**
     * @return
     *      the result that is selected (index has a value that is 0 or more) or null if nothing
     *      is selected.
     */
    public SearchResult getSelectedResult() {
        // Out-of-range indexes, including the initial -1, yield null rather than throwing.
        return ((results != null && selectedIndex >= 0 && selectedIndex < results.length) ? results[selectedIndex] : null);
    }

    /**
     * Returns the track behind the selected result, or null when nothing is selected, the
     * selection is not a track, or its hit index is no longer inside the current hit list.
     */
    public TrackEntry getSelectedTrack() {
        SearchResult selResult = getSelectedResult();
        if (selResult != null && trackHits != null && selResult.getCategory() == SearchResult.CAT_TRACK) {
            // Guards against the selection pointing into a hit list that has since been replaced
            // by a shorter one.
            if (selResult.getIndex() < trackHits.size()) {
                return trackHits.get(selResult.getIndex()).getEntry();
            }
        }

        return null;
    }

    /**
     * @return
     *      true if a search can be started
     */
    public boolean canSearch() {
        return DatasetInfo.isReady();
    }

    /**
     * @return
     *      true if the search task is running.
     *
     * @see #searchName(Coord, String, int)
     * @see #searchNearby(Coord, int)
     */
    public boolean isBusy() { return busy; }

    /**
     * @return
     *  the tracks search flag as indicated if tracks are enabled in the app
     */
    public boolean isTracksEnabled() {
        return tracksEnabled;
    }

    /**
     * @return
     *  true if track search can be triggered
     *
     * @see #isTracksEnabled()
     */
    public boolean canSearchTracks() {
        return (isTracksEnabled() && trackSearch.supportsSearch());
    }

    /**
     * Remove a listener for search events.
     *
     * @param listener
     *          the listener to remove
     */
    public void removeListener(SearchListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forget the previous results and the selection.
     */
    public void reset() {
        results = null;
        trackHits = null;
        // -1 means no selection; results are not cleared from a task still running.
        selectedIndex = -1;
    }

    /**
     * Helper task that performs the search on a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SearchTask extends AsyncTask<Void, Void, SearchResult[]> implements ICancelTester, SearchTracks.Callback {
        private Coord anchor;
        private String text;
        /**
         * Only used by SEARCH_CATEGORY, where it holds the category ID.
         */
        private int categoryId;
        /**
         * The radius in metres for the category and name searches, the result limit for the nearby
         * search; unused for city and course searches.
         */
        private int limit;
        /**
         * Taken when the task object is built, so lastDuration also covers any wait before the
         * task runs.
         */
        private final long started = System.currentTimeMillis();
        private final SearchMode mode;

        /**
         * Search for POIs near and around the given default point.
         *
         * @param anchor
         *      the default anchor point and center of search area
         * @param limit
         *      the maximum number of expected results
         */
        public SearchTask(Coord anchor, int limit) {
            this(SearchMode.SEARCH_NEARBY);
            this.anchor = anchor;
            this.limit = limit;
        }

        /**
         * Search for POIs inside the given category and near around the given default point.
         *
         * @param anchor
         *      the default anchor point and center of search area
         * @param catId
         *      the ID of the POI category to search in
         * @param limit
         *      the radius of the search area in metres
         */
        public SearchTask(Coord anchor, int catId, int limit) {
            this(SearchMode.SEARCH_CATEGORY);
            this.anchor = anchor;
            this.categoryId = catId;
            this.limit = limit;
        }

        /**
         * Search POIs (or cities) for the given text inside an area calculated around the anchor point.
         *
         * @param anchor
         *      the default anchor point and center of search area
         * @param text
         *      the raw text input by the user, like "Berlin" or "bahnhof" or "burger king"
         * @param limit
         *      the radius of the search area in metres
         */
        public SearchTask(Coord anchor, String text, int limit) {
            this(SearchMode.SEARCH_NAME);
            this.anchor = anchor;
            this.text = text;
            this.limit = limit;
        }

        /**
         * Search for the given text with the given mode.
         *
         * @param anchor
         *      the default anchor point and center of search area
         * @param text
         *      the raw text input by the user, like "Berlin" or "bahnhof" or "burger king"
         * @param mode
         *      the mode of the search
         */
        public SearchTask(Coord anchor, String text, SearchMode mode) {
            this(mode);
            this.anchor = anchor;
            this.text = text;
        }

        /**
         * Create an empty search task.
         */
        private SearchTask(SearchMode mode) {
            this.mode = mode;
        }

        /**
         * Writes one CAT_TRACK result per hit into results, starting at offs, with rank 0 so
         * tracks never count as ranked; results must have room for offs plus the number of hits.
         */
        private SearchResult[] appendTrackHits(List<SearchHit> trackHits, SearchResult[] results, int offs) {

            int idx = 0;
            // Iterates the controller field, not the trackHits parameter; both are the same list
            // at every call here.
            for (SearchHit hit : SearchController.this.trackHits) {
                // idx is the position in the hit list, which getSelectedTrack() later uses to look
                // the track back up.
                results[offs + idx] = new SearchResult(hit.getCoord(), hit.getEntry().getName(), idx, SearchResult.CAT_TRACK, 0);
                idx++;
            }

            return results;
        }

        /**
         * Appends track hits after the POI results; with no hits the POI array is returned as it
         * is, which may be null.
         */
        private SearchResult[] mergeTrackHits(SearchResult[] results, List<SearchHit> trackHits) {

            if (trackHits == null || trackHits.isEmpty()) {
                return results;
            } else if (results == null) {
                return appendTrackHits(trackHits, new SearchResult[trackHits.size()], 0);
            } else {
                // Copying keeps POI results first, so with 3 POIs and 2 tracks the tracks land at
                // positions 3 and 4.
                return appendTrackHits(trackHits, Arrays.copyOf(results, results.length + trackHits.size()), results.length);
            }
        }

        @Override
        protected SearchResult[] doInBackground(Void ... dummy) {
            switch (mode) {
            case SEARCH_CATEGORY:
                // Integer.MAX_VALUE as category selects the nearby tracks
                if (categoryId == Integer.MAX_VALUE) {
                    if (canSearchTracks()) {
                        // Hits arrive through onSearchResults, which sets trackHits; the next line
                        // assumes that callback ran during this call, otherwise it throws on a
                        // null list.
                        trackSearch.findTracksNearBy(limit, anchor, 0, this);
                        return appendTrackHits(trackHits, new SearchResult[trackHits.size()], 0);
                    }
                    // Null rather than an empty array when tracks cannot be searched.
                    return null;
                } else {
                    return provider.findCategory(anchor, categoryId, limit, this);
                }
            case SEARCH_CITY:
                return provider.findCity(anchor, new NameSearchImpl(text), this);
            case SEARCH_NAME:
                SearchResult[] poiResults = provider.findName(anchor, new NameSearchImpl(text), limit, this);
                if (canSearchTracks()) {
                    // Tracks within the same radius as the POIs.
                    trackSearch.findMatchingTracksNearBy(limit, text, anchor, 0, this);
                }
                return mergeTrackHits(poiResults, trackHits);
            case SEARCH_NEARBY:
                SearchResult[] nearByPois = provider.findNearBy(anchor, limit, this);
                if (canSearchTracks()) {
                    trackSearch.findTracksNearBy(0, anchor, limit, this);
                }
                return mergeTrackHits(nearByPois, trackHits);
            case SEARCH_TRACK_COURSE:
                // No canSearchTracks() check here because searchTrackCourse only starts the task
                // after that check.
                trackSearch.findTracksByCourse(0, text, this);
                return appendTrackHits(trackHits, new SearchResult[trackHits.size()], 0);
            default:
                return null;
            }
        }

        @Override
        protected void onCancelled(SearchResult[] res) {
            // delegate to the parameterless variant
            onCancelled();
        }

        @Override
        protected void onPostExecute(SearchResult[] foundResults) {
            // Clearing task lets cancel() do nothing once the search has finished; an earlier
            // search finishing leaves the newer one running.
            if (task == this) {
                task = null;
                busy = false;
            }
            // A null result from the provider replaces any earlier results.
            results = foundResults;

            lastDuration = (System.currentTimeMillis() - started);

            for (SearchListener listener  : listeners) {
                listener.onSearchFinished();
            }
        }

        @Override
        protected void onCancelled() {
            busy = false;
            // Set but never reset here, so once any search is cancelled the flag stays true.
            cancelled = true;
            // Cancelled searches discard partial results, so listeners see getResults() return
            // null.
            results = null;
            trackHits = null;

            lastDuration = (System.currentTimeMillis() - started);

            // also marks the searching as finished!
            for (SearchListener listener  : listeners) {
                listener.onSearchFinished();
            }
        }

        @Override
        protected void onPreExecute() {
            busy = true;
            trackHits = null;
            // The selection pointed into the results that this search replaces.
            selectedIndex = -1;
        }

        @Override
        public boolean shouldStop() {
            return isCancelled();
        }

        @Override
        public void onSearchResults(int origId, List<SearchHit> results) {
            trackHits = results;
        }
    }
}
