/*
 * Base activity that shows an Up button in the action bar, navigates to the parent activity when
 * it is tapped, and reports every start and stop to the lifecycle listener held by AppRegistry.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MenuItem;

import app.resources.DrawableRes;

import de.valrovik.lib.app.AppFacade;
import de.valrovik.lib.app.AppRegistry;

public class AppBaseActivity extends FragmentActivity {

	protected AppFacade getAppFacade() {
		return AppRegistry.getAppFacade();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setupActionBar() {
		// The action bar exists only from API 11, so older devices skip both the Up button and the
		// logo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			setActionBarLogo();
		}
	}

	/** Set action bar logo: API 14 and later only */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void setActionBarLogo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setLogo(DrawableRes.ic_app);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to the parent activity declared for this one, within the same task.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppRegistry.getActivityLifecycleListener().onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		// The stop is reported before super.onStop, the mirror image of onStart, which reports
		// after super.
		AppRegistry.getActivityLifecycleListener().onActivityStopped(this);
		super.onStop();
	}
}
