package de.valrovik.lib.ui.activity;

import android.os.Bundle;

import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.AppBaseActivity;

/**
 * Shows the information of the selected search result. Only the injection is done here for now;
 * the screen itself comes later.
 */
public class POIInfoActivity extends AppBaseActivity {
	boolean nightModeFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRegistry.getDataHandle().injectPOIInfoActivity(this);
	}
}
