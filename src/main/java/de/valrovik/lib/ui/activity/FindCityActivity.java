/*
 * Searches towns by a typed query around the current position and keeps the last query in
 * preferences under the city key. The category spinner and radius controls are hidden, and results
 * are sorted by name, then by distance from the position.
 */
package de.valrovik.lib.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.resources.IdRes;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.search.SearchResult;

import java.util.Arrays;

/**
 * Activity to search for towns
 */
public class FindCityActivity extends BaseSearchActivity {
    @Override
    protected boolean startSearch() {
        return getAppFacade().getSearchEngine().searchCity(getPosition(),getQuery());
    }

    @Override
    protected void loadPreferences(SharedPreferences pref) {
        setQuery(pref.getString(PrefKeys.getCityKey(), ""));
    }

    @Override
    protected boolean savePreferences(SharedPreferences.Editor prefEdit) {
        prefEdit.putString(PrefKeys.getCityKey(),getQuery());
        return true;
    }

    /**
     * Sorts the given array in place, so the caller sees the new order in the same array.
     */
    @Override
    protected void showResults(SearchResult[] results) {
        Arrays.sort(results, new SearchResult.NameThenDistanceComparator(getPosition()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideView(IdRes.searchList);
        hideView(IdRes.radiusLabel);
        hideView(IdRes.radiusList);
    }
}
