package de.valrovik.lib.ui.activity;

import android.os.Bundle;

import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.AppBaseActivity;

/**
 * The map screen. Only the injection is done here for now; the screen itself comes later.
 */
public class MapActivity extends AppBaseActivity {
	boolean trackingFlag;
	boolean nightModeFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRegistry.getDataHandle().injectMapActivity(this);
	}
}
