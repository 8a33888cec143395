/*
 * Converts a TrackEntry to and from an Android Bundle under fixed "TrackEntry." keys, plus a load
 * flag that callers check through isLoadRequested. readEntry only trusts bundles carrying all four
 * entry keys.
 */
package de.valrovik.lib.track;

import android.os.Bundle;

import de.valrovik.domain.entity.track.TrackEntry;

public class TrackEntryBundles {

    public static boolean hasEntryKeys(Bundle meta) {
        return (meta != null
                && meta.containsKey("TrackEntry.id")
                && meta.containsKey("TrackEntry.parent")
                && meta.containsKey("TrackEntry.name")
                && meta.containsKey("TrackEntry.leaf"));
    }

    public static boolean isLoadRequested(Bundle meta) {
        // hasEntryKeys does not require the load key, so a bundle without it reads as not
        // requesting a load.
        return (hasEntryKeys(meta) && meta.getBoolean("TrackEntry.load", false));
    }

    public static Bundle toBundle(TrackEntry track) {
    	return toBundle(track, false);
	}

	public static Bundle toBundle(TrackEntry track, boolean load) {
		Bundle target = new Bundle(5);
		writeEntry(target, track, load);
		return target;
	}

	public static void writeEntry(Bundle to, TrackEntry track, boolean load) {
		to.putLong("TrackEntry.id", track.getID());
		to.putLong("TrackEntry.parent", track.getParentID());
		to.putString("TrackEntry.name", track.getName());
		to.putBoolean("TrackEntry.leaf", track.isLeaf());
		to.putBoolean("TrackEntry.load", load);
	}

	public static TrackEntry readEntry(Bundle source) {
    	// A null bundle or one missing any entry key yields a placeholder entry with id and parent
    	// -1 and an empty name rather than null.
    	if (hasEntryKeys(source)) {
    		return new TrackEntry(source.getLong("TrackEntry.id"),
					source.getString("TrackEntry.name"),
					source.getLong("TrackEntry.parent"),
					source.getBoolean("TrackEntry.leaf"));
		} else {
    		return new TrackEntry(-1, "", -1, false);
		}
	}
}
