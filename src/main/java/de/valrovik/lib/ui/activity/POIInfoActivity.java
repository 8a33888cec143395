package de.valrovik.lib.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;

import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.searchinfo.SearchResultLoader;
import de.valrovik.lib.ui.ActivityResults;
import de.valrovik.lib.ui.ActivityUriActionHandler;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.POIInfoFragment;

/**
 * Shows the description of the selected search result, which SearchResultFragment has the
 * loader load before it opens this screen. The menu returns show-on-map (2) or set-home (3) to
 * SearchResultFragment; links return as ActivityUriActionHandler maps them.
 */
public class POIInfoActivity extends AppBaseActivity implements SearchResultLoader.InfoListener {
	/** Hides the set-home item; the same flag as HelpActivity.noHomePos. */
	boolean noHomePos;

	private POIInfoFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection comes before the menu is built, since onCreateOptionsMenu reads noHomePos.
		AppRegistry.getAppComponent().injectPOIInfoActivity(this);
		setContentView(LayoutRes.activity_poiinfo);
		setupActionBar();
		fragment = (POIInfoFragment) getSupportFragmentManager().findFragmentById(IdRes.poiInfoFragment);
		// The fragment comes from the layout, so it exists once setContentView has run.
		fragment.setLinkListener(new ActivityUriActionHandler(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A description already loaded is handed over at once.
		getAppFacade().getSearchResultLoader().addListener(this);
	}

	@Override
	protected void onStop() {
		// Listening only between start and stop keeps descriptions from being pushed to a screen
		// that is not visible.
		getAppFacade().getSearchResultLoader().removeListener(this);
		super.onStop();
	}

	@Override
	public void onLoaded(CharSequence description) {
		fragment.setInfoText(description);
	}

	@Override
	public void onLoadCancelled() {
		// a newer load follows
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.poi, menu);
		// noHomePos hides only set-home; show-on-map always stays.
		menu.findItem(IdRes.actionSetHomePos).setVisible(!noHomePos);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == IdRes.actionShowInMap) {
			// Returns result 2 to SearchResultFragment and finishes.
			ActivityResults.finishShowOnMap(this);
			return true;
		} else if (item.getItemId() == IdRes.actionSetHomePos) {
			// Returns result 3 to SearchResultFragment and finishes.
			ActivityResults.finishSetHomePosition(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
