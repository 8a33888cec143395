package de.valrovik.lib.track;

import android.os.Process;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.timing.TimedLoopThread;

/**
 * Loop thread that feeds the pending track set to the native matcher each cycle and reports the
 * matches to the callback.
 */
public class TrackMatchThread extends TimedLoopThread {

	private static final String TAG = TrackMatchThread.class.getSimpleName();
	private static final String TG  = TAG + "/T";
	/**
	 * Shared by all instances of this thread.
	 */
	private static final TrackNative glue = JNIGlue.getInstance();

	/**
	 * Callback implementation for processing of timed tracks.
	 */
	public static interface Callback {
		/**
		 * Called periodically to report match results.
		 *
		 * @param results
		 *          the latest matches
		 */
		void onMatches(TrackMatch[] results);

		/**
		 * Called periodically to report the finish status of the thread's processing loop.
		 *
		 * @param isDone
		 *          true if processing is done, otherwise false
		 */
		void onFinished(boolean isDone);
	}

	private final Callback callback;

	/**
	 * Owned by the loop thread; replaced only there, in rebuildMatches.
	 */
	private TrackMatch[] matches; // current thread state
	private TrackMatch[] pendingMatches;
	/**
	 * Guarded by this; lets other threads hand over a new set without touching matches.
	 */
	private boolean dirty; // true if the pending state needs to be processed first

	/**
	 * Create a new background thread to process timed tracks.
	 *
	 * @param callback
	 *          the callback to report track processing results
	 */
	public TrackMatchThread(Callback callback) {
		super("ProcessingThread", Process.THREAD_PRIORITY_BACKGROUND);

		this.callback       = callback;
		this.matches        = null;
		this.pendingMatches = null;
		this.dirty          = false;
	}

	/** Rebuild main array based on external state. @see #setPendingMatches(TrackMatch...) */
	private void rebuildMatches() {
		synchronized (this) {

			// Rebuilds only after a change, so native match state in the array survives cycles in
			// between.
			if (dirty) {
				dirty = false;

				if (pendingMatches != null && pendingMatches.length > 0) {
					matches = new TrackMatch[pendingMatches.length];

					for (int i = 0; i < pendingMatches.length; i++) {
						// Fresh objects with only the track ID, so earlier match progress for the
						// same track is reset.
						matches[i] = new TrackMatch(pendingMatches[i].getTrackId());
					}
				} else {
					// An empty or null pending set leaves matches null, so onCycleEnd skips
					// onMatches.
					matches = null;
				}
			}
		}
	}

	@Override
	protected void onCycleStart() {

	}

	@Override
	protected void onCycleEnd(boolean done, long elapsed) {
		// One read of the field so the null check and the callback see the same array.
		TrackMatch[] results = matches;

		if (results != null) {
			callback.onMatches(results);
		}

		callback.onFinished(done);
	}

	@Override
	protected boolean runCycle() {
		rebuildMatches();
		// Runs after rebuildMatches so each cycle uses the latest pending set; matches may be null
		// here.
		return glue.processPositions(matches);
	}

	/** Clear set of tracks that should be returned to the clients of this class. */
	public void clearPending() {
		synchronized (this) {
			this.pendingMatches = null;
			this.dirty      = true;
		}
	}

	/** Set the complete list of tracks that should be returned to the clients of this class. */
	public void setPendingMatches(TrackMatch... tracks) {
		synchronized (this) {
			// The array is kept, not copied; only track IDs are read from it later.
			this.pendingMatches = tracks;
			this.dirty      = true;
		}
	}
}
