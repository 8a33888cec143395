/*
 * Keeps the active track entry and its match flags in private shared preferences. They are loaded
 * once in the constructor, and changes are written back with asynchronous apply. Both setEntry and
 * updateMatch refresh a shared timestamp. An entry whose timestamp is more than 72 hours old at
 * construction is dropped.
 */
package de.valrovik.lib.track;

import android.content.Context;
import android.content.SharedPreferences;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.app.AppRegistry;

public class TrackPersistence {

    private final SharedPreferences prefs;
	private TrackEntry entry;
    private boolean backwards;
    private boolean multimatch;
    private long    timestamp;

    public TrackPersistence() {
        this.prefs      = AppRegistry.getAppFacade().getContext()
                .getSharedPreferences("track_persistence", Context.MODE_PRIVATE);

        // load data from storage
        this.entry      = loadEntry();
        this.timestamp  = loadTime();
        this.backwards  = loadBackwards();
        this.multimatch = loadMultimatch();

        // if active track has not been updated for 72 hours, drop it
        if (entry != null && (timestamp + 72 * 60 * 60 * 1000L < System.currentTimeMillis())) {
            // 72 * 60 * 60 * 1000L is 259,200,000 ms, and the L suffix keeps the product in long
            // arithmetic. A missing time key reads as 0, so a stored entry without one is dropped
            // here.
            setEntry(null);
        }
    }

    private boolean loadBackwards() {
    	return prefs.getBoolean("backwards", false);
	}

    private boolean loadMultimatch() {
        return prefs.getBoolean("multimatch", false);
    }

    private long loadTime() {
    	return prefs.getLong("time", 0);
	}

	private TrackEntry loadEntry() {
    	// The entry counts as present only when all four keys exist; otherwise null means there is
    	// no active track.
    	if (prefs.contains("entry:id") && prefs.contains("entry:parent")
				&& prefs.contains("entry:name") && prefs.contains("entry:leaf")) {

    		return new TrackEntry(prefs.getLong("entry:id", -1),
				prefs.getString("entry:name", ""),
				prefs.getLong("entry:parent", -1),
				prefs.getBoolean("entry:leaf", true));
		}

		return null;
	}

	private void saveBackwards(SharedPreferences.Editor edit) {
		edit.putBoolean("backwards", backwards);
	}

	private void saveMultimatch(SharedPreferences.Editor edit) {
		edit.putBoolean("multimatch", multimatch);
	}

	private void saveTime(SharedPreferences.Editor edit) {
    	edit.putLong("time", timestamp);
	}

	private void saveEntry(SharedPreferences.Editor edit) {
    	edit.putLong("entry:id", entry.getID());
    	edit.putString("entry:name", entry.getName());
    	edit.putLong("entry:parent",  entry.getParentID());
    	edit.putBoolean("entry:leaf", entry.isLeaf());
	}

	public TrackEntry getEntry() { return entry; }
	public boolean hasEntry()    {
		return (entry != null);
	}

    public boolean isBackwards() { return this.backwards; }
    public boolean isMultimatch() { return this.multimatch; }

    public void setEntry(TrackEntry entry) {
        this.entry     = entry;
        this.timestamp = System.currentTimeMillis();

		SharedPreferences.Editor edit = prefs.edit();
		if (entry == null) {
			// clear() removes every key in this preferences file, so the stored backwards and
			// multimatch flags go too. The in-memory fields keep their values until the next
			// construction.
			edit.clear();
		} else {
			saveEntry(edit);
			saveTime(edit);
		}
		edit.apply(); // write asynchronous
	}

	/**
	 * Update stored values for the match parameters.
	 *
	 * <p>Has no effect if the parameters did not change, otherwise the values
	 * are stored asynchronously.</p>
	 *
	 * @param match
	 *           match parameters to store
	 */
	public void updateMatch(TrackMatch match) {
        // A write happens only if a flag changed. The refreshed timestamp then also postpones the
        // 72-hour expiry check for the stored entry.
        if (match.isBackwards() != backwards || match.isMultimatch() != isMultimatch()) {
            this.backwards  = match.isBackwards();
            this.multimatch = match.isMultimatch();
            this.timestamp  = System.currentTimeMillis();

			SharedPreferences.Editor edit = prefs.edit();
			saveBackwards(edit);
			saveMultimatch(edit);
			saveTime(edit);
			edit.apply(); // write asynchronous
		}
	}
}
