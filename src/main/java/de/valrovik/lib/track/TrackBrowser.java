package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.BrowseTracks;

import java.util.Collections;
import java.util.List;

/** Controller for navigating in the file hierarchy. */
public class TrackBrowser implements BrowseTracks.Callback {

    /**
     * Browser completion listener to handle success and failure.
     */
    public static interface Listener {
        /**
         * Indicates that the browser entered a directory or file.
         *
         * <p>Use one of the getters to access the entry.</p>
         *
         * @see TrackBrowser#getCurrent()
         * @see TrackBrowser#getChildren()
         */
        public void onReady();

        /**
         * Indicates that the browser failed to enter a directory or file.
         *
         * <p>One of the getters can be used to access the previous entry.</p>
         *
         * @see TrackBrowser#getCurrent()
         * @see TrackBrowser#getChildren()
         */
    	public void onFailed();
    }

    /**
     * State machine: IDLE waits for a request, ROOT/PARENT/ENTER wait for their callback, and
     * REFRESH means the running request is stale and pending holds the one to run when its callback
     * arrives.
     */
    private static final int IDLE    = 0;
    private static final int ROOT    = 1;
    private static final int PARENT  = 2;
    private static final int ENTER   = 3;
    private static final int REFRESH = 4;

    // interface
    private final Object     lock   = new Object();
    private int              state  = IDLE;
    /**
     * The request queued while another is in flight; only the latest one is kept.
     */
    private int              pending = IDLE;
    private Listener         listener;
    private BrowseTracks     browseTracks;
    /**
     * The entry being opened; it becomes the current entry only when onContents succeeds.
     */
    private TrackEntry       openingEntry;

    // state
    private TrackEntry       entry  = new TrackEntry();
    private List<TrackEntry> items  = Collections.emptyList();

    // -------------------------------------------------------------------------
    // internals
    private void runPending() {
        if (pending == ROOT) {
            state = pending;
            browseTracks.browserRoot(this);
        } else if (pending == PARENT) {
            state  = pending;
            browseTracks.parentEntry(entry, this);
        } else if (pending == ENTER) {
            state  = pending;
            browseTracks.contents(openingEntry, this);
        } else {
            state = IDLE;
        }

        // Cleared after dispatch so the next stale callback does not repeat the same request.
        pending = IDLE;
    }

    // -------------------------------------------------------------------------
    // controller
    /**
     * Start file hierarchy browsing.
     *
     * @param browse
     *          the track browsing interface
     */
    public void start(BrowseTracks browse) {
		synchronized (lock) {
	    	this.browseTracks = browse;
	    	this.entry   = new TrackEntry();
	    	this.items   = Collections.emptyList();

			if (state == IDLE) {
				state = ROOT;
				browse.browserRoot(this);
			} else if (state != ROOT) {
				pending = ROOT;
				state = REFRESH;
			}
		}
    }

    /** Reset state. */
    public void reset() {
		synchronized (lock) {
			// A running request cannot be stopped, so its answer is marked stale and dropped, with
			// nothing queued.
			if (state != IDLE) {
				state = REFRESH;
				pending = IDLE;
			}

	    	this.entry   = new TrackEntry();
	    	this.items   = Collections.emptyList();
		}
    }

    public void setListener(Listener listener) {
		synchronized (lock) {
			this.listener = listener;

			// A listener attached after loading finished is told at once, since no later callback
			// would reach it.
			if (listener != null && state == IDLE && entry.isValid()) {
				// Called while holding the lock, so the listener must not wait on another thread
				// that needs this browser.
				listener.onReady();
			}
		}
    }

    // -------------------------------------------------------------------------
    // navigation
    public TrackEntry getCurrent() { return entry; }

	/**
	 * Read-only view of the current list; it is not taken under the lock, so it may change while a
	 * callback runs.
	 */
	public List<TrackEntry> getChildren() {
		return Collections.unmodifiableList(items);
	}

	public void openEntry(TrackEntry next) {
		synchronized (lock) {
			this.openingEntry = next;

			if (state == IDLE) {
				state = ENTER;
				browseTracks.contents(openingEntry, this);
			} else {
				pending = ENTER;
				state = REFRESH;
			}
		}
	}

    public void openParent() {
        // Checked outside the lock, on the current entry before any pending navigation completes.
        if (entry.isTop()) {
            return;
        }

        synchronized (lock) {
            if (state == IDLE) {
                state = PARENT;
				browseTracks.parentEntry(entry, this);
            } else {
                pending = PARENT;
                state = REFRESH;
            }
        }
    }

    // -------------------------------------------------------------------------
    // async callback
    @Override
    public void onBrowserRoot(TrackEntry root) {
		synchronized (lock) {
			// An answer to a superseded request; discard it and run the queued one.
			if (state == REFRESH) {
				runPending();
			} else {
				// The root is not shown itself; its contents are loaded next and become current in
				// onContents.
				openingEntry = root;
				state  = ENTER;

				browseTracks.contents(openingEntry, this);
			}
		}
    }

    @Override
    public void onParentEntry(TrackEntry child, TrackEntry parent) {
        synchronized (lock) {
            if (state == REFRESH) {
                runPending();
            } else {
		    	openingEntry = parent;
                state  = ENTER;

				browseTracks.contents(openingEntry, this);
            }
        }
    }

    @Override
    public void onErrorNoParent(TrackEntry child) {
		synchronized (lock) {
			if (state == REFRESH) {
				runPending();
			} else {
				// On failure the previous entry and items stay current, so listeners can keep
				// showing them.
				state = IDLE;

				if (listener != null) {
					listener.onFailed();
				}
			}
		}
    }

    @Override
    public void onContents(TrackEntry dir, List<TrackEntry> items) {
        synchronized (lock) {
            if (state == REFRESH) {
                runPending();
            } else {
                // The current entry and items change together, only once contents have arrived.
                entry = openingEntry;
                this.items = items;
				state = IDLE;

				if (listener != null) {
					listener.onReady();
				}
            }
        }
    }

    @Override
    public void onErrorWrongKind(TrackEntry dir) {
		synchronized (lock) {
			if (state == REFRESH) {
				runPending();
			} else {
				state = IDLE;

				if (listener != null) {
					listener.onFailed();
				}
			}
		}
    }
}
