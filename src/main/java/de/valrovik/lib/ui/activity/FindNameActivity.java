/*
 * Runs a radius search for POIs and tracks whose names match the typed query. The query is
 * restored and saved alongside the radius settings the base class keeps, and the category spinner
 * is hidden.
 */
package de.valrovik.lib.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.resources.IdRes;
import de.valrovik.lib.PrefKeys;

/**
 * Activity to search for POIs and tracks by name
 */
public class FindNameActivity extends RadiusSearchActivity {

    @Override
    protected boolean startSearch() {
        return getAppFacade().getSearchEngine().searchName(getPosition(),getQuery(),getRadiusMeters());
    }

    @Override
    protected void loadPreferences(SharedPreferences pref) {
        super.loadPreferences(pref);
        setQuery(pref.getString(PrefKeys.getNameKey(), ""));
    }

    /**
     * Returns true on every call so the name query is committed, whatever the base class returned.
     */
    @Override
    protected boolean savePreferences(SharedPreferences.Editor prefEdit) {
        super.savePreferences(prefEdit);
        prefEdit.putString(PrefKeys.getNameKey(),getQuery());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideView(IdRes.searchList);
    }
}
