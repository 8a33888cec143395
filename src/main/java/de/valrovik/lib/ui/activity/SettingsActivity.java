package de.valrovik.lib.ui.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.resources.StringIds;
import app.resources.XmlIds;
import de.valrovik.lib.AppSettings;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.POIDialogPreference;

import java.util.Iterator;
import java.util.List;

/**
 * The settings screen: the headers of pref_headers, each opening its screen (prefs_*) in a
 * fragment. A false updateCheckFlag hides the update checks. The tracks have no settings (their
 * screen is empty and has no header), so trackingFlag, which the injectors set, hides nothing.
 */
public class SettingsActivity extends PreferenceActivity {
	boolean trackingFlag;
	boolean updateCheckFlag;

	/**
	 * The volume and POI preferences hand their stored value to the change listener; the summary
	 * names it.
	 */
	private static final Preference.OnPreferenceChangeListener SUMMARY = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The value must be an Integer; any other type throws ClassCastException.
			int state = (Integer) value;
			// POI state: 1 is on, 0 is off, and any other value is indeterminate.
			if (preference instanceof POIDialogPreference) {
				preference.setSummary(state == 1 ? StringIds.summaryShowPOIsOn
						: state == 0 ? StringIds.summaryShowPOIsOff : StringIds.summaryShowPOIsIndet);
			} else {
				// Thirds of the range between muted and full, e.g. with a maximum of 7: 1-2 low,
				// 3-4 medium, 5-6 high.
				int max = AppRegistry.getAppFacade().getDownloadStatus().getMaxVolume();
				int[] levels = {StringIds.summaryNotificationVolumeLow, StringIds.summaryNotificationVolumeMedium,
						StringIds.summaryNotificationVolumeHigh};
				// Off and full are checked first. With a maximum of 0 or less, every positive
				// state shows full, so the division never sees zero. For 0 < state < max the index
				// runs 0 to 2.
				preference.setSummary(state <= 0 ? StringIds.summaryNotificationVolumeOff
						: state >= max ? StringIds.summaryNotificationVolumeFull : levels[3 * state / max]);
			}
			return true;
		}
	};

	/**
	 * Hooks the listener for later changes and runs it once now, so the summary shows the stored
	 * value from the start.
	 */
	private static void showValue(Preference preference, int value) {
		preference.setOnPreferenceChangeListener(SUMMARY);
		SUMMARY.onPreferenceChange(preference, value);
	}

	private static void remove(PreferenceFragment fragment, int keyId) {
		PreferenceScreen screen = fragment.getPreferenceScreen();
		screen.removePreference(screen.findPreference(fragment.getString(keyId)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flags must be in place before super.onCreate, which builds the headers.
		AppRegistry.getAppComponent().injectSettingsActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(XmlIds.pref_headers, target);
		// Removing through the iterator keeps the loop valid while the list shrinks. Headers
		// without a fragment never match.
		for (Iterator<Header> headers = target.iterator(); headers.hasNext(); ) {
			String fragment = headers.next().fragment;
			if (!updateCheckFlag && UpdatePreferenceFragment.class.getName().equals(fragment)) {
				headers.remove();
			}
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only nested classes of this activity, whose names join with "$", may be opened as
		// fragments.
		return fragmentName.startsWith(SettingsActivity.class.getName() + "$");
	}

	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlIds.prefs_general);
			showValue(findPreference(PrefKeys.keyNotificationVolume()), AppRegistry.getAppFacade().getDownloadStatus().getVolume());
		}
	}

	public static class MapPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(XmlIds.prefs_map);
			// With nothing stored yet, the default state from AppSettings is shown.
			showValue(findPreference(PrefKeys.keyShowPOIs()), getPreferenceManager().getSharedPreferences()
					.getInt(PrefKeys.keyShowPOIs(), AppSettings.getInstance().getDefaultState()));
		}
	}

	public static class TrackPreferenceFragment extends PreferenceFragment {
		boolean trackingFlag;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppRegistry.getAppComponent().injectTrackPreferenceFragment(this);
			addPreferencesFromResource(XmlIds.prefs_tracks);
		}
	}

	public static class UpdatePreferenceFragment extends PreferenceFragment {
		boolean updateCheckFlag;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppRegistry.getAppComponent().injectUpdatePreferenceFragment(this);
			addPreferencesFromResource(XmlIds.prefs_update);
			// The flag is read only after the injection above; before it the field is false.
			if (!updateCheckFlag) {
				remove(this, StringIds.keyUpdateNow);
			}
		}
	}
}
