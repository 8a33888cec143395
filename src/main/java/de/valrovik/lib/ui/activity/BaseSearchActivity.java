/*
 * Base for a search screen. onCreate takes the search controller and the current position once,
 * and each change in the SearchBox hands the search to the subclass through startSearch. While the
 * activity is resumed it is registered as a controller listener, so onSearchFinished reports the
 * result count in a toast, passes the array to showResults and then refreshes the result fragment.
 * Subclasses supply preference loading and saving, which run in onStart and onPause, and report
 * whether a search actually started.
 */
package de.valrovik.lib.ui.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.SearchBox;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.SearchResultFragment;

public abstract class BaseSearchActivity extends AppBaseActivity implements SearchBox.Listener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, SearchController.SearchListener
{
    private static final String TAG = BaseSearchActivity.class.getSimpleName();
    /**
     * Taken once in onCreate from the sensor controller and not refreshed while the activity
     * lives.
     */
    private DirectedCoord position;
    private SearchBox searchBox;
    private SearchController searchController;

    private ProgressBar progressBar;

    /**
     * Called from onStart with the default shared preferences, before any stored results are shown
     * again.
     */
    protected abstract void loadPreferences(SharedPreferences prefs);

    /**
     * Called from onSearchFinished only when there is at least one result, just before the result
     * fragment is refreshed.
     */
    protected abstract void showResults(SearchResult[] results);

    private void logSearchIntent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "Searching for '"+query+"'");
        }
    }

    protected void showResultFragment(SearchResult[] results)
    {
        // Looks up the fragment declared in the layout by id and asks it to show results relative
        // to the captured position.
        SearchResultFragment resultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentById(IdRes.resultListFragment);

        resultFragment.showResults(getPosition());
    }

    protected String getQuery()
    {
        return searchBox.getText();
    }

    protected DirectedCoord getPosition()
    {
        return position;
    }

    protected void hideView(int viewId)
    {
        View v = findViewById(viewId);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
    }

    protected void setQuery(String queryString)
    {
        searchBox.setText(queryString);
    }

    @Override
    public void onSearchBoxChanged(SearchBox searchBox)
    {
        // Every change of the search box restarts the search flow through updateProgress.
        updateProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_find);

        setupActionBar();

        // Both come from the app facade, so the controller can already hold results or be busy
        // when this activity is created; onStart and onResume rely on that.
        searchController = getAppFacade().getSearchEngine();
        position = getAppFacade().getSensorController().getCurrentPosition();

        progressBar = findViewById(IdRes.progress);
        // Hidden until a search actually starts or onResume finds the controller busy.
        progressBar.setVisibility(View.GONE);
        View searchView = findViewById(IdRes.search);
        EditText searchText = findViewById(IdRes.searchString);
        searchBox = new SearchBox(this, searchView, searchText);

        // The fragment must be part of activity_find; otherwise the lookup yields null and the
        // next call throws.
        SearchResultFragment resultFragment = (SearchResultFragment)getSupportFragmentManager().findFragmentById(IdRes.resultListFragment);

        resultFragment.setSearchManager(searchController);
        resultFragment.setPoiActions(getAppFacade().getSensorController());
        resultFragment.setResultLoader(getAppFacade().getSearchResultLoader());
        resultFragment.setTargetActivity(POIInfoActivity.class);
    }

    /**
     * If the subclass reports that no search was started, onSearchFinished runs at once, hiding
     * the bar and reporting whatever results the controller still holds.
     */
    private void updateProgress()
    {
        if (startSearch())
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            onSearchFinished();
        }
    }

    /**
     * Return true only when something was written; onPause applies the editor only in that case.
     */
    protected abstract boolean savePreferences(SharedPreferences.Editor edit);

    /**
     * Returns whether a search is now running; false makes updateProgress treat the search as
     * finished immediately.
     */
    protected abstract boolean startSearch();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // not used
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // not used here
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so later getIntent calls see the new request instead of the
        // one that created the activity.
        setIntent(intent);
        logSearchIntent(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // not used here
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Going up from the search clears the controller's state before the default home
                // handling runs.
                searchController.reset();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // From here on, finish callbacks no longer reach this activity; onResume adds the listener
        // again and shows the bar if a search is still busy.
        searchController.removeListener(this);
        progressBar.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        if (savePreferences(edit))
        {
            edit.apply();
        }
        // Only a real finish cancels and clears the search; a pause for rotation or another screen
        // keeps it, so the next start can show its results.
        if (isFinishing())
        {
            searchController.cancel();
            searchController.reset();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        searchController.addListener(this);
        if (searchController.isBusy())
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences(prefs);

        // Results left from an earlier search are shown again whenever the screen becomes visible.
        SearchResult[] results = searchController.getResults();
        if (results!=null)
        {
            showResultFragment(results);
        }
    }

    @Override
    public void onSearchFinished()
    {
        progressBar.setVisibility(View.GONE);
        SearchResult[] results = searchController.getResults();
        // Example: null or 0 results give the none toast, 1 gives the single text, and 7 gives the
        // many text formatted with 7.
        if (results==null || results.length==0)
        {
            Toast.makeText(this, StringIds.findResultNone, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast resultToast;
            if (results.length==1)
            {
                resultToast = Toast.makeText(this, StringIds.findResultOne, Toast.LENGTH_SHORT);
            }
            else
            {
                resultToast = Toast.makeText(this, getString(StringIds.findResultMany, results.length), Toast.LENGTH_SHORT);
            }
            resultToast.show();
            // Whatever the subclass does to the array, such as sorting it in place, is done before
            // the fragment is refreshed.
            showResults(results);
            showResultFragment(results);
        }
    }
}
