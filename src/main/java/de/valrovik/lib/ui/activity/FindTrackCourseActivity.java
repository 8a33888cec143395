/*
 * Searches tracks by a typed course query from the current position and stores the query under the
 * track-course key. No radius applies, so the radius label and list are hidden along with the
 * category spinner. Results are sorted nearest first, with name breaking ties.
 */
package de.valrovik.lib.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.resources.IdRes;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.search.SearchResult;

import java.util.Arrays;

/**
 * Activity to search for tracks by course
 */
public class FindTrackCourseActivity extends BaseSearchActivity {
    @Override
    protected boolean startSearch() {
        return getAppFacade().getSearchEngine().searchTrackCourse(getPosition(),getQuery());
    }

    @Override
    protected void loadPreferences(SharedPreferences pref) {
        setQuery(pref.getString(PrefKeys.getTrackCourseKey(), ""));
    }

    /**
     * Returns true on every call so the query is always committed.
     */
    @Override
    protected boolean savePreferences(SharedPreferences.Editor prefEdit) {
        prefEdit.putString(PrefKeys.getTrackCourseKey(),getQuery());
        return true;
    }

    /**
     * Sorts in place by distance first, unlike the city search, which sorts by name first.
     */
    @Override
    protected void showResults(SearchResult[] results) {
        Arrays.sort(results, new SearchResult.DistanceThenNameComparator(getPosition()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideView(IdRes.searchList);
        hideView(IdRes.radiusLabel);
        hideView(IdRes.radiusList);
    }
}
