package de.valrovik.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the GPS notification: starting it brings the app's task to the front, and finishing
 * at once uncovers the screen that was last shown. With no task left under it, it starts the app
 * as the launcher does.
 */
public class ReturnToAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Being root of its task means no screen of the app lies below to uncover.
		if (isTaskRoot()) {
			startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
		}
		// Finishes in both cases, so this screen never stays on top.
		finish();
	}
}
