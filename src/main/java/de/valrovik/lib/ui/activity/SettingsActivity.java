package de.valrovik.lib.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import de.valrovik.lib.app.AppRegistry;

/**
 * The settings screen. Only the injection is done here for now; the screens themselves come
 * later.
 */
public class SettingsActivity extends PreferenceActivity {
	boolean trackingFlag;
	boolean updateCheckFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRegistry.getDataHandle().injectSettingsActivity(this);
	}

	public static class TrackPreferenceFragment extends PreferenceFragment {
		boolean trackingFlag;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppRegistry.getDataHandle().injectTrackPreferenceFragment(this);
		}
	}

	public static class UpdatePreferenceFragment extends PreferenceFragment {
		boolean updateCheckFlag;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppRegistry.getDataHandle().injectUpdatePreferenceFragment(this);
		}
	}
}
