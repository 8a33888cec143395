package de.valrovik.domain.interactor.track;

import de.valrovik.domain.entity.track.TrackEntry;

import java.util.List;

/**
 * Walks the track hierarchy: the root, the contents of a directory and the parent of an entry.
 * Every answer arrives through the Callback.
 */
public interface BrowseTracks {

	interface Callback {

		void onBrowserRoot(TrackEntry root);

		void onParentEntry(TrackEntry child, TrackEntry parent);

		/** The entry is at the top and has no parent. */
		void onErrorNoParent(TrackEntry child);

		void onContents(TrackEntry dir, List<TrackEntry> items);

		/** The entry is not a directory. */
		void onErrorWrongKind(TrackEntry dir);
	}

	/**
	 * The root arrives through onBrowserRoot.
	 */
	void browserRoot(Callback cbProcedure);

	/**
	 * Answers with onContents, or onErrorWrongKind when the entry is not a directory.
	 */
	void contents(TrackEntry entry, Callback cbProcedure);

	/**
	 * Answers with onParentEntry, or onErrorNoParent for an entry at the top.
	 */
	void parentEntry(TrackEntry entry, Callback cbProcedure);

}
